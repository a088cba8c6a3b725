package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the support library's MediaRouter (not served): the cast routes found, the one
 * chosen, and who hears of a choice.
 */
public class MediaRouter {

    /** The route to one cast device. */
    public static class RouteInfo {
        private final String mName;

        public RouteInfo(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /** Hears that a route was chosen, or that the chosen one was dropped (null). */
    public interface Callback {
        void onRouteSelected(RouteInfo route);
    }

    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    private RouteInfo mSelectedRoute;

    public List<RouteInfo> getRoutes() {
        return mRoutes;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void selectRoute(RouteInfo route) {
        if (route == mSelectedRoute)
            return;
        mSelectedRoute = route;
        for (Callback callback : mCallbacks)
            callback.onRouteSelected(route);
    }
}
