/*
 * Picks one content item from a fixed list, weighted by the integer "priority" in each item's
 * "order" argument map. getItemByOrderWeight sums the priorities through getTotalSum and draws a
 * number below that sum. It then walks the list, adding up priorities until the draw falls under
 * the running total. When the total is below 1 it falls back to a uniform pick.
 */
package com.obrinex.sadmanager.support;

import com.obrinex.sadmanager.base.IContentItem;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class RandomContentItem {
    private final List<IContentItem> items;

    public RandomContentItem(List<IContentItem> items){
        this.items = items;
    }

    /**
     * Emits nothing for an empty list, otherwise one uniformly chosen item; any error in the chain
     * is replaced by a RuntimeException.
     */
    private Observable<IContentItem> getRandomSmartAdItem() {
        return Observable.just(items.size())
                .filter(i -> i > 0)
                .map(i -> new Random())
                .map(random -> random.nextInt(items.size()))
                .map(number -> items.get(number))
                .onErrorResumeNext(e -> {
                    return Observable.error(new RuntimeException("not downloaded elements"));
                });
    }

    public IContentItem getItemByOrderWeight(){
        // A single item is returned without reading its order map or drawing a number.
        if (items.size() == 1) return items.get(0);

        Random random = new Random();
        int totalSum = getTotalSum(items);

        if (totalSum < 1){
            return items.get(random.nextInt(items.size()));
        }

        int sumElementsPriority = 0;
        // Example: priorities 1, 3 and 2 give a total of 6. A draw of 3 passes the first item
        // (running sum 1) and stops at the second (running sum 4), so the second item wins draws 1
        // to 3, which is 3 chances in 6.
        int randomPriority = random.nextInt(totalSum);

        for (IContentItem item : items) {
            Map<String, Object> order = (Map<String, Object>) item.arguments().get("order");
            int priority = (int) order.get("priority");
            sumElementsPriority += priority;
            if (randomPriority < sumElementsPriority) return item;
        }
        return items.get(items.size());
    }

    private int getTotalSum(List<IContentItem> items){
        int total = 0;
        for (IContentItem item : items) {
            Map<String, Object> order = (Map<String, Object>) item.arguments().get("order");
            total += (int) order.get("priority");
        }
        return total;
    }
}
