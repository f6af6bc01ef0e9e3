/*
 * Renders system notification rows, each showing time, title, content, an icon and a go button.
 * The icon, the button's visibility and its click action depend on the session's action number.
 * For chat reminders, a click opens ChattingActivity with the message id, the business id as an
 * int and the title in a Bundle. Count and rows read the list passed to the constructor, which
 * must not be null.
 */
package com.j1.healthcare.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.ChattingActivity;
import com.j1.pb.model.HYHome;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class SystemMessageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<HYHome.HomeSession> noteList;
    private Context mContext;

    public SystemMessageAdapter(Context context, List<HYHome.HomeSession> list) {
        mContext = context;
        noteList = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return noteList.size();
    }

    @Override
    public Object getItem(int position) {
        return noteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HYHome.HomeSession session = noteList.get(position);
        ReminderHolder reminderHolder;
        if (convertView == null) {
            reminderHolder = new ReminderHolder();
            convertView = inflater.inflate(R.layout.system_message_item, null);
            ViewUtils.inject(reminderHolder, convertView);
            convertView.setTag(reminderHolder);
        } else {
            reminderHolder = (ReminderHolder) convertView.getTag();
        }
        reminderHolder.messageTime.setText(session.getTimeStamp());
        int drawId;

        // The button is made visible before the switch, and each branch then sets its own
        // visibility, so a recycled row never keeps the previous row's state.
        reminderHolder.messageGo.setVisibility(View.VISIBLE);

        // The hook icon is the default; only the action numbered 4 replaces it.
        drawId = R.drawable.button_hook_hover;
        // The action number is kept final so the click listener acts on the same value the row was
        // drawn with.
        final int actionType = session.getAction().getNumber();
        switch (actionType) {
            case HYHome.HomeSessionType.ChatReminder_VALUE:
                reminderHolder.messageGo.setText(R.string.action_go);
                reminderHolder.messageGo.setVisibility(View.VISIBLE);
                break;

            // Action 4 gets its own icon and no go button.
            case 4:
                drawId = R.drawable.reminder_need_pay;
                reminderHolder.messageGo.setVisibility(View.GONE);
                break;

            default:
                reminderHolder.messageGo.setVisibility(View.GONE);
                break;
        }
        reminderHolder.titleImg.setImageResource(drawId);
        reminderHolder.titleName.setText(session.getTitle());
        reminderHolder.messageInfo.setText(session.getContent());
        // A new listener is set on every bind and replaces the one on a recycled button, so a
        // click always uses this row's session.
        reminderHolder.messageGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (actionType) {
                    //进入到IM中去
                    case HYHome.HomeSessionType.ChatReminder_VALUE:
                        Intent intent = new Intent(mContext, ChattingActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("msgid", session.getMsgId());
                        // The business id string is parsed with Integer.valueOf, so a non-numeric
                        // or empty id throws NumberFormatException on click.
                        bundle.putInt("orderid", Integer.valueOf(session.getBusinessId()));
                        bundle.putSerializable("title", session.getTitle());
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });


        return convertView;
    }

    /**
     * ViewUtils.inject fills these fields from the ids in system_message_item when a row is first
     * inflated, and the holder is then kept as the view's tag.
     */
    private class ReminderHolder {
        @ViewInject(value = R.id.tv_time)
        TextView messageTime;//时间
        @ViewInject(value = R.id.iv_title_img)
        ImageView titleImg;//头像
        @ViewInject(value = R.id.tv_title_name)
        TextView titleName;//名称
        @ViewInject(value = R.id.bt_message_go)
        Button messageGo;  //点击进行按钮
        @ViewInject(value = R.id.tv_message_info)
        TextView messageInfo; //消息
    }
}
