package com.obrinex.resourcemanager;

import android.content.Context;
import android.util.TypedValue;

import com.obrinex.utils.Logger;
import com.ssd.rest.HttpRequester;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Менеджер ресурсов. Загружает файлы с сервера, проверяет и выдает расположение ресурса.
 *
 * {@link SadResourceManager#SadResourceManager(Context)} использует общую директорию кэша.
 * {@link SadResourceManager#SadResourceManager(Context, String)} использует поддиректорию prid.
 *
 * По умолчанию сохраняет файлы {@link Context#getExternalCacheDir()}, по папкам в соответсвии с prid
 * Если такая директория не обнаружена пробует просто {@link Context#getCacheDir()}
 *
 * */

public class SadResourceManager {

    private static final String TAG = "resource-manager";

    private final File cachePath;

    private final Context context;

    private final HttpRequester httpRequester;

    private final String environment;


    public SadResourceManager(Context context) {
        this(context, "");
    }

    public SadResourceManager(Context context, String prid) {
        this.environment = prid;
        // The cache directory is chosen once, at construction. An empty prid puts files straight
        // into the cache root.
        this.cachePath = findCachePath(context, prid);
        this.context = context;
        this.httpRequester = new HttpRequester();
    }

    protected File getCachePath() {
        return cachePath;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Проверка наличия в кэш директории.
     *
     * @param filePath имя файла c расширением
     *
     * */

    public boolean checkExistFileInCache(String filePath) {
        // Existence alone is not enough. The extensions must match too, and they are compared as
        // everything from the first dot onward.
        final File file = new File(cachePath.getPath(), filePath);
        boolean isExist = file.exists();

        if (isExist) {
            String extension = getExtension(file.getName());
            String pathExtension = getExtension(filePath);
            isExist = extension.equals(pathExtension);
        }

        return isExist;
    }

    /**
     * Проверка наличия в raw
     *
     * @param path имя файла c расширением
     *
     * Читает TypedValue и проверяет есть ли в строке нужное имя и то же расширение
     *
     * */

    public boolean checkExistFileInRes(String path) {

        // Raw resources are looked up by the name before the first dot, so several files that
        // share a stem map to the same id.
        final int id = context.getResources().getIdentifier(path.replaceAll("\\..+", ""), "raw", context.getPackageName());
        if (id != 0) {
            final TypedValue value = new TypedValue();
            getContext().getResources().getValue(id, value, true);
            // Resolving the resource gives its packaged file path. The requested name must appear
            // in that path and the extensions must match, so "logo.png" does not match a raw
            // "logo.jpg".
            boolean result = value.string.toString().contains(path);

            if (result) {
                String extension = getExtension(value.string.toString());
                String pathExtension = getExtension(path);
                result = extension.equals(pathExtension);
            }


            return result;
        }

        return false;
    }

    /**
     * Проверка наличия в Assets
     *
     * @param filePath имя файла c расширением
     *
     * */

    public boolean checkExistFileInAssets(String filePath) {
        try {
            // Lists only the top level of assets. Files in subfolders are never found here.
            String[] assets = context.getAssets().list("");

            for (String asset : assets) {
                if (asset.equals(filePath)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Загрузка файла от сервера
     *
     * @param url ссылка на файл
     *
     * Используется, если не передается внутреннее имя ({@link SadResourceManager#loadFile(String, String, SAdResourceListener)}). Что происходит:
     *
     * 1. Проверка на существование ресурса с таким именем: в {@link SadResourceManager#getCachePath()}, в raw
     * и в assets. Если файл существует, {@link SAdResourceListener#didLoadResource(String)} сразу же вызывается с его именем
     *
     * 2. Загрузка файла. Сам файл сохраняется в {@link SadResourceManager#getCachePath()}. Возвращаемое значение также
     * будет именем, а не путем
     *
     * 3. Вызов {@link SAdResourceListener#didLoadResource(String)}, если при загрузке или сохранении произошла ошибка
     * то {@link SAdResourceListener#didFailToLoadResource(String, Throwable)}
     *
     * */

    public void loadFile(String url,  SAdResourceListener listener) {
        // Takes the last URL segment as the cache name. Any query string stays part of the name.
        String[] currentPath = url.split(File.separator);
        String name = currentPath[currentPath.length - 1];

        loadFile(url, name, listener);
    }

    /**
     * Что происходит, показано в {@link SadResourceManager#loadFile(String, SAdResourceListener)}.
     *
     * Единственное отличие - название не будет считываться с url, и файл по пути url будет сохранен
     * с внутренним именем name
     *
     * */

    public void loadFile(String url, String name, SAdResourceListener listener) {
        // A null name falls back to the URL-derived name, so this never reaches loadFileResource
        // with null.
        if(name == null) {
            loadFile(url, listener);
            return;
        }

        // The subscription is not kept and cannot be cancelled. For a download, the listener is
        // called on an io thread.
        loadFileResource(name, url)
                .subscribe(
                        r -> listener.didLoadResource(r),
                        e -> listener.didFailToLoadResource(name, e));
    }

    private void saveByteToFile(byte[] fileData, String name) throws IOException {
        File file = new File(cachePath, name);
        // Deletes any existing file first, so a new download replaces the old copy instead of
        // being appended to it.
        if(file.exists()) {
            file.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(fileData);
        }
    }

    /**
     * Просто удалить ресурс
     *
     * @param name название файла
     *
     * */

    public void removeFile(String name) {
        if(name == null) {
            return;
        }
        File file = new File(cachePath, name);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Получить путь.
     *
     * @param path имя файла c расширением
     *
     * Сначала проверка в res, потом в assets, потом закэшированные файлы. Если все проверки
     * проваливаются, возвращает пустую строку. Все файлы приставляют file
     *
     *
     * */
    public String getPath(String path) {
        // The order is raw, then assets, then cache. If no source holds the file, the result is
        // "".
        boolean found = checkExistFileInRes(path);

        if (found) {
            return getResPath(path);
        }

        found = checkExistFileInAssets(path);

        if (found) {
            return getAssetsPath(path);
        }

        return getCachePath(path);
    }

    /**
     * Получить путь файла безусловно
     *
     * Либо по существующему пути, либо пустая строка
     *
     * */

    public String getCachePath(String path) {
        if(path != null) {
            File file = new File(cachePath, path);
            if(file.exists()) {
                return "file://" + file.getPath();
            }

        }

        return "";
    }

    /**
     * Получить путь файла в res.
     *
     * @param path имя файла c расширением
     *
     * Если файл существует в кэше, cache/path. Если нет, но есть в raw, /android_res/raw/path. Если нет ни там, ни там,
     * только "file://"
     *
     * */

    public String getResPath(String path) {

        String target = "";

        if (checkExistFileInCache(path)) {
            target = cachePath.getPath() + File.separator  + path;
        } else if (checkExistFileInRes(path)) {
            // The extension is stripped because raw resources are addressed by name only.
            target = "/android_res/raw/" + path.replaceAll("\\..+", "");
        }

        return "file://" + target;

    }

    /**
     * Получить путь файла в assets.
     *
     * @param path имя файла c расширением
     *
     * */

    public String getAssetsPath(String path) {
        return "file://" + (checkExistFileInAssets(path) ? "/android_asset/" + path : "");
    }

    /**
     * Все имеющиеся загрузки от сервера
     *
     * @return {@link List} абсолютных путей закэшированных зависмостей. Если ни одного файла не найдено, возвращается пустой список
     *
     * */

    public List<String> getAllLoadedPaths() {
        List<String> paths = new ArrayList<>();

        // listFiles returns null when the directory is missing or unreadable, and the result is
        // then an empty list.
        if (cachePath.listFiles() == null) {
            return paths;
        }

        getResPath(paths, cachePath);

        return paths;
    }

    /**
     * Returns files list from /assets/
     *
     * */

    public List<String> getListAssets() {
        return getListAssets("");
    }

    /**
     * Returns files list from /assets/{@code path}
     *
     * */

    public List<String> getListAssets(String path) {
        // Everything from the first dot onward is removed, so "dir.v2/x" becomes "dir".
        path = path.replaceAll("\\..+", "");
        List<String> assetsList = new ArrayList<>();

        try {
            String[] assets = context.getAssets().list(path);

            for (String asset : assets) {
                assetsList.add(asset);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return assetsList;
    }

    /**
     * Все имеющиеся загрузки от сервера
     *
     * @return {@link List} имен закэшированных зависмостей. Если ни одного файла не найдено, возвращается пустой список
     *
     * */

    public List<String> getAllLoadedResources() {
        List<String> paths = new ArrayList<>();

        if (cachePath.listFiles() == null) {
            return paths;
        }

        getResNames(paths, cachePath);

        return paths;
    }

    /**
     * Recurses into subdirectories and adds only the absolute paths of regular files.
     */
    protected void getResPath(List<String> paths, File current) {
        for(File neededFile : current.listFiles()) {
            if (neededFile.isFile()) {
                final String path = neededFile.getAbsolutePath();
                paths.add(path);
            }
            if (neededFile.isDirectory()) {
                getResPath(paths,neededFile);
            }
        }
    }

    /**
     * Adds only bare file names, so the same name in different subfolders appears more than once.
     */
    protected void getResNames(List<String> paths, File current) {
        for(File neededFile : current.listFiles()) {
            if (neededFile.isFile()) {
                final String path = neededFile.getName();
                paths.add(path);
            }
            if (neededFile.isDirectory()) {
                getResNames(paths, neededFile);
            }
        }
    }

    private File findCachePath(Context context, String prid) {
        // Поиск кэш директории. Обычно он в ExternalStorage. Если по-каким то причинам он не определяется
        // то используется внутрянка

        File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();

        String projectCache = cache.getPath();

        File result = new File(projectCache, prid);

        // The result of mkdirs is ignored. It fails harmlessly when the directory already exists.
        result.mkdirs();

        return result;
    }

    private Single<String> loadFileResource(String name, String url) {
          // checkExist is evaluated when the call is made, not at subscription, so the cache check
          // happens right away.
          return checkExist(name) ? Single.just(name) : downloadFileResource(name, url);
    }

    private Single<String> downloadFileResource(String name, String url) {
        // The name is returned only after the bytes are saved. A failure in the request, the body
        // or the write goes to the error path instead.
        return Single.just(httpRequester.create(ResourceLoader.Loader.class))
                .doOnSuccess(l -> Logger.e(TAG, "Not found resource " + name + " in cache or raw"))
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .map(l -> l.getResource(url))
                .map(r -> r.body().bytes())
                .doOnSuccess(b -> saveByteToFile(b, name))
                .map(b -> name);
    }

    public IOResourcesExtension getIOExtension() {
        // Shares this manager's prid, so the extension reads and writes in the same cache folder.
        return new IOResourcesExtension(context, environment);
    }

    /**
     * Проверка на существование файла
     *
     * @param path проверяемый путь с расширением
     *
     * */

    public boolean checkExist(String path) {
        return (checkExistFileInCache(path) || checkExistFileInRes(path) || checkExistFileInAssets(path));
    }

    private String getExtension(String fullPath) {
        String extension = "";
        // The pattern matches from the first dot to the end of the name. For "a.tar.gz" it returns
        // ".tar.gz", and for a name with no dot it returns "".
        Pattern pattern = Pattern.compile("\\..+");

        Matcher matcher = pattern.matcher(fullPath);

        while (matcher.find()) {
            extension = matcher.group();
        }

        return extension;
    }
}
