/*
 * Shows one patient's profile, taken from the serialized "patient" extra of the launching Intent,
 * and turns taps on four rows into other screens. onCreate inflates the layout and injects the
 * annotated views through xUtils ViewUtils. It then wires the action bar and, when a patient is
 * present, fills in the name, gender, age and avatar. The question list, dossier and chat screens
 * each get the same patient object under the key "patient". The mall row instead opens a web view
 * described by an H5Request. The patient field is the state these launchers share, and it stays
 * null when the extra is missing.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.healthcare.doctor.utils.StringUtils;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.pb.model.HYUser;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class PatientProfileActivity extends BaseActivity {
    
    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    
    @ViewInject(R.id.tv_name)
    private TextView tvName;
    
    @ViewInject(R.id.tv_gender)
    private TextView tvGender;
    
    @ViewInject(R.id.tv_age)
    private TextView tvAge;
    
    @ViewInject(R.id.rl_patient_picture)
    private ImageView rlPatientPicture;
    
    @ViewInject(R.id.rl_question)
    private RelativeLayout rlQuestion;
    
    @ViewInject(R.id.rl_consult)
    private RelativeLayout rlConsult;
    
    @ViewInject(R.id.rl_dossier)
    private RelativeLayout rlDossier;
    
    @ViewInject(R.id.rl_mall)
    private RelativeLayout rlMall;
        
    /**
     * Set only in onCreate from the launch extras; when the extra is absent it stays null and the
     * launchers pass that null on.
     */
    private HYUser.Patient patient;
    
    /**
     * Shared by all four launchers; each launch overwrites it.
     */
    private Intent intent;
    
    /**
     * Assigned inside setActionbar, so showQuestion and showMall rely on setActionbar having run
     * in onCreate first.
     */
    private Context mContext;
    
    /**
     * Created anew on each setPatientProfile call with the placeholder settings below.
     */
    public BitmapUtils bitmapUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_profile);
        // Has to follow setContentView so the ViewInject fields resolve against the inflated
        // layout; setActionbar and setPatientProfile use those fields afterwards.
        ViewUtils.inject(this);
        setActionbar();
        Bundle bundle = getIntent().getExtras();
        // With no extras or no patient, the text and image views keep whatever the layout defines.
        if (bundle != null) {
            patient = (HYUser.Patient) bundle.getSerializable("patient");
            if (patient != null) {
                setPatientProfile(patient);
            } 
        }
    }
    
    private void setPatientProfile(HYUser.Patient patient) {
        bitmapUtils = new BitmapUtils(this);
        // RGB_565 stores two bytes per pixel with no alpha; the loading image is shown while the
        // avatar is fetched and the failure image if the fetch fails.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);
        // Falls back to the mobile number run through StringUtils.mobileFormat when the real name
        // fails StringUtils.isNotBlank.
        if (StringUtils.isNotBlank(patient.getRealname())) {
            tvName.setText(patient.getRealname());
        } else {
            tvName.setText(StringUtils.mobileFormat(patient.getMobile()));
        }
        tvGender.setText(patient.getGender());
        // String.valueOf is needed because TextView.setText(int) would treat the age as a string
        // resource id.
        tvAge.setText(String.valueOf(patient.getAge()));
        bitmapUtils.display(rlPatientPicture, patient.getImageUrl());
    }

    private void setActionbar() {
        mContext = this;
        titleBar.setTitle("详细资料");
        titleBar.setConfirmVisible(View.GONE);
        // clickListener acts only on a view whose id is ib_back, finishing the screen; any other
        // id is ignored.
        titleBar.setOnClickListener(clickListener);
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_back:
                    PatientProfileActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * xUtils binds this method to the four rows by id, and each row starts exactly one screen.
     */
    @OnClick({R.id.rl_question,R.id.rl_consult,R.id.rl_dossier,R.id.rl_mall})
    public void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.rl_question:
                showQuestion();
                break;
            case R.id.rl_consult:
                showChat();
                break;
            case R.id.rl_dossier:
                showDossier();
                break;
            case R.id.rl_mall:
                showMall();
                break;
            default:
                break;
        }
    }
    
    private void showQuestion() {
        intent = new Intent(mContext, PatientQuestionListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("patient", patient);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }
    
    private void showDossier() {
        intent = new Intent(this, PatientDossierListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("patient", patient);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    private void showChat() {
        intent = new Intent(this, ChatOnlineAcitivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("patient", patient);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    private void showMall() {
        H5Request h5Request = new H5Request();
        h5Request.setTitle("患者用药");
        h5Request.setUrl("http://app.pharmacy.example/native//patientDrug.html");
        // The page opens with back navigation allowed and its own action bar hidden.
        h5Request.setIsBackable(true);
        h5Request.setIsShowActionBar(false);
        intent = new Intent(mContext, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("h5Request", h5Request);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
