/*
 * Base for flow entries: stores the id, the index Flow keys its map by, the flow type, and a
 * FlowContent. Both setContent overloads pass the raw content to that FlowContent. getAllItems
 * returns that content's item list.
 */
package com.obrinex.sadmanager.smartadsbehavior.flow;

import com.obrinex.sadmanager.base.FlowContent;
import com.obrinex.sadmanager.base.IContentItem;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class FlowItem {

    private static String TAG = "eco-flow-item";
    private String id;
    private int index;
    /**
     * Created in the constructor; subclasses read it, as DelayItem's toString does.
     */
    protected FlowContent flowContent;

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    private String flowType;

    public String getId() {
        return id;
    }

    public FlowItem(String id, int index, String flowType) {
        this.id = id;
        this.index = index;
        this.flowType = flowType;
        flowContent = new FlowContent();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Flow keys its TreeMap by the index at insertion, so changing it later does not move the
     * entry.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setContent(JSONObject content) {
        flowContent.setContent(content);

    }

    public void setContent(Map<String, Object> content) {
        flowContent.setContent(content);
    }

    public List<IContentItem> getAllItems() {
        return flowContent.listContentItems();
    }

    @Override
    public String toString() {
        return "FlowItem{" +
                "id='" + id + '\'' +
                ", index=" + index +
                ", flowContent=" + flowContent +
                ", flowType='" + flowType + '\'' +
                '}';
    }
}
