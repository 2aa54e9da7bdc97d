package com.obrinex.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AssetsUtils {

    private AssetsUtils() {
    }

    /**
     * Reads a whole asset file as UTF-8 text; a missing file throws, so callers take their error path.
     */
    public static String getAllFileData(Context context, String fileName) throws IOException {
        // try-with-resources closes the asset stream even when a read throws.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            // Malformed UTF-8 bytes become replacement characters rather than an error.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
