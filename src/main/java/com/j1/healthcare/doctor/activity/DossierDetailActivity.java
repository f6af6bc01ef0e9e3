package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.DossierDetailAdapter;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.PullUpDownListView;
import com.j1.pb.model.HYDossier;
import com.j1.wireless.sender.HYDossierSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYSingleIllDetailCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 病历详情
 */
public class DossierDetailActivity extends BaseActivity implements PullUpDownListView.IListViewListener {
    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    private Context mContext;
    @ViewInject(R.id.lv_cases)
    private PullUpDownListView listView;
    private DossierDetailAdapter adapter;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, never replaced,
     * so the adapter keeps seeing the same instance.
     */
    private List<HYDossier.SingleTreatment> treatments;
    /**
     * -1 means no id came with the intent; refresh and load-more then skip the server request.
     */
    private int illId = -1;
    private String illness = "";
    private SQLOperateImpl operateImpl;
    private HYSingleIllDetailCacheBean cacheBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dossier_detail);
        ViewUtils.inject(this);
        setValue();
    }

    private void setValue() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0, not -1, when the bundle has no "id" key, so a bundle without the
            // key still triggers a request for id 0.
            illId = bundle.getInt("id");
            illness = bundle.getString("illness");
        }
        // illness may be null if the bundle lacks the key; it stays "" only when there are no
        // extras at all.
        titleBar.setTitle(illness);
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setOnClickListener(clickListener);

        mContext = this;
        cacheBean = new HYSingleIllDetailCacheBean();
        operateImpl = new SQLOperateImpl(mContext);
        treatments = new ArrayList<HYDossier.SingleTreatment>();
        adapter = new DossierDetailAdapter(this, treatments);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setListViewListener(this);
        // Starts the pull-refresh state before the adapter is attached; the list expects onRefresh
        // to fire and trigger the first load.
        listView.startPullRefresh();
        listView.setAdapter(adapter);
    }

    // 从服务器上获取单个病历详情
    private void getIllDetailFromServer(int caseId) {
        // 从本地加载数据
        loadLocalDossier();
        // The sender fills cacheBean.singleTreatList with the response, which the success callback
        // then reads.
        HYSenderResultModel resultModel = HYDossierSender.senderSingleDetail(cacheBean, caseId);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load dossier detail success !");
                // Dereferences singleTreatList before the null check below, so a null list throws
                // here first.
                LogUtils.d("singleTreatList size = " + cacheBean.singleTreatList.size());
                // An empty result leaves the current rows, for example the local ones, in place
                // instead of clearing the screen.
                if (cacheBean.singleTreatList != null && cacheBean.singleTreatList.size() > 0) {
                    treatments.clear();
                    treatments.addAll(cacheBean.singleTreatList);
                }
                // A full page (size at least PAGE_SIZE) suggests more may exist, so load-more
                // stays on; a shorter list turns it off.
                if (treatments.size() >= Constants.PAGE_SIZE.intValue()) {
                    listView.setPullLoadEnable(true);
                } else {
                    listView.setPullLoadEnable(false);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.d("Load ill detail is failed, error info = " + responseModel.errorInfo);

            }
        }, mContext);
    }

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

    // 加载完成
    private void onLoad() {
        // Runs right after the request is queued, not when it finishes, so the spinner stops
        // before the data arrives.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // Clears the shared cache before the request so the success check only sees rows from this
        // response.
        cacheBean.singleTreatList.clear();
        if (illId != -1) {
            getIllDetailFromServer(illId);
        }
        onLoad();
    }

    @Override
    public void onLoadMore() {
        if (illId != -1) {
            // The sender takes the page offset from the treatments already cached, which only a
            // refresh clears, so this asks for the next page.
            getIllDetailFromServer(illId);
        }
        onLoad();
    }

    /**
     * 从本地加载数据
     */
    private void loadLocalDossier() {
        LoadLocalDossierTask dossierTask = new LoadLocalDossierTask();
        // Runs in parallel with the server request; if it finishes later, onPostExecute keeps the
        // server rows.
        dossierTask.execute();
    }

    /**
     * 本地异步加载数据
     */
    class LoadLocalDossierTask extends AsyncTask<Void, Integer, List<HYDossier.SingleTreatment>> {
        public LoadLocalDossierTask() {
        }

        @Override
        protected List<HYDossier.SingleTreatment> doInBackground(Void... params) {
            List<HYDossier.SingleTreatment> treatments = new ArrayList<HYDossier.SingleTreatment>();
            Cursor cursor = operateImpl.select(SQLOperateImpl.SELECT_TREATMENT_SQL, null);
            while (cursor != null && cursor.moveToNext()) {
                // Throws IllegalArgumentException if the query result has no "treatment" column.
                byte[] illByte = cursor.getBlob(cursor.getColumnIndexOrThrow("treatment"));
                try {
                    treatments.add(HYDossier.SingleTreatment.parseFrom(illByte));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    // A blob that fails to parse is skipped; the scan goes on with the next row.
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return treatments;
        }

        @Override
        protected void onPostExecute(List<HYDossier.SingleTreatment> result) {
            // Runs on the UI thread, so changing the adapter's list here is allowed. Local rows are
            // shown only until the server's have arrived.
            if (cacheBean.singleTreatList.isEmpty()) {
                DossierDetailActivity.this.treatments.clear();
                DossierDetailActivity.this.treatments.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
