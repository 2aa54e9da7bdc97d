/*
 * Drives a looping sequence of flow entries parsed from configuration and kept in a static map
 * ordered by index. startFlow subscribes to currentItem. Each delay entry starts timers from its
 * min and max bounds, and when those timers emit, a fixed_item entry is removed and the next
 * higher index, wrapping to the lowest, becomes current. A static hold flag pauses that advance; a
 * forced stop sets it, and an item_closed event that is neither standard nor native clears it.
 * Background and foreground events stop the running timer and restart it with its elapsed time;
 * construct first, call startFlow once, and call dispose to drop the instance subscriptions.
 */
package com.obrinex.sadmanager.smartadsbehavior.flow;

import com.obrinex.rxbase.ComponentCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.sadmanager.base.IContentItem;
import com.obrinex.sadmanager.exceptions.FlowEndedException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class Flow implements IFlow {

    static private final String TAG = "eco-sad-behavior-flow";
    /**
     * Static, so each construction replaces the map that all instances read; keyed by item index,
     * which higherEntry and firstEntry use to step through it in order.
     */
    private static TreeMap<Integer, FlowItem> flowItems;
    /**
     * Static hold flag: true holds the flow, and as a BehaviorSubject it replays its latest value,
     * so timers started while it is true see it at once.
     */
    private static final BehaviorSubject<Boolean> timerStopperResumer = BehaviorSubject.createDefault(false);
    /**
     * Used only by startFlow to pick the first key.
     */
    private final BehaviorSubject<Integer> currentIndex = BehaviorSubject.create();
    /**
     * Replays the latest item, so late subscribers such as getFlowItem see the current one at
     * once.
     */
    final BehaviorSubject<FlowItem> currentItem = BehaviorSubject.create();
    /**
     * startTimer, stopTimer and timePassed feed the resume arithmetic in timerResumeCondition;
     * stopTimer is -1 except after a background stop.
     */
    private final BehaviorSubject<Long> startTimer = BehaviorSubject.create();
    private final BehaviorSubject<Long> stopTimer = BehaviorSubject.create();
    private final BehaviorSubject<Long> timePassed = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> timerOnBackground = BehaviorSubject.createDefault(false);
    /**
     * Has no replay: a setNextFlowItem call made while no delay timer listens is lost.
     */
    private final PublishSubject<Boolean> flowForce = PublishSubject.create();
    /**
     * Receives its list while the constructor runs.
     */
    BehaviorSubject<List<String>> flowQueue = BehaviorSubject.create();
    private Disposable adDisposable;
    private Disposable delayDisposable;
    private Disposable pauseTimerDisposable;

    /**
     * Counts constructions across all instances, including ones that throw after the increment.
     */
    static int configNumber = 0;
    private boolean isFirstAdItem;

    /**
     * Subscribed once at class load and shared by all instances. An item_closed event whose
     * ad_kind is neither standard nor native clears the hold flag, which lets ruleNextItem
     * continue.
     */
    private static final Disposable nextItemDisposable = Rx.subscribe("item_closed")
            .filter(item -> !item.get("ad_kind").equals("standard"))
            .filter(item -> !item.get("ad_kind").equals("native"))
            .doOnNext(item -> Logger.v(S_TAG(),"item_closed timerStopperResumer"))
            .doOnNext(res -> timerStopperResumer.onNext(false))
            .doOnDispose(() -> Logger.v(S_TAG(), "nextItemDisposable disposed"))
            .doOnSubscribe(disposable -> Logger.v(S_TAG(), "nextItemDisposable subscribed"))
            .subscribeOn(Schedulers.computation())
            .subscribe();

    public static int getConfigNumber() {
        return configNumber;
    }

    /**
     * Adds the instance hash so logs from several Flow objects can be told apart.
     */
    private String TAG() {
        return TAG + "[" + hashCode() + "]";
    }

    /**
     * Order matters: completed items are removed after the map is built, and the queue is
     * published from the map that remains.
     */
    public Flow(Map<String, Object> content) {
        configNumber++;
        if (!content.containsKey("items")) {
            throw new EcoParametersParsingException("items", "flow");
        }
        flowItems = flowItemsHandler((List<Object>) content.get("items"));
        flowRemoveCompletedItems();
        setQueueSmartAdsItems();
    }

    /**
     * Entries that are not maps are skipped; a repeated index replaces the earlier item. Parsing
     * errors from createArrayFlowItem propagate out of the constructor.
     */
    private TreeMap<Integer, FlowItem> flowItemsHandler(List<Object> content) {
        TreeMap<Integer, FlowItem> items = new TreeMap<>();
        for (Object obj : content) {
            if (obj instanceof Map) {
                FlowItem flowItem = createArrayFlowItem((Map<String, Object>) obj);
                items.put(flowItem.getIndex(), flowItem);
            }
        }
        return items;
    }

    @Override
    public Observable<List<String>> getFlowQueue() {
        return flowQueue;
    }

    /**
     * Lists every content item of the ad entries in index order, named by id, or by type when the
     * id is empty; ids "a" and "" with type "b" give [a, b]. fromIterable runs synchronously, so
     * flowQueue holds the list when the constructor returns.
     */
    private void setQueueSmartAdsItems() {
        Logger.d(TAG(),"setQueueSmartAdsItems");
        Observable.fromIterable(flowItems.entrySet())
                .map(Map.Entry::getValue)
                .filter(flowItem -> (flowItem instanceof AdItem))
                .cast(AdItem.class)
                .flatMap(adItem -> Observable.fromIterable(adItem.getAllItems()))
                .map((item) -> item.id().isEmpty() ? item.type() : item.id())
                .toList()
                .doOnSuccess(flowQueue::onNext)
                .subscribe(
                        list -> Logger.d(TAG(),"set queue smartAds " + list.toString()),
                        e -> Logger.e(TAG(),"setQueueSmartAdsItems error: " + e.getMessage())
                );
    }

    /**
     * passedSeconds is the time already spent in seconds; 0 starts a fresh wait.
     */
    private Observable<Long> timerHandler (DelayItem item, long passedSeconds) {
        String TAG = TAG() + "-timer";
        // All three values must be set before merging: combineLatest in timerResumeCondition emits
        // only once each of them has a value.
        timePassed.onNext(passedSeconds);
        stopTimer.onNext(-1L);
        startTimer.onNext(Calendar.getInstance().getTimeInMillis());
        Logger.d(TAG, "started");
        // The resume branch calls timerHandler again through switchMap, so each foreground return
        // after a background stop starts fresh timers with the elapsed time.
        return Observable.merge(
                timerInit(item,passedSeconds,TAG),
                timerResumeCondition(item,TAG),
                timerForcedStop(item,TAG)
        );
    }

    /**
     * Runs only from the second construction on. It finds the lowest-index item whose first
     * content item is a launch_screen and removes keys 0 through that key, for example 0 to 3 for
     * a launch_screen at key 3; negative keys stay. Each item needs at least one content item.
     */
    private void flowRemoveCompletedItems () {
        if (configNumber > 1) {
            for (Map.Entry<Integer,FlowItem> item : flowItems.entrySet()) {
                List<IContentItem> itemContentList = item.getValue().getAllItems();
                if (itemContentList.get(0).type().equals("launch_screen")) {
                    for (int key = 0;key <= item.getKey(); key++) {
                        flowItems.remove(key);
                    }
                    // Returning right after the removals matters: advancing the entry-set iterator
                    // after the map changed would throw ConcurrentModificationException.
                    return;
                }
            }
        }
    }

    /**
     * The null checks cover a call before startFlow; the static item_closed subscription keeps
     * running.
     */
    public void dispose () {
        if (delayDisposable != null) delayDisposable.dispose();
        if (adDisposable != null) adDisposable.dispose();
        if (pauseTimerDisposable != null) pauseTimerDisposable.dispose();
    }

    /**
     * On return to the foreground, the timer restarts with the elapsed time added: stop 15000 ms,
     * start 5000 ms, passed 2 gives 12 seconds. A stop time of -1, set when the timers start,
     * means no background stopped them: they ended on their own, so nothing restarts.
     */
    private Observable<Long> timerResumeCondition (DelayItem item, String TAG) {
        // The background flag must be cleared before switchMap calls timerHandler, because the new
        // timers subscribe to that replaying flag and would stop at once on a stale true.
        return
                ComponentCallback.onForeground
                        .doOnNext(res -> timerOnBackground.onNext(false))
                        .withLatestFrom(
                                Observable.combineLatest(
                                        stopTimer,
                                        startTimer,
                                        timePassed,
                                        (_stopTimer, _startTimer,_timePassed) -> _stopTimer < 0 ? -1L :
                                                (( _stopTimer - _startTimer) / 1000 + _timePassed)),
                                (activity, seconds) -> seconds)
                        .filter(seconds -> seconds >= 0)
                        .doOnNext(onForeground -> Logger.d(TAG,"result:" + onForeground))
                        .switchMap((seconds) -> timerHandler(item,seconds));
    }

    private Observable<Long> timerInit(DelayItem item, long passedSeconds, String TAG) {

        // Subtracts time already spent: min 10, max 30 and 12 passed seconds give deltas of -2 and
        // 18, so only the max timer runs.
        long minTimeIntervalDelta = item.getMinTimeInterval() - passedSeconds;
        long maxTimeIntervalDelta = item.getMaxTimeInterval() - passedSeconds;

        Logger.v(TAG,"timerInit(minT="+minTimeIntervalDelta+",maxT="+maxTimeIntervalDelta+")");

        // Both branches emit downstream. Min fires after its delta unless the hold flag is true at
        // that moment, and max first publishes skip_flow; a max of 0, as {"min":5} gives, runs no
        // max timer. The takeUntil calls end both timers when the hold flag turns true or the app
        // goes to background, and the background case records its time in stopTimer for the
        // resume.
        return Observable.merge(
                // a negative minTimeIntervalDelta gives an empty observable
                getTimerObservable(minTimeIntervalDelta, minTimeIntervalDelta >= 0 ).
                        doOnNext(res -> Logger.v(TAG, "min init")).
                        doOnNext(res -> Logger.v(TAG, "timerStopperResumer.getValue() = " + timerStopperResumer.getValue())).
                        skipWhile(res -> timerStopperResumer.getValue()).
                        doOnNext(res -> Logger.v(TAG, "min completed")
			),
		    // a non-positive maxTimeIntervalDelta gives an empty observable,
		    // otherwise the flow is skipped when the timer fires
                getTimerObservable(maxTimeIntervalDelta,maxTimeIntervalDelta > 0).
                        doOnNext(onForceNext -> skipFlow(item.getIndex())).
                        doOnNext(forceNext -> Logger.v(TAG, "max completed"))
        )
                .takeUntil(timerStopperResumer.filter(onResume -> onResume)
                        .doOnNext(onPause -> Logger.v(TAG,"takeUntil(timerStopperResumer)")))
                .takeUntil(timerOnBackground.filter(onPause -> onPause)
                        .doOnNext(onBackground -> Logger.v(TAG,"takeUntil(timerOnBackground)"))
                        .map(onBackground -> Calendar.getInstance().getTimeInMillis())
                        .doOnNext(timeInMillis -> stopTimer.onNext(timeInMillis)));

    }

    /**
     * Fires at most once per timerHandler call, on a setNextFlowItem value or on the hold flag
     * turning true. The flag replays, so a flow already held triggers at once. It then sets the
     * hold flag, which also ends timerInit through its takeUntil.
     */
    private Observable<Long> timerForcedStop(DelayItem item, String TAG) {
        Logger.v(TAG,"timerForcedStop()");
        return flowForce
                .mergeWith(timerStopperResumer
                        .doOnNext(onPause -> Logger.v(TAG,"timerStopperResumer->"+onPause))
                        .filter(onForce -> onForce)
                )
                .take(1)
                .doOnNext(onForceNext -> timerStopperResumer.onNext(true))
                .doOnNext(onForceNext -> Logger.v(TAG,"timerOnFlowForce->true"))
                .switchMap(onForceNext -> ruleNextItem(onForceNext,item))
                .doOnNext(closed -> Logger.d(TAG,"closed:"+closed));
    }

    /**
     * Publishes the id of the entry after index, wrapping to the lowest; only an empty map
     * publishes nothing.
     */
    private void skipFlow(int index) {
        Map.Entry<Integer, FlowItem> nextItem = null;

        if (flowItems.higherEntry(index) != null) {
            nextItem = flowItems.higherEntry(index);
        } else {
            nextItem = flowItems.firstEntry();
        }

        if (nextItem != null) {
            Map.Entry<Integer, FlowItem> finalNextItem = nextItem;
            Rx.publish("skip_flow", TAG, "map", new HashMap<String, String>() {{
                put("id",finalNextItem.getValue().getId());
            }});
        }
    }

    /**
     * Both branches wait for the hold flag to clear. True re-emits the same item as current, which
     * restarts its timers through startFlow, and emits nothing here; false emits 0, which lets
     * startFlow advance.
     */
    private Observable<Long> ruleNextItem (Boolean onForceNext, FlowItem item) {
        Logger.v(TAG(),"ruleNextItem("+onForceNext+","+item+")");
        if (onForceNext) {
            return timerStopperResumer
                    .filter(state -> !state)
                    .doOnNext(onPause -> currentItem.onNext(item))
                    .switchMap(onPause -> Observable.empty());
        } else {
            return timerStopperResumer
                    .filter(state -> !state)
                    .map(onGoNext -> 0L);
        }
    }

    /**
     * ceilingEntry plus the key check amounts to an exact lookup. A fixed_item entry is removed so
     * it plays once, and the index is still returned because higherEntry works for a missing key.
     * An emptied map signals FlowEndedException.
     */
    private Observable<Integer> removeCurrentFixedItemFlow(int currentItemIndex) {
        Map.Entry<Integer, FlowItem> currentFixedItem = flowItems.ceilingEntry(currentItemIndex);

        if (currentFixedItem != null) {
            if (currentFixedItem.getKey().equals(currentItemIndex)
                    && currentFixedItem.getValue().getFlowType().equals("fixed_item")) {
                flowItems.remove(currentItemIndex);
                Logger.v(TAG(), "removed flow item with index = " + currentItemIndex);
            }
        }

        if (flowItems.firstEntry() == null) {
            return Observable.error(new FlowEndedException());
        }

        return Observable.just(currentItemIndex);
    }

    /**
     * With keys 1, 2 and 5, current 5 gives 1. In startFlow the step before already errors on an
     * empty map, so the null return is not reached from there.
     */
    private Observable<FlowItem> getNextItemFlow(int currentItemIndex) {
        Map.Entry<Integer, FlowItem> higher = flowItems.higherEntry(currentItemIndex);

        if (higher == null) {
            higher = flowItems.firstEntry();
        }
        if (higher != null) {
            return Observable.just(higher.getValue());
        }
        return null;
    }

    /**
     * Observable.timer emits a single 0 after the given seconds; a false start gives an observable
     * that completes without emitting.
     */
    private Observable<Long> getTimerObservable(long timerInterval, boolean start) {
        return start ? Observable.timer(timerInterval, TimeUnit.SECONDS) : Observable.empty();
    }

    @Override
    public void startFlow() {

        Logger.i(TAG(),"startFlow()");

        // switchMap cancels the previous delay's timers whenever a new DelayItem becomes current.
        // Any emission then advances from the item current at that moment, read from currentItem
        // rather than the item that started the timer.
        delayDisposable = currentItem.observeOn(Schedulers.computation())
                .filter(item -> item instanceof DelayItem)
                .cast(DelayItem.class)
                .doOnNext(item -> Logger.d(TAG(),"delay item:"+item+ ",configNumber:"+configNumber))
                .doOnNext(item -> {
                    if (isFirstAdItem) {
                        isFirstAdItem = false;
                    }
                })
                .switchMap(item -> timerHandler(item,0L))
                .doOnNext(res -> Logger.v(TAG(),"timerHandler() ended"))
                .flatMap(res -> removeCurrentFixedItemFlow(currentItem.getValue().getIndex()))
                .flatMap(fixedFlowRemoved -> getNextItemFlow(fixedFlowRemoved))
                .doOnNext(next -> Logger.v(TAG(),"getNextItemFlow() ended"))
                .doOnNext(next -> currentItem.onNext(next))
                .doOnError(throwable -> Wrapper.ecoErrorSend("sadmanager", throwable, new ErrorCallback() {
                    @Override
                    public String currentFlowType() {
                        return Flow.this.currentItem.getValue().getFlowType();
                    }

                    @Override
                    public Map<String, Object> currentItem() {
                        return Flow.this.currentItem.getValue().getAllItems().get(0).map();
                    }

                    @Override
                    public String allItemsString() {
                        return Flow.this.currentItem.getValue().flowContent.listContentItems().toString();
                    }
                }))
                .onErrorResumeNext((Throwable throwable) -> Observable.empty())
                .doOnDispose(() -> Logger.v(TAG()+hashCode(), "delayDisposable disposed"))
                .doOnSubscribe(disposable -> Logger.v(TAG()+hashCode(), "delayDisposable subscribed"))
                .subscribe();

        // Ad items are only logged here.
        adDisposable = currentItem.observeOn(Schedulers.computation())
                .filter(item -> item instanceof AdItem)
                .cast(AdItem.class)
                .doOnNext(item -> Logger.d(TAG(),"ad item:"+item+ ",configNumber:"+configNumber))
                .doOnDispose(() -> Logger.v(TAG()+hashCode(), "adDisposable disposed"))
                .doOnSubscribe(disposable -> Logger.v(TAG()+hashCode(), "adDisposable subscribed"))
                .subscribe();

        // Background events set the flag that stops the running timers in timerInit.
        pauseTimerDisposable = ComponentCallback.onBackground.observeOn(Schedulers.computation())
                .doOnNext(_nil -> timerOnBackground.onNext(true))
                .doOnDispose(() -> Logger.v(TAG()+hashCode(), "pauseTimerDisposable disposed"))
                .doOnSubscribe(disposable -> Logger.v(TAG()+hashCode(), "pauseTimerDisposable subscribed"))
                .subscribe();

        // Needs at least one item, since firstEntry returns null on an empty map; pushing the
        // first item starts the loop.
        currentIndex.onNext(flowItems.firstEntry().getKey());
        currentItem.onNext(flowItems.get(currentIndex.getValue()));
    }

    /**
     * All four keys are required, and a missing one throws with its name; index must be an Integer
     * and content a map with an items list. isDelay picks the item's class, and setContent runs
     * after construction so the subclass parses the content.
     */
    private FlowItem createArrayFlowItem(Map<String, Object> contentMap) {
        if (!contentMap.containsKey("index"))
            throw new EcoParametersParsingException("index", "flow_item");
        if (!contentMap.containsKey("content"))
            throw new EcoParametersParsingException("content", "flow_item");
        if (!contentMap.containsKey("flow_type"))
            throw new EcoParametersParsingException("flow_type", "flow_item");
        if (!contentMap.containsKey("id"))
            throw new EcoParametersParsingException("id", "flow_item");

        FlowItem item;
        int index = (int) contentMap.get("index");
        String flowType = (String) contentMap.get("flow_type");
        String id = (String) contentMap.get("id");
        Map<String, Object> content = (Map<String, Object>) contentMap.get("content");

        if (isDelay((List) content.get("items"))) {
            item = new DelayItem(id, index, flowType);
        } else {
            item = new AdItem(id, index, flowType);
        }

        item.setContent(content);
        return item;
    }

    /**
     * Only the first map entry that has a type decides: [{type: delay}, {type: x}] gives true, the
     * reverse order gives false, and no typed entry gives false.
     */
    private Boolean isDelay(List<Object> contentItems) {

        for (Object obj : contentItems) {
            if (obj instanceof Map) {
                Map<String, Object> subMap = (Map<String, Object>) obj;

                if (subMap.containsKey("type")) {
                    return subMap.get("type").equals("delay");
                }
            }
        }

        return false;
    }

    /**
     * itemIndex is a position, not a key: 0 and 1 both pick the lowest key, and n above 1 picks
     * the nth key; a negative value or one above the size gives an empty observable. The result
     * emits each time that key's item becomes current, including the replayed current item.
     */
    @Override
    public Observable<FlowItem> getFlowItem(int itemIndex) {
        Iterator<Integer> keySetIterator = flowItems.navigableKeySet().iterator();

        if ((flowItems.size() >= itemIndex) && (itemIndex >= 0)) {

            if (itemIndex > 0) {
                for (int i = 0; i < itemIndex - 1; i++) {
                    keySetIterator.next();
                }
            }

            // TODO- check Iterator has next key
            Integer requiredKey = keySetIterator.next();

            return currentItem
                    .doOnNext(item -> Logger.v(TAG(), "getFlowItem(" + itemIndex + ")" +
                            "requiredIndex={" + requiredKey + "};" +
                            "item={" + item + "}"))
                    .filter(item -> (item.getIndex() == requiredKey));
        }

        return Observable.empty();
    }

    @Override
    public Observable<FlowItem> currentFlow() {
        return currentItem;
    }

    /**
     * Only a running delay timer listens. False waits for the hold to clear and then advances;
     * true re-emits the same item once the hold clears.
     */
    @Override
    public void setNextFlowItem(boolean force) {
        Logger.v(TAG(), "setNextFlowItem(" + force + ")");
        flowForce.onNext(force);
    }

    /**
     * Only logs; nothing is re-emitted.
     */
    @Override
    public void refreshCurrentItem() {
        Logger.v(TAG(),"refreshCurrentItem()");
    }

    /**
     * Used by the static subscription, which has no instance hash.
     */
    private static String S_TAG() {
        return TAG + "[static]";
    }
}
