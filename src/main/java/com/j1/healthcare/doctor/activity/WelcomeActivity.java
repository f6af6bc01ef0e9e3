/*
 * Shows a splash image that fades in, holds for two seconds and fades out, then opens
 * HomePageActivity if the cached session is logged in and LoginActivity otherwise, and closes
 * itself. Meanwhile onCreate fills the shared Constants (device UUID, blank model, version code)
 * and loads the session cache from the database, which the fade-out listener reads through
 * isLogin.
 */
package com.j1.healthcare.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.utils.DeviceUuidFactory;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class WelcomeActivity extends Activity {

	@ViewInject(R.id.im_welcome)
	private ImageView welcome;

	private final int MSG_FADE_OUT = 1;

	private Intent intent;

	private Animation animation_out;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mContext = this;
		StatService.setDebugOn(true);
		ViewUtils.inject(this);
		setValue();
		getDeviceInfo();
		// 初始化缓存数据
		HYUserSessionCacheBean.shareInstance().initDataFromDb();
	}

	private void getDeviceInfo() {
		DeviceUuidFactory dev = new DeviceUuidFactory(mContext);
		// DEVICE_MODEL is always blank. APP_VERSION_CODE falls back to 0 when the package can't be
		// found, and WebViewActivity's version action reports that value.
		Constants.DEVICE_UUID = dev.getDeviceUuid().toString();
		Constants.DEVICE_MODEL = "";
		try {
			Constants.APP_VERSION_CODE = getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Constants.APP_VERSION_CODE = 0;
			e.printStackTrace();
		}
		LogUtils.e(Constants.DEVICE_UUID);
	}

	private void setValue() {

		// The Handler is created on the main thread, so the delayed fade-out also starts there.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (MSG_FADE_OUT == msg.what) {
					welcome.startAnimation(animation_out);
				}
			}

		};
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.welcome_fade_in);
		welcome.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The two-second pause starts only when the fade-in ends, so the splash lasts the
				// fade-in plus 2000 ms plus the fade-out.
				handler.sendMessageDelayed(handler.obtainMessage(MSG_FADE_OUT), 2000);
			}
		});

		animation_out = AnimationUtils.loadAnimation(this,
				R.anim.welcome_fade_out);
		// Keeps the image in its faded-out state after the animation, so it doesn't flash back
		// before the next screen appears.
		animation_out.setFillAfter(true);
		animation_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (HYUserSessionCacheBean.shareInstance().isLogin()) {
					intent = new Intent(WelcomeActivity.this,
							HomePageActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(WelcomeActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
				// Finishing removes the splash from the back stack, so Back from the next screen
				// doesn't return here.
				finish();
			}
		});
	}
}
