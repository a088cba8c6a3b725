package com.cnative.tv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import tv.parent.main.IEngineCallBackObserver;
import tv.parent.main.NativeMedia;

/**
 * Stand-in for the native TV core's side of NativeMedia (library "main"): it keeps the observer that
 * NativeMedia registers, so the start and the tests call it as the core would.
 */
@Implements(NativeMedia.class)
public class ShadowNativeMedia extends ShadowActivity {
    public static IEngineCallBackObserver observer;

    @Implementation
    protected static void setCallBack(IEngineCallBackObserver obj) {
        observer = obj;
    }

    @Implementation
    protected static void removeCallBack() {
        observer = null;
    }
}
