package com.j1.healthcare.doctor.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.j1.healthcare.doctor.R;

/**
 * The loading dialog shown while a request runs (layout dialog_loading_progress). It uses the
 * loading_dialog theme that LoadingDialog's ProgressDialogs use.
 */
public class MyLoadingDialog extends Dialog {

    public MyLoadingDialog(Context context) {
        // hostOf is static, so it can pick the window before the Dialog is built on it.
        super(hostOf(context), R.style.loading_dialog);
        setContentView(R.layout.dialog_loading_progress);
    }

    /**
     * A tab inside MainActivity's ActivityGroup has no window of its own to show a dialog on, so
     * the dialog goes on its parent activity.
     */
    private static Context hostOf(Context context) {
        // A context that is not an Activity, or one with no parent, is used as it is.
        if (context instanceof Activity && ((Activity) context).getParent() != null) {
            return ((Activity) context).getParent();
        }
        return context;
    }

    public void showDialog() {
        show();
    }
}
