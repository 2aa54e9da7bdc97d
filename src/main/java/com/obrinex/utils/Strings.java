/*
 * A null string counts as empty, but whitespace alone does not.
 */
package com.obrinex.utils;

public final class Strings {

    private Strings() {
    }

    public static boolean isStringEmptyOrNull(String string) {
        return string == null || string.isEmpty();
    }
}
