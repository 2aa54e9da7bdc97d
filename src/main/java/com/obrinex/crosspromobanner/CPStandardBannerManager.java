/*
 * Supplies the eco_standard cross-promo parts to the shared banner manager: one BannerOffer per
 * parameter map, the base banner options and parser, and the file names to cache. Its constructor
 * also passes the promo server URL from the first app config to BannerOffer.
 */
package com.obrinex.crosspromobanner;

import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.rxbase.Rx;
import com.obrinex.standardbannerbase.StandardBannerManager;
import com.obrinex.standardbannerbase.options.BannerOptions;
import com.obrinex.standardbannerbase.options.parser.BannerBaseOptionsParser;
import com.obrinex.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CPStandardBannerManager extends StandardBannerManager {
  private static String TAG = "eco-standard-crosspromo-manager";
  final private static String engine = "eco_standard";

  public CPStandardBannerManager() {
    super("standard", "eco_standard");

    // take(1) acts only on the first app_config_json; the domain comes from acs.main_acs_domain of
    // the inherited appConfigJson value, and the empty handler swallows any error.
    Rx.subscribe("app_config_json", JSONObject.class)
        .take(1)
        .doOnNext(appConfigJson -> {
          final String url = getBaseUrl(this.appConfigJson.getValue().optJSONObject("acs").optString("main_acs_domain"));
          BannerOffer.setBaseUrl(url);
        })
        .subscribe(appConfigJson -> Logger.d(TAG, "appConfigJson loaded"), throwable -> { });

  }

  @Override
  protected IBaseEntity getEntity(Map<String, Object> params) {
    return new BannerOffer(params, isStandard());
  }

  @Override
  protected AdOptionsParser getParser() {
    return new BannerBaseOptionsParser(activity.getValue());
  }

  @Override
  protected AdOptionsCluster getOptionsCluster() {
    return new BannerOptions();
  }

  @Override
  protected List<String> getResourceNames(Map.Entry<String, Map<String, Object>> entry) {
    List<String> fileList = new ArrayList<>();
    // Both image keys must hold strings, and the list always has two names with the 320x50 one
    // first, e.g. a/b/s.gif and a/b/l.gif give [s.gif, l.gif].
    final String url320 = (String) entry.getValue().get("image_320x50");
    final String url728 = (String) entry.getValue().get("image_728x90");
    fileList.add(url320.split("/")[url320.split("/").length - 1]);
    fileList.add(url728.split("/")[url728.split("/").length - 1]);
    return fileList;
  }

  @Override
  protected String getEngine() {
    return engine;
  }

}
