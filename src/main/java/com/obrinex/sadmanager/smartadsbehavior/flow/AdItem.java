package com.obrinex.sadmanager.smartadsbehavior.flow;

/**
 * A flow step that offers content; the delay steps around it decide how long it stays current.
 */
public class AdItem extends FlowItem {

    /**
     * Passes its fields to FlowItem and adds no state of its own.
     */
    public AdItem(String id, int index, String flowType) {
        super(id, index, flowType);
    }
}
