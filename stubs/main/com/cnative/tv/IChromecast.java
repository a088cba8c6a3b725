package com.cnative.tv;

import android.view.KeyEvent;

/**
 * Stand-in for the native TV core's interface of the cast object that it makes with its activity:
 * the methods that tv.cast.player.Chromecast implements.
 */
public interface IChromecast {
    INativeMRB getMediaRouteButton();
    void showDialogThreadWrapper();
    int getPlaybackStatus();
    void play();
    void pause();
    void stop();
    long getMediaDuration();
    long getCurrentMediaPosition();
    void setMediaPosition(int pos);
    void setVolume(double vol);
    double getVolume();
    boolean dispatchKeyEvent(KeyEvent event);
    void onResume();
    void onPause();
    void onDestroy();
    void setContentData(String title, String subtitle, String studio, String url, String image_url,
                        String background_image_url, String contentType, boolean isLive);
}
