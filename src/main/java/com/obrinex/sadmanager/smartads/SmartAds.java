/*
 * Parses the raw smart_ads list into three views keyed by banner_id: id to type, id to the full
 * item map, and the ids of items with a standard engine. All three are filled once in the
 * constructor. The getters return the live collections, so callers see and share the same
 * instances.
 */
package com.obrinex.sadmanager.smartads;

import com.obrinex.rxbase.exceptions.EcoParametersParsingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс для хранения элементов smart_ads, с доступом к их ключам
 */
public class SmartAds implements ISmartAds {

    private static final String TAG = "eco-smartads";

    private final Map<String, String> idWithType = new HashMap<>();
    private final Map<String, Map<String, Object>> smartAdItems = new HashMap<>();
    private final List<String> standardBannersId = new ArrayList<>();

    public SmartAds(List<Object> smartAdsItems) {
        handleSmartAds(smartAdsItems);
    }

    @Override
    public Map<String, Map<String, Object>> getSmartAdItems() {
        return smartAdItems;
    }

    @Override
    public List<String> getStandardBannersId() {
        return standardBannersId;
    }

    @Override
    public Map<String, String> getIdWithType() {
        return idWithType;
    }


    /**
     * Non-map entries are skipped. The keys are checked in the order banner_id, type, engine, and
     * the first missing one throws, leaving earlier items already stored. A repeated banner_id
     * replaces the earlier entry in both maps but appears twice in standardBannersId if its engine
     * is standard.
     */
    private void handleSmartAds(List<Object> smartAdsItems) {
        for (Object smartAdsItemObject : smartAdsItems) {
            if (smartAdsItemObject instanceof Map) {
                Map<String, Object> smartAdsItem = (Map<String, Object>) smartAdsItemObject;
                if (!smartAdsItem.containsKey("banner_id")) {
                    throw new EcoParametersParsingException("banner_id", "smartads");
                } else if (!smartAdsItem.containsKey("type")) {
                    throw new EcoParametersParsingException("type", "smartads");
                } else if (!smartAdsItem.containsKey("engine")) {
                    throw new EcoParametersParsingException("engine", "smartads");
                } else {
                    idWithType.put((String) smartAdsItem.get("banner_id"), (String) smartAdsItem.get("type"));
                    smartAdItems.put((String) smartAdsItem.get("banner_id"), smartAdsItem);
                    checkAndFillStandardBannersId((String) smartAdsItem.get("banner_id"), (String) smartAdsItem.get("engine"));
                }
            }
        }
    }

    /**
     * Only the two listed engine values count as standard; any other engine, including null,
     * leaves the id out.
     */
    private void checkAndFillStandardBannersId(String bannerId, String bannerEngine) {
        if (Arrays.asList("commercial_standard", "eco_standard").contains(bannerEngine)) {
            standardBannersId.add(bannerId);
        }
    }


    @Override
    public String toString() {
        return "SmartAds{"
                +smartAdItems+"}";
    }
}
