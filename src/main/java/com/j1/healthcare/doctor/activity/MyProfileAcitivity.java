/*
 * Shows the doctor's own profile and saves single-field edits to the server. The profile comes
 * from the session cache when it has a positive id, otherwise from a server request whose result
 * is cached in the session. Four parallel arrays describe each item by index: its row, value view,
 * edit-screen label and protobuf field name. A row click opens SettingMyProfileAcitivity with
 * request code index+1. A matching result code sets that field on a copy of the profile through
 * protobuf reflection and sends the copy to the server. On success, the server's returned profile
 * replaces the shown one and the session copy.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.protobuf.Descriptors;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.BitmapHelper;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.pb.model.HYDoctor;
import com.j1.wireless.sender.HYNewDoctorSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYDoctorInfoCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 我的个人资料界面；每一项由SettingMyProfileAcitivity编辑后保存到服务端
 */
public class MyProfileAcitivity extends BaseActivity {

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    // 头像
    @ViewInject(R.id.iv_head_portrait)
    private ImageView ivHeadPortrait;

    /**
     * 资料项：行、显示值的TextView、编辑界面的sign以及对应的Doctor字段。
     * 第i项交给SettingMyProfileAcitivity的resultNumber为i+1，返回100表示未保存
     */
    private static final int[] ROW_IDS = { R.id.rl_name, R.id.rl_sex, R.id.rl_age, R.id.rl_address,
            R.id.rl_hospital, R.id.rl_department, R.id.rl_post, R.id.rl_good_at, R.id.rl_school,
            R.id.rl_education, R.id.rl_intro, R.id.rl_academic_research, R.id.rl_phone,
            R.id.rl_department_phone, R.id.rl_qq_number };
    /**
     * All four arrays must keep the same length and order. Example: index 2 is rl_age, tv_age,
     * "年龄" and field "age", with resultNumber 3.
     */
    private static final int[] VALUE_IDS = { R.id.tv_name, R.id.tv_sex, R.id.tv_age, R.id.tv_address,
            R.id.tv_hospital, R.id.tv_department, R.id.tv_post, R.id.tv_good_at, R.id.tv_school,
            R.id.tv_education, R.id.tv_intro, R.id.tv_academic_research, R.id.tv_phone,
            R.id.tv_department_phone, R.id.tv_qq_number };
    private static final String[] SIGNS = { "姓名", "性别", "年龄", "地区", "医院", "科室", "职称", "擅长",
            "毕业院校", "学历", "简介", "学术研究", "手机", "科室电话", "QQ号" };
    /**
     * Field names looked up on HYDoctor.Doctor by name; showDoctor casts each value to String, so
     * each must name a string field.
     */
    private static final String[] FIELDS = { "realname", "gender", "age", "area", "hospital", "department",
            "level", "good_at", "school", "education", "intro", "academic_research", "phone",
            "department_phone", "qq_number" };

    private Context mContext;
    private BitmapUtils bitmapUtils;
    private HYDoctorInfoCacheBean cacheBean;
    /**
     * Null until the profile is available; relativeClick and onActivityResult build on it.
     */
    private HYDoctor.Doctor doctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        mContext = this;
        ViewUtils.inject(this);
        cacheBean = new HYDoctorInfoCacheBean();
        // bitmapUtils is configured before loading, because showDoctor may run straight away from
        // the session cache.
        setValue();
        loadDoctorInfo();
    }

    public void setValue() {
        titleBar.setTitle("个人资料");
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setOnClickListener(clickListener);

        bitmapUtils = BitmapHelper.getBitmapUtils(this);
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);
    }

    /**
     * 加载医生个人资料：会话中已有时直接显示，否则从服务端获取
     */
    private void loadDoctorInfo() {
        doctor = HYUserSessionCacheBean.shareInstance().doctorProfile;
        // A cached profile counts only when its id is positive; otherwise it is fetched again.
        if (doctor != null && doctor.getId() > 0) {
            showDoctor();
            return;
        }
        // The request uses the session user's id, so a logged-in user is expected here.
        HYSenderResultModel resultModel = HYNewDoctorSender.senderDoctorInfo(cacheBean, HYUserSessionCacheBean.shareInstance().user.getId());
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load doctor info success !");
                doctor = cacheBean.doctor;
                // Cached in the session, so later opens of this screen skip the request.
                HYUserSessionCacheBean.shareInstance().doctorProfile = doctor;
                showDoctor();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load doctor info fail, fail info = " + responseModel.errorInfo);
            }
        }, mContext);
    }

    private void showDoctor() {
        // Fills every value view from the field with the same index.
        for (int i = 0; i < FIELDS.length; i++) {
            ((TextView) findViewById(VALUE_IDS[i])).setText((String) doctor.getField(field(i)));
        }
        // The portrait is loaded only for a non-blank image path; otherwise the view keeps its
        // current image.
        if (StringUtils.isNotBlank(doctor.getImageUrl())) {
            bitmapUtils.display(ivHeadPortrait, "http://media.example/upload/read/" + doctor.getImageUrl());
        }
    }

    private static Descriptors.FieldDescriptor field(int index) {
        // Looked up by name on each call; null if the name is not a Doctor field.
        return HYDoctor.Doctor.getDescriptor().findFieldByName(FIELDS[index]);
    }

    @OnClick({ R.id.rl_name, R.id.rl_sex, R.id.rl_age, R.id.rl_address, R.id.rl_hospital, R.id.rl_department,
            R.id.rl_post, R.id.rl_good_at, R.id.rl_school, R.id.rl_education, R.id.rl_intro,
            R.id.rl_academic_research, R.id.rl_phone, R.id.rl_department_phone, R.id.rl_qq_number })
    public void relativeClick(View view) {
        // Nothing to edit until the profile has been loaded.
        if (doctor == null) {
            return;
        }
        // Row ids are distinct, so at most one item matches.
        for (int i = 0; i < ROW_IDS.length; i++) {
            if (ROW_IDS[i] == view.getId()) {
                editProfile(i);
            }
        }
    }

    /**
     * 打开资料编辑界面；sign 为该项的名称，"地区"、"年龄"、"性别"、"科室"时编辑界面显示对应的选择或输入方式
     */
    private void editProfile(int index) {
        Intent intent = new Intent(mContext, SettingMyProfileAcitivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("doctor", doctor);
        bundle.putString("sign", SIGNS[index]);
        // The edit screen starts from the text currently shown.
        bundle.putString("value", ((TextView) findViewById(VALUE_IDS[index])).getText().toString());
        // Equals the request code, so the returned result code can name the edited field.
        bundle.putInt("resultNumber", index + 1);
        intent.putExtras(bundle);
        startActivityForResult(intent, index + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100: 编辑界面返回，未保存
        if (resultCode < 1 || resultCode > FIELDS.length) {
            return;
        }
        // An edited copy is built; doctor itself stays unchanged until the server confirms the
        // save.
        HYDoctor.Doctor editedDoctor = doctor.toBuilder()
                .setField(field(resultCode - 1), data.getStringExtra("value")).build();
        saveDoctorInfo(editedDoctor);
    }

    /**
     * 保存医生个人资料；成功后以服务端返回的资料刷新界面和会话
     */
    private void saveDoctorInfo(HYDoctor.Doctor editedDoctor) {
        HYSenderResultModel resultModel = HYNewDoctorSender.sendEditDoctor(cacheBean, editedDoctor);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Edit doctor info success !");
                // The server's returned profile is shown, not the locally edited copy.
                doctor = cacheBean.doctor;
                HYUserSessionCacheBean.shareInstance().doctorProfile = doctor;
                showDoctor();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Edit doctor info fail, fail info = " + responseModel.errorInfo);
            }
        }, mContext);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ib_back:
                MyProfileAcitivity.this.finish();
                break;
            default:
                break;
            }
        }
    };
}
