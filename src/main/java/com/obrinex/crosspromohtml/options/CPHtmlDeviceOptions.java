package com.obrinex.crosspromohtml.options;

import com.obrinex.adfactory.options.AdOption;

import java.util.Map;

/**
 * The "device_options" of an HTML item (the device's locale and region); the screen reads none
 * of them.
 */
public class CPHtmlDeviceOptions extends AdOption {

    /**
     * The map is ignored; nothing is checked or kept.
     */
    public CPHtmlDeviceOptions(Map<String, Object> options) {
    }
}
