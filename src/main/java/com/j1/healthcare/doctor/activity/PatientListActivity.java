/*
 * Patient list screen: fetches the logged-in doctor's patients page by page through
 * HYPatientSender into cacheBean. Each load mirrors that cache into patientList, the list the
 * adapter holds. It also rebuilds menuOpenList, the adapter's per-row menu flags, with one false
 * entry per patient. A pull-down empties the cache and starts over, and a pull-up asks for the
 * next page. Tapping a patient opens PatientProfileActivity.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.PatientListAdapter;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.PullUpDownListView;
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYPatientSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYPatientListCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

/**
 * 患者列表界面
 */
public class PatientListActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;

    @ViewInject(R.id.lv_patient_list)
    private PullUpDownListView patientListView;

    private Context mContext;

    private ArrayList<HYUser.Patient> patientList;

    /**
     * One menu flag per patient: PatientListAdapter reads menuOpenList.get(position) whenever the
     * flag list is not empty, so it is kept as long as patientList.
     */
    private ArrayList<Boolean> menuOpenList;

    private PatientListAdapter patientAdapter;

    private HYPatientListCacheBean cacheBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        this.cacheBean = new HYPatientListCacheBean();
        patientList = new ArrayList<HYUser.Patient>();
        // Shared with the adapter by reference, like patientList, so both are only ever changed in
        // place.
        menuOpenList = new ArrayList<Boolean>();
        setContentView(R.layout.activity_patient_list);
        ViewUtils.inject(this);
        initTitleLayout();
        initPatientLayout();
    }

    private void initTitleLayout() {
        titleBar.setTitle("患者");
        titleBar.setConfirmVisible(View.GONE);
        // No back button: the screen is not meant to be left through the title bar.
        titleBar.setBackVisible(View.GONE);
    }

    private void initPatientLayout() {
        patientListView.setPullLoadEnable(true);
        patientListView.setPullRefreshEnable(true);
        patientListView.setListViewListener(this);
        patientListView.startPullRefresh();
        patientAdapter = new PatientListAdapter(mContext, patientList, menuOpenList);
        patientListView.setAdapter(patientAdapter);
    }

    @Override
    public void onLoadMore() {
        LogUtils.v("onLoadMore");
        loadPatientFromServer();
        // Stops the indicators right after the request is queued, before any result arrives.
        onLoad();
    }

    @Override
    public void onRefresh() {
        LogUtils.v("onRefresh");
        // The sender appends each page to the cache, so a refresh starts again from offset 0.
        cacheBean.patientList.clear();
        loadPatientFromServer();
        onLoad();
    }

    private void onLoad() {
        patientListView.stopRefresh();
        patientListView.stopLoadMore();
        patientListView.setRefreshTime("刚刚");
    }

    @OnItemClick(R.id.lv_patient_list)
    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header and footer rows give null and are ignored.
        HYUser.Patient patient = (HYUser.Patient) adapterView.getItemAtPosition(position);
        if (patient != null) {
            Intent intent = new Intent(mContext, PatientProfileActivity.class);
            Bundle bundle = new Bundle();
            // Passed whole as Serializable under "patient", the same key
            // PatientDossierListActivity reads.
            bundle.putSerializable("patient", patient);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void loadPatientFromServer() {
        // Needs a logged-in user in the session cache; the doctor's own id selects whose patients
        // come back.
        HYSenderResultModel resultModel = HYPatientSender.getPatientList(cacheBean, HYUserSessionCacheBean.shareInstance().user.getId());
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load patient list success !");
                refreshPatients();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load patient list fail,fail info = " + responseModel.errorInfo);
                // Failure disables load-more until a later successful load decides again in
                // refreshPatients.
                patientListView.setPullLoadEnable(false);
            }
        }, mContext);
    }

    /**
     * 刷新患者列表
     */
    private void refreshPatients() {
        patientList.clear();
        patientList.addAll(cacheBean.patientList);
        // Every load resets all flags to false, so any opened row menu closes; 12 patients give 12
        // false entries.
        menuOpenList.clear();
        for (int i = 0; i < patientList.size(); i++) {
            menuOpenList.add(false);
        }
        // Uses the total count since the last refresh, not the size of the newest page.
        if (patientList.size() >= Constants.PAGE_SIZE) {
            patientListView.setPullLoadEnable(true);
        } else {
            patientListView.setPullLoadEnable(false);
        }
        patientAdapter.notifyDataSetChanged();
    }
}
