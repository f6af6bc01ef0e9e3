/*
 * Adapts a list of questions for a ListView in the same way as the replied-question adapter. Each
 * row carries the question text, time, department and answer count, and, when a latest answer with
 * a doctor exists, the doctor's photo, name and level and a text or voice answer. The constructor
 * stores the caller's list, obtains an inflater and configures a BitmapUtils. getView reuses rows
 * through a tagged QuestionHolder and rebinds them from the data at each position.
 */
package com.j1.healthcare.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.healthcare.doctor.utils.BitmapHelper;
import com.j1.healthcare.doctor.utils.DateFormatUtils;
import com.j1.healthcare.doctor.view.EllipsizeTextView;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class PatientQuestionListAdapter  extends BaseAdapter{

    private Context context;
    /**
     * Caller-owned and not copied. Every position passed to getItem and getView indexes into it,
     * so it must not shrink without notifyDataSetChanged.
     */
    private List<HYQuestion.SingleQuestion> quesList;

    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;

    // region constructor
    public PatientQuestionListAdapter(Context context, List<HYQuestion.SingleQuestion> dataList) {
        this.context = context;
        this.quesList = dataList;

        // The inflater is reused for each new row view.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Runs last because it needs context, which is assigned above.
        initBitmapUtils();
    }

    // endregion

    private void initBitmapUtils(){
        AppContextObject.shareInstance();
        bitmapUtils = BitmapHelper.getBitmapUtils(AppContextObject.appContext);
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);
        // RGB_565 drops transparency and uses half the memory of ARGB_8888 for each decoded photo.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        // Decoded photos are limited to the screen size divided by 3. For example, a 720x1280
        // screen caps them at 240x426.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(context).scaleDown(3));
    }
    @Override
    public int getCount() {
        return quesList.size();
    }

    @Override
    public Object getItem(int position) {
        return quesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself, so an id identifies a slot rather than a question.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionHolder holder;
        HYQuestion.SingleQuestion question = quesList.get(position);
        // May be null for an unanswered question, which skips the doctor section entirely.
        HYQuestion.SingleAnswer answer = question.getLatestAnswer();

        if (convertView == null) {
            holder = new QuestionHolder();

            convertView = inflater.inflate(R.layout.patient_question_list_item, null);
            ViewUtils.inject(holder, convertView);
            // Storing the holder as the tag is what lets the else branch recover it from a
            // recycled view.
            convertView.setTag(holder);
        } else {
            holder = (QuestionHolder) convertView.getTag();
        }

        // Reapplied on each bind so every row uses the same three-line limit.
        holder.questionDetail.setMaxLines(3);

        String info = question.getQuestionInfo();
        holder.questionDetail.setText(info);

        String date = question.getCreateDate();
        holder.questionTime.setText(DateFormatUtils.formatDate(date));

        String department = question.getDepartment();
        holder.questionDepartment.setText(department);

        int count = question.getAnswerCount();
        // Only zero hides the answer section and doctor photo. For example, a count of 1 makes
        // both visible.
        if (count == 0) {
            holder.answerDetail.setVisibility(View.GONE);
            holder.doctor_img.setVisibility(View.GONE);
        } else {
            holder.answerDetail.setVisibility(View.VISIBLE);
            holder.doctor_img.setVisibility(View.VISIBLE);
        }
        // The count is substituted into the answer_num format string from resources.
        holder.answerNum.setText(String.format(context.getResources().getString(R.string.answer_num),count));

        if (answer != null) {
            HYDoctor.Doctor doctor = answer.getDoctor();
            if(doctor!=null){
                // A missing or empty path uses the bundled doctor picture. A present path is
                // appended to a fixed base URL and fetched asynchronously.
                if (doctor.getImageUrl() != null&&!"".equals(doctor.getImageUrl())) {
                    String imgUrl = "http://media.example/upload/read/" + doctor.getImageUrl();
                    bitmapUtils.display(holder.doctor_img, imgUrl);
                } else {
                    holder.doctor_img.setImageResource(R.drawable.doctor_default);
                }

                String name = doctor.getRealname();
                holder.doctorName.setText(name);

                String rank = doctor.getLevel();
                holder.doctorRank.setText(rank);

                HYChat.MessageInfo msg = answer.getAnswer();
                if(msg!=null){
                    String msgDate = msg.getCreateDate();
                    holder.doctorAnswTime.setText(DateFormatUtils.formatDate(msgDate));

                    HYChat.MsgType msgType = msg.getMsgType();
                    if (msgType != null) {
                        // 0: text message, 2: audio message
                        switch (msgType.getNumber()) {
                            case HYChat.MsgType.text_VALUE:
                                holder.doctorRecord.setVisibility(View.GONE);
                                holder.doctorAnswer.setVisibility(View.VISIBLE);
                                holder.doctorAnswer.setText(msg.getMsgValue());
                                break;
                            // For voice, the record panel is shown and the text answer view is
                            // hidden.
                            case HYChat.MsgType.voice_VALUE:
                                holder.doctorRecord.setVisibility(View.VISIBLE);
                                holder.doctorAnswer.setVisibility(View.GONE);
                                holder.docRecordTime.setText("30");
                                break;
                        }
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * xUtils sets each field by reflection from its ViewInject id when ViewUtils.inject runs on a
     * newly inflated row.
     */
    private class QuestionHolder {
        @ViewInject(R.id.tv_ques_detail)
        private EllipsizeTextView questionDetail;
        @ViewInject(R.id.tv_ques_time)
        private TextView questionTime;
        @ViewInject(R.id.tv_ques_deparment)
        private TextView questionDepartment;
        @ViewInject(R.id.tv_answer_num)
        private TextView answerNum;
        @ViewInject(R.id.tv_doctor_name)
        private TextView doctorName;

        @ViewInject(R.id.tv_doctor_rank)
        private TextView doctorRank;
        @ViewInject(R.id.tv_doctor_answ_time)
        private TextView doctorAnswTime;
        @ViewInject(R.id.tv_doctor_answer)
        private TextView doctorAnswer;
        @ViewInject(R.id.ll_doctor_record)
        private LinearLayout doctorRecord;
        @ViewInject(R.id.bt_recorder)
        private Button docRecordBt;
        @ViewInject(R.id.tv_recorder_time)
        private TextView docRecordTime;
        @ViewInject(R.id.iv_doctor_img)
        private ImageView doctor_img;
        @ViewInject(R.id.ll_answer_detail)
        private LinearLayout answerDetail;
    }
}
