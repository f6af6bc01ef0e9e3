/*
 * A custom title bar. It inflates the actionbar layout, binds its back image button, left text
 * button, title, confirm text button and confirm image through xUtils injection, and adds the
 * layout as a child. The setters change the text, image and visibility of those widgets.
 * setOnClickListener hands one listener to all four clickable widgets, so the listener must tell
 * them apart by view id. Both constructors inflate at once, so the setters work right after
 * construction.
 */
package com.j1.healthcare.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ActionBar extends LinearLayout{
	
	@ViewInject(R.id.ib_back)
	private ImageButton ibBack;
	@ViewInject(R.id.btn_left)
	private Button leftBtn;
	@ViewInject(R.id.tv_ab_title)
	private TextView titleTv;
	@ViewInject(R.id.bt_ab_confirm)
	private Button confirmBt;
	@ViewInject(R.id.iv_ab_confirm)
	private ImageView confirmIv;
	
	private String titleInfo;
	private String confirmInfo;
	private String backInfo;
	private LayoutInflater inflater;
	private LinearLayout barView ;
	private Context mContext;
	private OnClickListener listener;
	
	public ActionBar(Context context) {
		super(context);
		initLayout(context);
	}
	
	public ActionBar(Context context,AttributeSet attr) {
		super(context,attr);
		initLayout(context);
	}

	private void initLayout(Context context) {
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the layout's own root layout parameters are not applied.
		barView = (LinearLayout) inflater.inflate(R.layout.actionbar, null);
		// Fills the @ViewInject fields by searching barView; every setter relies on this having
		// run.
		ViewUtils.inject(this, barView);
		addView(barView);
	}
	
	public void setTitle(String title){
		titleInfo = title;
		titleTv.setText(titleInfo);
	}
	
	public void setConfirmText(String confirm){
		confirmInfo = confirm;
		confirmBt.setText(confirmInfo);
	}
	
	/**
	 * Resolves the resource, then delegates so that titleInfo and the TextView stay in step.
	 */
	public void setTitle(int titleId){
		titleInfo = mContext.getString(titleId);
		setTitle(titleInfo);
	}
	public void setImage(int image){
		confirmIv.setImageResource(image);
	}
	
	public void setConfirmText(int confirmId){
		confirmInfo = mContext.getString(confirmId);
		setConfirmText(confirmInfo);
	}
	
	public void setConfirmVisible(int visible){
		confirmBt.setVisibility(visible);
	}
	
	public void setBackVisible(int visible){
		ibBack.setVisibility(visible);
	}
	
	public void setImageVisible(int visible){
		confirmIv.setVisibility(visible);
	}
	
	/**
	 * Swaps the back image button for the text button; setBackVisible only touches the image
	 * button, so it does not hide the text button.
	 */
	public void setLeftButtonText(String leftText){
		ibBack.setVisibility(View.GONE);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setText(leftText);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
		ibBack.setOnClickListener(listener);
		leftBtn.setOnClickListener(listener);
		confirmBt.setOnClickListener(listener);
		confirmIv.setOnClickListener(listener);
	}
}
