// Stand-in for xUtils 2's BitmapUtils: loads an http(s) url or a local file into a view on a background thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {

    /** Latest display request of each container, so a recycled view shows only its latest uri. Main thread only. */
    private static final Map<View, Object> latestRequests = new WeakHashMap<View, Object>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;

    private int loadingImage;

    private int loadFailedImage;

    private Bitmap.Config bitmapConfig;

    private BitmapSize maxSize;

    public BitmapUtils(Context context) {
        this.context = context;
    }

    public void configDefaultLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void configDefaultLoadFailedImage(int resId) {
        loadFailedImage = resId;
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void configDefaultBitmapMaxSize(BitmapSize size) {
        maxSize = size;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, new DefaultBitmapLoadCallBack<T>());
    }

    /**
     * The images, bitmap config and max size are those set when this is called.
     */
    public <T extends View> void display(final T container, final String uri,
            final DefaultBitmapLoadCallBack<T> callBack) {
        final Drawable failedDrawable = drawable(loadFailedImage);
        final Bitmap.Config config = bitmapConfig;
        final BitmapSize size = maxSize;
        final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
        final Object request = new Object();
        latestRequests.put(container, request);
        callBack.setDrawable(container, drawable(loadingImage));
        callBack.onLoadStarted(container, uri, displayConfig);
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = load(uri, config, size);
            } catch (Exception e) {
                LogUtils.w("load " + uri + ": " + e);
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                if (latestRequests.get(container) != request) {
                    return;
                }
                latestRequests.remove(container);
                if (result != null) {
                    callBack.onLoadCompleted(container, uri, result, displayConfig, BitmapLoadFrom.URI);
                } else {
                    callBack.onLoadFailed(container, uri, failedDrawable);
                }
            });
        }).start();
    }

    private Drawable drawable(int resId) {
        return resId == 0 ? null : context.getResources().getDrawable(resId, null);
    }

    /**
     * Decodes the url's or file's bytes, scaled down by powers of two to fit size when one is set; null if they
     * are not an image.
     */
    private static Bitmap load(String uri, Bitmap.Config config, BitmapSize size) throws Exception {
        byte[] data;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            URLConnection connection = new URL(uri).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            try (InputStream in = connection.getInputStream()) {
                data = in.readAllBytes();
            }
        } else {
            data = Files.readAllBytes(new File(uri).toPath());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        options.inSampleSize = 1;
        while (size != null && (options.outWidth / options.inSampleSize > size.getWidth()
                || options.outHeight / options.inSampleSize > size.getHeight())) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
