/*
 * Gives read access to item maps keyed by string, a list of standard banner ids and an id-to-type
 * map.
 */
package com.obrinex.sadmanager.smartads;

import java.util.List;
import java.util.Map;

public interface ISmartAds {

    Map<String, Map<String, Object>> getSmartAdItems();

    List<String> getStandardBannersId();

    Map<String, String> getIdWithType();
}
