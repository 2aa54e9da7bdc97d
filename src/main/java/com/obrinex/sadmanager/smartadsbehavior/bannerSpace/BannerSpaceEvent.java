/*
 * Represents one banner-space trigger: an event key, the parameters an analytic event must agree
 * with, and the content to show. BannerSpace builds instances through the package-private
 * constructor and setters. getPreparedBanner then reads the key and parameters, and
 * setQueueBannerSpaceItems reads the content.
 */
package com.obrinex.sadmanager.smartadsbehavior.bannerSpace;

import com.obrinex.sadmanager.base.BannerSpaceContent;
import com.obrinex.sadmanager.base.IBannerSpaceContent;
import com.obrinex.utils.DictionaryUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerSpaceEvent implements com.obrinex.sadmanager.base.IBannerSpace {

    private static String TAG = "eco-banner-space-item";
    private String eventKey;
    private Map<String, Object> parameters;
    /**
     * Each event starts with its own empty content object. The Map and JSONObject overloads fill
     * that object through setContent, while the public overload replaces the object itself.
     */
    private BannerSpaceContent bannerSpaceContent = new BannerSpaceContent();

    BannerSpaceEvent(String eventKey) {
        this.eventKey = eventKey;
    }

    void setBannerSpaceContent(JSONObject payload) {
        bannerSpaceContent.setContent(payload);
    }

    void setBannerSpaceContent(Map<String, Object> payload) {
        bannerSpaceContent.setContent(payload);
    }

    public void setBannerSpaceContent(BannerSpaceContent bannerSpaceContent) {
        this.bannerSpaceContent = bannerSpaceContent;
    }

    @Override
    public String getEventKey() {
        return this.eventKey;
    }

    @Override
    public IBannerSpaceContent getBannerSpaceContent() {
        return this.bannerSpaceContent;
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * If the JSON cannot be converted, the stack trace is printed and parameters keep their
     * previous value, which is null if never set.
     */
    public void setParameters(JSONObject parameters) {
        try {
            this.parameters = DictionaryUtils.toMap(parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public  String toString(){
        return "BannerSpaceEvent{" +
                "eventKey='" + eventKey + '\'' +
                ", parameters=" + parameters +
                ", bannerSpaceContent=" + bannerSpaceContent +
                '}';
    }
}
