package com.obrinex.resourcemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Расширение для получения ресурсов из {@link SadResourceManager} в виде {@link Bitmap}, массива байтов
 * или целого списка путей (zip по пути, распаковывает это все в указанную папку)
 *
 * */

public class IOResourcesExtension extends SadResourceManager {

    private final static int BUFFER_SIZE = 4096;

    public IOResourcesExtension(Context context) {
        super(context);
    }

    public IOResourcesExtension(Context context, String prid) {
        super(context, prid);
    }

    /**
     * Получить {@link Bitmap} из кэша или raw. Если файла нет ни там, ни там, возвращает null
     * */

    public Bitmap getImage(String path) {
        // Raw takes precedence over cache. When the file exists in both, the cache bitmap is
        // decoded and then replaced by the raw one. Returns null when neither check passes.
        Bitmap bitmap = null;

        if (checkExistFileInCache(path)) {

            String finalPath = getCachePath().getPath() + File.separator + path;

            bitmap = BitmapFactory.decodeFile(new File(finalPath).getAbsolutePath());
        }

        if (checkExistFileInRes(path)) {
            // The resource name is the path up to its first dot, so "a.b.png" resolves as "a". The
            // name is not reduced to its last segment, so a path containing a separator must
            // already match a raw resource name.
            try (InputStream raw = getContext().getResources().openRawResource(getContext().getResources().getIdentifier(path.replaceAll("\\..+", ""), "raw", getContext().getPackageName()))) {
                bitmap = BitmapFactory.decodeStream(raw);
            } catch (IOException ignored) {
            }
        }

        return bitmap;
    }

    /***
     *
     * Чтение файла в байтах
     *
     * */

    public byte[] getBytes(String path) throws IOException {
        // Uses the same precedence as getImage: a raw resource overwrites data already read from
        // the cache. Returns null when the file is found in neither place.
        String finalPath = getCachePath().getPath() + File.separator + path;

        byte[] fileData = null;

        if (checkExistFileInCache(path)) {
            fileData = read(new File(finalPath));
        }

        if (checkExistFileInRes(path)) {
            fileData = read(getContext().getResources().openRawResource(getContext().getResources().getIdentifier(path.replaceAll("\\..+", ""), "raw", getContext().getPackageName())));
        }

        return fileData;
    }

    private byte[] read(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    /**
     * Reads one byte per call. Always closes the given stream, including when a read fails, and
     * ignores any error thrown by close itself.
     */
    private byte[] read (InputStream inputStream) throws IOException {
        ByteArrayOutputStream ous = null;
        try {
            ous = new ByteArrayOutputStream();
            int read = 0;
            while ((read = inputStream.read()) != -1) {
                ous.write(read);
            }
        } finally {
            try {

                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }
        }
        return ous.toByteArray();
    }

    /**
     * Распаковывает архив в директорию, где лежит zip с названием, убрав у него расширение. Если zip "test.zip", то
     * создастся директория /test/ и там будут все файлы, которые были в zip файле
     *
     * @param zipPath расположение архива
     *
     * */

    public List<String> unzip(String zipPath) {

        String filePath = new File(getCachePath(), zipPath).getAbsolutePath();

        // Drops only the final extension made of word characters. For example,
        // ".../cache/pack.zip" becomes ".../cache/pack/".
        String newPath = filePath.replaceAll("\\.[\\w]+$", "") + File.separator;

        return unzip(zipPath, newPath);
    }

    /**
     * Распаковывает архив в указанную папку
     *
     * @param newPath директория назначения
     * @param zipPath расположение zip
     *
     * */
    public List<String> unzip(String zipPath, String newPath) {
        // Collects only the paths of files that were written. Directories, skipped entries and
        // files that failed to extract are not included. An IOException on the archive itself
        // returns whatever was gathered up to that point.
        List<String> list = new ArrayList<>();

        InputStream is;
        ZipInputStream zis = null;
        try {
            File zipFile = new File(getCachePath(), zipPath);
            File file = new File(newPath);

            if (!file.exists()) {
                file.mkdirs();
            }

            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(is);
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {

                // newPath may already end in a separator, which gives a doubled separator.
                // Canonicalisation in the next check normalises it.
                String entryPath = newPath + File.separator + ze.getName();

                // entries must not escape the target directory
                if (!new File(entryPath).getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    // Skipping the entry here keeps the loop going, so one bad name does not abort
                    // the rest of the archive.
                    zis.closeEntry();
                    continue;
                }

                if (!ze.isDirectory()) {
                    try {
                        dirChecker(new File(entryPath).getParent());
                        extractFile(zis,entryPath);
                        list.add(entryPath);
                    } catch (IOException e) {
                        // do nothing
                    }
                } else {
                    new File(entryPath).mkdirs();
                }

                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (zis != null)
                    zis.close();
            } catch (IOException ignored) {
            }
        }
        return list;
    }

    /**
     * Reads only the current entry: the ZipInputStream returns -1 at the end of each entry, not at
     * the end of the archive. The caller makes the parent directory of path first.
     */
    private void extractFile(ZipInputStream zipInputStream, String path) throws IOException {
        int size;
        byte[] buffer = new byte[BUFFER_SIZE];

        try (BufferedOutputStream bufferOut = new BufferedOutputStream(new FileOutputStream(path))) {
            while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                bufferOut.write(buffer, 0, size);
            }

        } catch (IOException e) {
            throw e;
        }
    }

    private void dirChecker(String dir) {
        File directory = new File(dir);

        if(!directory.isDirectory()) {
            directory.mkdirs();
        }
    }
}
