package com.cnative.tv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import tv.cast.player.Chromecast;

/**
 * Stand-in for the native TV core's side of Chromecast: it records each call back to the core, in
 * order, for the start and the tests to read.
 */
@Implements(Chromecast.class)
public class ShadowChromecast {
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void setConnectedState() {
        calls.add("setConnectedState");
    }

    @Implementation
    protected void playbackFinished() {
        calls.add("playbackFinished");
    }

    @Implementation
    protected void connectionClosed() {
        calls.add("connectionClosed");
    }

    @Implementation
    protected void cantOpenFile() {
        calls.add("cantOpenFile");
    }

    @Implementation
    protected void fileOpened() {
        calls.add("fileOpened");
    }

    @Implementation
    protected void stateHasChanged(int state) {
        calls.add("stateHasChanged(" + state + ")");
    }
}
