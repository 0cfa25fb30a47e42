package nz.co.mivizo.exposureimagr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;

public class RequestManagerRetriever {

    private static RequestManagerRetriever NEW_INSTANCE = new RequestManagerRetriever();
    private RequestManager applicationManager;

    public static RequestManagerRetriever get() {
        return NEW_INSTANCE;
    }

    /**
     * A null ctx throws. Every other path ends in the same shared application manager, and only
     * plain ContextWrappers on the main thread are unwrapped first.
     */
    public RequestManager get(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("You cannot start a load on a null Context");
        } else if (Util.isOnMainThread() && !(ctx instanceof Application)) {
            if (ctx instanceof FragmentActivity) {
                return getApplicationManager(ctx);
            } else if (ctx instanceof Activity) {
                return getApplicationManager(ctx);
            } else if (ctx instanceof ContextWrapper) {
                // Unwraps one layer and checks again, until an Activity or a context that is not a
                // wrapper is reached.
                return get(((ContextWrapper) ctx).getBaseContext());
            }
        }
        return getApplicationManager(ctx);
    }

    /**
     * Lazily creates the shared RequestManager (double-checked locking).
     *
     * @param context Context passed on to {@link Imagr#get(Context, boolean)}, with the caching
     *                mode left as the app set it.
     * @return Returns a RequestManager for applicationManager field.
     */
    private RequestManager getApplicationManager(Context context) {
        // Only the first caller's context reaches Imagr.get(Context, boolean).
        if (applicationManager == null) {
            synchronized (this) {
                if (applicationManager == null) {
                    Imagr ei = Imagr.get(context, Imagr.allowImageCaching);
                    applicationManager = new RequestManager(ei);
                }
            }
        }

        return applicationManager;
    }
}
