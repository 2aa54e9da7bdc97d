/*
 * Describes an HTML cross-promo offer shipped as an archive. Parsing reads the archive path from
 * the entity's params, and loading turns that archive into a local HTML page. loadResource tries
 * three sources in order: a bundled asset folder, a folder already extracted on the device, and
 * finally a download from baseUrl that is then unzipped. Each source sets htmlFilePath before it
 * emits. The asset and extracted sources fall back to the download on any failure. getHtmlFileUrl
 * stays null until one of these succeeds, so read it after the emitted item.
 */
package com.obrinex.crosspromohtml;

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

public class CPHtmlEntity extends BaseEntity {

    private static final transient String TAG = "eco-cp-html-entity";

    /**
     * Simple class name passed into each parsing exception, so the error names the entity that
     * failed.
     */
    private final String className = CPHtmlEntity.class.getSimpleName();

    private String title;
    private Integer votes;
    private Double rating;
    /**
     * Set only by the constructor, never read from params.
     */
    private String orientation;
    private String marketUrl;

    /**
     * Path of the archive relative to baseUrl, taken from archive_html; after a successful
     * download it is replaced by the bare archive name.
     */
    String archiveFilePath;
    /**
     * Local file URL of the offer page; it is null until a load source finds an .html file.
     */
    String htmlFilePath;

    protected CPHtmlEntity(Map<String, Object> params, String orientation) {
        super(params);
        this.orientation = orientation;
    }

    public String getHtmlFileUrl() {
        return htmlFilePath;
    }

    /**
     * A missing archive_html key turns the empty stream into a parsing error, and a non-String
     * value fails the cast and is wrapped as one. Either error is stored in the inherited
     * exception field instead of being thrown.
     */
    private void archive() {
        getParams()
                .filter(entry -> entry.containsKey("archive_html"))
                .map(entry -> (String) entry.get("archive_html"))
                .map(entry -> {
                    archiveFilePath = entry;
                    return entry;
                })
                .onErrorResumeNext((Throwable error) -> Observable.error(new EcoParametersParsingException("archive_html", className, error)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("archive_html", className)))
                .subscribe(entry -> Logger.v(TAG, String.format("archive_html: %s", entry)),
                        error -> exception = (EcoRuntimeException) error);
    }

    @Override
    public void parseParams(Map<String, Object> params) {
        super.parseParams(params);
        // archive only records its failure, so the check below is what turns any recorded parsing
        // error into a thrown RuntimeException.
        archive();

        if (exception != null) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Same pattern as archive, for the title key: a missing key or a non-String value is recorded
     * in exception, not thrown.
     */
    private void title() {
        getParams()
                .filter(entry -> entry.containsKey("title"))
                .map(entry -> (String) entry.get("title"))
                .map(entry -> {
                    title = entry;
                    return entry;
                })
                .onErrorResumeNext((Throwable error) -> Observable.error(new EcoParametersParsingException("title", className, error)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("title", className)))
                .subscribe(entry -> Logger.v(TAG, String.format("title: %s", entry)),
                        error -> exception = (EcoRuntimeException) error);
    }

    /**
     * The (int) cast accepts only an Integer, so a value stored as a Long or Double fails there
     * and is recorded as a votes parsing error.
     */
    private void votes() {
        getParams()
                .filter(entry -> entry.containsKey("votes"))
                .map(entry -> (int) entry.get("votes"))
                .map(entry -> {
                    votes = entry;
                    return entry;
                })
                .onErrorResumeNext((Throwable error) -> Observable.error(new EcoParametersParsingException("votes", className, error)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("votes", className)))
                .subscribe(entry -> Logger.v(TAG, String.format("votes: %s", entry)),
                        error -> exception = (EcoRuntimeException) error);
    }

    /**
     * The (double) cast accepts only a Double, so an integer rating such as 4 fails and is
     * recorded as a rating parsing error.
     */
    private void stars() {
        getParams()
                .filter(entry -> entry.containsKey("rating"))
                .map(entry -> (double) entry.get("rating"))
                .map(entry -> {
                    rating = entry;
                    return entry;
                })
                .onErrorResumeNext((Throwable error) -> Observable.error(new EcoParametersParsingException("rating", className, error)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("rating", className)))
                .subscribe(entry -> Logger.v(TAG, String.format("rating: %s", entry)),
                        error -> exception = (EcoRuntimeException) error);
    }

    public String getOrientation() {
        return orientation;
    }

    @Override
    public Observable<Object> loadResource(Context context, String baseUrl) {
        final SadResourceManager resourceManager = new SadResourceManager(context, "fs_html");

        return Observable.create(e -> {
            // Example: archive_html "promo/summer.zip" gives archiveName "summer.zip" and fileName
            // "summer", the folder name checked in assets and on disk.
            final String archiveName = archiveFilePath.split("/")[archiveFilePath.split("/").length - 1];
            final String fileName = archiveName.replaceAll("\\.[\\w]+$", "");
            // Assets win over an extracted copy, which wins over a download. Only the download
            // path reports errors to the emitter; the other two fall back to it.
            if (resourceManager.checkExistFileInAssets(fileName)) {
                loadAssets(baseUrl, resourceManager, e, archiveName);
            } else if (resourceManager.checkExist(fileName)) {
                loadExtracted(baseUrl, resourceManager, e, archiveName);
            } else {
                loadCompressed(baseUrl, resourceManager, e, archiveName);
            }
        });
    }

    private void loadAssets(String baseUrl, SadResourceManager resourceManager, ObservableEmitter<Object> e, String archiveName) {
        // blockingSubscribe runs the chain on the calling thread, so htmlFilePath is set before
        // baseUrl reaches the emitter.
        Observable.just(archiveName)
                .map(it -> it.replaceAll("\\..+", ""))
                .map(s -> {
                    final List<String> items = resourceManager.getIOExtension().getListAssets(s);
                    for (String item : items) {
                        if (item.endsWith(".html"))
                            return "file:///android_asset/" + s + "/" + item;
                    }
                    // A folder with no .html entry throws, which sends control to the error branch
                    // and so to a download.
                    throw new Exception();
                })
                .doOnNext(filePath -> htmlFilePath = filePath)
                .blockingSubscribe(
                        it -> e.onNext(baseUrl),
                        error -> loadCompressed(baseUrl, resourceManager, e, archiveName)
                );
    }

    /**
     * Takes the first .html inside this archive's own extracted folder, among every path the IO
     * extension reports as loaded.
     */
    private void loadExtracted(String baseUrl, SadResourceManager resourceManager, ObservableEmitter<Object> e, String archiveName) {
        Observable.just(baseUrl)
                .map(it -> resourceManager.getIOExtension().getAllLoadedPaths())
                .map(paths -> {
                    // For "summer.zip" the folder is "/summer/", so a page under "/winter/" loaded
                    // by the same manager is skipped.
                    String folder = File.separator + archiveName.replaceAll("\\.[\\w]+$", "") + File.separator;
                    for (String path : paths) {
                        if (path.endsWith(".html") && path.contains(folder))
                            return path;
                    }
                    throw new Exception();
                })
                .doOnNext(s -> htmlFilePath = "file://" + s)
                .blockingSubscribe(
                        it -> e.onNext(baseUrl),
                        error -> loadCompressed(baseUrl, resourceManager, e, archiveName)
                );
    }

    private void loadCompressed(String baseUrl, SadResourceManager resourceManager, ObservableEmitter<Object> e, String archiveName) {
        // No separator is added, so the URL is exactly baseUrl followed by archiveFilePath.
        resourceManager.loadFile(baseUrl + archiveFilePath, archiveName, new SAdResourceListener() {
            @Override
            public void didLoadResource(String resourceName) {
                // From here archiveFilePath holds only the archive name, so a later loadResource
                // call would download baseUrl plus that name.
                archiveFilePath = archiveName;
                Observable.just(resourceName)
                        .map(it -> resourceManager.getIOExtension().unzip(it))
                        .map(paths -> {
                            // The first .html among the unzipped paths becomes the page. Unlike
                            // the other sources this emits resourceName, and a missing page
                            // becomes an error rather than a fallback.
                            for (String path : paths) {
                                if (path.endsWith(".html"))
                                    return path;
                            }
                            throw new Exception();
                        })
                        .doOnNext(s -> htmlFilePath = "file://" + s)
                        .blockingSubscribe(
                                it -> e.onNext(resourceName),
                                error -> onFailedToLoadFile(e, error)
                        );
            }

            @Override
            public void didFailToLoadResource(String resourceName, Throwable reason) {
                onFailedToLoadFile(e, reason);
            }
        });
    }

    /**
     * By default the reason goes to the subscriber as onError; subclasses can override this to
     * report a failed download or a missing page differently.
     */
    protected void onFailedToLoadFile(ObservableEmitter<Object> e, Throwable reason) {
        e.onError(reason);
    }
}
