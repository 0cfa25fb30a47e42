/*
 * Holds the static state the loaders share: the Context recorded by with() and the caching flag
 * that ImageLoader checks before using its cache directory. with() must run before any load,
 * because ImageLoader reads getBaseContext() for raw resources, the cache directory and content
 * streams.
 */
package nz.co.mivizo.exposureimagr;

import android.content.Context;

public class Imagr {

    static final String CACHE_DIR = "exposure_imagr_image_cache";
    private static Imagr NEW_INSTANCE = new Imagr();
    private static Context baseContext;
    public static boolean allowImageCaching = true;

    Imagr() {
    }

    public static Imagr get() {
        return NEW_INSTANCE;
    }

    public static Imagr get(Context context) {
        // This overload always turns caching back on.
        return get(context, true);
    }

    public static Imagr get(Context context, boolean allowCachingMode) {
        // The flag is set before the shared instance is fetched.
        allowImageCaching = allowCachingMode;
        ManagerRetriever managerRetriever = ManagerRetriever.get();
        return managerRetriever.get(context);
    }

    public static RequestManager with(Context ctx) {
        // Each call replaces the context stored by the previous call.
        baseContext = ctx;
        RequestManagerRetriever retriever = RequestManagerRetriever.get();
        return retriever.get(ctx);
    }

    public static Context getBaseContext() {
        return baseContext;
    }
}
