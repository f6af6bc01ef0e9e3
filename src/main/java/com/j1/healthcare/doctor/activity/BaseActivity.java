package com.j1.healthcare.doctor.activity;

import android.app.Activity;

import com.j1.wireless.sender.HYSenderManager;

/**
 * Common base of the app's screens. Subclasses set their own content view and inject their own
 * views; this class only releases the sender work the screen registered under itself.
 */
public class BaseActivity extends Activity {

    /**
     * Subclasses that override onDestroy must still call super.onDestroy(), or this cancellation
     * never runs; ChattingActivity does so.
     */
    @Override
    protected void onDestroy() {
        // Cancels the requests and listeners registered with this activity as context, so their
        // callbacks do not reach a destroyed screen and HYSenderManager does not keep it alive.
        HYSenderManager.cancelAllReceiveAndRequest(this);
        // The screen's requests are cancelled first, and only then does the activity itself finish
        // destroying.
        super.onDestroy();
    }
}
