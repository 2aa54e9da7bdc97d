/*
 * Content that is filled from JSON or from a map, and that lists its content items.
 */
package com.obrinex.sadmanager.base;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IBaseContent {

    void setContent(JSONObject jsonObject);

    void setContent(Map<String, Object> dict);

    List<IContentItem> listContentItems();
}
