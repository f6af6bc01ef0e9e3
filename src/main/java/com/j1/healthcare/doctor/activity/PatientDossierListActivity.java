/*
 * Shows one patient's illness records in a pull-to-refresh list. The patient arrives as the
 * serializable "patient" extra, and its id, or -1 without one, goes with every request.
 * HYDossierSender fills cacheBean.illList. On success, refreshDossiers copies that cache into
 * illList, the list the adapter holds. It also switches the empty-state view and enables load-more
 * only when at least a page's worth is loaded. Tapping a record opens DossierDetailActivity.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.PatientDossierListAdapter;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.PullUpDownListView;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYDossierSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYIllHistoryCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

/**
 * 患者病历列表
 */
public class PatientDossierListActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;

    @ViewInject(R.id.lv_dossier_folder)
    private PullUpDownListView dossierListView;

    // 没有病历时显示
    @ViewInject(R.id.rl_dossier_folder)
    private RelativeLayout rlDossierFolder;

    private Context mContext;

    private ArrayList<HYDossier.SingleIll> illList;

    private PatientDossierListAdapter dossierAdapter;

    private HYIllHistoryCacheBean cacheBean;

    private HYUser.Patient patient;

    /**
     * Stays -1 when the Intent has no "patient" extra; that value is then sent to the server as
     * is.
     */
    private int patientId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        this.cacheBean = new HYIllHistoryCacheBean();
        // Created once and handed to the adapter, so later updates must change this same instance
        // in place rather than replace it.
        illList = new ArrayList<HYDossier.SingleIll>();
        setContentView(R.layout.activity_patient_dossier_list);
        ViewUtils.inject(this);
        initTitleLayout();
        initDossierLayout();
    }

    private void initTitleLayout() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            patient = (HYUser.Patient) bundle.getSerializable("patient");
            if (patient != null) {
                titleBar.setTitle(patient.getRealname() + "的病历");
                patientId = patient.getId();
            }
        }
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setOnClickListener(clickListener);
    }

    private void initDossierLayout() {
        dossierListView.setPullLoadEnable(true);
        dossierListView.setPullRefreshEnable(true);
        dossierListView.setListViewListener(this);
        dossierListView.startPullRefresh();
        dossierAdapter = new PatientDossierListAdapter(mContext, illList);
        dossierListView.setAdapter(dossierAdapter);
    }

    @Override
    public void onLoadMore() {
        LogUtils.v("onLoadMore");
        loadDossierFromServer();
        // Stops the header and footer indicators as soon as the request has been handed to
        // HYSenderManager; the rows change later, in the success callback.
        onLoad();
    }

    @Override
    public void onRefresh() {
        LogUtils.v("onRefresh");
        // The sender takes its offset from the cached count and appends, so a refresh empties it.
        cacheBean.illList.clear();
        loadDossierFromServer();
        onLoad();
    }

    private void onLoad() {
        dossierListView.stopRefresh();
        dossierListView.stopLoadMore();
        dossierListView.setRefreshTime("刚刚");
    }

    @OnItemClick(R.id.lv_dossier_folder)
    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows outside the data, such as the list's header or footer, give null and are skipped.
        HYDossier.SingleIll ill = (HYDossier.SingleIll) adapterView.getItemAtPosition(position);
        if (ill != null) {
            Intent intent = new Intent(mContext, DossierDetailActivity.class);
            Bundle bundle = new Bundle();
            // DossierDetailActivity is given the record's id and illness name under "id" and
            // "illness".
            bundle.putInt("id", ill.getId());
            bundle.putString("illness", ill.getIllness());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void loadDossierFromServer() {
        // The cache bean is passed so the sender writes its results into cacheBean.illList, which
        // refreshDossiers then copies.
        HYSenderResultModel resultModel = HYDossierSender.senderIllHistory(cacheBean, patientId);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load patient dossier success !");
                refreshDossiers();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load patient dossier fail,fail info = " + responseModel.errorInfo);
                // A failed page turns load-more off; only a later successful load, through
                // refreshDossiers, can turn it back on.
                dossierListView.setPullLoadEnable(false);
            }
        }, mContext);
    }

    /**
     * 刷新病历列表
     */
    private void refreshDossiers() {
        illList.clear();
        // The cache holds every page fetched since the last refresh, so illList shows all of them,
        // not just the newest page.
        illList.addAll(cacheBean.illList);
        // rlDossierFolder is the empty-state view and is shown only when no record is loaded.
        if (illList.size() == 0) {
            rlDossierFolder.setVisibility(View.VISIBLE);
        } else {
            rlDossierFolder.setVisibility(View.GONE);
        }
        // Compares the total loaded count: if PAGE_SIZE were 10, a first page of 7 disables
        // load-more, while 10 or more keeps it on.
        if (illList.size() >= Constants.PAGE_SIZE) {
            dossierListView.setPullLoadEnable(true);
        } else {
            dossierListView.setPullLoadEnable(false);
        }
        dossierAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ib_back:
                // Back simply closes this screen.
                PatientDossierListActivity.this.finish();
                break;
            default:
                break;
            }
        }
    };
}
