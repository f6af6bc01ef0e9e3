// Stand-in for xUtils 2's BitmapLoadFrom: where a bitmap came from; BitmapUtils always loads from the uri.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
    URI
}
