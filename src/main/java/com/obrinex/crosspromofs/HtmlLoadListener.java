/*
 * Receives the result of the plain HTML download started by FSEntity.loadHtml. It resolves the
 * stored file to its local path, saves that path on the entity and emits it, or passes on the
 * failure.
 */
package com.obrinex.crosspromofs;

import android.content.Context;

import com.obrinex.resourcemanager.SAdResourceListener;
import com.obrinex.resourcemanager.SadResourceManager;
import com.obrinex.utils.Logger;

import io.reactivex.ObservableEmitter;

class HtmlLoadListener implements SAdResourceListener {
    final FSEntity entity;
    final Context context;
    final ObservableEmitter emitter;

    HtmlLoadListener(FSEntity entity, Context context, ObservableEmitter emitter) {
        this.entity = entity;
        this.context = context;
        this.emitter = emitter;
    }

    @Override
    public void didLoadResource(String path) {
        Logger.d("eco-ad-entity-offer", "loadHtml_didLoadResource");
        // Uses the same "eco_fs" engine name as FSEntity's resource manager when it resolves the
        // downloaded path.
        String newPath = new SadResourceManager(context, "eco_fs").getPath(path);
        entity.htmlFilePath = newPath;
        emitter.onNext(newPath);
    }

    @Override
    public void didFailToLoadResource(String path, Throwable e) {
        Logger.d("eco-ad-entity-offer", "loadHtml_didFailToLoadResource");
        // tryOnError does not raise an undeliverable error if the stream is already disposed.
        emitter.tryOnError(e);
    }
}
