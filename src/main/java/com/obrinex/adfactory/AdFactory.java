/*
 * Base for an ad engine: subclasses supply the engine name, entity construction, options parser
 * and cluster, and the resource files a config entry needs. On every successful config update, the
 * constructor deletes this engine's loaded resource files that the new config no longer names.
 * loadResources turns config maps into entities, loads their resources against the base of the
 * main ACS domain, registers each with the AdHandler together with its filtered "show" stream, and
 * reports load results to SmartAdLoader. initAdHandler has to publish a handler before configs
 * arrive, because loadResources drops config maps that come before the handler exists.
 */
package com.obrinex.adfactory;

import android.annotation.SuppressLint;

import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.resourcemanager.SadResourceManager;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.base.IContentItem;
import com.obrinex.sadmanager.config.IUpdateConfig;
import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.sadmanager.smartadsbehavior.SmartAdsBehavior;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("CheckResult")
@SuppressWarnings("unused")
public abstract class AdFactory extends SadManager {

	public static final String OFFER_OPTIONS = "offer_options";
	public static final String CUSTOM_OPTIONS = "customization";
	public static final String DEVICE_OPTIONS = "device_options";
	public static final String PREFERENCE_EXTRA_OPTIONS = "preference_extra_options";
	public static final String CROSS_OPTIONS = "cross_options";
	public static final String OPT_OFFER_PATH = "offer_path";
	public static final String OPT_INAPPS = "inapps";
	public static final String OPT_SUBSCRIPTIONS = "subscriptions";
	public static final String OPT_LOCALE = "locale";
	public static final String OPT_REGION="region";

	public static final String SUBSCRIPTIONS_DID_UPDATE = "subscriptionsDidUpdate";
	public static final String INAPPS_DID_UPDATE = "inAppDidUpdate";
	public static final String DID_FAIL_TO_UPDATE_IN_APPS_AND_SUBSCRIPTIONS_WITH_ERROR = "didFailToUpdateInAppsAndSubscriptionsWithError";

	public static final String IN_APP_PURCHASE_DID_COMPLETE = "inAppPurchaseDidComplete";
	public static final String SUBSCRIPTION_PURCHASE_DID_COMPLETE = "subscriptionPurchaseDidComplete";

	public static final String IN_APP_RESTORE_DID_COMPLETE = "inAppRestoreDidComplete";
	public static final String SUBSCRIPTION_RESTORE_DID_COMPLETE = "subscriptionRestoreDidComplete";
	public static final String RESTORE_FAILED_WITH_ERROR = "restoreFailedWithError";

	public static final String CURRENT_PREFERENCE_FIELD = "onCurrentPreferences";

	//custom event value for rx
	public static final String PURCHASE_DID_COMPLETE = "purchase_did_complete";
	public static final String RESTORE_DID_COMPLETE = "restore_did_complete";

	public static final String PURCHASE_PRODUCT = "purchase_product";
	public static final String RESTORE_PRODUCT = "restore_product";
	public static final String UPDATE_PURCHASE_PRODUCT = "update_purchase_product";
	public static final String UPDATE_PURCHASE_STATUS ="update_purchase_status";
	public static final String PURCHASE_OPTIONS = "purchase_options";
	public static final String PURCHASE_EXTRA_OPTIONS = "purchase_extra_options";
	public static final String UPDATE_STATUS_DID_COMPLETE = "update_status_did_complete";

	public static final String PREFERENCE_CHANGE_FIELD = "onPreferenceChange";

	private static final String TAG = "eco-ad-factory";
	/**
	 * Shared version stream passed to every handler entity so each show event carries the current
	 * behaviour version.
	 */
	private static final Observable<String> version = getSmartAdsBehavior().map(SmartAdsBehavior::getVersion);
	/**
	 * Filled by initAdHandler once an activity is known; loadResources waits on its first value.
	 */
	private BehaviorSubject<AdHandler> adHandler = BehaviorSubject.create();

	public BehaviorSubject<AdHandler> getAdHandler() {
		return this.adHandler;
	}

	/**
	 * Names of the resource files a config entry needs; any loaded file of this engine missing
	 * from the combined list is deleted on the next config update.
	 */
	protected abstract List<String> getResourceNames(Map.Entry<String, Map<String, Object>> configEntry);

	public AdFactory() {
		super();

		// On every config update, delete the resources loaded for this engine
		// that the config no longer references
		getConfigManager()
			.flatMap(IUpdateConfig::successUpdateConfig)
			.doOnNext(config -> {
				// Gathers needed names only from smart ad items whose "engine" value equals this
				// engine.
				List<String> names = new ArrayList<>();
				for (Map.Entry<String, Map<String, Object>> item : config.getSmartAds().getSmartAdItems().entrySet()) {
					if (item.getValue().get("engine").equals(getEngine()))
						names.addAll(getResourceNames(item));
				}

				// The manager is scoped by engine, so only this engine's files are listed and
				// removed.
				SadResourceManager manager = new SadResourceManager(activity.getValue(), getEngine());

				// Deletes every loaded file not in the needed list; for example, loaded {a,b} with
				// names {a} removes b.
				for (String key : manager.getAllLoadedResources()) {
					if (!names.contains(key)) {
						manager.removeFile(key);
					}
				}
			})
			.subscribe(config -> Logger.v(TAG(), "successfully cleared resources"),
					throwable -> Logger.e(TAG(), throwable));
	}

	protected abstract String getEngine();

	protected abstract IBaseEntity getEntity(Map<String, Object> config);

	protected abstract AdOptionsParser getParser();

	protected abstract AdOptionsCluster getOptionsCluster();

	/**
	 * Returns one Rx stream per event name, in the same order and with the same length as
	 * eventList.
	 */
	protected static Observable<?>[] eventToObservable(String[] eventList, Class<?> clazz) {
		Observable<?>[] shows = new Observable[eventList.length];

		int i = 0;
		for (String event : eventList) {
			shows[i++] = Rx.subscribe(event, clazz);
		}

		return shows;
	}

	/**
	 * Keeps only the scheme and authority and drops path and query; for example, authority
	 * "h:8080" with path "/a/b" gives "<scheme>://h:8080". A malformed URL is logged and yields
	 * "", and a trailing slash is trimmed.
	 */
	protected static String getBaseUrl(String url) {
		URL mUrl = null;
		try {
			mUrl = new URL(url);
		} catch (MalformedURLException e) {
			Logger.d("eco-ad-factory", e.getMessage());
		}
		String baseUrl = "";
		if (mUrl != null) {
			baseUrl = String.format("%s://%s", mUrl.getProtocol(), mUrl.getAuthority().trim());
		}
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		return baseUrl;
	}

	/**
	 * Publishes the handler once the first activity is available; later activities do not
	 * republish it.
	 */
	protected void initAdHandler(AdHandler handler) {
		activity.take(1)
			.doOnNext(currentActivity -> adHandler.onNext(handler))
			.subscribe(currentActivity -> Logger.d(TAG(), "fsHandler create"));
	}

	/**
	 * Config maps from all sources are merged. A map is used only after a handler exists, because
	 * withLatestFrom drops earlier maps. Each map then goes through entity creation, resource
	 * loading, handler registration and load notification on the io scheduler.
	 */
	protected void loadResources(Set<String> loadedType, Observable<Map<String, Object>>...configs) {

		Observable.mergeArray(configs)
          .withLatestFrom(
            adHandler.take(1),
            (map, handler) -> map
          )
          .observeOn(Schedulers.io())
          .subscribeOn(Schedulers.io())
				.flatMap(data -> {
					// If the entity cannot be built, the banner id, when present as a String, is
					// reported as an error, and the map is dropped without ending the stream.
					try {
						return Observable.just(getEntity(data));
					} catch (Exception ex) {
						if (data.containsKey("banner_id") && data.get("banner_id") instanceof String) {
							SmartAdLoader.notifyError((String) data.get("banner_id"));
						}
						return Observable.<IBaseEntity>empty();
					}
				})
				.flatMap(entity ->
						entity.loadResource(
								activity.getValue(),
								getBaseUrl(appConfigJson.getValue().optJSONObject("acs").optString("main_acs_domain"))
						)
								.timeInterval()
								.doOnNext(val -> Logger.d(TAG(), "Time interval: " + val))
								.map(timed -> entity)
								.doOnError(e -> SmartAdLoader.notifyError(entity.getBannerId()))
								.onErrorResumeNext(Observable.empty())
				)
				.doOnNext(entity -> {
					// Only entities whose resource load succeeded reach this point; a failed load
					// was reported as an error by banner id and skipped, and each successful
					// load's timing was logged.
					try {
						adHandler.getValue().addEntity(
								showSubscribe(entity),
								entity,
								version,
								getParser(),
								getOptionsCluster()
						);
					} catch (Exception e) {
						// A registration failure is reported, but the entity still continues to
						// the load notification below.
						SmartAdLoader.notifyError(entity.getBannerId());
					}
				})
				.onErrorResumeNext(Observable.empty())
        .doOnNext(entity -> {
					// Sends one notifyLoaded for each entry of loadedType; with an empty set,
					// nothing is reported for the entity.
					for (String key: loadedType) {
					   Logger.v(TAG(), String.format("notifyLoaded(%s,%s,%s)", entity.getBannerId(), entity.getType(), key));
             SmartAdLoader.notifyLoaded(entity.getBannerId(), entity.getType(), key);
          }}).subscribe(banner -> { }, e -> { throw new OnErrorNotImplementedException(e); });
	}

	/**
	 * Listens to the global "show" channel on the computation scheduler and passes on only the
	 * arguments of items whose id matches this entity's banner id.
	 */
	protected Observable<Map<String, Object>> showSubscribe(IBaseEntity entity) {
		return Rx.subscribeOnComputation("show", IContentItem.class).
				filter(item -> item.id().equals(entity.getBannerId()))
				.map(IContentItem::arguments)
				.doOnNext(val
						-> Logger.v(TAG(), "show_" + entity.getBannerId()));
	}

	/**
	 * Subclasses may override this to log under their own tag.
	 */
	protected String TAG() {
		return "eco-ad-factory";
	}
}
