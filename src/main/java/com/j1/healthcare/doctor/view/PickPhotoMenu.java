/*
 * A full-width PopupWindow with two panels: a menu with take-photo, pick-photo and cancel buttons,
 * and a picture preview with a delete icon. setDisplayStyle picks which panel is visible and which
 * panel the touch check measures. A down touch that reaches the root layout outside that panel,
 * past the window touch slop, dismisses the popup. Cancel dismisses through the injected onClick
 * method, while the other buttons report to the listener from setOnClickListener. initBitmapUtils
 * must run before setImageView, which loads the preview through the configured BitmapUtils.
 */
package com.j1.healthcare.doctor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.BitmapHelper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 选择图片菜单类
 * 
 */
public class PickPhotoMenu extends PopupWindow {
	@ViewInject(R.id.bt_take_photo)
	private Button takePhoto;
	@ViewInject(R.id.bt_pick_photo)
	private Button pickPhoto;
	@ViewInject(R.id.bt_cancel)
	private Button cancel;
	@ViewInject(R.id.rl_view_picture)
	private RelativeLayout viewPicLayout;
	@ViewInject(R.id.iv_view_picture)
	private ImageView viewPicture;
	@ViewInject(R.id.iv_delete_pic)
	private ImageView deletePicture;
	@ViewInject(R.id.ll_pick_menu)
	private LinearLayout pickMenu;
	private RelativeLayout popView;
	private LayoutInflater inflater;
	private Context mContext;
	private View.OnClickListener clickListener;
	public static final int MENU = 1;
	public static final int VIEW = 2;
	/**
	 * Defaults to MENU, which matches the panel that isOutOfBounds measures when style has no
	 * match.
	 */
	private int style = MENU;
	private BitmapUtils bitmapUtils;


	@SuppressWarnings("deprecation")
	public PickPhotoMenu(Activity context) {
		super(context);
		mContext = context;
		initLayout(context);
	}

	/**
	 * Cancel is left out because injection already binds it to onClick; the preview image itself
	 * gets no listener.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
		takePhoto.setOnClickListener(clickListener);
		pickPhoto.setOnClickListener(clickListener);
		deletePicture.setOnClickListener(clickListener);
	}

	private void initLayout(Context context) {
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popView = (RelativeLayout) inflater.inflate(R.layout.pick_picture_menu,
				null);
		// Fills the @ViewInject fields and binds the @OnClick method before any setter uses them.
		ViewUtils.inject(this, popView);
		setContentView(popView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.PickMenuStyle);
		popView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (PickPhotoMenu.this.shouldClosedOnTouch(mContext, event)) {
					dismiss();
				}
				// Returns true for every touch that reaches the root, whether or not it dismisses.
				return true;
			}
		});
	}

	/**
	 * Only MENU and VIEW change visibility; any other value is still stored but leaves both panels
	 * as they were.
	 */
	public void setDisplayStyle(int style) {
		this.style = style;
		switch (style) {
		case MENU:
			pickMenu.setVisibility(View.VISIBLE);
			viewPicLayout.setVisibility(View.GONE);
			break;
		case VIEW:
			pickMenu.setVisibility(View.GONE);
			viewPicLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示图片
	 * */
	public void setImageView(String path) {
		// bitmapUtils stays null until initBitmapUtils has run.
		bitmapUtils.display(viewPicture, path,new CustomBmLoadCallBack(viewPicture));
	} 

	public void initBitmapUtils(Context appContext) {
		bitmapUtils = BitmapHelper.getBitmapUtils(appContext);
		bitmapUtils.configDefaultLoadingImage(R.drawable.add_picture);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.add_picture);
		// RGB_565 uses 2 bytes per pixel and has no alpha. The max size is a third of the screen
		// in each dimension, e.g. 1080x1920 becomes 360x640.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(mContext).scaleDown(3));
	}

	@OnClick({ R.id.bt_cancel })
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_cancel:
			dismiss();
			break;
		default:
			break;

		}
	}

	private boolean isOutOfBounds(Context context, MotionEvent event) {

		// Coordinates are relative to popView, because the listener is attached to the root.
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		View shownPanel = pickMenu;
		switch (style) {
		case MENU:
			shownPanel = pickMenu;
			break;
		case VIEW:
			shownPanel = viewPicLayout;
			break;
		default:
			break;
		}
		// Uses the shown panel's size from the root's top-left corner. With slop 16 and a panel
		// 720 wide, x=730 counts as inside and x=740 as outside.
		return (x < -slop)
				|| (y < -slop)
				|| (x > (shownPanel.getWidth() + slop))
				|| (y > (shownPanel.getHeight() + slop));
	}

	private boolean shouldClosedOnTouch(Context context, MotionEvent event) {
		// Only ACTION_DOWN counts, so a gesture is tested once at its start.
		return (event.getAction() == MotionEvent.ACTION_DOWN)
				&& isOutOfBounds(context, event) && pickMenu != null;
	}

	private class CustomBmLoadCallBack extends
			DefaultBitmapLoadCallBack<ImageView> {

		public CustomBmLoadCallBack(ImageView imagView) {

		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			super.onLoadCompleted(container, uri, bitmap, config, from);

		}

		@Override
		public void onLoadStarted(ImageView container, String uri,
				BitmapDisplayConfig config) {
			super.onLoadStarted(container, uri, config);

		}

		@Override
		public void onLoadFailed(ImageView container, String uri,
				Drawable drawable) {
			super.onLoadFailed(container, uri, drawable);
			// Runs after the default failure handling, so a failed preview ends up showing the
			// launcher icon instead of the failure image set in initBitmapUtils.
			container.setImageResource(R.drawable.ic_launcher);

		}

	}

}
