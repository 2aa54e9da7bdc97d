package com.obrinex.sadmanager.smartadsbehavior.flow;

import java.util.HashMap;
import java.util.Map;

/**
 * The flow's state when its error is reported: the parameters that go with the error. Each part
 * is read once, when the report is made; a part that cannot be read is left out.
 */
public abstract class ErrorCallback extends HashMap<String, String> {

    /**
     * The abstract methods run from this constructor, before a subclass's fields are set, so they
     * must not depend on those fields.
     */
    protected ErrorCallback() {
        try {
            put("current_flow_type", currentFlowType());
        } catch (RuntimeException ignored) {
        }
        try {
            // A null item is stored as the string "null".
            put("current_item", String.valueOf(currentItem()));
        } catch (RuntimeException ignored) {
        }
        try {
            put("all_items", allItemsString());
        } catch (RuntimeException ignored) {
        }
    }

    public abstract String currentFlowType();

    public abstract Map<String, Object> currentItem();

    public abstract String allItemsString();
}
