package com.obrinex.amplitude;

/**
 * Wrapper for the application package's resources.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131558466;

        private string() {
        }
    }

}
