/*
 * Feeds a ListView with a patient's illness records. Each row shows the start date, doctor,
 * hospital and illness, plus a fixed recovery label only when the record has a non-blank end date.
 * Rows are inflated only when no recycled view is offered. They are then reused through a tagged
 * Holder that xUtils injects.
 */
package com.j1.healthcare.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class PatientDossierListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list, held by reference. Each callback indexes it by position, so changes need
     * notifyDataSetChanged.
     */
    private List<HYDossier.SingleIll> illList;

    // region constructor
    public PatientDossierListAdapter(Context context, List<HYDossier.SingleIll> illList) {
        this.context = context;
        this.illList = illList;
    }

    // endregion

    @Override
    public int getCount() {
        return illList.size();
    }

    @Override
    public Object getItem(int position) {
        return illList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when records are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();

            // The inflater is looked up from context for each new row. A null parent leaves the
            // root's layout params unresolved against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.patient_dossier_list_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        HYDossier.SingleIll singleIll = illList.get(position);
        // Logs the start date at debug level on every bind.
        LogUtils.d("singleIll.getStartDate() : " + singleIll.getStartDate());

        holder.tvFirstVisitDate.setText(singleIll.getStartDate());
        holder.tvDoctorName.setText(singleIll.getDoctor());
        holder.tvHospital.setText(singleIll.getHospital());
        holder.tvIllness.setText(singleIll.getIllness());

        // The label depends only on the end date passing StringUtils.isNotBlank.
        if (StringUtils.isNotBlank(singleIll.getEndDate())) {
            holder.tvExample.setVisibility(View.VISIBLE);
            holder.tvExample.setText("康复");
        } else {
            // Hiding must be explicit, because a recycled row may still show the label from an
            // earlier record.
            holder.tvExample.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Views are bound by ViewInject id from patient_dossier_list_item when ViewUtils.inject runs
     * on a new row.
     */
    private class Holder {
        @ViewInject(R.id.tv_first_visit_date)
        private TextView tvFirstVisitDate;
        @ViewInject(R.id.tv_doctor_name)
        private TextView tvDoctorName;
        @ViewInject(R.id.tv_hospital)
        private TextView tvHospital;
        @ViewInject(R.id.tv_illness)
        private TextView tvIllness;
        @ViewInject(R.id.tv_example)
        private TextView tvExample;
    }
}
