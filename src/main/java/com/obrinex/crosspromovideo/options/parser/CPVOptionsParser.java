/*
 * Reads cross-promo video ad settings from a stream of option maps and stores each parsed section
 * on a CPVOptionsCluster. parse runs one RxJava chain per top-level key, so the same observable is
 * subscribed once for each section. Each chain keeps only maps that contain its key, builds a
 * value from it and passes that value to the matching cluster setter. A missing key falls back to
 * a default, except for touch and video options, where it ends in an error. Parse failures are
 * wrapped in an EcoParametersParsingException that names the key and this class, then handed to
 * setException.
 */
package com.obrinex.crosspromovideo.options.parser;

import android.app.Activity;
import android.graphics.Color;

import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.crosspromovideo.options.CPVAdOptions;
import com.obrinex.crosspromovideo.options.CPVCrossOptions;
import com.obrinex.crosspromovideo.options.CPVFirstStaticViewOptions;
import com.obrinex.crosspromovideo.options.CPVOptionsCluster;
import com.obrinex.crosspromovideo.options.CPVProgressOptions;
import com.obrinex.crosspromovideo.options.CPVSecondStaticViewOptions;
import com.obrinex.crosspromovideo.options.CPVTimerOptions;
import com.obrinex.crosspromovideo.options.CPVTouchOptions;
import com.obrinex.crosspromovideo.options.CPVVideoOptions;
import com.obrinex.crosspromovideo.options.CPVVolumeOptions;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class CPVOptionsParser extends AdOptionsParser {
	/**
	 * Log tag for the debug line each chain writes after its value is set.
	 */
	private static final String TAG = "eco-cpv-rpparser";
	/**
	 * Holds "CPVOptionsParser" and is attached to every EcoParametersParsingException, so an error
	 * reports which parser raised it.
	 */
	private final String className = CPVOptionsParser.class.getSimpleName();

	/**
	 * The superclass keeps the activity, and getActivity() later passes it to the volume, cross
	 * and second static view option constructors.
	 */
	public CPVOptionsParser(Activity activity) {
		super(activity);
	}

	/**
	 * Each helper subscribes with an error consumer, so a failed section reports through
	 * setException instead of throwing out of subscribe, and parse goes on to the next helper.
	 */
	@Override			
	protected void parse(AdOptionsCluster options, Observable<Map<String, Object>> observable) {
		// Any cluster that is not a CPVOptionsCluster throws ClassCastException here, before any
		// key is read.
		CPVOptionsCluster cluster = (CPVOptionsCluster) options;

		backgroundColor(cluster, observable);
		orientation(cluster, observable);
		durationTimeToClose(cluster, observable);
		adOptions(cluster, observable);		
		firstStaticView(cluster, observable);
		secondStaticView(cluster, observable);
		crossOptions(cluster, observable);
		timerOptions(cluster, observable);
		progressOptions(cluster, observable);
		videoOptions(cluster, observable);
		volumeOptions(cluster, observable);
		touchOptions(cluster, observable);
	}
	
	/**
	 * touch_options is required: if no map carries the key, switchIfEmpty emits a parsing
	 * exception with no cause. onErrorResumeNext sits before the setter, so it wraps only failures
	 * up to the CPVTouchOptions construction.
	 */
	private void touchOptions(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		// A key that is present but mapped to null makes the map step throw NullPointerException,
		// which onErrorResumeNext then wraps like any other parse failure.
		observable
		.filter(opts -> opts.containsKey("touch_options"))
		.map(opts -> opts.get("touch_options"))
		.map(opt -> new CPVTouchOptions(opt))
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("touch_options", className, e)))
		
		.doOnNext(e -> cluster.setCpvTouchOptions(e))
		.switchIfEmpty(Observable.error(new EcoParametersParsingException("touch_options", className)))
		
		.subscribe(e -> Logger.d(TAG, String.format("set touch_options")), 
				e -> setException((EcoRuntimeException) e));
	}
		
	/**
	 * Optional section: if no emitted map has volume_options, defaultIfEmpty supplies an empty
	 * HashMap, and CPVVolumeOptions is still built from that empty input and set.
	 */
	private void volumeOptions(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("volume_options"))
		.map(opts -> opts.get("volume_options"))
		.defaultIfEmpty(new HashMap<String, Object>())
		.map(opt -> new CPVVolumeOptions(opt, getActivity()))
		.doOnNext(e -> cluster.setCpvVolumeOptions(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("volume_options", className, e)))
		
		.subscribe(e -> Logger.d(TAG, String.format("set volume_options")), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * Required like touch_options, but here the setter runs before onErrorResumeNext, so its
	 * failures are wrapped too. The missing-key error from switchIfEmpty still carries no cause.
	 */
	private void videoOptions(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("video_options"))
		.map(opts -> opts.get("video_options"))
		.map(opt -> new CPVVideoOptions(opt))
		.doOnNext(e -> cluster.setCpvVideoOptions(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("video_options", className, e)))
		.switchIfEmpty(Observable.error(new EcoParametersParsingException("video_options", className)))
		
		.subscribe(e -> Logger.d(TAG, String.format("set video_options")), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * Optional. If several emitted maps carry timer_options, each one is parsed and set in turn,
	 * so the last one wins. If none carry it, a single CPVTimerOptions is built from an empty map.
	 */
	private void timerOptions(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("timer_options"))
		.map(opts -> opts.get("timer_options"))
		.defaultIfEmpty(new HashMap<String, Object>())
		.map(opt -> new CPVTimerOptions(opt))
		.doOnNext(e -> cluster.setCpvTimerOptions(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("timer_options", className, e)))
		
		.subscribe(e -> Logger.d(TAG, String.format("set timer_options")), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * Same optional pattern: a missing progress_options still yields CPVProgressOptions built from
	 * an empty map.
	 */
	private void progressOptions(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("progress_options"))
		.map(opts -> opts.get("progress_options"))
		.defaultIfEmpty(new HashMap<String, Object>())
		.map(opt -> new CPVProgressOptions(opt))
		.doOnNext(e -> cluster.setCpvProgressOptions(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("progress_options", className, e)))

		.subscribe(e -> Logger.d(TAG, String.format("set progress_options")), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * Optional. The activity is passed along with the map, and when the key is absent the
	 * constructor gets an empty HashMap.
	 */
	private void crossOptions(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("cross_options"))
		.map(opts -> opts.get("cross_options"))
		.defaultIfEmpty(new HashMap<String, Object>())
		.map(opt -> new CPVCrossOptions(opt, getActivity()))
		.doOnNext(e -> cluster.setCpvCrossOptions(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("cross_options", className, e)))
		
		.subscribe(e -> Logger.d(TAG, String.format("set cross_options")), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * Because defaultIfEmpty always supplies an empty map, a missing second_static_view still
	 * produces and sets options built from that empty map.
	 */
	private void secondStaticView(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("second_static_view"))
		.map(opts -> opts.get("second_static_view"))
		.defaultIfEmpty(new HashMap<String, Object>())
		.map(opt -> new CPVSecondStaticViewOptions(opt, getActivity()))
		.doOnNext(e -> cluster.setCpvSecondStaticViewOptions(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("second_static_view", className, e)))
		.switchIfEmpty(Observable.error(new EcoParametersParsingException("second_static_view", className)))
		
		.subscribe(e -> Logger.d(TAG, String.format("set second_static_view")), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * Works the same way as the second static view, but the constructor takes no activity.
	 */
	private void firstStaticView(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("first_static_view"))
		.map(opts -> opts.get("first_static_view"))
		.defaultIfEmpty(new HashMap<String, Object>())
		.map(opt -> new CPVFirstStaticViewOptions(opt))
		.doOnNext(e -> cluster.setCpvFirstStaticViewOptions(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("first_static_view", className, e)))
		.switchIfEmpty(Observable.error(new EcoParametersParsingException("first_static_view", className)))
		
		.subscribe(e -> Logger.d(TAG, String.format("set first_static_view")), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * A missing ad_options gives CPVAdOptions built from an empty HashMap. Its success log reads
	 * "set options" rather than the key name.
	 */
	private void adOptions(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("ad_options"))
		.map(opts -> opts.get("ad_options"))
		.defaultIfEmpty(new HashMap<String, Object>())
		.map(opt -> new CPVAdOptions(opt))
		.doOnNext(e -> cluster.setCpvAdOptions(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("ad_options", className, e)))
		.switchIfEmpty(Observable.error(new EcoParametersParsingException("ad_options", className)))
		
		.subscribe(e -> Logger.d(TAG, String.format("set options")), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * The cast to int succeeds only for an Integer value. A Long, Double or String throws
	 * ClassCastException, and null throws NullPointerException on unboxing, and both are wrapped.
	 * When no map has the key, 0 is stored.
	 */
	private void durationTimeToClose(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts ->  opts.containsKey("duration_time_to_close"))
		.map(opts -> (int) opts.get("duration_time_to_close"))
		.defaultIfEmpty(0)
		.doOnNext(e -> cluster.setDurationTimeToClose(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("duration_time_to_close", className, e)))

		.subscribe(e -> Logger.d(TAG, String.format("set duration_time_to_close: %d", e)), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * The value must be a String, or the cast fails and is wrapped. When the key is absent, the
	 * literal "undefined" is stored.
	 */
	private void orientation(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts ->  opts.containsKey("orientation"))
		.map(opts -> (String) opts.get("orientation"))
		.defaultIfEmpty("undefined")
		.doOnNext(e -> cluster.setOrientation(e))
		
		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("orientation", className, e)))

		.subscribe(e -> Logger.d(TAG, String.format("set orientation: %s", e)), 
				e -> setException((EcoRuntimeException) e));
	}
	
	/**
	 * The value is cast to String, converted with the utility's rgbaToArgb, then passed to
	 * Color.parseColor, which throws IllegalArgumentException for unrecognised strings.
	 * defaultIfEmpty comes after the conversion, so an absent key stores Color.argb(0, 0, 0, 0),
	 * which is the int 0 (fully transparent), without any parsing.
	 */
	private void backgroundColor(CPVOptionsCluster cluster, Observable<Map<String, Object>> observable) {
		observable
		.filter(opts -> opts.containsKey("background_color"))
		.map(opts -> opts.get("background_color"))
		.map(e -> com.obrinex.utils.Color.rgbaToArgb((String) e))
		.map(e -> Color.parseColor(e))
		.defaultIfEmpty(Color.argb(0, 0, 0, 0))
		.doOnNext(e -> cluster.setBackgroundColor(e))

		.onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("background_color", className, e)))

		.subscribe(e -> Logger.d(TAG, String.format("set background_color: %d", e)), 
				e -> setException((EcoRuntimeException) e));
	}
}
