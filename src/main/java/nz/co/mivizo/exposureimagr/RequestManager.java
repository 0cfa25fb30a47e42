/*
 * Each load overload records its source in ImageLoader's static fields and returns the one shared
 * loader. Because of this, into() should follow a load before another load call overwrites the
 * source.
 */
package nz.co.mivizo.exposureimagr;

import android.net.Uri;
import android.support.annotation.RawRes;

public class RequestManager {

    private static RequestManagerRetriever NEW_INSTANCE = new RequestManagerRetriever();
    private final Imagr eImagr;

    RequestManager(Imagr eImagr) {
        this.eImagr = eImagr;
    }

    public static RequestManagerRetriever get () {
            return NEW_INSTANCE;
    }    

    public ImageLoader load(String strUrl) {
        return ImageLoader.get(strUrl);
    }

    public ImageLoader load(Uri uri) {
        return ImageLoader.get(uri);}

    public ImageLoader load(@RawRes int rawID) {
        return ImageLoader.get(rawID);
    }
}
