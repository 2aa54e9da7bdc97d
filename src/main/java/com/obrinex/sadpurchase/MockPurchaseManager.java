/*
 * Static relay between an Rx event bus and registered MockPurchaseManagerObserver instances. At
 * class load, a static initializer subscribes once to the restorePurchases, purchaseSubscription,
 * purchaseInApp and activityResult channels and forwards each event to every observer. It uses
 * reflection to reach the optional Activity-taking and activity-result callbacks. The public
 * purchase and restore methods only publish onto the bus, so they reach observers through those
 * handlers, while the update and completion methods publish and then call each observer directly.
 * Product lists and observers are static, so they are shared by the single instance from
 * getInstance.
 */
package com.obrinex.sadpurchase;

import android.app.Activity;
import android.content.Intent;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class MockPurchaseManager extends Wrapper {
  public static final String TAG = "sadpurchase-manager";

  /**
   * LinkedHashSet, so observers are notified in registration order and each observer is held at
   * most once.
   */
  private static final Set<MockPurchaseManagerObserver> observers =
      new LinkedHashSet<MockPurchaseManagerObserver>();
  /**
   * Stays null until setSubscriptions receives a non-null list; the getter returns the stored
   * reference.
   */
  private static List<Map<String, Object>> subscriptionsArray;
  private static List<Map<String, Object>> inAppsArray;
  private static MockPurchaseManager instance = null;

  private MockPurchaseManager() {}

  /**
   * Lazy singleton; synchronized so that concurrent first calls create a single instance.
   */
  public static synchronized MockPurchaseManager getInstance() {
    if (MockPurchaseManager.instance == null) {
      MockPurchaseManager.instance = new MockPurchaseManager();
    }
    return MockPurchaseManager.instance;
  }

  public List<Map<String, Object>> getSubscriptionsArray() {
    return MockPurchaseManager.subscriptionsArray;
  }

  public List<Map<String, Object>> getInAppsArray() {
    return MockPurchaseManager.inAppsArray;
  }

  static {
    // Runs once when the class loads, so the handlers are listening before any instance or
    // observer exists.
    handleCallbackRestorePurchases();
    handleCallbackPurchaseSubscription();
    handleCallbackPurchaseInApp();
    handleActivityResultCallback();
  }

  private static void handleActivityResultCallback() {
      // The payload's "value" must be a map holding Integer requestCode and resultCode and an
      // Intent under data. A wrong type throws and is logged, and retry() resubscribes so later
      // events still arrive.
      Rx.subscribe("activityResult")
          .doOnNext(value -> callActivityResultMockPurchaseManagerObserver(value))
          .doOnError(ex -> exceptionHandling(ex, "activityResult"))
          .retry()
          .subscribe(value -> Logger.d(TAG, "activityResult"));
  }

  private static void callActivityResultMockPurchaseManagerObserver(Map<String, Object> value) {
      Map<String, Object> map = (Map<String, Object>) value.get("value");
      int requestCode = (Integer) map.get("requestCode");
      int resultCode = (Integer) map.get("resultCode");
      Intent data = (Intent) map.get("data");

      for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
        try {
          // getDeclaredMethod finds only methods declared on the observer's own class, not
          // inherited ones. An observer without onOfferActivityResult just produces a logged
          // error, and the loop moves on to the next observer.
          Class c = observer.getClass();
          Method m = c.getDeclaredMethod("onOfferActivityResult", int.class, int.class, Intent.class);
          m.setAccessible(true);
          m.invoke(observer, requestCode, resultCode, data);
        } catch (Exception callBackException) {
          Logger.e(TAG, callBackException.getMessage());
        }
      }
  }

  private static void handleCallbackRestorePurchases() {
    // With no observers, takeLast(1).singleOrError() fails with NoSuchElementException, which
    // exceptionHandling reports as NoSubscribersException. With observers, each one is told to
    // restore before a single item is logged. retry() keeps the channel subscribed after an error.
    Rx.subscribe("restorePurchases")
            .flatMap(v -> Observable.fromIterable(MockPurchaseManager.observers)
                    .doOnNext(o -> o.shouldRestorePurchases())
                    .takeLast(1)
                    .singleOrError()
                    .toObservable())
            .doOnError(ex -> exceptionHandling(ex, "restorePurchases"))
            .retry()
            .subscribe(o -> Logger.d(TAG, "restorePurchases"));
  }

  private static void handleCallbackPurchaseSubscription() {
      Rx.subscribe("purchaseSubscription")
        .doOnNext(value -> sendPurchaseSubscriptionToMockPurchaseManagerObserver(value))
        .doOnError(ex -> exceptionHandling(ex, "purchaseSubscription"))
        .retry()
        .subscribe(value -> Logger.d(TAG, "purchaseSubscription"));
  }

  private static void sendPurchaseSubscriptionToMockPurchaseManagerObserver(Map<String, Object> value) {
    // The bus payload carries the product map under "value" and an optional Activity under
    // "activity"; a missing activity selects the one-argument callback.
    callPurchaseSubscriptionMockPurchaseManagerObserver((Map<String, Object>) value.get("value"), (Activity) value.get("activity"));
  }

  private static void callPurchaseSubscriptionMockPurchaseManagerObserver(Map<String, Object> value, Activity activity) {
    for (MockPurchaseManagerObserver observer : MockPurchaseManager.observers) {
      // with an activity, try the extended callback first and fall back to the plain one
      if (activity != null) {
        // Any exception, including one thrown inside the two-argument method, leads to the
        // one-argument call for that observer.
        try {
          Class c = observer.getClass();
          Method m = c.getDeclaredMethod("shouldPurchaseSubscription", Map.class, Activity.class);
          m.setAccessible(true);
          m.invoke(observer, value, activity);
        } catch (Exception callBackException) {
          observer.shouldPurchaseSubscription(value);
        }
      } else {
        observer.shouldPurchaseSubscription(value);
      }
    }
  }

  private static void handleCallbackPurchaseInApp() {
      Rx.subscribe("purchaseInApp")
        .doOnNext(value -> sendPurchaseInAppToMockPurchaseManagerObserver(value))
        .doOnError(ex -> exceptionHandling(ex, "purchaseInApp"))
        .retry()
        .subscribe(value -> Logger.d(TAG, "purchaseInApp"));
  }

  private static void sendPurchaseInAppToMockPurchaseManagerObserver(Map<String, Object> value) {
    callPurchaseInAppMockPurchaseManagerObserver((Map<String, Object>) value.get("value"), (Activity) value.get("activity"));
  }

  private static void callPurchaseInAppMockPurchaseManagerObserver(Map<String, Object> value, Activity activity) {
    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      if (activity == null) {
        observer.shouldPurchaseInApp(value);
      } else {
        // with an activity, try the extended callback first and fall back to the plain one
        try {
          Class c = observer.getClass();
          Method m = c.getDeclaredMethod("shouldPurchaseInApp", Map.class, Activity.class);
          m.setAccessible(true);
          m.invoke(observer, value, activity);
        } catch (Exception callBackException) {
          observer.shouldPurchaseInApp(value);
        }
      }
    }
  }

  private static void exceptionHandling(Throwable ex, String event) {
      // Here a NoSuchElementException comes from singleOrError when no observer is registered.
      if (ex instanceof NoSuchElementException){
          Logger.e(TAG, new NoSubscribersException(event));
      } else {
          Logger.e(TAG, new MockPurchaseCallBackException(ex));
      }
  }

  public void setSubscriptions(List<Map<String, Object>> value) {
    // A null list leaves the stored list unchanged and notifies nobody.
    if (value == null) return;

    MockPurchaseManager.subscriptionsArray = value;
    // The list is published to the bus before observers are called directly.
    Rx.publish("didUpdateSubscriptions", "value", value);

    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      observer.didUpdateSubscriptions();
    }
  }

  public void setInApps(List<Map<String, Object>> value) {
    if (value == null) return;

    MockPurchaseManager.inAppsArray = value;
    Rx.publish("didUpdateInApps", "value", value);

    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      observer.didUpdateInApps();
    }
  }

  public void setInAppAndSubscriptionError(Map<String, Object> error) {
    // The error map is forwarded unchanged, with no null check.
    Rx.publish("didFailToUpdateInAppsAndSubscriptionsWithError", "value", error);

    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      observer.didFailToUpdateInAppsAndSubscriptionsWithError(error);
    }
  }

  public void restorePurchases() {
    // Publishes only; the static restorePurchases handler delivers the request to observers.
    Rx.publish("restorePurchases", TAG);
  }

  public void purchaseInApp(Map<String, Object> value) {
    // Publishes only; the static purchaseInApp handler unpacks the payload and calls each
    // observer.
    Rx.publish("purchaseInApp", TAG, value);
  }

  public void purchaseSubscription(Map<String, Object> value) {
    Rx.publish("purchaseSubscription", TAG, value);
  }

  public void handleInAppPurchaseCompletion(Map<String, Object> value) {
    Rx.publish("inAppPurchaseDidComplete", "value", value);

    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      observer.inAppPurchaseDidComplete(value);
    }
  }

  public void handleInAppRestoreCompletion(Map<String, Object> value) {
    Rx.publish("inAppRestoreDidComplete", "value", value);

    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      observer.inAppRestoreDidComplete(value);
    }
  }

  public void handleSubscriptionPurchaseCompletion(Map<String, Object> value) {
    Rx.publish("subscriptionPurchaseDidComplete", "value", value);

    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      observer.subscriptionPurchaseDidComplete(value);
    }
  }

  public void handleSubscriptionRestoreCompletion(Map<String, Object> value) {
    Rx.publish("subscriptionRestoreDidComplete", "value", value);

    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      observer.subscriptionRestoreDidComplete(value);
    }
  }

  public void handleRestoreFailedWithError(Map<String, Object> value) {
    Rx.publish("restoreDidFailWithError", "value", value);

    for(MockPurchaseManagerObserver observer: MockPurchaseManager.observers){
      observer.restoreDidFailWithError(value);
    }
  }

  public void addObserver(MockPurchaseManagerObserver observer) {
    // A null observer is ignored, and adding an observer already in the set changes nothing.
    synchronized (observers) {
      if (observer != null) {
        MockPurchaseManager.observers.add(observer);
      }
    }
  }

  public void removeObserver(MockPurchaseManagerObserver observer) {
    synchronized (observers) {
      if (observer != null) {
        MockPurchaseManager.observers.remove(observer);
      }
    }
  }
}
