package com.cnative.tv;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the screen's surface: Robolectric's SurfaceView hands out no Surface, this one hands
 * out a Surface made on a SurfaceTexture, for the decoder to render on.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
