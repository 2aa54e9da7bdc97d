/*
 * An Activity that reports its lifecycle callbacks as RxJava streams. Each callback pushes the
 * activity, or the activity plus its Bundle, into a private PublishSubject, and the public fields
 * expose those subjects through hide() so outside code can only subscribe. Because they are
 * PublishSubjects, a subscriber sees only the callbacks that happen after it subscribes.
 */
package com.obrinex.sadmanager.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxActivity extends Activity {

	private final PublishSubject<Pair<Activity, Bundle>> onCreateSubjectWithSaveInstanceState = PublishSubject
			.create();
	private final PublishSubject<Activity> onCreateSubject = PublishSubject
			.create();
	private final PublishSubject<Activity> onStartSubject = PublishSubject
			.create();
	private final PublishSubject<Activity> onResumeSubject = PublishSubject
			.create();
	private final PublishSubject<Activity> onPauseSubject = PublishSubject
			.create();
	private final PublishSubject<Activity> onStopSubject = PublishSubject
			.create();

	public final Observable<Pair<Activity, Bundle>> onCreatedonCreateSubjectWithSaveInstanceState = onCreateSubjectWithSaveInstanceState
			.hide();

	private final PublishSubject<Activity> onDestroySubject = PublishSubject
			.create();
	private final PublishSubject<Activity> onBackPressedSubject = PublishSubject
			.create();

	public final Observable<Activity> onCreated = onCreateSubject.hide();
	private final PublishSubject<Pair<Activity, Bundle>> onSaveInstanceSubject = PublishSubject
			.create();

	public final Observable<Activity> onStarted = onStartSubject.hide();
	public final Observable<Activity> onResumed = onResumeSubject.hide();
	public final Observable<Activity> onPaused = onPauseSubject.hide();
	public final Observable<Activity> onStop = onStopSubject.hide();
	public final Observable<Pair<Activity, Bundle>> onSaveInstance = onSaveInstanceSubject
			.hide();
	public final Observable<Activity> onDestroyed = onDestroySubject.hide();
	public final Observable<Activity> onBack = onBackPressedSubject.hide();

	@Override
	protected void onPause() {
		// Each callback emits before calling super, so subscribers run before the framework's own
		// handling of that step.
		onPauseSubject.onNext(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		onStopSubject.onNext(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both create streams fire, the plain one first; savedInstanceState is null on a fresh
		// start.
		onCreateSubject.onNext(this);
		onCreateSubjectWithSaveInstanceState.onNext(Pair.create(this,
				savedInstanceState));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		onStartSubject.onNext(this);
		super.onStart();
	}

	@Override
	protected void onResume() {
		onResumeSubject.onNext(this);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		onSaveInstanceSubject.onNext(Pair.create(this, outState));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// onDestroyed emits first, then every subject completes, which ends all subscriptions to
		// this instance; nothing emitted after this point is delivered.
		onDestroySubject.onNext(this);
		onCreateSubject.onComplete();
		onCreateSubjectWithSaveInstanceState.onComplete();
		onStartSubject.onComplete();
		onResumeSubject.onComplete();
		onPauseSubject.onComplete();
		onStopSubject.onComplete();
		onSaveInstanceSubject.onComplete();
		onDestroySubject.onComplete();
		onBackPressedSubject.onComplete();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the Activity's default back handling does not run
		// here; only onBack subscribers are notified.
		onBackPressedSubject.onNext(this);
	}
}
