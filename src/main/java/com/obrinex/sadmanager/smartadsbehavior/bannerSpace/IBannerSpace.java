/*
 * Exposes banner space events as a list and as an observable current event, plus observable item
 * ids and the forced events.
 */
package com.obrinex.sadmanager.smartadsbehavior.bannerSpace;

import io.reactivex.Observable;

import java.util.List;

public interface IBannerSpace {

    List<BannerSpaceEvent> getBannerSpaceEventList();

    Observable<BannerSpaceEvent> currentBannerSpaceEvent();

    Observable<List<String>> getAllItems();

    List<BannerSpaceEvent> getForcedItems();
}
