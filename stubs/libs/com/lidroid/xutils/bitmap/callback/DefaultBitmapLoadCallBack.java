// Stand-in for xUtils 2's DefaultBitmapLoadCallBack: shows the loaded bitmap or the failed image in the container.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public class DefaultBitmapLoadCallBack<T extends View> {

    public void onLoadStarted(T container, String uri, BitmapDisplayConfig config) {
    }

    public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
            BitmapLoadFrom from) {
        setDrawable(container, new BitmapDrawable(container.getResources(), bitmap));
    }

    public void onLoadFailed(T container, String uri, Drawable drawable) {
        setDrawable(container, drawable);
    }

    public void setDrawable(T container, Drawable drawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        } else {
            container.setBackground(drawable);
        }
    }
}
