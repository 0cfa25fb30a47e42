package nz.co.mivizo.exposureimagr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.RawRes;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * All request state is static, so every get(...) overwrites the previous source and into() loads
 * whichever source was set last.
 */
public class ImageLoader {
    private static ImageLoader NEW_INSTANCE = new ImageLoader();
    private static Uri uriUrl;
    private static String strUrl;
    private static int rawId;
    private static Bitmap placeHolderBitmap;
    /**
     * 0 means no source was set, 1 a string URL, 2 a Uri, 3 a raw resource.
     */
    private static int loadFrom = 0;
    private static File cacheFile;


    /*FACTORY METHODS*/
    public static ImageLoader get(){
        return NEW_INSTANCE;
    }

    public static ImageLoader get(String url){
        loadFrom = 1; //strUrl
        strUrl = url;
        return NEW_INSTANCE;
    }

    public static ImageLoader get (Uri uri){
        loadFrom = 2; //Uri
        uriUrl = uri;
        return NEW_INSTANCE;
    }

    public static ImageLoader get ( @RawRes int resId) {
        loadFrom = 3; //Raw Resource
        rawId = resId;
        return NEW_INSTANCE;
    }

    /*BUILD*/
    public void into(ImageView imgV){
        // While loadFrom is still 0, no case matches and the view is left unchanged.
        switch (loadFrom){
            case 1:
                loadFrmUrl(imgV);
                break;
            case 2:
                loadFrmUri(imgV);
                break;
            case 3:
                loadFrmRaw(imgV);
                break;
        }

    }


    /*BUILDER METHODS*/
    private void loadFrmRaw(ImageView imgV) {
        try (InputStream in = Imagr.getBaseContext().getResources().openRawResource(rawId)) {
            setBitmapToImageView(imgV, BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadFrmUri(ImageView imgV) {
        // A Uri is turned into its string form, so it takes the same cache and download path as a
        // URL; a content Uri is opened through the ContentResolver there.
        strUrl = uriUrl.toString();
        loadFrmUrl(imgV);
    }

    private void loadFrmUrl(ImageView imgV) {
        if (Imagr.allowImageCaching)
        getBitmapFrmCache(imgV);
        else getBitmapFromURL(imgV);
    }


    /*GET Bitmap*/
    private void getBitmapFrmCache(ImageView imgV) {
        try {
            cacheFile = new File(new File(Imagr.getBaseContext().getCacheDir(), Imagr.CACHE_DIR),
                    formatSource(strUrl));
            // On a cache hit the file is decoded on the calling thread. A miss falls through to
            // the background download.
            if (cacheFile.exists()) try (InputStream in = new FileInputStream(cacheFile)) {
                setBitmapToImageView(imgV, BitmapFactory.decodeStream(in));
            }
            else getBitmapFromURL(imgV);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void getBitmapFromURL(final ImageView imgV){
        /*DOWNLOAD BITMAP IN BACKGROUND, THEN SET IT TO ImageView*/
        final String url = strUrl;
        final File file = cacheFile;
        AsyncTask<Object, Object, Bitmap> decodeTask =
                new AsyncTask<Object, Object, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Object... params) {
                        Bitmap bitmap = null;
                        try (InputStream in = url.startsWith("content:")
                                ? Imagr.getBaseContext().getContentResolver()
                                        .openInputStream(Uri.parse(url))
                                : new URL(url).openConnection().getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the download fails, placeHolderBitmap is shown in place of the
                            // image.
                            bitmap = placeHolderBitmap;
                        }
                        return bitmap;
                    }
                    @Override
                    protected void onPostExecute(Bitmap bm) {
                        super.onPostExecute(bm);
                        // onPostExecute runs on the main thread, so the ImageView is only touched
                        // there.
                        setBitmapToImageView(imgV, bm);
                        // Writes to the cacheFile that getBitmapFrmCache set for this load; a load
                        // that brought no bitmap leaves nothing in the cache.
                        if (Imagr.allowImageCaching && bm != null)
                        saveBitmapToCache(bm, file);
                    }
                };
        // The task reads the url and file taken above, not the static fields a later load sets.
        decodeTask.execute();
    }


    /*SET Bitmap*/
    private void setBitmapToImageView(ImageView imgV, Bitmap bm) {
        imgV.setImageBitmap(bm);
    }

    private void saveBitmapToCache(Bitmap bitmap, File cacheFile) { //saveBitmap
        try {
            cacheFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(cacheFile);
            try {
                // The image is re-encoded as WEBP at quality 50, so the cached copy is lossy rather
                // than the downloaded bytes. A write that fails leaves no partial file behind.
                if (!bitmap.compress(Bitmap.CompressFormat.WEBP, 50, fos))
                    throw new IOException("WEBP write failed: " + cacheFile);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
            cacheFile.delete();
        }
    }


    /*BUILDER HELPERS*/
    private String formatSource(String str) {
        return str.replace("http:", "").replace("https:", "")
                .replaceAll("/", "");
    }


}
