/*
 * Shows the doctor's question list and its two department filters. onCreate requests the doctor
 * profile if the session lacks one, sets up the pull-to-refresh list, and starts a background
 * thread that parses questions stored in the local database into questionContainer. That thread
 * posts LOAD_DB to a main-thread handler, which copies them into questionList, the adapter's
 * backing list. Refresh, load-more and the department buttons send the all-questions request with
 * the current filter, and on success refreshQuestions rebuilds questionList from
 * cacheBean.questionList. questionList is only cleared and refilled in place, so the adapter
 * always sees the same list object.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.PatientQuestionListAdapter;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.PullUpDownListView;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.sender.HYDoctorSender;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYAllQuesCacheBean;
import com.j1.wireless.viewcache.HYDoctorInfoCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

/**
 * <pre>
 *
 * 全部问题界面
 */
public class AllQuestionListActivity extends BaseActivity implements PullUpDownListView.IListViewListener{
    
    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    @ViewInject(R.id.lv_question)
    private PullUpDownListView questionLv;
    @ViewInject(R.id.btn_my_department)
    private Button btnMyDepartment;
    @ViewInject(R.id.btn_all_department)
    private Button btnAllDepartment;
    
    /**
     * The server request fills this cache and refreshQuestions reads from it; refresh and the
     * department buttons empty its list before sending a new request.
     */
    private HYAllQuesCacheBean cacheBean;
    private Context mContext;
    private ArrayList<HYQuestion.SingleQuestion> questionList;
    private ArrayList<HYQuestion.SingleQuestion> questionContainer; //缓存从数据库查回来的全部的问题 
    private PatientQuestionListAdapter quesAdapter;
    private SQLOperateImpl sqlOperation;
    private final int UPDATE = 1;
    private final int LOAD_DB = 2;
    /**
     * Stays -1 unless the session reports a logged-in user.
     */
    private int userId = -1;
    private HYDoctorInfoCacheBean doctorInfoCacheBean;
    /**
     * Starts true, so requests use the my-department filter until the all-departments button
     * switches it.
     */
    private boolean myDepartmentFilter = true; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        sqlOperation = new SQLOperateImpl(mContext);
        cacheBean = new HYAllQuesCacheBean();
        questionList = new ArrayList<HYQuestion.SingleQuestion>();
        questionContainer = new ArrayList<HYQuestion.SingleQuestion>();
        doctorInfoCacheBean = new HYDoctorInfoCacheBean(); 
        if(HYUserSessionCacheBean.shareInstance().isLogin()){
            userId = HYUserSessionCacheBean.shareInstance().user.getId();
        }
        
        setContentView(R.layout.activity_all_question_list);
        ViewUtils.inject(this);
        
        getDoctorInfo();
        initTitleLayout();
        initQuestionLayout();
        
        loadQuestionFromDb();
        // Keeps the soft keyboard hidden on entry and lets the window resize when it does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    
    private void initTitleLayout(){
        titleBar.setTitle("问答");
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setBackVisible(View.GONE);
    }
    
    private void initQuestionLayout(){
        questionLv.setPullLoadEnable(true);
        questionLv.setPullRefreshEnable(true);
        questionLv.setListViewListener(this);
        questionLv.startPullRefresh();
        
        quesAdapter = new PatientQuestionListAdapter(mContext, questionList);
        questionLv.setAdapter(quesAdapter);
    }
    
    
    /**
     * 刷新问题
     */
    private void refreshQuestions(){
        questionList.clear();
        // A null or empty cache leaves the displayed list empty rather than failing.
        if(cacheBean.questionList != null && cacheBean.questionList.size()>0){
            questionList.addAll(cacheBean.questionList);
        }
        
        // Load-more stays enabled only while the displayed total is at least one page. For
        // example, if PAGE_SIZE were 10, a reply leaving 7 questions disables it and one leaving
        // 10 keeps it on.
        if(questionList.size() >= Constants.PAGE_SIZE.intValue()){
            questionLv.setPullLoadEnable(true);
        }else{
            questionLv.setPullLoadEnable(false);
        }
        quesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        LogUtils.v("onLoadMore");
        loadQuestionFromServer();
        // onLoad runs as soon as the request is sent, not when the reply arrives, so the
        // indicators stop first and the list changes later in the success callback.
        onLoad();
    }


    @Override
    public void onRefresh() {
        LogUtils.v("onRefresh");
        // Clearing the cache before the request makes the reply rebuild the list from an empty
        // start instead of adding to the old entries.
        cacheBean.questionList.clear();
        loadQuestionFromServer();
        onLoad();
    }
    
    private void onLoad() {
        questionLv.stopRefresh();
        questionLv.stopLoadMore();
        questionLv.setRefreshTime("刚刚");
    }
    
    @OnItemClick(R.id.lv_question)
    private void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // A position without a backing item yields null and the click is ignored.
        Object obj = parent.getItemAtPosition(position);
        if (obj == null) {
            return;
        }
        
        HYQuestion.SingleQuestion quesObj = (HYQuestion.SingleQuestion) obj;
        Intent intent = new Intent(mContext, QuestionDetailActivity.class);
        Bundle bundle = new Bundle();
        // Both the id and the whole question are passed; protobuf messages are Serializable, so
        // the parsed object survives the bundle.
        bundle.putInt("id", quesObj.getId());
        bundle.putSerializable("singlequestion", quesObj);
        intent.putExtras(bundle);
        // The constructor already names QuestionDetailActivity as the explicit component, so that
        // class is started whatever this action string says.
        intent.setAction("com.j1.healthcare.patient.QuesAnswerActivity");
        startActivity(intent);
    }
    
    /*
     * 加载医生个人简介
     */
    private void getDoctorInfo(){
        // Skips the request when a profile with a positive id is already in the session.
        if(HYUserSessionCacheBean.shareInstance().doctorProfile != null 
                && HYUserSessionCacheBean.shareInstance().doctorProfile.getId()>0){
            return;
        }
        HYSenderResultModel sender = HYDoctorSender.senderDoctorInfo(doctorInfoCacheBean, HYUserSessionCacheBean.shareInstance().user.getId());
        // These flags ask the sender to show no loading or error UI, so the profile loads quietly
        // in the background.
        sender.isShowLoadding = false;
        sender.isShowError = false;
        HYSenderManager.senderService(sender, new HYViewSenderCallback() {
            
            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load doctor detail success !");
            }
            
            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load doctor detail fail, fail info = " + responseModel.errorInfo);
            }
        }, mContext);
    }
    
    private void loadQuestionFromServer(){
        HYSenderResultModel sender = HYQuestionSender.senderAllQues(cacheBean, myDepartmentFilter);
        HYSenderManager.senderService(sender, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load all question success !");
                // The callback updates the list only after the cache has been filled by this
                // reply.
                refreshQuestions();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load all question fail,fail info = " + responseModel.errorInfo);
                // On failure the shown list is kept and only load-more is turned off.
                questionLv.setPullLoadEnable(false);
            }
        }, mContext);
    }
    
    /*
     * 获取问题列表，全部问题界面第一次加载的时候需要开线程从数据库加载数据
     */
    private void loadQuestionFromDb(){
        // The database is read on a new thread so that parsing does not block the UI; no reference
        // to the thread is kept.
        LoadThread loadThread = new LoadThread();
        loadThread.start();
    }
    
    private class LoadThread extends Thread{
        @Override
        public void run() {
            questionContainer.clear();
            Cursor cursor = sqlOperation.select(SQLOperateImpl.SELECT_QUESTION_SQL,null);
            // A null cursor skips the loop, and LOAD_DB is still posted, which empties the
            // displayed list.
            while (cursor != null && cursor.moveToNext()) {
                cursor.getInt(cursor.getColumnIndexOrThrow("question_id"));
                byte[] question = cursor.getBlob(cursor.getColumnIndexOrThrow("question"));
                try {
                    HYQuestion.SingleQuestion singleQuesObj = HYQuestion.SingleQuestion.parseFrom(question);
                    questionContainer.add(singleQuesObj);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    if (cursor != null) {
                        cursor.close();
                    }
                    Message msg = new Message();
                    msg.what = LOAD_DB;
                    updateHandler.sendMessage(msg);
                    // 游标已关闭，停止继续读取
                    return;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // Results go back through the handler because questionList and the adapter must be
            // touched on the main thread.
            Message msg = new Message();
            msg.what = LOAD_DB;
            updateHandler.sendMessage(msg);
            LogUtils.d("Load data from db finish !");
        }
    }
    
    /**
     * A Handler built without a Looper binds to the creating thread's looper; this field is
     * initialised when the activity is constructed on the main thread.
     */
    private Handler updateHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE:
                refreshQuestions();
                break;
            case LOAD_DB:
                // Replaces the shown questions with the database copy in place, keeping the
                // adapter's list reference.
                questionList.clear();
                questionList.addAll(questionContainer);
                quesAdapter.notifyDataSetChanged();
                break;
            }
        };
    };
    
    @OnClick({R.id.btn_my_department,R.id.btn_all_department})
    private void btnClick(View view){
        switch (view.getId()) {
        case R.id.btn_my_department:
            // Swaps the green and white styles so the pressed button looks selected and the other
            // does not.
            btnMyDepartment.setBackgroundResource(R.drawable.bg_green_my_department);
            btnMyDepartment.setTextColor(getResources().getColor(R.color.white));
            btnAllDepartment.setBackgroundResource(R.drawable.bg_white_all_department);
            btnAllDepartment.setTextColor(getResources().getColor(R.color.dark_green));
            // Changing the department filter reloads from the first page: the sender takes the
            // offset from the cached list, so the cache is cleared first.
            myDepartmentFilter = true;
            cacheBean.questionList.clear();
            loadQuestionFromServer();
            break;
        case R.id.btn_all_department:
            btnAllDepartment.setBackgroundResource(R.drawable.bg_green_all_department);
            btnAllDepartment.setTextColor(getResources().getColor(R.color.white));
            btnMyDepartment.setBackgroundResource(R.drawable.bg_white_my_department);
            btnMyDepartment.setTextColor(getResources().getColor(R.color.dark_green));
            // Same reload as above, but with no department filter.
            myDepartmentFilter = false;
            cacheBean.questionList.clear();
            loadQuestionFromServer();
            break;
        default:
            break;
        }
    }
}
