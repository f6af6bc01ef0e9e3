/*
 * Builds the rows of a question's answer thread. Each row shows one answer's doctor (avatar, name,
 * level) and the reply, with its time and either text or a voice block. The first row also shows
 * the asked question with the patient's sex and age, plus a grid of uploaded thumbnails. The
 * constructor sets up the image loader and then calls setQuestionDetail, which derives the
 * question text and image lists once and caches them with a grid adapter that getView reuses for
 * row 0. The row count follows the answer list alone, so with no answers the question header never
 * appears.
 */
package com.j1.healthcare.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.healthcare.doctor.utils.BitmapHelper;
import com.j1.healthcare.doctor.utils.DateFormatUtils;
import com.j1.healthcare.doctor.utils.ImgHttpUtils;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.NoScrollGridView;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题详情Adapter
 */
public class QuestionDetailLvAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Column count for the image grid in row 0, so four thumbnails share each grid line.
     */
    private final int NUMCOLUMNS = 4;
    private HYQuestion.SingleQuestion preQuestion;
    private int viewType;
    /**
     * View type codes returned by getItemViewType for the first row, the last row and every row
     * between.
     */
    private final int HEAD_VIEW = 1;
    private final int ANSWER_VIEW = 2;
    private final int REST_VIEW = 3;
    private List<String> imgPaths;//用户上传的图
    private List<String> imgBigPaths;//用户上传大图
    private String sex;
    private int age;
    private String imgUrl;
    private String diseaseDetail;//用户问题的具体描述
    private QuestionDetailGvAdapter detailImgAdapter;
    private List<HYQuestion.SingleAnswer> answerList;
    private BitmapUtils bitmapUtils;

    public QuestionDetailLvAdapter(Activity activity, List<HYQuestion.SingleAnswer> answerList, HYQuestion.SingleQuestion preQuestion) {
        this.preQuestion = preQuestion;
        this.answerList = answerList;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader is configured before setQuestionDetail runs, and both finish before any row
        // is drawn, so avatar loading and the grid adapter are ready when getView first binds.
        initBitmapUtils();
        setQuestionDetail(this.preQuestion);
    }

    /**
     * 初始化图片
     */
    private void initBitmapUtils() {
        // Defaults set on this loader apply to later display calls through it: the doctor
        // placeholder while loading and on failure.
        bitmapUtils = BitmapHelper.getBitmapUtils(AppContextObject.shareInstance().appContext);
        //添加BitmapDisplayConfig显示选项
        bitmapUtils.configDefaultLoadingImage(R.drawable.doctor_default);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.doctor_default);
        // RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        // Decoded bitmaps are capped at the screen size divided by three, e.g. a 1080x1920 screen
        // gives at most 360x640.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(activity).scaleDown(3));
    }

    /**
     * A null question changes nothing: the cached text, image lists and grid adapter from the last
     * non-null call stay in place. Nothing here redraws the list.
     */
    public void setQuestionDetail(HYQuestion.SingleQuestion preQuestion) {
        if (preQuestion != null) {
            this.preQuestion = preQuestion;
            // Both lists start empty, so a question without an image string gets an empty grid and
            // imgPaths is non-null after any non-null question.
            imgPaths = new ArrayList<String>();
            imgBigPaths = new ArrayList<String>();
            diseaseDetail = this.preQuestion.getQuestionInfo();
            sex = this.preQuestion.getSex();
            age = this.preQuestion.getAge();
            imgUrl = this.preQuestion.getQuestionImg();
            if (StringUtils.isNotBlank(imgUrl)) {
                // The same server string is expanded twice, at 140x140 for the grid thumbnails and
                // at 0,0 for the large-image list handed to the grid adapter.
                imgPaths = ImgHttpUtils.getImgListFromServerUrl(imgUrl, 140, 140);//用于详情预览图片
                imgBigPaths = ImgHttpUtils.getImgListFromServerUrl(imgUrl, 0, 0);
            }
            detailImgAdapter = new QuestionDetailGvAdapter(activity, imgPaths, imgBigPaths);
        }
    }

    @Override
    public int getCount() {
        return answerList == null ? 0 : answerList.size();
    }

    @Override
    public Object getItem(int position) {
        return answerList == null ? null : answerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
    * 加载试图种类
    */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is checked first, so with a single answer that row is the head view, not the
        // last view.
        if (position == 0) {
            return HEAD_VIEW;
        } else if (position == answerList.size() - 1) {
            return REST_VIEW;
        } else {
            return ANSWER_VIEW;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getCount returns 0 for a null list, so a row is only requested when answerList holds
        // this position.
        final HYQuestion.SingleAnswer answer = answerList.get(position);
        final DetailHolder holder;

        if (convertView == null) {
            holder = new DetailHolder();
            // One layout serves every row; header and answer parts are switched on and off by
            // visibility instead of separate layouts.
            convertView = inflater.inflate(R.layout.questiondetail_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (DetailHolder) convertView.getTag();
        }

        // Without a question, no field of the row is bound here.
        if (preQuestion != null) {
            if (position == 0) {
                holder.quesDetailLayout.setVisibility(View.VISIBLE);
                // Example: detail "Headache", sex "M", age 30 gives "Headache(M,30)".
                holder.quesDetail.setText(new StringBuilder(String.valueOf(diseaseDetail)).append("(").append(sex).append(",").append(age).append(")").toString());
                holder.imgQuesGv.setAdapter(detailImgAdapter);
                holder.imgQuesGv.setHorizontalSpacing(activity.getResources().getDimensionPixelSize(R.dimen.dimen_6px));
                holder.imgQuesGv.setNumColumns(NUMCOLUMNS);
                holder.imgQuesGv.setColumnWidth(activity);
                // The grid is hidden when the question has no thumbnails, so no empty space is
                // left under the text.
                if (imgPaths != null && imgPaths.size() > 0) {
                    holder.imgQuesGv.setVisibility(View.VISIBLE);
                } else {
                    holder.imgQuesGv.setVisibility(View.GONE);
                }
            } else {
                // Rows other than 0 must hide the header explicitly, because a recycled view may
                // have been row 0 and still show it.
                holder.quesDetailLayout.setVisibility(View.GONE);
            }

            // 加载医生信息
            HYDoctor.Doctor doctor = answer.getDoctor();
            if (doctor != null) {
                // 显示医生头像
                String avatarUrl = doctor.getImageUrl();
                // Only a null URL gets the placeholder at once. Any other value is appended to the
                // fixed server prefix and loaded asynchronously, showing the configured
                // placeholder until it arrives.
                if (avatarUrl == null) {
                    holder.docImage.setImageResource(R.drawable.doctor_default);
                } else {
                    String fullImageUrl = "http://soa.app.example/upload/read/" + doctor.getImageUrl();
                    bitmapUtils.display(holder.docImage, fullImageUrl);
                }

                // 显示医生姓名
                String name = doctor.getRealname();
                holder.docName.setText(name);
                // 显示医生职称
                String rank = doctor.getLevel();
                holder.docRank.setText(rank);
            }

            // 加载回复信息
            HYChat.MessageInfo msgInfo = answer.getAnswer();
            if (msgInfo != null) {
                // 显示回复时间
                String answerTime = msgInfo.getCreateDate();
                // The formatted reply time is inserted into the answer_time_style string resource.
                holder.docAnswTime.setText(String.format(activity.getString(R.string.answer_time_style),
                        DateFormatUtils.formatDate(answerTime)));

                // 显示回复内容
                int msgType = msgInfo.getMsgType().getNumber();
                String msgValue = msgInfo.getMsgValue();
                // Text replies show only the text view and voice replies show only the record
                // block. Any other type hides both, so a recycled row never keeps the previous
                // row's reply view.
                switch (msgType) {
                    case HYChat.MsgType.text_VALUE:
                        // 文字回复
                        holder.doctorRecord.setVisibility(View.GONE);
                        holder.docAnswDetail.setVisibility(View.VISIBLE);
                        holder.docAnswDetail.setText(msgValue);
                        break;
                    case HYChat.MsgType.voice_VALUE:
                        // 语音回复
                        holder.doctorRecord.setVisibility(View.VISIBLE);
                        holder.docAnswDetail.setVisibility(View.GONE);
                        break;
                    default:
                        holder.doctorRecord.setVisibility(View.GONE);
                        holder.docAnswDetail.setVisibility(View.GONE);
                        break;
                }
            }
        }

        return convertView;
    }

    /**
     * 获取Button的长度（按钮的时间数目）
     */
    private int getRecordBtWidth(int length) {
        // Width is the play icon's width plus half of it for each full 10 units of length, up to
        // 20 steps. Example: icon 40px, length 95 gives 95/10 = 9 steps, so 40 + 9*20 = 220.
        // Length 300 gives 40 + 20*20 = 440.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dmWidth = dm.widthPixels;
        Drawable playImg = activity.getResources().getDrawable(R.drawable.chatto_voice_playing);
        int drawWidth = playImg.getIntrinsicWidth();
        int perWidth = drawWidth / 2;
        int width;
        if (length <= 200) {
            width = drawWidth + length / 10 * perWidth;
        } else {
            width = drawWidth + perWidth * 20;
        }
        // A width that reaches the screen width drops to two thirds of it, e.g. 720 on a 1080px
        // screen.
        if (width >= dmWidth) {
            width = dmWidth * 2 / 3;
        }
        return width;
    }


    private class DetailHolder {
        @ViewInject(value = R.id.ll_ques_detail)
        LinearLayout quesDetailLayout;

        @ViewInject(value = R.id.tv_list_empty)
        TextView listEmpty;  //是否有提问
        @ViewInject(value = R.id.tv_ques_detail)
        TextView quesDetail;//问题详情
        @ViewInject(value = R.id.gv_ques_img)
        NoScrollGridView imgQuesGv;//问题图片列表

        //医生信息
        @ViewInject(value = R.id.iv_doc_img)
        ImageView docImage;//医生图片
        @ViewInject(value = R.id.tv_doc_name)
        TextView docName;//医生名称
        @ViewInject(value = R.id.tv_doc_rank)
        TextView docRank;//医生级别
        @ViewInject(value = R.id.tv_doc_time)
        TextView docAnswTime;//医生回复的时间
        @ViewInject(value = R.id.ll_doctor_record)
        LinearLayout doctorRecord;
        @ViewInject(value = R.id.bt_recorder)
        Button docRecordBt;
        @ViewInject(value = R.id.tv_recorder_time)
        TextView docRecordTime;
        @ViewInject(value = R.id.tv_doc_answer)
        TextView docAnswDetail;//医生回复的信息

        @ViewInject(value = R.id.rl_answer_input)
        RelativeLayout rlAnswerInput;
        @ViewInject(value = R.id.et_answer_content)
        private EditText etAnswerContent;
        @ViewInject(value = R.id.btn_reply)
        private Button btnReply;
    }
}
