/*
 * Base for store-specific purchase helpers. A call to purchase() pushes a source and product onto
 * a stream that records the source and calls the subclass's launchInapp on the main thread. Errors
 * pushed to errorResponse become FAILED statuses for the most recently launched product. Completed
 * statuses go through purchaseDidComplete, which logs analytics events tagged with the latest
 * source before notifying the observer. Subclasses feed subscription and in-app lists into two
 * BehaviorSubjects that getPurchaseProductsList merges, and record per subscription group whether
 * a trial is still offered.
 */
package com.obrinex.sadpurchase;

import android.app.Activity;
import android.util.Pair;

import com.obrinex.rxbase.Rx;
import com.obrinex.sadpurchase.structs.Error;
import com.obrinex.sadpurchase.structs.ProductRequest;
import com.obrinex.sadpurchase.structs.PurchaseProduct;
import com.obrinex.sadpurchase.structs.PurchaseStatus;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class Helper implements ActivityCall {
    private static final String TAG = "eco-nativeiap-inapphelper";

    protected final static String IAPM_BUY_SUCCESS_TECH = "iapm_buy_success_tech";
    protected final static String IAPM_BUY_ERROR_TECH = "iapm_buy_error_tech";
    protected final static String IAPM_BUY_CANCEL_TECH = "iapm_buy_cancel_tech";
    protected final static String IAPM_SHOW_TECH = "iapm_show_tech";
    protected final static String IAPM_INIT_SUCCESS_TECH = "iapm_init_success_tech";
    protected final static String IAPM_INIT_ERROR_TECH = "iapm_init_error_tech";

    /**
     * PublishSubject pairing the purchase source with the product to launch; only the
     * constructor's subscription sees its values, and nothing is replayed to later subscribers.
     */
    protected PublishSubject<Pair<String,PurchaseProduct>> curLaunchInapp = PublishSubject.create();
    /**
     * BehaviorSubject holding the latest request map keyed by product name, so a late subscriber
     * gets the current map at once.
     */
    protected BehaviorSubject<Map<String, ProductRequest>> skuProductRequest = BehaviorSubject.create();
    /**
     * Maps a subscription group to true once keepNoneTrialVersionAvailable has marked it; groups
     * that are absent count as trial-available.
     */
    protected Map<String, Boolean> historyForTrial = new HashMap<>();
    protected PublishSubject<Error> errorResponse = PublishSubject.create();

    /**
     * Latest purchase source; the analytics methods read it with take(1), so their events wait
     * until a first purchase has set it.
     */
    protected BehaviorSubject<String> source = BehaviorSubject.create();
	protected BehaviorSubject<List<PurchaseProduct>> subPurchaseProductList = BehaviorSubject.create();
	protected BehaviorSubject<List<PurchaseProduct>> inappPurchaseProductList = BehaviorSubject.create();

	protected PurchaseManagerObserver purchaseManagerObserver;
	protected Activity context;

	protected Helper(Activity context, PurchaseManagerObserver purchaseManagerObserver) {
		this.purchaseManagerObserver = purchaseManagerObserver;
		this.context = context;

		// Each launch error is reported as a failed purchase of the most recently launched product
		errorResponse.withLatestFrom(
				curLaunchInapp.throttleFirst(2, TimeUnit.SECONDS)
					 .observeOn(AndroidSchedulers.mainThread())
					 .doOnNext(sourceAndLaunchInApp -> source.onNext(sourceAndLaunchInApp.first))
					 .map(sourceAndLaunchInApp -> sourceAndLaunchInApp.second)
					 .doOnNext(this::launchInapp),
				(error, launchInApp) -> {
					// withLatestFrom subscribes to the launch stream itself, so launches run even
					// when no error ever arrives. An error that comes before any launch is
					// dropped. throttleFirst discards further purchase() calls within 2 seconds of
					// a kept one, so taps at 0 s and 1.5 s launch only once.
					PurchaseStatus purchaseStatus = new PurchaseStatus(launchInApp);
					purchaseStatus.setState(PurchaseStatus.State.FAILED);
					purchaseStatus.setError(error);

					// The trial flag is set before the observer sees the failed status.
					setTrialVersionAvailable(purchaseStatus);
					purchaseDidComplete(purchaseStatus);

					return purchaseStatus;
				})
			 .subscribe(purchaseStatus -> Logger.d(TAG, "Purchase error: " + purchaseStatus.getPurchaseProduct().getName()+"\t"+purchaseStatus.getError().getErrorMessage()));
	}

	abstract protected void launchInapp(PurchaseProduct product);
	abstract protected void restore();
	abstract protected void updatePurchaseStatus();
	abstract protected void skuListClear();
    abstract protected Error getLaunchErrorsData(int responseCode);
    abstract protected boolean isUserCanceled(PurchaseStatus purchaseStatus);

	void purchase(PurchaseProduct product, String source) {
		// A null or empty source becomes "custom", so this path never puts an empty string into
		// the source stream.
		String mSource = (source == null || source.isEmpty()) ? "custom" : source;
		curLaunchInapp.onNext(Pair.create(mSource,product));
	}

	void setProductRequest(List<ProductRequest> reqList) {
		final Map<String, ProductRequest> skuPurReq = new HashMap<>();

		// Requests with the same name overwrite earlier ones, and the key returned by addItem only
		// gives the map step a value. takeLast(1) waits for the whole list, so skuListClear and
		// the finished map happen once, after every item is in. An empty list emits nothing,
		// leaving the previous map in place.
		io.reactivex.Observable.fromIterable(reqList)
				.map(purReq -> addItem(purReq, skuPurReq))
				.takeLast(1)
				.doOnNext(__ -> skuListClear())
				.doOnNext(__ -> skuProductRequest.onNext(skuPurReq))
				.subscribe(__ -> Logger.d(TAG,"setPurchases complete"),
							e -> Logger.e(TAG,"что-то пошло не так "+e.getStackTrace()));
	}

	protected void purchaseDidComplete(PurchaseStatus purchaseStatus) {
		sendResultToAnalytics(purchaseStatus, source);
		purchaseManagerObserver.purchaseDidComplete(purchaseStatus);
	}

	protected void setTrialVersionAvailable(PurchaseStatus purchaseStatus) {
		String subscriptionGroup = purchaseStatus.getPurchaseProduct().getSubscriptionGroup();
		// Trial is available unless the group is marked true: after
		// keepNoneTrialVersionAvailable("gold"), a status in group gold gets false, while an
		// unknown group gets true.
		boolean available = !(historyForTrial.containsKey(subscriptionGroup) ? historyForTrial.get(subscriptionGroup) : false);

		purchaseStatus.setTrialPeriod(available);
	}

	protected void keepNoneTrialVersionAvailable(String subscriptionGroup) {
		historyForTrial.put(subscriptionGroup, true);
	}

	/*
	  Waits until both lists have been published, then emits the combined list
	  every time the subscription list changes.
	 */
	protected Observable<List<PurchaseProduct>> getPurchaseProductsList() {
		// zip only acts as a gate until both subjects hold a value, and switchMap discards its
		// list. The inner subscription replays the current subscription list, so the first merged
		// list arrives at once. A change to the in-app list alone emits nothing.
		return Observable.zip(subPurchaseProductList,inappPurchaseProductList,
				(subs, inapps) -> {
					List<PurchaseProduct> result = new ArrayList<>();
					result.addAll(subs);
					result.addAll(inapps);
					return result;
		})
		.take(1)
		.switchMap(ignored -> subPurchaseProductList
				.withLatestFrom(inappPurchaseProductList, (subs, inapps) -> {
					List<PurchaseProduct> result = new ArrayList<>();
					result.addAll(subs);
					result.addAll(inapps);
					return result;
				}));
	}

	/**
	 * Stores the request under its name and returns the key only so the map step has something to
	 * emit.
	 */
	private String addItem(ProductRequest item, Map<String,ProductRequest> requestsByName) {
		requestsByName.put(item.getName(), item);
		return item.getKey();
	}

	private void sendResultToAnalytics(PurchaseStatus purchaseStatus, BehaviorSubject<String> source) {
        // Three one-shot chains, one per outcome. Their filters exclude each other, so at most one
        // event is published and the shared extras map is filled once. Each chain emits
        // synchronously if a source is already set and otherwise waits for the first one. Statuses
        // that are neither FAILED nor PURCHASED send nothing.
        final Map<String, Object> extras = new HashMap<>();

        source.take(1)
				.filter(v -> PurchaseStatus.State.FAILED.equals(purchaseStatus.getState()))
				.filter(v -> isUserCanceled(purchaseStatus))
				.doOnNext(v -> extras.put("source", v))
				.doOnNext(v -> extras.put("product_id", purchaseStatus.getPurchaseProduct().getName()))
				.doOnNext(v -> Rx.publish("analytic_inner_log_event", TAG,
						"event_name", Helper.IAPM_BUY_CANCEL_TECH,
						"map", extras))
				.doOnError(Throwable::printStackTrace)
				.subscribe(v -> Logger.d(TAG, Helper.IAPM_BUY_CANCEL_TECH + "\t" + extras), (e) -> Logger.e(TAG, "Failed send " + Helper.IAPM_BUY_CANCEL_TECH + "\n" + e.getMessage()));

		// Failures the subclass does not count as user cancels also report the error message.
		source.take(1)
				.filter(v -> PurchaseStatus.State.FAILED.equals(purchaseStatus.getState()))
				.filter(v -> !isUserCanceled(purchaseStatus))
				.doOnNext(v -> extras.put("source", v))
				.doOnNext(v -> extras.put("product_id", purchaseStatus.getPurchaseProduct().getName()))
				.doOnNext(v -> extras.put("failed_with_error", purchaseStatus.getError().getErrorMessage()))
				.doOnNext(v -> Rx.publish("analytic_inner_log_event", TAG,
						"event_name", Helper.IAPM_BUY_ERROR_TECH,
						"map", extras))
				.doOnError(Throwable::printStackTrace)
				.subscribe(v -> Logger.d(TAG, Helper.IAPM_BUY_ERROR_TECH + "\t" + extras), (e) -> Logger.e(TAG, "Failed send " + Helper.IAPM_BUY_ERROR_TECH + "\n" + e.getMessage()));

		source.take(1)
				.filter(v -> PurchaseStatus.State.PURCHASED.equals(purchaseStatus.getState()))
				.doOnNext(v -> extras.put("source", v))
				.doOnNext(v -> extras.put("product_id", purchaseStatus.getPurchaseProduct().getName()))
				.doOnNext(v -> Rx.publish("analytic_inner_log_event", TAG,
						"event_name", Helper.IAPM_BUY_SUCCESS_TECH,
						"map", extras))
				.doOnError(Throwable::printStackTrace)
				.subscribe(v -> Logger.d(TAG, Helper.IAPM_BUY_SUCCESS_TECH + "\t" + extras), (e) -> Logger.e(TAG, "Failed send " + Helper.IAPM_BUY_SUCCESS_TECH + "\n" + e.getMessage()));
	}

	protected void sendPurchaseShownToAnalytics(PurchaseProduct purchaseProduct, BehaviorSubject<String> source) {
		// Published with the latest source, or deferred until a source is first set.
		final Map<String, Object> extras = new HashMap<>();
		source.take(1)
				.doOnNext(v -> extras.put("source", v))
				.doOnNext(v -> extras.put("product_id", purchaseProduct.getName()))
				.doOnNext(v -> Rx.publish("analytic_inner_log_event", TAG,
						"event_name", IAPM_SHOW_TECH,
						"map", extras))
				.doOnError(Throwable::printStackTrace)
				.subscribe(v -> Logger.d(TAG, IAPM_SHOW_TECH + "\t" + extras), e -> Logger.e(TAG, "Failed send " + IAPM_SHOW_TECH + "\n" + e.getMessage()));
	}

	protected void sendIAPInitResult(Boolean result, String msg) {
		if (result) {
			Rx.publish("analytic_inner_log_event", TAG, "event_name", IAPM_INIT_SUCCESS_TECH);
		} else {
			// A null message becomes "not specified" so failed_with_error always carries text.
			msg = (msg == null) ? "not specified" : msg;
			Map<String, Object> map = new HashMap<>();
			map.put("failed_with_error", msg);
			Rx.publish("analytic_inner_log_event", TAG,
					"event_name", IAPM_INIT_ERROR_TECH,
					"map", map);
		}
	}
}
