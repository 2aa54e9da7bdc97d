/*
 * Reads the archive_html parameter of an ad entity and turns it into a local HTML page that the
 * launch screen popup can open. parseParams stores the archive location in archiveFilePath.
 * loadResource then takes the archive name from its last path segment and tries three sources in
 * order: a folder in the app assets, files already extracted by the resource manager, and a
 * download followed by unzipping. A route that finds an .html file stores its URL in htmlFilePath
 * and emits "bannerId,type". A failed assets or extracted route falls back to the download, and a
 * failed download falls back to the resource manager's splash.html path.
 */
package com.obrinex.launchscreen;

import android.content.Context;

import com.obrinex.adfactory.base.BaseEntity;
import com.obrinex.resourcemanager.SAdResourceListener;
import com.obrinex.resourcemanager.SadResourceManager;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.Map;

public class LaunchScreenEntity extends BaseEntity {

    private static final String TAG = "eco-launchScreen-entity";
    private final String className = LaunchScreenEntity.class.getSimpleName();

    private String htmlFilePath;
    /**
     * Holds the archive_html value after parsing. loadCompressed appends it to the load path as
     * the download location, then replaces it with the bare archive file name.
     */
    private String archiveFilePath;

    protected LaunchScreenEntity(Map<String, Object> data) {
        super(data);
    }

    @Override
    public void parseParams(Map<String, Object> params) {
        // Base parsing runs first so that getParams reflects these params.
        super.parseParams(params);
        archiveHtml();

        // archiveHtml reports failure through the inherited exception field instead of throwing,
        // so this check turns any stored exception into a RuntimeException.
        if(exception != null) {
            throw new RuntimeException(exception);
        }
    }

    private void archiveHtml() {
        // Blocks until getParams completes. A missing key becomes an empty string that is stored
        // as the path. A non-String value ends in a cast error, which is wrapped as an
        // EcoParametersParsingException naming archive_html and stored in exception.
        getParams().filter(hashMap -> hashMap.containsKey("archive_html"))
                .map(hashMap -> hashMap.get("archive_html"))
                .defaultIfEmpty("")
                .map(value -> (String)value)
                .map(url -> archiveFilePath = url)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("archive_html", className, e)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("archive_html", className)))
                .blockingSubscribe(url -> Logger.v(TAG, String.format("archive_html: %s", url)),
                        error-> exception = (EcoRuntimeException) error);
    }

    public String getHtmlFilePath() {
        return htmlFilePath;
    }

    @Override
    public Observable<Object> loadResource(final Context context, final String path) {
        // Resources for this ad are handled under the launch_screen name.
        final SadResourceManager resourceManager = new SadResourceManager(context, "launch_screen");

        return Observable.create(emitterArchive -> {
            emitterArchive.setCancellable(() -> Logger.v(TAG, "emitter canceled"));
            // Example: a/b/promo.zip gives zipResourceName promo.zip and archiveName promo. The
            // regex removes only a final extension made of word characters, and a value without
            // slashes is used whole.
            String zipResourceName = archiveFilePath.split("/")[archiveFilePath.split("/").length - 1];
            final String archiveName = zipResourceName.replaceAll("\\.[\\w]+$", "");

            // Each branch ends by emitting "bannerId,type" on emitterArchive, and none of them
            // calls onComplete.
            if (resourceManager.checkExistFileInAssets(archiveName)) {
                Logger.v(TAG, "loadAssets");

                loadAssets(path, resourceManager, emitterArchive, zipResourceName);
            } else {
                if (resourceManager.checkExist(archiveName)) {
                    Logger.v(TAG, "loadExtracted");

                    loadExtracted(path, resourceManager, emitterArchive, zipResourceName);
                } else {
                    Logger.v(TAG, "loadCompressed");

                    loadCompressed(path, resourceManager, emitterArchive, zipResourceName);
                }
            }
        });
    }

    private void loadAssets(String path, SadResourceManager resourceManager, ObservableEmitter<Object> emitterArchive, String zipResourceName) {
        // This regex strips everything from the first dot, unlike the one in loadResource, so
        // promo.v2.zip gives promo here but promo.v2 there.
        Observable.just(zipResourceName)
                .map(fileName -> fileName.replaceAll("\\..+", ""))
                .map(archiveName -> {
                    // Takes the first listed asset ending in .html. With no match the thrown
                    // Exception reaches the error handler, which falls back to downloading.
                    for (String fileName : resourceManager.getIOExtension().getListAssets(archiveName)) {
                        if (fileName.endsWith(".html")) {
                            return "file:///android_asset/" + archiveName + "/" + fileName;
                        }
                    }
                    throw new Exception();
                })
                .doOnNext(url -> htmlFilePath = url)
                .blockingSubscribe(html -> {
                    Logger.v(TAG, "loadAssets success");

                    emitterArchive.onNext(getBannerId() + "," + getType());
                }, error -> {
                    loadCompressed(path, resourceManager, emitterArchive, zipResourceName);
                });
    }

    private void loadExtracted(String path, SadResourceManager resourceManager, ObservableEmitter<Object> emitterArchive, String zipResourceName) {
        // The value of path only starts the chain. The first .html among getAllLoadedPaths is
        // taken, and with none the code falls back to downloading.
        Observable.just(path)
                .map(archiveName -> resourceManager.getIOExtension().getAllLoadedPaths())
                .map(unzippedFiles -> {
                    for (String pathFile : unzippedFiles) {
                        if (pathFile.endsWith(".html")) {
                            return pathFile;
                        }
                    }
                    throw new Exception();
                })
                .doOnNext(path2HtmlFile -> htmlFilePath = "file://" + path2HtmlFile)
                .blockingSubscribe(html -> {
                    Logger.v(TAG, "loadExtracted success");

                    emitterArchive.onNext(getBannerId() + "," + getType());
                }, error -> {
                    loadCompressed(path, resourceManager, emitterArchive, zipResourceName);
                });
    }

    private void loadCompressed(String path, final SadResourceManager resourceManager, final ObservableEmitter<Object> emitterArchive, final String zipResourceName) {
        // Downloads from path followed by archiveFilePath and stores the file under
        // zipResourceName.
        resourceManager.loadFile(path + archiveFilePath, zipResourceName,
                new SAdResourceListener() {
                    @Override
                    public void didLoadResource(String zipFile) {
                        // After this point archiveFilePath holds only the file name, so a later
                        // loadResource derives the same archive name but builds a different
                        // download location.
                        archiveFilePath = zipResourceName;

                        Observable.just(zipFile)
                                .map(pathToZip -> resourceManager.getIOExtension().unzip(pathToZip))
                                .map(unzippedFiles -> {
                                    for (String pathHtmlFile : unzippedFiles) {
                                        if (pathHtmlFile.endsWith(".html")) {
                                            return pathHtmlFile;
                                        }
                                    }
                                    throw new Exception();
                                })
                                .doOnNext(path2HtmlFile -> htmlFilePath = "file://" + path2HtmlFile)
                                .blockingSubscribe(html -> {
                                    Logger.v(TAG, "loadCompressed success");

                                    emitterArchive.onNext(getBannerId() + "," + getType());
                                }, error -> {
                                    onFailedToLoadFile(resourceManager, emitterArchive);
                                });
                    }

                    @Override
                    public void didFailToLoadResource(String resourceName, Throwable error) {
                        onFailedToLoadFile(resourceManager, emitterArchive);
                    }
                });
    }

    /**
     * Still emits, so subscribers of loadResource get a value, with htmlFilePath set to the
     * splash.html path from the resource manager.
     */
    protected void onFailedToLoadFile(SadResourceManager resourceManager, ObservableEmitter<Object> emitterArchive) {
        Logger.v(TAG, "loadCompressed fail");

        htmlFilePath = resourceManager.getPath("splash.html");
        emitterArchive.onNext(getBannerId() + "," + getType());
    }

}
