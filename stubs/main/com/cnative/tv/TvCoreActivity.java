package com.cnative.tv;

import android.app.Activity;

/**
 * Stand-in for the native TV core's own screen, which NativeMedia starts. The core itself is not
 * here: this is a plain activity on which the start and the tests make a Chromecast, as the core does.
 */
public class TvCoreActivity extends Activity {
}
