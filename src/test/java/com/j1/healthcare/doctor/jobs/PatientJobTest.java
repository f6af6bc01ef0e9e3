/*
 * Drives the patient list, a patient's profile and the patient's question list against the stub
 * server. Each test checks what a screen shows and which screen and extras each tap queues.
 * Patients pass between screens as the serializable patient extra; ZHANG_SAN copies patient 11 as
 * the list passes it on, so the profile and question screens can be opened directly. The helpers
 * find a shown list row by its text, pop and type-check the next started intent, and read a
 * TextView.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.ChatOnlineAcitivity;
import com.j1.healthcare.doctor.activity.ChattingActivity;
import com.j1.healthcare.doctor.activity.PatientDossierListActivity;
import com.j1.healthcare.doctor.activity.PatientListActivity;
import com.j1.healthcare.doctor.activity.PatientProfileActivity;
import com.j1.healthcare.doctor.activity.PatientQuestionListActivity;
import com.j1.healthcare.doctor.activity.QuestionDetailActivity;
import com.j1.healthcare.doctor.activity.WebViewActivity;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.pb.model.HYUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J5-J7: the doctor's patients, a patient's profile and a patient's questions. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobTest {

    /** Patient 11 of the shipped data file, as the patient list hands it on. */
    private static final HYUser.Patient ZHANG_SAN = HYUser.Patient.newBuilder().setId(11).setRealname("张三")
            .setMobile("13900000011").setGender("男").setAge(35).build();

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void patientListShowsTheDoctorsPatientsAndOpensTheirPages() throws Exception {
        Jobs.login("13800000001");
        PatientListActivity patients = Jobs.open(PatientListActivity.class, new Intent());
        ListView list = patients.findViewById(R.id.lv_patient_list);
        // The list fills from the server's reply, so the test runs the looper until the first
        // patient's row is shown; the second patient is then checked without waiting.
        Jobs.waitUntil("the patients", () -> row(list, R.id.tv_name, "张三") != null);
        assertNotNull(row(list, R.id.tv_name, "李四"));
        View row = row(list, R.id.tv_name, "张三");
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_offline).getVisibility());

        // The menu icon reveals the row's action menu; each of its three icons then queues one
        // screen for this patient.
        row.findViewById(R.id.iv_menu).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_menu).getVisibility());
        row.findViewById(R.id.iv_question).performClick();
        assertEquals(11, patientOf(next(patients, PatientQuestionListActivity.class)).getId());
        row.findViewById(R.id.iv_consult).performClick();
        Intent chat = next(patients, ChattingActivity.class);
        // A chat opened from the list carries order id -1 rather than a real order, and the
        // patient's name as its title.
        assertEquals(-1, chat.getIntExtra("orderid", 0));
        assertEquals("张三", chat.getStringExtra("title"));
        assertEquals(11, patientOf(chat).getId());
        row.findViewById(R.id.iv_dossier).performClick();
        assertEquals(11, patientOf(next(patients, PatientDossierListActivity.class)).getId());

        // Clicking the row itself, outside its menu, opens the patient's profile.
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals(11, patientOf(next(patients, PatientProfileActivity.class)).getId());

        // scrolling hands another row's view to the open row: its menu acts for that row
        View recycled = list.getAdapter().getView(list.getPositionForView(row), row(list, R.id.tv_name, "李四"), list);
        // The reused view came from the second patient's row but now shows patient 11's position,
        // so its consult icon must open patient 11's chat.
        recycled.findViewById(R.id.iv_consult).performClick();
        assertEquals(11, patientOf(next(patients, ChattingActivity.class)).getId());
    }

    @Test
    public void profileShowsThePatientAndOpensTheirPages() {
        // No login is needed: the profile is opened straight from the patient extra.
        PatientProfileActivity profile = Jobs.open(PatientProfileActivity.class, withPatient(ZHANG_SAN));
        assertEquals("张三", text(profile, R.id.tv_name));
        assertEquals("男", text(profile, R.id.tv_gender));
        assertEquals("35", text(profile, R.id.tv_age));
        Jobs.click(profile, R.id.rl_question);
        assertEquals(11, patientOf(next(profile, PatientQuestionListActivity.class)).getId());
        Jobs.click(profile, R.id.rl_consult);
        // The consult row here opens ChatOnlineAcitivity, not the ChattingActivity the list menu
        // opens, and its extras are not checked.
        next(profile, ChatOnlineAcitivity.class);
        Jobs.click(profile, R.id.rl_dossier);
        assertEquals(11, patientOf(next(profile, PatientDossierListActivity.class)).getId());
        Jobs.click(profile, R.id.rl_mall);
        H5Request page = (H5Request) next(profile, WebViewActivity.class).getSerializableExtra("h5Request");
        // The medicine row's H5 page is checked by its title alone.
        assertEquals("患者用药", page.getTitle());
    }

    @Test
    public void patientQuestionsComeFromTheServerAndOpenTheirDetail() throws Exception {
        PatientQuestionListActivity questions = Jobs.open(PatientQuestionListActivity.class, withPatient(ZHANG_SAN));
        // The title is built from the patient's real name.
        assertEquals("张三的提问", text(questions, R.id.tv_ab_title));
        ListView list = questions.findViewById(R.id.lv_question);
        Jobs.waitUntil("the questions", () -> row(list, R.id.tv_ques_detail, "血压偏高平时应该注意什么？") != null);
        assertNotNull(row(list, R.id.tv_ques_detail, "最近一周经常头痛，晚上睡不好，需要做什么检查？"));
        // Header and footer views are subtracted so only question rows count; a question listed
        // twice fails with the message given.
        assertEquals("each question once", 2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View row = row(list, R.id.tv_ques_detail, "血压偏高平时应该注意什么？");
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The detail screen receives the question's id as the int extra id; 23 is the id the data
        // file gives this question.
        assertEquals(23, next(questions, QuestionDetailActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void patientWithoutQuestionsGetsAnEmptyListAndNoError() throws Exception {
        // Id 12345 has no questions in the data file, so the server replies with an empty list.
        HYUser.Patient patient = ZHANG_SAN.toBuilder().setId(12345).setRealname("王五").build();
        PatientQuestionListActivity questions = Jobs.open(PatientQuestionListActivity.class, withPatient(patient));
        ListView list = questions.findViewById(R.id.lv_question);
        View footer = list.findViewById(R.id.xlistview_footer_content);
        // With no rows to wait on, the load-more footer hiding marks that the reply has arrived.
        Jobs.waitUntil("the reply", () -> footer.getVisibility() == View.GONE);
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // An empty reply must not be treated as an error, so no toast at all may appear.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void patientWithoutARealNameIsShownByTheMaskedMobile() {
        // With a blank real name the profile shows the mobile with its middle four digits masked:
        // 13912345678 becomes 139****5678.
        HYUser.Patient patient = ZHANG_SAN.toBuilder().setRealname("").setMobile("13912345678").build();
        assertEquals("139****5678", text(Jobs.open(PatientProfileActivity.class, withPatient(patient)), R.id.tv_name));
    }

    static Intent withPatient(HYUser.Patient patient) {
        return new Intent().putExtra("patient", patient);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The started screen, which must be of the given type. */
    static Intent next(Activity from, Class<? extends Activity> type) {
        // Fails with the screen's name when nothing was queued, instead of a NullPointerException
        // on the component.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static HYUser.Patient patientOf(Intent intent) {
        return (HYUser.Patient) intent.getSerializableExtra("patient");
    }

    /** The list's shown row whose view textId holds text, or null. */
    static View row(ListView list, int textId, String text) {
        // populateItems lays out the rows so getChildAt can reach them under Robolectric.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                // The whole row is returned, not the TextView, so callers can reach its other
                // views such as the menu icons.
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
