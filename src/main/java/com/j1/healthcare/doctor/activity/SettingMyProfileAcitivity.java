/*
 * Edits one profile field named by the "sign" extra and returns the result to the calling screen.
 * The field is prefilled from "value". A region field adds a city drop-down, an age field takes
 * digits only, and sex and department are chosen from a single-choice dialog. Saving returns the
 * edited text with the result code from "resultNumber", while the back button and back key return
 * code 100 with value "100".
 */
package com.j1.healthcare.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.CityDropDownView;
import com.j1.healthcare.doctor.view.EditTextWithDel;
import com.j1.pb.model.HYDoctor;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 *  设置个人资料界面
 * */
public class SettingMyProfileAcitivity extends BaseActivity {

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;	
	@ViewInject(R.id.et_doctor_setting)
	private EditTextWithDel etDoctorSetting;
	@ViewInject(R.id.ll_city)
	private LinearLayout llCity;
	@ViewInject(R.id.tv_city)
	private TextView tvCity;
	
	private Intent intent;
	private Context mContext;
	/**
	 * Read from the "doctor" extra when extras exist; otherwise it stays null.
	 */
	private HYDoctor.Doctor doctor;
	
	private AlertDialog dialog;
	private CityDropDownView cityDropDown;
	
	/**
	 * value is the initial text, sign is the field label that decides the editing mode, and
	 * resultNumber is the result code returned on save.
	 */
	private String value;
	private String sign;
	private int resultNumber;
	
	/**
	 * selectStyle常量
	 * 1:科室;3:性别;
	 * */
	private final int STYLE_DEPARTMENT = 1;
	private final int STYLE_SEX = 3;
	
	/**
	 * These keep the last chosen index so a reopened dialog preselects it; both start at the first
	 * item.
	 */
	private int departmentPos = 0;
	private int sexPos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_my_profile);
		mContext = this;
		ViewUtils.inject(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			doctor = (HYDoctor.Doctor) bundle.getSerializable("doctor");
		}
		setValue();
		setSelect();
	}
	
	public void setValue(){
		// Reads the extras without a null check, so the caller must always pass them.
		sign = getIntent().getExtras().getString("sign");
		value = getIntent().getExtras().getString("value");
		resultNumber = getIntent().getExtras().getInt("resultNumber");
		etDoctorSetting.setText(value);
		etDoctorSetting.setHint("请输入您的"+sign);
		titleBar.setTitle(sign);
		titleBar.setConfirmText("保存");
		titleBar.setOnClickListener(clickListener);
		// The label picks the mode: "地区" shows the city row, "年龄" switches to numeric input, and
		// any other label hides the city row.
		if("地区".equals(sign)){
			llCity.setVisibility(View.VISIBLE);
			initCityDropDown();
		}else if("年龄".equals(sign)){
			etDoctorSetting.setInputType(InputType.TYPE_CLASS_NUMBER);
			llCity.setVisibility(View.GONE);
		}else{
			llCity.setVisibility(View.GONE);
		}
	}
	
	private void setSelect(){
		etDoctorSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the sex and department fields open a picker; the other fields are typed
				// directly.
				if("性别".equals(sign)){
					// Disabled while the picker is open so the field cannot be typed into; the
					// picker enables it again when it closes, picked or not.
					etDoctorSetting.setEnabled(false);
					showSelectDialogList(STYLE_SEX);
				}else if("科室".equals(sign)){
					etDoctorSetting.setEnabled(false);
					showSelectDialogList(STYLE_DEPARTMENT);
				}
			}
		});
	}
	
	
	
	/**
	 * 科室或性别选择的dialog
	 * */
	public void showSelectDialogList(int style) {
		// Each case replaces the builder; a style matching neither case leaves a builder with no
		// items.
		AlertDialog.Builder styleBuilder = new AlertDialog.Builder(mContext);
		switch (style) {
		case STYLE_DEPARTMENT:
			final String[] items = getDepartmentList();
			styleBuilder = new AlertDialog.Builder(mContext);
			styleBuilder.setTitle(R.string.department_choose);
			styleBuilder.setSingleChoiceItems(items, departmentPos,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picking writes the chosen label into the field and stores its index;
							// for example, choosing the third department sets departmentPos to 2.
							dialog.dismiss();
							etDoctorSetting.setEnabled(true);
							etDoctorSetting.setText(items[which]);
							departmentPos = which;
						}
					});
			break;
		case STYLE_SEX:
			final String[] sexs = getResources().getStringArray(
					R.array.patient_sex);
			styleBuilder = new AlertDialog.Builder(mContext);
			styleBuilder.setTitle(R.string.choice_sex);
			styleBuilder.setSingleChoiceItems(sexs, sexPos,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							etDoctorSetting.setEnabled(true);
							etDoctorSetting.setText(sexs[which]);
							sexPos = which;
						}
					});
			break;
		}
		dialog = styleBuilder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// Enables the field again on any dismissal, including cancel and touches outside, and not
		// only after a pick.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				etDoctorSetting.setEnabled(true);
			}
		});
		dialog.show();

	}
	
	/**
	 * 关闭dialog
	 * */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes an open picker when the screen pauses, so the dialog does not outlive its window.
		dismissDialog();
	}
	
	/**
	 * 获取科室列表
	 */
	private String[] getDepartmentList() {
		// The array is sized from the session department list, so an empty list gives a
		// zero-length array and a picker with no items.
		String[] departments = new String[HYUserSessionCacheBean
				.shareInstance().departmentList.size()];
		if (HYUserSessionCacheBean.shareInstance().departmentList.size() > 0) {
			for (int i = 0; i < HYUserSessionCacheBean.shareInstance().departmentList
					.size(); i++) {
				departments[i] = HYUserSessionCacheBean.shareInstance().departmentList
						.get(i).getName();
			}
			return departments;
		}
		return departments;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				// Back returns result code 100 with "100" as the value.
				intent = new Intent(mContext, MyProfileAcitivity.class);
				intent.putExtra("value", "100");
				setResult(100, intent);
				finish();
				break;
			case R.id.bt_ab_confirm:
				intent = new Intent(mContext, MyProfileAcitivity.class);
				// Save returns the field's current text under "value" with the code the caller
				// supplied.
				intent.putExtra("value", etDoctorSetting.getEditTextValue());
				setResult(resultNumber, intent);
				finish();
				break;
			}

		}
	};
	
	/**
	 * 地区下拉菜单
	 * */
	private void initCityDropDown(){
		cityDropDown = new CityDropDownView(mContext, findViewById(R.id.ll_city));
		cityDropDown.setOnItemClick(new CityDropDownView.CityOnItemClick() {
			@Override
			public void cityItemClick(String cityString, int position) {
				// The chosen city is written to both the edit field and the label, so saving
				// returns the city.
				etDoctorSetting.setText(cityString);
				tvCity.setText(cityString);
			}
		});
		llCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						cityDropDown.showing();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check makes a held back key act only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {	
			intent = new Intent(mContext, MyProfileAcitivity.class);
			intent.putExtra("value", "100");
			setResult(100, intent);
									
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
