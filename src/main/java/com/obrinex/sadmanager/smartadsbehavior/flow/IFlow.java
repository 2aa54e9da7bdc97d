/*
 * Declares the controls of a flow of items: an observable queue, a start, lookup by index, the
 * current item, advancing (optionally forced) and refreshing.
 */
package com.obrinex.sadmanager.smartadsbehavior.flow;

import io.reactivex.Observable;

import java.util.List;

public interface IFlow {

    Observable<List<String>> getFlowQueue();

    void startFlow();

    Observable<FlowItem> getFlowItem(int itemIndex);

    Observable<FlowItem> currentFlow();

    void setNextFlowItem(boolean force);

    void refreshCurrentItem();
}
