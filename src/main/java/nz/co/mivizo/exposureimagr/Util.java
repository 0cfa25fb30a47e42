package nz.co.mivizo.exposureimagr;

import android.os.Looper;

public class Util {
    /**
     * Returns true if this is called on the main thread.
     */
    public static boolean isOnMainThread() {
        // A thread with no Looper gets null here, so it counts as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
