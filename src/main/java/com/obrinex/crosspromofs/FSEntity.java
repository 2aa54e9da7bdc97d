package com.obrinex.crosspromofs;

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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FSEntity extends BaseEntity {
    private final static transient String TAG = "eco-ad-entity-offer";
    /**
     * Holds the raw html parameter after parsing and is replaced by each successful load route.
     * HtmlLoadListener, in the same package, also writes it directly.
     */
    String htmlFilePath;
    private final String className = FSEntity.class.getSimpleName();
    private final String orientation;

    protected FSEntity(Map<String, Object> json, String orientation) {
        super(json);
        this.orientation = orientation;
    }

    private void html() {
        // Params maps without an "html" key are filtered out, so if none has one the stream is
        // empty and switchIfEmpty turns that into a parsing error. A failed cast or other error is
        // wrapped the same way. Either error is stored in the inherited exception field rather
        // than thrown here.
        getParams().filter(object -> object.containsKey("html")).map(map -> (String) map.get("html"))
                .map(html -> {
                    this.htmlFilePath = html;
                    return html;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("html", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("html", className)))
                .blockingSubscribe(html -> Logger.v(TAG, String.format("html: %s", html)),
                        throwable -> exception = (EcoRuntimeException) throwable);
    }

    public String getHtmlFilePath() {
        return htmlFilePath;
    }

    public String getOrientation() {
        return orientation;
    }

    @Override
    public void parseParams(Map<String, Object> paramsMap) {
        super.parseParams(paramsMap);
        html();
        // Turns a failure recorded by html() into an unchecked exception, so parsing aborts when
        // no usable "html" value is found.
        if (this.exception != null) {
            throw new RuntimeException(this.exception);
        }
    }

    @Override
    public Observable<Object> loadResource(Context context, String path) {
        Logger.d(TAG, "loadResource(" + getBannerId() + ")");
        SadResourceManager resourceManager = new SadResourceManager(context, "eco_fs");
        // Falls back to loading the plain html file when the archive cannot be used
        return loadArchiveHtml(resourceManager, context, path)
                .onErrorResumeNext(loadHtml(resourceManager, context, path))
                .defaultIfEmpty(loadHtml(resourceManager, context, path));
    }

    public Observable<Object> loadHtml(SadResourceManager resourceManager, Context context, String path) {
        Logger.d(TAG, "loadHtml(" + getBannerId() + ")");
        return Observable.create(emitter -> {
                String fileName = htmlFilePath.split("/")[htmlFilePath.split("/").length - 1];
                // The extension check works on the last path segment, so "offers/promo.html" is
                // checked as "promo.html".
                String extension = getExtension(fileName, Pattern.compile("\\..+"));
                if (extension.equals(".html")) {
                    resourceManager.loadFile(path + htmlFilePath, fileName, new HtmlLoadListener(this, context, emitter));
                } else {
                    // Observable.create catches this exception and delivers it to the subscriber
                    // as onError.
                    throw new RuntimeException("this resource is not html file");
                }
            });
    }

    /**
     * Because ".+" is greedy, the first match runs from the first dot to the end of the name and
     * the loop stops there. So "promo.html" yields ".html", while "promo.v2.html" yields
     * ".v2.html" and loadHtml rejects it. A name without a dot yields an empty string.
     */
    private String getExtension(String value, Pattern regexp) {
        Matcher matcher = regexp.matcher(value);
        String extension = "";
        while(matcher.find())
            extension = matcher.group();
        return extension;
    }

    public Observable<Object> loadArchiveHtml(SadResourceManager resourceManager, Context context, String path) {
        Logger.d(TAG, "loadArchiveHtml(" + getBannerId() + ")");
        return Observable.create(emitter -> {
            String fileName = htmlFilePath.split("/")[htmlFilePath.split("/").length - 1];
            // Strips only the last extension, so "promo.zip" gives "promo". That name is looked up
            // first as an assets entry and then among stored files.
            String archiveName = fileName.replaceAll("\\.[\\w]+$", "");
                if (resourceManager.checkExistFileInAssets(archiveName)) {
                    loadAssets(path, resourceManager, emitter, fileName);
                } else if (resourceManager.checkExist(archiveName)) {
                    loadExtracted(path, resourceManager, emitter, fileName);
                } else {
                    // Neither copy is present, so the archive itself is fetched and unzipped.
                    loadCompressed(path, resourceManager, emitter, fileName);
                }
            });
    }

    private String replaceWebKitMessageHandlersPostMessage(String value) {
        Matcher matcher = Pattern.compile("(webkit.messageHandlers).(\\w+).(postMessage)").matcher(value);
        while(matcher.find()) {
            String handlerName = matcher.group(2);
            value = value.replaceAll("webkit.messageHandlers." + handlerName + ".postMessage", "Android." + handlerName);
            Logger.d(TAG, handlerName);
        }
        return value;
    }

    private void loadAssets(String path, SadResourceManager resourceManager, ObservableEmitter<Object> emitter, String fileName) {
        // Unlike loadArchiveHtml, this strips everything from the first dot, so "promo.v2.zip"
        // becomes the asset folder "promo".
        Observable.just(fileName)
                .map(value -> value.replaceAll("\\..+", ""))
                .map(value -> {
                    // The first listed entry ending in .html becomes an android_asset URL. If
                    // there is none, the thrown exception sends control to loadCompressed.
                    for (String assetsPath : resourceManager.getIOExtension().getListAssets(value)) {
                        if (assetsPath.endsWith(".html")) {
                            return "file:///android_asset/" + value + "/" + assetsPath;
                        }
                    }
                    throw new Exception();
                }).doOnNext(value -> this.htmlFilePath = value)
                .blockingSubscribe(s -> {
                    Logger.v(TAG, "loadAssets success");
                    emitter.onNext(getBannerId() + "," + getType());
                }, throwable -> loadCompressed(path, resourceManager, emitter, fileName));
    }

    private void loadExtracted(String path, SadResourceManager resourceManager, ObservableEmitter<Object> emitter, String fileName) {
        Observable.just(path)
                .map(value -> {
                    // With fileName "promo.zip" the marker is "/promo/".
                    String folder = File.separator + fileName.replaceAll("\\.[\\w]+$", "") + File.separator;
                    for (String extractedPath : resourceManager.getIOExtension().getAllLoadedPaths()) {
                        // Picks the first loaded ".html" path inside this archive's own extracted
                        // folder.
                        if (extractedPath.endsWith(".html") && extractedPath.contains(folder)) {
                            return extractedPath;
                        }
                    }
                    throw new RuntimeException();
                }).doOnNext((value) -> htmlFilePath = "file://" + value)
                .blockingSubscribe(s -> {
                    Logger.v(TAG, "loadExtracted success");
                    emitter.onNext(getBannerId() + "," + getType());
                }, throwable -> loadCompressed(path, resourceManager, emitter, fileName));
    }

    private void loadCompressed(String path, SadResourceManager resourceManager, ObservableEmitter<Object> emitter, String fileName) {
        // Downloads path plus htmlFilePath and saves it under fileName, so htmlFilePath must still
        // hold the relative source value at this point.
        resourceManager.loadFile(path + this.htmlFilePath, fileName, new SAdResourceListener() {
            @Override
            public void didLoadResource(String path) {
                // The path parameter here is the local downloaded file, not the base path.
                // htmlFilePath is first set to the bare file name, and it stays that way if
                // unzipping finds no .html entry, in which case the emitter receives the error.
                FSEntity.this.htmlFilePath = fileName;
                Observable.just(path)
                        .map(value -> resourceManager.getIOExtension().unzip(value))
                        .map(list -> {
                            for (String zipPath : list) {
                                if (zipPath.endsWith(".html")) {
                                    return zipPath;
                                }
                            }
                            throw new Exception();
                        })
                        .doOnNext((value) -> htmlFilePath = "file://" + value)
                        .blockingSubscribe(s -> {
                                Logger.v(TAG, "loadCompressed success");
                                emitter.onNext(getBannerId() + "," + getType());
                        }, throwable -> emitter.tryOnError(throwable));
            }

            @Override
            public void didFailToLoadResource(String path, Throwable throwable) {
                // tryOnError does not raise an undeliverable error if the subscriber has already
                // gone.
                emitter.tryOnError(throwable);
            }
        });
    }
}
