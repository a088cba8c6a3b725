package tv.cast.player;

import android.app.Activity;
import android.support.v7.app.MediaRouteButton;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.cnative.tv.INativeMRB;

/**
 * The cast button that Chromecast makes with its activity and hands to the native core.
 */
public class NativeMRB extends MediaRouteButton implements INativeMRB {

    private final Activity m_activity;

    public NativeMRB(Activity activity) {
        super(activity);
        m_activity = activity;
    }

    /**
     * Puts the button on the activity's window, over the core's screen, once.
     */
    public void useNativeView() {
        if (getParent() == null) {
            m_activity.addContentView(this, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        }
    }
}
