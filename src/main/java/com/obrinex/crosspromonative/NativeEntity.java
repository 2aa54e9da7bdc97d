package com.obrinex.crosspromonative;

import android.content.Context;

import com.obrinex.adfactory.base.BaseEntity;
import com.obrinex.resourcemanager.SAdResourceListener;
import com.obrinex.resourcemanager.SadResourceManager;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One native item of the config (type "native", engine "eco_native"). Besides the BaseEntity
 * keys it needs "html": the path, on the file host, of a zip holding the page (for example
 * "/native/summer_native.zip"). loadResource makes the page local, in this order: a folder of that
 * name in the app's assets, an already unpacked copy in the "eco_native" cache, or a download
 * that is unpacked. If none works and "html" names a plain .html file, that file is downloaded;
 * otherwise the load ends with an error. Afterwards getHtmlFilePath() is the page's file URL.
 */
public class NativeEntity extends BaseEntity {
    private static final transient String TAG = "eco-ad-entity-native";
    static final String ENGINE = "eco_native";
    static final String HTML = "html";

    /**
     * Static: html() runs from BaseEntity's constructor, before instance initializers.
     */
    private static final String CLASS_NAME = NativeEntity.class.getSimpleName();
    /**
     * The "html" value from the config; not changed by loading.
     */
    private String htmlRemotePath;
    /**
     * The local page URL once loaded; until then the "html" value.
     */
    private volatile String htmlFilePath;

    protected NativeEntity(Map<String, Object> json) {
        super(json);
    }

    /**
     * Copies the "html" param; a missing key or a parse error is stored in exception, and
     * parseParams throws it.
     */
    private void html() {
        // A null or missing "html" is filtered out and reaches switchIfEmpty as the missing-key
        // error. A non-String value fails the cast and, like a blank path, becomes a parsing error
        // through onErrorResumeNext.
        getParams().filter(map -> map.get(HTML) != null)
                .map(map -> (String) map.get(HTML))
                .doOnNext(html -> {
                    if (html.trim().isEmpty()) {
                        throw new IllegalArgumentException("empty html path");
                    }
                    this.htmlRemotePath = html;
                    this.htmlFilePath = html;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException(HTML, CLASS_NAME, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException(HTML, CLASS_NAME)))
                .blockingSubscribe(html -> Logger.v(TAG, String.format("html: %s", html)),
                        throwable -> exception = (EcoRuntimeException) throwable);
    }

    @Override
    public void parseParams(Map<String, Object> paramsMap) {
        super.parseParams(paramsMap);
        // Any stored exception, such as the one html() records, is rethrown here inside a
        // RuntimeException, so parsing such an item fails.
        html();
        if (this.exception != null) {
            throw new RuntimeException(this.exception);
        }
    }

    public String getHtmlFilePath() {
        return htmlFilePath;
    }

    /**
     * The promo id for analytics: the archive's file name up to its first dot, e.g.
     * "native/summer_native.zip" gives "summer_native".
     */
    public String getPromoId() {
        // This cuts at the first dot, unlike the archive name in loadArchiveHtml. For example,
        // "summer.v2.zip" gives promo id "summer" but archive folder "summer.v2".
        return fileName().replaceAll("\\..*$", "");
    }

    private String fileName() {
        // split drops trailing empty strings, so "a/b/" gives "b". A path without slashes is its
        // own file name.
        String[] parts = htmlRemotePath.split("/");
        return parts[parts.length - 1];
    }

    /**
     * Emits once ("bannerId,type") when the page is local, or errors.
     */
    @Override
    public Observable<Object> loadResource(Context context, String path) {
        Logger.d(TAG, "loadResource(" + getBannerId() + ")");
        SadResourceManager resourceManager = new SadResourceManager(context, ENGINE);
        // Any error from the archive route, including a failed download or unzip, goes to loadHtml
        // with that error. take(1) limits the result to one emission.
        return loadArchiveHtml(resourceManager, path)
                .onErrorResumeNext((Throwable error) -> {
                    Logger.e(TAG, "archive of " + getBannerId() + " cannot be used", error);
                    return loadHtml(resourceManager, path, error);
                })
                .take(1);
    }

    /**
     * The fallback for a plain .html file; anything else repeats the archive's error.
     */
    private Observable<Object> loadHtml(SadResourceManager resourceManager, String path, Throwable archiveError) {
        return Observable.create(emitter -> {
            String fileName = fileName();
            // The check ignores case, so "Promo.HTML" is downloaded as a plain page. Any other
            // name ends with the archive's error, not a new one.
            if (!fileName.toLowerCase().endsWith(".html")) {
                // tryOnError is used throughout, so an error arriving after the subscriber has
                // gone is dropped instead of going to the global RxJava error handler.
                emitter.tryOnError(archiveError);
                return;
            }
            resourceManager.loadFile(path + htmlRemotePath, fileName, new SAdResourceListener() {
                @Override
                public void didLoadResource(String name) {
                    String local = resourceManager.getPath(name);
                    if (local.isEmpty() || local.equals("file://")) {
                        emitter.tryOnError(new IllegalStateException("no local copy of " + name));
                        return;
                    }
                    htmlFilePath = local;
                    emitter.onNext(getBannerId() + "," + getType());
                    emitter.onComplete();
                }

                @Override
                public void didFailToLoadResource(String name, Throwable throwable) {
                    emitter.tryOnError(throwable);
                }
            });
        });
    }

    /**
     * Lookup order is bundled assets, then an already unpacked copy, then download and unzip; each
     * of the first two falls back to the download when it holds no .html page.
     */
    private Observable<Object> loadArchiveHtml(SadResourceManager resourceManager, String path) {
        return Observable.create(emitter -> {
            String fileName = fileName();
            // Strips only the final extension: "promo.zip" becomes "promo".
            String archiveName = fileName.replaceAll("\\.[\\w]+$", "");
            if (resourceManager.checkExistFileInAssets(archiveName)) {
                loadAssets(path, resourceManager, emitter, fileName, archiveName);
            } else if (resourceManager.checkExistFileInCache(archiveName)) {
                loadExtracted(path, resourceManager, emitter, fileName, archiveName);
            } else {
                loadCompressed(path, resourceManager, emitter, fileName);
            }
        });
    }

    private void success(ObservableEmitter<Object> emitter, String page, String how) {
        // The path is set before onNext, so a subscriber reading getHtmlFilePath on emission sees
        // the local URL.
        htmlFilePath = page;
        Logger.v(TAG, String.format("%s: %s -> %s", how, getBannerId(), page));
        emitter.onNext(getBannerId() + "," + getType());
        emitter.onComplete();
    }

    private void loadAssets(String path, SadResourceManager resourceManager, ObservableEmitter<Object> emitter,
                            String fileName, String archiveName) {
        // Asset listing names are relative to the archive folder, so the page URL is built from
        // the folder plus the name.
        String page = pickPage(resourceManager.getIOExtension().getListAssets(archiveName));
        if (page == null) {
            loadCompressed(path, resourceManager, emitter, fileName);
            return;
        }
        success(emitter, "file:///android_asset/" + archiveName + "/" + page, "loadAssets");
    }

    /**
     * Only the pages under the folder of this archive count.
     */
    private void loadExtracted(String path, SadResourceManager resourceManager, ObservableEmitter<Object> emitter,
                               String fileName, String archiveName) {
        // Separators on both sides stop "promo" from matching "/promo2/" or a file named
        // "promo.zip".
        String folder = File.separator + archiveName + File.separator;
        List<String> inFolder = new java.util.ArrayList<>();
        for (String loaded : resourceManager.getIOExtension().getAllLoadedPaths()) {
            // Doubled separators are collapsed first, so "/cache//promo/index.html" still matches
            // "/promo/".
            if (loaded.replace(File.separator + File.separator, File.separator).contains(folder)) {
                inFolder.add(loaded);
            }
        }
        String page = pickPage(inFolder);
        if (page == null) {
            loadCompressed(path, resourceManager, emitter, fileName);
            return;
        }
        success(emitter, "file://" + page, "loadExtracted");
    }

    private void loadCompressed(String path, SadResourceManager resourceManager, ObservableEmitter<Object> emitter,
                                String fileName) {
        resourceManager.loadFile(path + htmlRemotePath, fileName, new SAdResourceListener() {
            @Override
            public void didLoadResource(String name) {
                // Anything thrown inside the listener would not reach the emitter. So unzip
                // failures are caught here and sent as errors.
                try {
                    String page = pickPage(resourceManager.getIOExtension().unzip(name));
                    if (page == null) {
                        emitter.tryOnError(new IllegalStateException("no .html page in " + name));
                        return;
                    }
                    success(emitter, "file://" + new File(page).getPath(), "loadCompressed");
                } catch (Exception e) {
                    emitter.tryOnError(e);
                }
            }

            @Override
            public void didFailToLoadResource(String name, Throwable throwable) {
                emitter.tryOnError(throwable);
            }
        });
    }

    /**
     * The "index.html" of the list if there is one, else its first .html; null when none.
     */
    static String pickPage(List<String> paths) {
        String first = null;
        for (String candidate : paths) {
            String lower = candidate.toLowerCase();
            if (!lower.endsWith(".html")) {
                continue;
            }
            // Matching is by suffix after a slash, so "myindex.html" is not taken as an index. The
            // candidate is returned in its original casing.
            if (lower.equals("index.html") || lower.endsWith("/index.html")) {
                return candidate;
            }
            if (first == null) {
                first = candidate;
            }
        }
        return first;
    }
}
