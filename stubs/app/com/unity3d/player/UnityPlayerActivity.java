package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, which the Unity engine supplies in a real build: an empty
 * full-screen Activity (the theme in the manifest makes it full-screen) that lets the app start.
 */
public class UnityPlayerActivity extends Activity {
}
