package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.media.MediaRouter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's MediaRouteButton (not served): a plain button, the word "Cast"
 * on grey while no device is chosen and on blue while one is. showDialog opens a chooser of the
 * devices found or, while one is chosen, a dialog that disconnects it.
 */
public class MediaRouteButton extends Button implements MediaRouter.Callback {
    private MediaRouter mRouter;

    public MediaRouteButton(Context context) {
        super(context);
        setText("Cast");
        setTextColor(Color.WHITE);
        onRouteSelected(null);
        setOnClickListener(view -> showDialog());
    }

    public void setMediaRouter(MediaRouter router) {
        mRouter = router;
        router.addCallback(this);
        onRouteSelected(router.getSelectedRoute());
    }

    @Override
    public void onRouteSelected(MediaRouter.RouteInfo route) {
        setBackgroundColor(route == null ? 0xFF616161 : 0xFF1565C0);
    }

    public boolean showDialog() {
        if (mRouter == null)
            return false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        MediaRouter.RouteInfo selected = mRouter.getSelectedRoute();
        if (selected != null) {
            builder.setTitle(selected.getName())
                    .setPositiveButton("Disconnect", (dialog, which) -> mRouter.selectRoute(null));
        } else {
            List<MediaRouter.RouteInfo> routes = new ArrayList<>(mRouter.getRoutes());
            String[] names = new String[routes.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = routes.get(i).getName();
            builder.setTitle("Cast to")
                    .setItems(names, (dialog, which) -> mRouter.selectRoute(routes.get(which)));
        }
        builder.show();
        return true;
    }
}
