/*
 * Shows the chat settings screen. After the layout is set and the views are injected, the title
 * bar is titled and its confirm button is hidden. Toggling the notification switch shows a short
 * toast with the new state.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.CheckSwitchButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

public class ChatSettingActivity extends BaseActivity {
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	@ViewInject(R.id.rl_complain)
	private RelativeLayout complain;
	@ViewInject(R.id.rl_chatting_records)
	private RelativeLayout chattingRecords;
	@ViewInject(R.id.csb_inform_switch)
	private CheckSwitchButton informSwitch;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_setting);
		// Must follow setContentView so the annotated views can be found in the layout.
		ViewUtils.inject(this);
		setValue();
	}

	public void setValue() {
		titleBar.setTitle("更多设置");
		titleBar.setConfirmVisible(View.GONE);
		// The listener is attached to the title bar view itself.
		titleBar.setOnClickListener(clickListener);
	}

	/**
	 * Finishes the activity only for a click whose view id is ib_back; any other id does nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			default:
				break;
			}

		}
	};

	@OnClick({})
	public void relativeClick(View v) {
	}

	/**
	 * Called through injection on every checked change. The toast only reports the state, and
	 * nothing is stored.
	 */
	@OnCompoundButtonCheckedChange(R.id.csb_inform_switch)
	public void switchClick(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			Toast.makeText(this, "开关已打开", Toast.LENGTH_SHORT).show();

		} else {
			Toast.makeText(this, "开关已关闭", Toast.LENGTH_SHORT).show();
		}

	}

}
