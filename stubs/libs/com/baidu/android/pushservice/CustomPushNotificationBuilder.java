// Stand-in for Baidu push's CustomPushNotificationBuilder: a notification style PushManager does nothing with.
package com.baidu.android.pushservice;

import android.content.Context;

public class CustomPushNotificationBuilder {

    public CustomPushNotificationBuilder(Context context, int layoutId, int layoutIconId, int layoutTitleId,
            int layoutTextId) {
    }

    public void setNotificationFlags(int flags) {
    }

    public void setNotificationDefaults(int defaults) {
    }

    public void setStatusbarIcon(int icon) {
    }

    public void setLayoutDrawable(int drawableId) {
    }
}
