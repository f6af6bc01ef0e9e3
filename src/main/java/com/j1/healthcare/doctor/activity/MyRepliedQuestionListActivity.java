/*
 * Lists the questions the current doctor has replied to, with pull-to-refresh and pull-up
 * load-more. Both gestures call loadQuestionFromServer with the same cacheBean; refresh clears
 * cacheBean.questionList first, while load-more requests with it as it stands. On success, the
 * adapter's list is refilled from cacheBean.questionList. Load-more stays enabled only while the
 * list holds at least PAGE_SIZE questions, and is disabled after a failed request. Tapping a
 * question opens QuestionDetailActivity with its id and the question itself.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.MyRepliedQuestionListAdapter;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.PullUpDownListView;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.sender.HYNewQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYRepliedQuestionCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

/**
 * 我已回复的问题列表
 */
public class MyRepliedQuestionListActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

    @ViewInject(R.id.lv_question)
    private PullUpDownListView questionListView;

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;

    private Context mContext;

    /**
     * The adapter's backing list, cleared and refilled in place rather than replaced.
     */
    private ArrayList<HYQuestion.SingleQuestion> questionList;

    private MyRepliedQuestionListAdapter quesAdapter;

    /**
     * Holds the questions the server has returned so far; refreshQuestions reads them from here.
     */
    private HYRepliedQuestionCacheBean cacheBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        this.cacheBean = new HYRepliedQuestionCacheBean();
        questionList = new ArrayList<HYQuestion.SingleQuestion>();
        // The layout must be set before ViewUtils.inject can find the annotated views.
        setContentView(R.layout.activity_my_replied_question_list);
        ViewUtils.inject(this);
        initTitleLayout();
        initQuestionLayout();
    }

    private void initTitleLayout() {
        titleBar.setTitle(R.string.my_question_list);
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setOnClickListener(clickListener);
    }

    private void initQuestionLayout() {
        questionListView.setPullLoadEnable(true);
        questionListView.setPullRefreshEnable(true);
        // This activity receives both the refresh and the load-more callbacks.
        questionListView.setListViewListener(this);
        questionListView.startPullRefresh();
        quesAdapter = new MyRepliedQuestionListAdapter(mContext, questionList);
        questionListView.setAdapter(quesAdapter);
    }

    @Override
    public void onLoadMore() {
        LogUtils.v("onLoadMore");
        loadQuestionFromServer();
        // The header and footer are reset right after the request is issued; the list itself
        // updates later in the success callback.
        onLoad();
    }

    @Override
    public void onRefresh() {
        LogUtils.v("onRefresh");
        // Emptied first, so the refreshed response rebuilds the list from scratch.
        cacheBean.questionList.clear();
        loadQuestionFromServer();
        onLoad();
    }

    private void onLoad() {
        questionListView.stopRefresh();
        questionListView.stopLoadMore();
        questionListView.setRefreshTime("刚刚");
    }

    @OnItemClick(R.id.lv_question)
    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Read through the adapter view; a position with no question gives null and is ignored.
        HYQuestion.SingleQuestion question = (HYQuestion.SingleQuestion) adapterView.getItemAtPosition(position);
        if (question != null) {
            Intent intent = new Intent(mContext, QuestionDetailActivity.class);
            Bundle bundle = new Bundle();
            // Both the id and the serialized question go to the detail screen.
            bundle.putInt("id", question.getId());
            bundle.putSerializable("singlequestion", question);
            intent.putExtras(bundle);
            intent.setAction("com.j1.healthcare.patient.QuesAnswerActivity");
            startActivity(intent);
        }
    }

    private void loadQuestionFromServer() {
        // The request is built for the session user; a logged-in user is expected here.
        HYSenderResultModel resultModel = HYNewQuestionSender.getMyRepliedQuestionList(cacheBean, HYUserSessionCacheBean.shareInstance().user.getId(), null);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load my replied question success !");
                refreshQuestions();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load my replied question fail,fail info = " + responseModel.errorInfo);
                // After a failure, load-more is switched off; a later successful refresh can turn
                // it on again.
                questionListView.setPullLoadEnable(false);
            }
        }, mContext);
    }

    /**
     * 刷新问题
     */
    private void refreshQuestions() {
        questionList.clear();
        questionList.addAll(cacheBean.questionList);
        // Example: fewer questions than PAGE_SIZE in total means no further page, so load-more is
        // turned off.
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
            switch (v.getId()) {
            case R.id.ib_back:
                MyRepliedQuestionListActivity.this.finish();
                break;
            default:
                break;
            }
        }
    };
}
