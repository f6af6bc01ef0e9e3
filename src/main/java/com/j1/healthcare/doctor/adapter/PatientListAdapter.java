/*
 * Feeds a ListView with patients. Each row shows a picture, the real name (or a formatted mobile
 * number when the name is blank) and a hidden action menu for question, chat, dossier and mall.
 * The caller-owned menuOpenList holds one open flag per row. Tapping a row's menu button clears
 * every flag, sets that row's flag and calls notifyDataSetChanged, so every visible row rebinds
 * from the flags. Per-patient status values pick enabled or greyed icons, and the click handlers
 * read the same statuses at tap time to decide whether to start the question, chat or dossier
 * screen with the patient in a Bundle.
 */
package com.j1.healthcare.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.ChattingActivity;
import com.j1.healthcare.doctor.activity.PatientDossierListActivity;
import com.j1.healthcare.doctor.activity.PatientQuestionListActivity;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.pb.model.HYUser;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class PatientListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Created per adapter with a 2-byte-per-pixel config and loading and failure placeholders. It
     * loads each row's patient picture asynchronously.
     */
    public BitmapUtils bitmapUtils;
    private List<HYUser.Patient> list;

    /**
     * A status equal to 0 selects the greyed icon for question, chat and dossier.
     */
    private static int OPTION_MENU_DISABLE = 0;
    /**
     * The question, chat and dossier handlers act only on a status of exactly 1. For connection
     * status, 1 shows the offline label.
     */
    private static int OPTION_MENU_ENABLE = 1;

    /**
     * Reused by showQuestion and showDossier and overwritten on each launch. showChat builds its
     * own local Intent instead.
     */
    private Intent intent;

    /**
     * Shared with the caller by reference. When it is non-empty, it must have an entry for every
     * position in list, because getView and the menu handler index it by position.
     */
    private List<Boolean> menuOpenList;
    public PatientListAdapter(Context context, List<HYUser.Patient> list, List<Boolean> menuOpenList) {
        this.context = context;
        this.list = list;
        this.menuOpenList = menuOpenList;

        bitmapUtils = new BitmapUtils(context);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();

            // A null parent means the root's layout_* attributes are not resolved against the
            // ListView.
            convertView = LayoutInflater.from(context).inflate(R.layout.patient_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final HYUser.Patient patient = list.get(position);
        // A blank real name falls back to the mobile number as formatted by
        // StringUtils.mobileFormat.
        if (StringUtils.isNotBlank(patient.getRealname())) {
            holder.patientName.setText(patient.getRealname());
        } else {
            holder.patientName.setText(StringUtils.mobileFormat(patient.getMobile()));
        }
        // The anonymous listeners need a final copy because holder is assigned in two branches.
        final Holder itemHolder = holder;
        // The action listeners are attached on every bind, so a recycled row's open menu acts for
        // this row; each opens its screen only if the matching status allows it.
        itemHolder.ivQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestion(position);
            }
        });

        itemHolder.ivConsult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat(position);
            }
        });

        itemHolder.ivDossier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDossier(position);
            }
        });

        itemHolder.ivMall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMall(position);
            }
        });

        holder.ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing every flag before setting the tapped one leaves only this row marked
                // open.
                for (int i = 0; i < menuOpenList.size(); i++) {
                    menuOpenList.set(i, false);
                }
                // The size check stops set(position, true) from failing on an empty list. With an
                // empty list, the tap only shows the menu on this view until the next rebind.
                if (menuOpenList.size() != 0) {
                    menuOpenList.set(position, true);
                }

                // Shows the menu on this view right away. The rebind that notifyDataSetChanged
                // triggers then reapplies the flags to every visible row.
                itemHolder.llMenu.setVisibility(View.VISIBLE);
                itemHolder.rvLayout.setVisibility(View.INVISIBLE);

                notifyDataSetChanged();
            }
        });

        // Any value other than 0 gets the active icon, but showQuestion needs exactly 1. For
        // example, a status of 2 shows the active icon and a tap does nothing. The chat and
        // dossier checks below follow the same pattern.
        if (OPTION_MENU_DISABLE == patient.getQuestionStatus()) {
            holder.ivQuestion.setBackgroundResource(R.drawable.patient_list_ask_none);
        } else {
            holder.ivQuestion.setBackgroundResource(R.drawable.btn_question);
        }
        if (OPTION_MENU_DISABLE == patient.getChatStatus()) {
            holder.ivConsult.setBackgroundResource(R.drawable.patient_list_talk_none);
        } else {
            holder.ivConsult.setBackgroundResource(R.drawable.btn_consult);
        }

        if (OPTION_MENU_DISABLE == patient.getDossierStatus()) {
            holder.ivDossier.setBackgroundResource(R.drawable.patient_list_record_none);
        } else {
            holder.ivDossier.setBackgroundResource(R.drawable.btn_dossier);
        }

        // Only a connection status of 1 shows the offline label and the active mall icon. Every
        // other value hides the label and uses the greyed mall icon.
        if (OPTION_MENU_ENABLE == patient.getConnectionStatus()) {
            holder.tvOffline.setVisibility(View.VISIBLE);
            holder.ivMall.setBackgroundResource(R.drawable.btn_mall);
        } else {
            holder.tvOffline.setVisibility(View.GONE);
            holder.ivMall.setBackgroundResource(R.drawable.patient_list_mall_none);
        }


        // A null or empty flag list closes the menu on every row.
        if (menuOpenList != null && menuOpenList.size() != 0) {
            boolean status = menuOpenList.get(position);
            if (status) {
                holder.llMenu.setVisibility(View.VISIBLE);
                holder.rvLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.llMenu.setVisibility(View.GONE);
                holder.rvLayout.setVisibility(View.VISIBLE);
            }
        } else {
            holder.llMenu.setVisibility(View.GONE);
            holder.rvLayout.setVisibility(View.VISIBLE);
        }

        // The picture is requested again on every bind, so a recycled row's image view is pointed
        // at the current patient.
        bitmapUtils.display(holder.patientPicture, patient.getImageUrl());

        return convertView;
    }


    /**
     * The patient is read from the list at tap time, so the position must still be valid if the
     * list changed after binding.
     */
    private void showQuestion(int position) {
        HYUser.Patient patient = list.get(position);
        if (patient.getQuestionStatus() == OPTION_MENU_ENABLE) {
            intent = new Intent(context, PatientQuestionListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patient", patient);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    private void showChat(int position) {
        HYUser.Patient patient = list.get(position);
        if (patient.getChatStatus() == OPTION_MENU_ENABLE) {
            Intent intent = new Intent(context, ChattingActivity.class);
            Bundle bundle = new Bundle();
            // The chat screen receives a fixed order id of -1, the real name as title and the
            // serialized patient.
            bundle.putInt("orderid", -1);
            bundle.putString("title", patient.getRealname());
            bundle.putSerializable("patient", patient);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    private void showMall(int position) {
        HYUser.Patient patient = list.get(position);
        patient.getDrugStatus();
    }

    private void showDossier(int position) {
        HYUser.Patient patient = list.get(position);
        if (patient.getDossierStatus() == OPTION_MENU_ENABLE) {
            intent = new Intent(context, PatientDossierListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patient", patient);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }


    /**
     * Filled by ViewUtils.inject from the ViewInject ids in patient_item. getView keeps it on the
     * row's tag.
     */
    private class Holder {
        @ViewInject(R.id.rl_patient_picture)
        private ImageView patientPicture;
        @ViewInject(R.id.tv_name)
        private TextView patientName;


        @ViewInject(R.id.ll_menu)
        private LinearLayout llMenu;

        @ViewInject(R.id.iv_menu)
        private ImageView ivMenu;
        @ViewInject(R.id.iv_question)
        private ImageView ivQuestion;
        @ViewInject(R.id.iv_consult)
        private ImageView ivConsult;
        @ViewInject(R.id.iv_dossier)
        private ImageView ivDossier;
        @ViewInject(R.id.iv_mall)
        private ImageView ivMall;
        @ViewInject(R.id.tv_offline)
        private TextView tvOffline;
        @ViewInject(R.id.rv_layout)
        private RelativeLayout rvLayout;
    }
}
