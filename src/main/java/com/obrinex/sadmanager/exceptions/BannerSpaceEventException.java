/*
 * Runtime exception for an element that could not be shown. Each constructor builds its message
 * from an element id, an optional extra key and an optional cause, and falls back to an
 * "unspecified id" message when no id is given.
 */
package com.obrinex.sadmanager.exceptions;

import com.obrinex.rxbase.exceptions.EcoRuntimeException;

public class BannerSpaceEventException extends EcoRuntimeException {

    public BannerSpaceEventException() {
        super("Cant show element with unspecified id");
    }

    public BannerSpaceEventException(String id) {
        super(String.format("Cant show element with id:%s", id));
    }

    public BannerSpaceEventException(String id, Throwable cause) {
        super(String.format("Cant show element with id:%s", id), cause);
    }

    /**
     * The key follows the id after one space. For example, id "top" with key "k1" gives "Cant show
     * element with id:top k1".
     */
    public BannerSpaceEventException(String id, String key) {
        super(String.format("Cant show element with id:%s %s", id, key));
    }

    public BannerSpaceEventException(String id, String key, Throwable cause) {
        super(String.format("Cant show element with id:%s %s", id, key), cause);
    }

    public BannerSpaceEventException(Throwable cause) {
        super("Cant show element with unspecified id", cause);
    }
}
