package com.obrinex.rxbase.exceptions;

/**
 * A parameter that is missing or cannot be read; the message names the key and where it was read.
 */
public class EcoParametersParsingException extends EcoRuntimeException {

    /**
     * The message names both, e.g. banner_id read in InternalAdOptions gives "Cannot parse
     * 'banner_id' in InternalAdOptions".
     */
    public EcoParametersParsingException(String key, String where) {
        super(String.format("Cannot parse '%s' in %s", key, where));
    }

    public EcoParametersParsingException(String key, String where, Throwable cause) {
        super(String.format("Cannot parse '%s' in %s", key, where), cause);
    }
}
