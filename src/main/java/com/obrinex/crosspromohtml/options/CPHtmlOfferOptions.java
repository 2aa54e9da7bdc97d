/*
 * Holds the page URL of an HTML cross-promo item and checks it during construction, so the getter
 * always returns a String.
 */
package com.obrinex.crosspromohtml.options;

import com.obrinex.adfactory.options.AdOption;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;

import java.util.Map;

/**
 * The "offer_options" of an HTML item: "file_url", the page to show, is required.
 */
public class CPHtmlOfferOptions extends AdOption {

    private final String fileUrl;

    public CPHtmlOfferOptions(Map<String, Object> options) {
        // A missing key, a null value and a non-String value all fail instanceof and throw a
        // wrapped parsing error.
        if (!(options.get("file_url") instanceof String)) {
            throw new RuntimeException(new EcoParametersParsingException("file_url", CPHtmlOfferOptions.class.getSimpleName()));
        }
        fileUrl = (String) options.get("file_url");
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
