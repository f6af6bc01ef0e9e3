/*
 * Shows one question with its images and its answers in a pull-to-refresh list, and lets the user
 * post a reply from the list footer. The question comes from the launching intent's extras, and
 * the intent action picks the mode; in answer mode, stored answers are first read on a worker
 * thread and handed back through a main-thread Handler. Server loads go through a shared cache
 * bean: the sender is given it, and the success callback copies its question into the header,
 * image grid and answer adapter, then copies its answers into the list. The adapters keep the
 * image and answer lists they were built with, so those lists are only cleared and refilled in
 * place. A posted reply clears the cached answers and reloads the question.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.QuestionDetailGvAdapter;
import com.j1.healthcare.doctor.adapter.QuestionDetailLvAdapter;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.utils.DateFormatUtils;
import com.j1.healthcare.doctor.utils.ImgHttpUtils;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.healthcare.doctor.view.NoScrollGridView;
import com.j1.healthcare.doctor.view.PullUpDownListView;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYQuesDetailCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题详情
 */
public class QuestionDetailActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

	private final String TAG = "QuesDetailActivity";
	/**
	 * The question's images are laid out four to a row in the grid.
	 */
	private final int NUMCOLUMNS = 4;
	/** 更新问题回复内容 */
	private final int UPDATE = 1;
	/** 更新出错 */
	private final int ERROR = 2;
	/** 加载数据库问题回复列表 */
	private final int LOAD_DB = 3;
	

	/**
	 * The intent action is compared with these two strings to choose a mode. The answer mode shows
	 * the summary, seeds the list from the database and reloads on refresh. The quick-question
	 * mode shows a progress bar, and its refresh makes no request.
	 */
	public static final String QUICK_QUESTION_ACTION = "com.j1.healthcare.patient.QuickQuestionActivity";
	public static final String QUES_ANSWER_ACTION = "com.j1.healthcare.patient.QuesAnswerActivity";
	
	private String action = "";
	private Context mContext;

	@ViewInject(R.id.tv_answer_num)
	private TextView answerNum;
	@ViewInject(R.id.tv_ques_deparment)
	private TextView quesDepartment;
	@ViewInject(R.id.tv_ques_time)
	private TextView quesTime;
	@ViewInject(R.id.tv_ques_detail)
	private TextView quesDetail;
	@ViewInject(R.id.gv_ques_img)
	private NoScrollGridView imgQuesGv;
	@ViewInject(R.id.lv_answer)
	private PullUpDownListView listQuesLv;
	@ViewInject(R.id.pb_pushing)
	private ProgressBar pushingBar;
	@ViewInject(R.id.rl_list_empty)
	private RelativeLayout emptyView;
	@ViewInject(R.id.rl_answer_summary)
	private RelativeLayout answerSummary;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	
	/**
	 * Read from the extras, then replaced by the passed question's own id when there is one; it
	 * keys both the database query and the server requests.
	 */
	private int questionId;
	private String diseaseDetail;
	private String imgUrl;
	private String sex;

	private SQLOperateImpl sqlOperation;
	private List<String> imgBigPaths;
	/**
	 * Thumbnail URLs for the grid; imgBigPaths holds the large versions built from the same
	 * question image string.
	 */
	private ArrayList<String> imgPaths;
	/**
	 * The list the answer adapter displays; the field is only cleared and refilled, never
	 * reassigned, so the adapter keeps seeing it.
	 */
	private ArrayList<HYQuestion.SingleAnswer> answerList;

	/**
	 * Starts as the question passed in the extras and is replaced by the server's copy after each
	 * successful detail load.
	 */
	private HYQuestion.SingleQuestion preQuestion;
	/**
	 * Shared with the sender calls: the reply text is stored in it before posting, and the success
	 * callback reads the question and answers back from it.
	 */
	private HYQuesDetailCacheBean cacheBean;
	private QuestionDetailLvAdapter detailAdapter;
	private QuestionDetailGvAdapter detailImgAdapter;

	private ArrayList<HYQuestion.SingleAnswer> answerContainer;
	
	private View listFootView;
	private EditText etAnswerContent;
	private Button btnReply;
	/**
	 * Collects validation messages for one reply attempt; replyQuestion replaces it after the
	 * toast so earlier messages are not shown again.
	 */
	private StringBuffer validateErrorMsg = new StringBuffer();
	private View listHeadView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_detail);

		mContext = this;
		ViewUtils.inject(this);
		sqlOperation = new SQLOperateImpl(mContext);
		cacheBean = new HYQuesDetailCacheBean();
		imgPaths = new ArrayList<String>();
		imgBigPaths = new ArrayList<String>();
		answerList = new ArrayList<HYQuestion.SingleAnswer>();
		
		answerContainer = new ArrayList<HYQuestion.SingleAnswer>();

		answerList.clear();
		answerList.addAll(cacheBean.answerList);

		// The action decides, here, in initQuesDetailLayout and in onRefresh, which mode the
		// screen runs in.
		action = getIntent().getAction();

		setContentView(R.layout.activity_question_detail);
		ViewUtils.inject(this);

		initTitleLayout();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The passed question fills the header before any server reply; getQuestionDetailData
			// then sets questionId from that question's own id.
			preQuestion = (HYQuestion.SingleQuestion) bundle.getSerializable("singlequestion");
			questionId = bundle.getInt("questionId");
			getQuestionDetailData(preQuestion);

			LogUtils.d("questionId = " + questionId + ", diseaseDetail = " + diseaseDetail + ", imgUrl = " + imgUrl);
		}

		// The grid adapter built here keeps the imgPaths and imgBigPaths lists that
		// getQuestionDetailData fills, now and after each server load.
		initQuesDetailLayout();
		
		// Must run after initQuesDetailLayout, because it reads the summary's visibility, which
		// that method sets from the action.
		setQuestionDetail();
		
		//初始化控件
		etAnswerContent = (EditText) listFootView.findViewById(R.id.et_answer_content);
		// The reply box lives in the list footer, so it can only be looked up after
		// initQuesDetailLayout has inflated it.
		btnReply = (Button) listFootView.findViewById(R.id.btn_reply);
		btnReply.setOnClickListener(clickListener);

		// Only the answer mode seeds the list from stored answers; the quick-question branch does
		// nothing.
		if (action.equals(QUES_ANSWER_ACTION)) {
			loadAnswerFromDb();
		} else if (action.equals(QUICK_QUESTION_ACTION)) {
		}

	}

	/**
	 * Hands clickListener to the bar; its ib_back case finishes the activity.
	 */
	private void initTitleLayout() {
		titleBar.setTitle(R.string.question_detail);
		titleBar.setConfirmVisible(View.GONE);
		titleBar.setOnClickListener(clickListener);
	}

	private void initQuesDetailLayout() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listHeadView = inflater.inflate(R.layout.quesdetail_head_view, null);
		listFootView = inflater.inflate(R.layout.quesdetail_foot_reply_view, null);
		// Injecting into the header and footer binds the @ViewInject fields whose views live in
		// those layouts rather than in the activity layout.
		ViewUtils.inject(this, listHeadView);
		ViewUtils.inject(this, listFootView);

		// The adapter holds these list references; getQuestionDetailData refills them in place.
		detailImgAdapter = new QuestionDetailGvAdapter(this, imgPaths, imgBigPaths);
		imgQuesGv.setAdapter(detailImgAdapter);
		imgQuesGv.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.dimen_6px));
		imgQuesGv.setNumColumns(NUMCOLUMNS);
		imgQuesGv.setColumnWidth(this);
		
		// Answer mode shows the date, department and answer count that setQuestionDetail fills;
		// quick-question mode shows a progress bar instead.
		if (action.equals(QUES_ANSWER_ACTION)) {
			answerSummary.setVisibility(View.VISIBLE);
			pushingBar.setVisibility(View.GONE);
		} else if (action.equals(QUICK_QUESTION_ACTION)) {
			pushingBar.setVisibility(View.VISIBLE);
			answerSummary.setVisibility(View.GONE);
		}
		
		// Header and footer are added before setAdapter, as older ListView versions require.
		listQuesLv.addHeaderView(listHeadView);
		listQuesLv.addFooterView(listFootView);
		listQuesLv.setPullLoadEnable(true);
		listQuesLv.setPullRefreshEnable(true);
		listQuesLv.setListViewListener(this);
		listQuesLv.startPullRefresh();
		
		// The answer adapter receives preQuestion as it is now, so the extras must be read before
		// this runs; later server loads pass the new question through
		// detailAdapter.setQuestionDetail.
		detailAdapter = new QuestionDetailLvAdapter(this, answerList, preQuestion);
		listQuesLv.setAdapter(detailAdapter);
	}

	
	/**
	 * With no answers, shows the empty view and redraws the question text as detail followed by
	 * sex and age. For example, detail "cough", sex "F" and age 30 give "cough(F,30)". Loading
	 * more is turned off, since there is nothing to page.
	 */
	private void setEmptyView() {
		if (answerList != null && answerList.size() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			if (preQuestion != null) {
				sex = preQuestion.getSex();
				quesDetail.setText(new StringBuilder(String.valueOf(diseaseDetail)).append("(").append(sex).append(",").append(preQuestion.getAge()).append(")").toString());
				// The grid is hidden when the question carries no images.
				if (imgPaths != null && imgPaths.size() > 0) {
					imgQuesGv.setVisibility(View.VISIBLE);
				} else {
					imgQuesGv.setVisibility(View.GONE);
				}
				listQuesLv.setPullLoadEnable(false);
			}
		}
	}
	
	private void setQuestionDetail() {
		// Header fields are filled only in answer mode, where the summary is visible; the date
		// line is skipped when the question has no date.
		if (answerSummary.getVisibility() == View.VISIBLE) {
			if (preQuestion != null) {
				if (preQuestion.getCreateDate() != null) {
					quesTime.setText(String.format(getString(R.string.question_time_style), DateFormatUtils.formatDate(preQuestion.getCreateDate())));
				}
				quesDepartment.setText(preQuestion.getDepartment());
				answerNum.setText(String.format(getString(R.string.answer_num), preQuestion.getAnswerCount()));
			}
		}
	}
	
	private void refreshQuestionDetail() {
		// An empty cached list leaves the answers already shown in place, so a reply that carries
		// no answers does not wipe them.
		if (cacheBean.answerList != null && cacheBean.answerList.size() > 0) {
			answerList.clear();
			answerList.addAll(cacheBean.answerList);
		}
		
		setEmptyView();
		
		// A full page means more answers may exist, so pull-to-load stays on; a shorter list turns
		// it off.
		if (answerList.size() >= Constants.PAGE_SIZE) {
			listQuesLv.setPullLoadEnable(true);
		} else {
			listQuesLv.setPullLoadEnable(false);
		}
		
		if (detailAdapter != null) {
			detailAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 获取问题Detail
	 * 
	 * @param preQuestion
	 */
	private void getQuestionDetailData(HYQuestion.SingleQuestion preQuestion) {

		// Without a question nothing changes. With one, its id, text, sex and image string are
		// copied into fields. The image lists are rebuilt only when the image string is not blank,
		// so a question without images keeps the previous lists.
		if (preQuestion != null) {
			questionId = preQuestion.getId();
			diseaseDetail = preQuestion.getQuestionInfo();
			sex = preQuestion.getSex();
			imgUrl = preQuestion.getQuestionImg();
			if (StringUtils.isNotBlank(imgUrl)) {
				// The same image list is built twice: 140×140 thumbnails for the grid, and 0,0
				// sizes for the large view. Both are refilled in place, since the grid adapter
				// holds these list objects.
				imgPaths.clear();
				imgPaths.addAll(ImgHttpUtils.getImgListFromServerUrl(imgUrl, 140, 140));
				imgBigPaths.clear();
				imgBigPaths.addAll(ImgHttpUtils.getImgListFromServerUrl(imgUrl, 0, 0));
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onLoadMore() {
		// Requests the detail with the question id as the start value. The list's loading
		// indicator is stopped at once, not when the reply arrives.
		loadQuesDetailFromServer(questionId);
		onLoad();
	}

	@Override
	public void onRefresh() {
		// In answer mode, the cached answers are cleared before the request, so
		// refreshQuestionDetail sees only what the new reply brings. Other modes just stop the
		// indicator.
		if (action.equals(QUES_ANSWER_ACTION)) {
			cacheBean.answerList.clear();
			loadQuesDetailFromServer(questionId);
		}
		onLoad();
	}
	
	private void onLoad() {
        listQuesLv.stopRefresh();
        listQuesLv.stopLoadMore();
        listQuesLv.setRefreshTime("刚刚");
    }
	
	@OnItemClick(R.id.lv_answer)
	private void onItemClick(AdapterView<?> parent, View view, 
							int position, long id) {
		
	}

	private void loadQuesDetailFromServer(int startId) {
		//获取问题详细内容
		HYSenderResultModel resultModel = HYQuestionSender.senderQuesDetail(cacheBean, startId);
		// isShowError is set to false for this request; the failure callback below only logs.
		resultModel.isShowError = false;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				LogUtils.d("Load question detail success!");
				// preQuestion is replaced first, because setQuestionDetail reads it. Then come the
				// image lists and the grid redraw, and finally the answers are copied out of the
				// cache.
				preQuestion = cacheBean.singleQuestion;
				detailAdapter.setQuestionDetail(preQuestion);
				getQuestionDetailData(cacheBean.singleQuestion);
				detailImgAdapter.notifyDataSetChanged();
				setQuestionDetail();
				refreshQuestionDetail();
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				LogUtils.e("Load question detail is failed , the error info = " + responseModel.errorInfo);
			}
		}, mContext);
	}
	
	/**
	 * 响应按键事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shared by the title bar and the reply button; ids not listed are ignored.
			switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			case R.id.btn_reply:
				replyQuestion();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Built during construction on the main thread, so messages from LoadThread are handled where
	 * views may be touched.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE:
				refreshQuestionDetail();
				break;
			case ERROR:
				
				break;
			case LOAD_DB:
				// Stored answers are shown only until the server's have arrived.
				if (cacheBean.answerList.isEmpty()) {
					answerList.clear();
					answerList.addAll(answerContainer);
					setEmptyView();
					detailAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 加载数据库问题回复数据
	 */
	private void loadAnswerFromDb() {
		// Database reads run off the main thread; results come back through updateHandler's
		// LOAD_DB case.
		LoadThread loadThread =  new LoadThread();
		loadThread.start();
	}
	
	/**
	 * 加载数据库的回复，耗时操作，需子线程操作
	 *
	 */
	private class LoadThread extends Thread {

		@Override
		public void run() {
			// answerContainer is filled on the worker thread and only copied into answerList on
			// the UI thread, in the LOAD_DB case.
			answerContainer.clear();
			// Rows are selected by the current question id. A null cursor skips the loop but still
			// posts LOAD_DB, which then shows an empty list if no server answers have come.
			String[] condition = new String[] {String.valueOf(questionId)};
			Cursor cursor = sqlOperation.select(SQLOperateImpl.SELECT_QUESTION_DETAIL_SQL, condition);
			while (cursor != null && cursor.moveToNext()) {
				int columnIndex = cursor.getColumnIndexOrThrow("question_detail");
				byte answer[] = cursor.getBlob(columnIndex);
				
				columnIndex = cursor.getColumnIndexOrThrow("question_answer");
				answer = cursor.getBlob(columnIndex);
				// A blob that fails to parse is skipped; the other rows are still shown.
				try {
					HYQuestion.SingleAnswer answerDetail = HYQuestion.SingleAnswer.parseFrom(answer);
					answerContainer.add(answerDetail);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// Posted even when nothing was read, so the empty view is still updated.
			Message msg = new Message();
			msg.what = LOAD_DB;
			updateHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * 回复问题
	 */
	private void replyQuestion() {
		// A blank reply shows the collected message and resets the buffer. Otherwise, the text is
		// wrapped as a text message whose id is the question id, and stored in cacheBean for the
		// post request.
		if (!validateReply()) {
			Toast.makeText(mContext, validateErrorMsg.toString(), Toast.LENGTH_LONG).show();
			validateErrorMsg = new StringBuffer();
		} else {
			HYChat.MessageInfo.Builder msgBuilder = HYChat.MessageInfo.newBuilder();
			msgBuilder.setMsgId(String.valueOf(preQuestion.getId()));
			msgBuilder.setMsgType(HYChat.MsgType.text);
			msgBuilder.setMsgValue(etAnswerContent.getText().toString());
			cacheBean.answerInfo = msgBuilder.build();
			
			//发送回复
			HYSenderResultModel resultModel = HYQuestionSender.postAnswerRequest(cacheBean);
			HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

				@Override
				public void success(HYResponseModel responseModel) {
					Toast.makeText(mContext, R.string.question_answer_success, Toast.LENGTH_SHORT).show();
					// A successful post reloads the question so the new answer appears.
					refreshQuestionAnswer();
				}

				@Override
				public void failure(HYResponseModel responseModel) {
					Toast.makeText(mContext, R.string.question_answer_error, Toast.LENGTH_LONG).show();
				}
			}, this);
		}
	}
	
	private boolean validateReply() {
		boolean validateResult = true;
		// Fails when StringUtils.isBlank accepts the text, appending the message that
		// replyQuestion will show.
		if (StringUtils.isBlank(etAnswerContent.getText().toString())) {
			validateErrorMsg.append("请填写有效的回复内容");
			validateResult = false;
		} 
		
		return validateResult;
	}
	
	private void refreshQuestionAnswer() {
		// Clearing the cache first lets the reload's answers replace the list. The input box is
		// emptied right away, before the reload returns.
		cacheBean.answerList.clear();
		loadQuesDetailFromServer(preQuestion.getId());
		etAnswerContent.setText("");
	}
	
	/**
	 * 测试用假数据
	 */
	private void setFakeSingleQuestion(int quesId) {
		// Builds a sample question into cacheBean.singleQuestion; its image string joins two
		// drawable resource ids with a comma.
		HYQuestion.SingleQuestion.Builder builder = HYQuestion.SingleQuestion.newBuilder();
		builder.setAge(20);
		builder.setAnswerCount(5);
		builder.setCreateDate("2014-7-15");
		builder.setDepartment("妇产科");
		builder.setQuestionInfo("人流手术之后医生让我趴着睡，科室实在是太难受了，趴着睡了两天，我的精神状态严重不好了。脖子疼头疼失眠，加上最近感冒更加难受。");
		builder.setId(1);
		builder.setQuestionImg(new StringBuilder(String.valueOf(R.drawable.xiaohei)).append(",").append(String.valueOf(R.drawable.xiaohei)).toString());
		builder.setSex("女");
		
		cacheBean.singleQuestion = builder.build();
	}
	
	private void setFakeSingleAnswer(int quesId) {
		// This local list shadows the answerList field; the last line adds the samples to the
		// field through this.
		ArrayList<HYQuestion.SingleAnswer> answerList = new ArrayList<HYQuestion.SingleAnswer>();
		// One builder is reused for both sample answers. Each build() captures the fields set so
		// far, and the second answer overwrites the message, doctor and id.
		HYQuestion.SingleAnswer.Builder builder = HYQuestion.SingleAnswer.newBuilder();
		HYChat.MessageInfo.Builder msgBuilder = HYChat.MessageInfo.newBuilder();
		msgBuilder.setCreateDate("2014-7-16");
		msgBuilder.setMsgId("1_2");
		msgBuilder.setMsgValue("你好，人流后多久了。");
		builder.setAnswer(msgBuilder.build());
		
		HYDoctor.Doctor.Builder docBuilder = HYDoctor.Doctor.newBuilder();
		docBuilder.setRealname("李医生");
		docBuilder.setLevel("三甲甲等医院主治医生");
		docBuilder.setId(2);
		builder.setDoctor(docBuilder.build());
		builder.setId(2);
		
		answerList.add(builder.build());
		
		msgBuilder = HYChat.MessageInfo.newBuilder();
		msgBuilder.setCreateDate("2014-7-16");
		msgBuilder.setMsgId("1_3");
		msgBuilder.setMsgValue("你好，其实手术后不一定要趴着睡，躺着也可以的，只要你能睡着就好了，多吃有营养的食物");
		builder.setAnswer(msgBuilder.build());
		
		docBuilder = HYDoctor.Doctor.newBuilder();
		docBuilder.setRealname("张医生");
		docBuilder.setLevel("主治医生");
		docBuilder.setId(3);
		builder.setDoctor(docBuilder.build());
		builder.setId(5);
		answerList.add(builder.build());
		
		cacheBean.answerList = answerList;
		
		this.answerList.addAll(cacheBean.answerList);
	}
}
