/*
 * Lists a patient's questions in a pull-to-refresh list, fetching them from the server through the
 * HY sender classes and showing them through PatientQuestionListAdapter. The id from the "patient"
 * extra, or -1 without one, is sent with a cache bean in the question-list request. On success the
 * callback copies the bean's questionList into the list the adapter was built on. That list is
 * cleared and refilled in place, then notifyDataSetChanged is called. A second path reads
 * serialized questions from the local database on a worker thread and hands them to the UI thread
 * through updateHandler. Pull-up loading stays enabled only while the list holds at least
 * Constants.PAGE_SIZE questions.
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
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYPatientQuestionListCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

public class PatientQuestionListActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

    @ViewInject(R.id.lv_question)
    private PullUpDownListView questionListView;

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    
    @ViewInject(R.id.btn_my_department)
    private Button btnMyDepartment;
    
    @ViewInject(R.id.btn_all_department)
    private Button btnAllDepartment;
    
    private Context mContext;

    /**
     * The same instance given to the adapter, so it is always changed in place; reassigning it
     * would leave the adapter showing the old list.
     */
    private ArrayList<HYQuestion.SingleQuestion> questionList;

    private PatientQuestionListAdapter quesAdapter;

    /**
     * Passed to the question-list request and read by refreshQuestions as the source of new rows;
     * onRefresh empties it before each refresh request.
     */
    private HYPatientQuestionListCacheBean cacheBean;

    /**
     * Message codes handled by updateHandler.
     */
    private final int UPDATE = 1;

    private final int LOAD_DB = 2;

    private SQLOperateImpl sqlOperation;

    /**
     * Filled by LoadThread off the main thread and copied into questionList only in the LOAD_DB
     * branch, so the adapter's list changes only on the UI thread.
     */
    private ArrayList<HYQuestion.SingleQuestion> questionContainer;
    
    private HYUser.Patient patient;
    
    /**
     * Stays -1 when the activity starts without a patient extra.
     */
    private int patientId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        this.sqlOperation = new SQLOperateImpl(mContext);
        this.cacheBean = new HYPatientQuestionListCacheBean();
        // Both lists must exist before initQuestionLayout, which builds the adapter on
        // questionList.
        questionList = new ArrayList<HYQuestion.SingleQuestion>();
        questionContainer = new ArrayList<HYQuestion.SingleQuestion>();
        setContentView(R.layout.activity_patient_question_list);
        ViewUtils.inject(this);
        initTitleLayout();
        initQuestionLayout();
        // Keeps the soft keyboard hidden on entry and resizes the window when it does appear.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    private void initTitleLayout() {
      Bundle bundle = getIntent().getExtras();
      if (bundle != null) {
          patient = (HYUser.Patient) bundle.getSerializable("patient");
          if (patient != null) {
              titleBar.setTitle(patient.getRealname() + "的提问");
              patientId = patient.getId();
          } 
      }
      titleBar.setConfirmVisible(View.GONE);
      titleBar.setOnClickListener(clickListener);
  }

    private void initQuestionLayout() {
        questionListView.setPullLoadEnable(true);
        questionListView.setPullRefreshEnable(true);
        questionListView.setListViewListener(this);
        questionListView.startPullRefresh();
        quesAdapter = new PatientQuestionListAdapter(mContext, questionList);
        questionListView.setAdapter(quesAdapter);
    }
    
    private void loadQuestionFromDb() {
        LoadThread loadThread = new LoadThread();
        loadThread.start();
    }
    
    /**
     * Reads the cached questions from the local database.
     */
    private class LoadThread extends Thread {

        @Override
        public void run() {
            // Cleared at the start of each run so the container holds only the rows from this
            // read.
            questionContainer.clear();
            Cursor cursor = sqlOperation.select(SQLOperateImpl.SELECT_QUESTION_SQL, null);
            // A null cursor skips the loop, and an empty container is still posted, which empties
            // the shown list.
            while (cursor != null && cursor.moveToNext()) {
                cursor.getInt(cursor.getColumnIndexOrThrow("question_id"));
                byte[] questionData = cursor.getBlob(cursor.getColumnIndexOrThrow("question"));
                try {
                    // Each row's blob is a serialized protobuf SingleQuestion.
                    HYQuestion.SingleQuestion question = HYQuestion.SingleQuestion.parseFrom(questionData);
                    questionContainer.add(question);
                } catch (InvalidProtocolBufferException e) {
                    // An unreadable blob is skipped; the cursor stays open for the other rows.
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // updateHandler was created with the no-argument Handler constructor while the
            // activity was built on the main thread, so handleMessage runs on the main thread's
            // Looper.
            Message msg = new Message();
            msg.what = LOAD_DB;
            updateHandler.sendMessage(msg);
            LogUtils.d("Load data from db finish !");
        }
        
    }
    
    /**
     * LOAD_DB swaps in the database rows; UPDATE re-reads the cache bean through refreshQuestions.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE:
                refreshQuestions();
                break;
            case LOAD_DB:
                questionList.clear();
                questionList.addAll(questionContainer);
                quesAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onLoadMore() {
        loadQuestionFromServer();
        LogUtils.d("-- onLoadMore  loadQuestionFromServer --");
        // The pull indicators are stopped as soon as the request is handed off, not when the
        // response arrives.
        onLoad();
    }

    @Override
    public void onRefresh() {
        LogUtils.v("onRefresh");
        // Emptying the bean first means rows from an earlier response cannot survive into the
        // refreshed list.
        cacheBean.questionList.clear();
        loadQuestionFromServer();
        onLoad();
    }

    /**
     * Resets both the pull-down header and the pull-up footer and stamps the refresh time text.
     */
    private void onLoad() {
        questionListView.stopRefresh();
        questionListView.stopLoadMore();
        questionListView.setRefreshTime("刚刚");
    }

    @OnItemClick(R.id.lv_question)
    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position >= 1 || position <= questionList.size() - 2) {
            HYQuestion.SingleQuestion question = (HYQuestion.SingleQuestion) adapterView.getItemAtPosition(position);
            // Rows that resolve to null open nothing.
            if (question != null) {
                Intent intent = new Intent(mContext, QuestionDetailActivity.class);
                Bundle bundle = new Bundle();
                // The detail screen receives both the id and the whole question; the explicit
                // class in the Intent chooses the target, and the action is carried along as extra
                // information.
                bundle.putInt("id", question.getId());
                bundle.putSerializable("singlequestion", question);
                intent.putExtras(bundle);
                intent.setAction("com.j1.healthcare.patient.QuesAnswerActivity");
                startActivity(intent);
            }
        }
    }

    private void loadQuestionFromServer() {
        // The request is built from the cache bean and patientId; the callback below runs with
        // mContext.
        HYSenderResultModel resultModel = HYQuestionSender.senderPatientQuestionList(cacheBean, patientId, null);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load patient question success !");
                // Clearing first means an empty bean leaves the list empty, because
                // refreshQuestions copies only a non-empty bean.
                questionList.clear();
                refreshQuestions();
                // If one question short of Constants.PAGE_SIZE arrives, pull-up loading is turned
                // off; a full page or more keeps it on.
                if (questionList.size() >= Constants.PAGE_SIZE) {
                    questionListView.setPullLoadEnable(true);
                } else {
                    questionListView.setPullLoadEnable(false);
                }
                quesAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load all question fail,fail info = " + responseModel.errorInfo);
                // On failure the current rows stay visible and only pull-up loading is disabled.
                questionListView.setPullLoadEnable(false);
            }
        }, mContext);
    }
    
    /**
     * Only swaps the two buttons' styles: the tapped one turns green with white text and the other
     * turns white with dark green text. No reload is started.
     */
    @OnClick({R.id.btn_my_department,R.id.btn_all_department})
    private void btnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_my_department:
                btnMyDepartment.setBackgroundResource(R.drawable.bg_green_my_department);
                btnMyDepartment.setTextColor(getResources().getColor(R.color.white));
                btnAllDepartment.setBackgroundResource(R.drawable.bg_white_all_department);
                btnAllDepartment.setTextColor(getResources().getColor(R.color.dark_green));
                break;
            case R.id.btn_all_department:
                btnAllDepartment.setBackgroundResource(R.drawable.bg_green_all_department);
                btnAllDepartment.setTextColor(getResources().getColor(R.color.white));
                btnMyDepartment.setBackgroundResource(R.drawable.bg_white_my_department);
                btnMyDepartment.setTextColor(getResources().getColor(R.color.dark_green));
                break;
        default:
            break;
        }
    }

    /**
     * 刷新问题
     */
    private void refreshQuestions() {
        // A null or empty bean keeps the rows already shown.
        if (cacheBean.questionList != null && cacheBean.questionList.size() > 0) {
            questionList.clear();
            questionList.addAll(cacheBean.questionList);
        }
        if (questionList.size() >= Constants.PAGE_SIZE) {
            questionListView.setPullLoadEnable(true);
        } else {
            questionListView.setPullLoadEnable(false);
        }
        quesAdapter.notifyDataSetChanged();
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Only ib_back is handled, and it finishes the screen.
            switch (v.getId()) {
            case R.id.ib_back:
                PatientQuestionListActivity.this.finish();
                break;
            default:
                break;
            }
        }
    };
}
