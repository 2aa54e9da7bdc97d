/*
 * Base for parsed content: setContent turns the "items" array of a JSON object or map into
 * ContentItem objects. Each item's id and type are stored separately and every other key becomes
 * its arguments. Items are appended to listContentItems, so calling setContent more than once adds
 * to the list instead of replacing it.
 */
package com.obrinex.sadmanager.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseContent implements IBaseContent {
    //region: Fields
    List<IContentItem> listContentItems;
    //endregion

    //region: Constructors
    BaseContent() {
        listContentItems = new ArrayList<>();
    }
    //endregion

    //region: Main methods
    public void setContent(JSONObject jsonObject) {
        // Without an "items" key, nothing is added.
        if(jsonObject.has("items")) {
            JSONArray array = jsonObject.optJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                ContentItem contentItem = new ContentItem();
                contentItem.setId(item.optString("id"));
                contentItem.setType(item.optString("type"));
                JSONObject jmap = new JSONObject();
                // The finally block runs even if copying a key throws, so the item is still added
                // with the keys copied so far, minus id and type.
                try {
                    for (Iterator<String> it = item.keys();it.hasNext();){
                        String key = it.next();
                        jmap.putOpt(key, item.opt(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    jmap.remove("id");
                    jmap.remove("type");
                    contentItem.setArguments(jmap);
                    listContentItems.add(contentItem);
                }
            }
        }
    }

    public void setContent(Map<String, Object> dict) {
        if(dict.containsKey("items")) {
            // A non-list "items" value is ignored, and each element is expected to be a Map.
            if(dict.get("items") instanceof List) {
                List array = (List) dict.get("items");
                for (int i = 0; i < array.size(); i++) {
                    Map item = (Map) array.get(i);
                    ContentItem contentItem = new ContentItem();
                    // The id goes through toString, so a numeric id 5 becomes "5", while type must
                    // already be a String; a missing key gives an empty string.
                    contentItem.setId(item.containsKey("id") ? item.get("id").toString() : "");
                    contentItem.setType(item.containsKey("type") ? (String) item.get("type") : "");
                    Map<String, Object> map = new HashMap<>(item);
                    map.remove("id");
                    map.remove("type");
                    contentItem.setArguments(map);
                    listContentItems.add(contentItem);
                }
            }
        }
    }
    //endregion

    //region: Access methods
    public List<IContentItem> listContentItems() {
        return listContentItems;
    }
    //endregion

    @Override
    public String toString() {
        return "{" +
                listContentItems +
                '}';
    }
}
