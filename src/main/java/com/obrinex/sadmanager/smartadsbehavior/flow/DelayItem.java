/*
 * Holds the minimum and maximum wait for a flow entry whose content is a delay. Flow's timers read
 * these bounds as seconds. Both setContent overloads let the base class store the content first.
 * They then reset the bounds to class-wide defaults and overwrite them from the time_interval of
 * content items typed "delay". setDefaultTimeInterval must run before setContent for its defaults
 * to apply, since the reset copies them at that moment.
 */
package com.obrinex.sadmanager.smartadsbehavior.flow;

import com.obrinex.utils.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelayItem extends FlowItem {

    private static String TAG = "eco-flow-delayitem";
    /**
     * Class-wide defaults shared by every instance; they stay 0 until setDefaultTimeInterval
     * stores values.
     */
    private static long defaultMaxTimeInterval;
    private static long defaultMinTimeInterval;
    private long maxTimeInterval;
    private long minTimeInterval;

    public DelayItem(String id, int index, String flowType) {
        super(id, index, flowType);
    }

    public long getMaxTimeInterval() {
        return maxTimeInterval;
    }

    public void setMaxTimeInterval(long maxTimeInterval) {
        this.maxTimeInterval = maxTimeInterval;
    }

    public long getMinTimeInterval() {
        return minTimeInterval;
    }

    public void setMinTimeInterval(long minTimeInterval) {
        this.minTimeInterval = minTimeInterval;
    }

    /**
     * A null argument keeps the current defaults; a missing or non-integer "max" or "min" becomes
     * 0 through optInt. Items already parsed keep the bounds they copied.
     */
    public static void setDefaultTimeInterval(JSONObject timeInterval) {
        if(timeInterval == null) return;
        defaultMaxTimeInterval = timeInterval.optInt("max",0);
        defaultMinTimeInterval = timeInterval.optInt("min",0);
    }

    @Override
    public void setContent(Map<String, Object> content) {
        super.setContent(content);
        // Starting from the defaults gives an item with no usable time_interval its bounds.
        minTimeInterval = defaultMinTimeInterval;
        maxTimeInterval = defaultMaxTimeInterval;

        // Requires an "items" list; without the key this is null and the size call throws.
        List<Map<String, Object>> contentItems = (List) content.get("items");
        for (int i = 0; i < contentItems.size(); i++) {
            Map<String, Object> contentItem = contentItems.get(i);

            if (contentItem.containsKey("type")) {
                if (contentItem.get("type").equals("delay")) {
                    Map<String, Object> timeIntervalMap = null;

                    // Each delay item with a time_interval overwrites both bounds, so the last one
                    // wins; values are cast to int, so other number types throw. Example:
                    // {"max":30} gives min 0, max 30; {"min":5} gives min 5, max 0; an empty map
                    // keeps the defaults.
                    if (contentItem.containsKey("time_interval")) {
                        timeIntervalMap = (Map) contentItem.get("time_interval");
                    }

                    // A delay item with no time_interval ends parsing here, skipping any later
                    // items and their log line.
                    if (timeIntervalMap == null) {
                        return;
                    }

                    // if only max exists - set min = 0
                    minTimeInterval = timeIntervalMap.containsKey("min") ? (int) timeIntervalMap.get("min") :
                                      timeIntervalMap.containsKey("max") ? 0 : minTimeInterval;

                    // if only min exists - set max = 0
                    maxTimeInterval = timeIntervalMap.containsKey("max") ? (int) timeIntervalMap.get("max") :
                                      timeIntervalMap.containsKey("min") ? 0 : maxTimeInterval;

                }

            }

            // Logs once per content item, delay or not.
            Logger.d(TAG, String.format("minTimeInterval = %d, maxTimeInterval = %d", minTimeInterval, maxTimeInterval));
        }
    }

    @Override
    public void setContent(JSONObject content) {

        // Same rules as the Map overload, except the early return still reaches the finally log.
        super.setContent(content);
        minTimeInterval = defaultMinTimeInterval;
        maxTimeInterval = defaultMaxTimeInterval;

        try {
            // A missing "items", a non-object entry or a non-numeric bound throws JSONException,
            // which is only logged; the bounds keep what was set before the throw.
            JSONArray items = content.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject contentItem = items.getJSONObject(i);

                if (contentItem.has("type")) {
                    if (contentItem.getString("type").equals("delay")) {
                        JSONObject timeIntervalObject = null;

                        if (contentItem.has("time_interval")) {
                            timeIntervalObject = contentItem.getJSONObject("time_interval");
                        }

                        if (timeIntervalObject == null) {
                            return;
                        }
                        // if only max exists - set min = 0
                        minTimeInterval = timeIntervalObject.has("min") ? timeIntervalObject.getInt("min") :
                                      			  timeIntervalObject.has("max") ? 0 : minTimeInterval;

                        // if only min exists - set max = 0
                        maxTimeInterval = timeIntervalObject.has("max") ? timeIntervalObject.getInt("max") :
                                      			  timeIntervalObject.has("min") ? 0 : maxTimeInterval;


                    }

                }
            }
        } catch (JSONException e) {
            Logger.e(TAG,"error parsing delay");
        } finally {
            Logger.d(TAG, String.format("minTimeInterval = %d, maxTimeInterval = %d", minTimeInterval, maxTimeInterval));
        }
    }

    @Override
    public String toString() {
        return "DelayItem{" +
                "id='" + getId() + '\'' +
                ", index=" + getIndex() +
                ", flowType='" + getFlowType() + '\'' +
                ", maxTimeInterval=" + maxTimeInterval +
                ", minTimeInterval=" + minTimeInterval +
                ", listContentItems=" + flowContent.listContentItems() +
                '}';
    }
}
