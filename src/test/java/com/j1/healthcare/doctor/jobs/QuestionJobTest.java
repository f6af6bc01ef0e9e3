/*
 * Drives the question screens end to end: login, the questions tab with its all and my-department
 * lists, a question's detail with its images and answers, posting a reply, and the list of
 * questions the doctor has replied to. Tests reach each screen through openQuestions, openDetail
 * and reply, which click a view and follow the activity that the click starts. Replies arrive off
 * the main thread, so each step waits with settle or Jobs.waitUntil before asserting. The row
 * helpers read what is drawn (views, texts) or what the adapter holds (items, infos). Two tests
 * call the senders directly with their own cache beans to check paging and empty pages without any
 * screen.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.AllQuestionListActivity;
import com.j1.healthcare.doctor.activity.MainActivity;
import com.j1.healthcare.doctor.activity.MyCenterAcitivity;
import com.j1.healthcare.doctor.activity.QuestionDetailActivity;
import com.j1.healthcare.doctor.adapter.QuestionDetailGvAdapter;
import com.j1.healthcare.doctor.view.MyLoadingDialog;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.sender.HYNewQuestionSender;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYAllQuesCacheBean;
import com.j1.wireless.viewcache.HYRepliedQuestionCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuestionJobTest {

    /**
     * questions of the shipped data: 21 (内科, 2015-03-02 09:15:00, 男 35, one image, answered by doctor 1), 22 (儿科), 23 (内科),
     * 24 (外科, one image, no answers)
     */
    private static final String HEADACHE = "最近一周经常头痛，晚上睡不好，需要做什么检查？";
    private static final String FEVER = "孩子三岁，发烧38.5度两天了，需要去医院吗？";
    private static final String BLOOD_PRESSURE = "血压偏高平时应该注意什么？";

    /**
     * Used where a test checks the cache bean it passed in, or the toast, rather than the
     * callback.
     */
    private static final HYViewSenderCallback IGNORED = new HYViewSenderCallback() {
        @Override
        public void success(HYResponseModel model) {
        }

        @Override
        public void failure(HYResponseModel model) {
        }
    };

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void allQuestionsOrMyDepartmentsOnly() throws Exception {
        // This account's department is asserted right after the load, so the my-department filter
        // below has a known department to match.
        AllQuestionListActivity questions = openQuestions(Jobs.login("13800000001"));
        ListView list = questions.findViewById(R.id.lv_question);
        // Waits for the first list request and its reply, so the asserts below read loaded rows
        // and not an empty adapter.
        settle(questions);
        assertEquals("内科", HYUserSessionCacheBean.shareInstance().doctorProfile.getDepartment());

        Jobs.click(questions, R.id.btn_all_department);
        settle(questions);
        // The all list must also hold FEVER, a question from another department.
        assertTrue(infos(list).containsAll(List.of(HEADACHE, FEVER, BLOOD_PRESSURE)));
        assertTrue(texts(list, R.id.tv_ques_time).contains("2015-03-05 08:05"));
        // fewer than a page: no load-more footer
        assertEquals(View.GONE, views(list, R.id.xlistview_footer_content).get(0).getVisibility());

        Jobs.click(questions, R.id.btn_my_department);
        settle(questions);
        // FEVER is not required here, and the loop below checks that every held question belongs
        // to the doctor's department.
        assertTrue(infos(list).containsAll(List.of(HEADACHE, BLOOD_PRESSURE)));
        for (HYQuestion.SingleQuestion question : items(list)) {
            assertEquals("内科", question.getDepartment());
        }
    }

    @Test
    public void aQuestionShowsItsTextImagesAndAnswers() throws Exception {
        // Opens the detail by tapping the HEADACHE row, as a user would.
        QuestionDetailActivity detail = openDetail(openQuestions(Jobs.login("13800000001")), HEADACHE);
        ListView answers = detail.findViewById(R.id.lv_answer);
        settle(detail);
        assertTrue(texts(answers, R.id.tv_doc_answer).contains("建议先测量血压，并做头颅CT检查。"));
        // The question text is followed by the asker's sex and age in brackets.
        assertTrue(texts(answers, R.id.tv_ques_detail).contains(HEADACHE + "(男,35)"));
        // The time is shown with a prefix, cut to minutes with no seconds.
        assertTrue(texts(answers, R.id.tv_ques_time).contains("提问于2015-03-02 09:15"));
        // Only one row has the image grid, so the first match is the question's own row.
        GridView images = (GridView) views(answers, R.id.gv_ques_img).get(0);
        assertTrue(images.getAdapter() instanceof QuestionDetailGvAdapter);
        assertEquals(1, images.getAdapter().getCount());
        assertEquals("http://img-server.example/upload/read/seed/picture.140x140.png", images.getAdapter().getItem(0));
    }

    @Test
    public void anUnansweredQuestionShowsTheServersImages() throws Exception {
        // the copy the screen is opened with lacks the image; the server's question has it
        HYQuestion.SingleQuestion copy = HYQuestion.SingleQuestion.newBuilder().setId(24).setQuestionInfo("手腕扭伤三天了还是肿，需要拍片吗？").build();
        // Opened straight from an intent, with the same action and "singlequestion" extra the list
        // would supply.
        QuestionDetailActivity detail = Jobs.open(QuestionDetailActivity.class,
                new Intent(QuestionDetailActivity.QUES_ANSWER_ACTION).putExtra("singlequestion", copy));
        settle(detail);
        GridView images = (GridView) views(detail.findViewById(R.id.lv_answer), R.id.gv_ques_img).get(0);
        assertEquals(View.VISIBLE, images.getVisibility());
        assertEquals(1, images.getAdapter().getCount());
    }

    @Test
    public void aBlankReplyIsRefusedAndAPostedAnswerShowsAfterTheReload() throws Exception {
        QuestionDetailActivity detail = openDetail(openQuestions(Jobs.login("13800000001")), HEADACHE);
        ListView answers = detail.findViewById(R.id.lv_answer);
        // The input and the reply button live in a row of the answer list, so they are found
        // through views.
        EditText input = (EditText) views(answers, R.id.et_answer_content).get(0);
        // Text of spaces only counts as blank and is refused before anything is sent.
        input.setText("   ");
        views(answers, R.id.btn_reply).get(0).performClick();
        assertEquals("请填写有效的回复内容", ShadowToast.getTextOfLatestToast());

        // The nanoTime suffix makes the text unique, so the wait in reply can only end on this
        // post and not on an earlier answer.
        reply(detail, "建议低盐饮食，按时复查 " + System.nanoTime());
        assertEquals(detail.getString(R.string.question_answer_success), ShadowToast.getTextOfLatestToast());
        // After a successful post the input is emptied.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void myRepliedQuestionsListTheAnsweredQuestion() throws Exception {
        // The home screen is kept so the test can later switch from it to the my tab.
        Activity home = Jobs.login("13800000001");
        // Replying to BLOOD_PRESSURE puts it in the doctor's replied list, which is checked below.
        reply(openDetail(openQuestions(home), BLOOD_PRESSURE), "多喝水，注意休息 " + System.nanoTime());
        Jobs.click(home, R.id.rl_my);
        MyCenterAcitivity center = Jobs.open(MyCenterAcitivity.class, HomeJobTest.tabIntent((MainActivity) Jobs.follow(home)));
        Jobs.click(center, R.id.rl_question);
        // The replied-questions list is whatever screen the center's tile starts.
        Activity replied = Jobs.follow(center);
        ListView list = replied.findViewById(R.id.lv_question);
        settle(replied);
        assertTrue(infos(list).contains(BLOOD_PRESSURE));
        // Tapping the row passes the question itself in the "singlequestion" extra, and its text
        // is what the row showed.
        assertEquals(BLOOD_PRESSURE, ((HYQuestion.SingleQuestion) openDetail(replied, BLOOD_PRESSURE).getIntent().getSerializableExtra("singlequestion"))
                .getQuestionInfo());

        // paging: a later page (offset = the held count) is appended to the held one
        List<HYQuestion.SingleQuestion> shown = items(list);
        // The bean starts with only the first shown question. Its held count of one is the offset
        // of the next page.
        HYRepliedQuestionCacheBean paged = new HYRepliedQuestionCacheBean();
        paged.questionList.add(shown.get(0));
        HYSenderManager.senderService(HYNewQuestionSender.getMyRepliedQuestionList(paged, 1, null), IGNORED, replied);
        // With n questions shown, offset 1 should return the other n - 1. Appended after the held
        // one, they make n, equal to the shown list.
        Jobs.waitUntil("the next page", () -> paged.questionList.size() == shown.size());
        assertEquals(shown, paged.questionList);
    }

    @Test
    public void anEmptyLaterPageGivesItsMessageAndKeepsTheList() throws Exception {
        Activity home = Jobs.login("13800000001");
        // The 1000 placeholder questions push the offset past every question the server has, so
        // the reply is an empty page.
        HYAllQuesCacheBean held = new HYAllQuesCacheBean();
        held.questionList.addAll(Collections.nCopies(1000, HYQuestion.SingleQuestion.getDefaultInstance()));
        // The flag picks the all-questions list when false and the my-department list when true;
        // each has its own empty message.
        HYSenderManager.senderService(HYQuestionSender.senderAllQues(held, false), IGNORED, home);
        Jobs.waitUntil("the all-questions message", () -> "没有找到问题".equals(ShadowToast.getTextOfLatestToast()));
        HYSenderManager.senderService(HYQuestionSender.senderAllQues(held, true), IGNORED, home);
        Jobs.waitUntil("the my-department message", () -> "没有找到我的科室相关问题".equals(ShadowToast.getTextOfLatestToast()));
        // An empty page only gives its message. It does not clear or shrink what the bean already
        // holds.
        assertEquals(1000, held.questionList.size());
    }

    @Test
    public void aSecondLoadBeforeTheFirstEndsLeavesNoLoadingDialog() throws Exception {
        AllQuestionListActivity questions = openQuestions(Jobs.login("13800000001"));
        // The first load ends first, so the two clicks below overlap only each other.
        settle(questions);
        Jobs.click(questions, R.id.btn_all_department);
        // The second click comes before the first click's reply, so two loads overlap. Each one
        // shows and later dismisses the loading dialog.
        Jobs.click(questions, R.id.btn_my_department);
        settle(questions);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof MyLoadingDialog && dialog.isShowing());
        }
    }

    /** Opens the questions tab from the home page's tile. */
    private static AllQuestionListActivity openQuestions(Activity home) throws Exception {
        // The tile starts MainActivity. The questions tab is then built from the intent
        // HomeJobTest.tabIntent derives from it, not opened through a tab host.
        Jobs.click(home, R.id.rl_question);
        return Jobs.open(AllQuestionListActivity.class, HomeJobTest.tabIntent((MainActivity) Jobs.follow(home)));
    }

    /** Taps the row of the question in a question list and opens the detail screen it starts. */
    private static QuestionDetailActivity openDetail(Activity screen, String question) throws Exception {
        ListView list = screen.findViewById(R.id.lv_question);
        // The list fills only after the server replies, so the question may not be there at once.
        Jobs.waitUntil("the question in the list", () -> infos(list).contains(question));
        // Adapter positions count header rows, but infos leaves them out. With one header and the
        // question third in infos (index 2), the position is 3.
        int position = list.getHeaderViewsCount() + infos(list).indexOf(question);
        // The row view is built from the adapter just for the click. The same number is passed as
        // position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return (QuestionDetailActivity) Jobs.follow(screen);
    }

    /** Posts an answer through the detail footer and waits until the reload from the server shows it. */
    private static void reply(QuestionDetailActivity detail, String answer) throws InterruptedException {
        ListView answers = detail.findViewById(R.id.lv_answer);
        ((EditText) views(answers, R.id.et_answer_content).get(0)).setText(answer);
        views(answers, R.id.btn_reply).get(0).performClick();
        // Returns only when the reloaded answers draw this text, so callers can assert on the
        // screen right away.
        Jobs.waitUntil("the posted answer", () -> texts(answers, R.id.tv_doc_answer).contains(answer));
    }

    private static List<View> views(ListView list, int id) {
        // Makes the shadowed ListView lay out its rows; without it getChildAt would find no
        // children.
        shadowOf(list).populateItems();
        List<View> views = new ArrayList<>();
        // Only rows laid out as children are searched, in row order. A row without the id adds
        // nothing, so indexes in the result do not match adapter positions.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                views.add(view);
            }
        }
        return views;
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : views(list, id)) {
            // Assumes every view with this id is a TextView.
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The questions the list's adapter holds to show (its header and footer rows left out). */
    private static List<HYQuestion.SingleQuestion> items(ListView list) {
        List<HYQuestion.SingleQuestion> items = new ArrayList<>();
        // The adapter may wrap header and footer rows. The instanceof check keeps only question
        // items.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof HYQuestion.SingleQuestion) {
                items.add((HYQuestion.SingleQuestion) list.getAdapter().getItem(i));
            }
        }
        return items;
    }

    private static List<String> infos(ListView list) {
        List<String> infos = new ArrayList<>();
        for (HYQuestion.SingleQuestion question : items(list)) {
            infos.add(question.getQuestionInfo());
        }
        return infos;
    }

    /** Waits until every request the screen sent has had its reply handled. */
    private static void settle(Activity screen) throws InterruptedException {
        // Polls the screen's service controller until its task list is empty, that is, until each
        // reply the screen is waiting for has been handled.
        Jobs.waitUntil("the replies to " + screen.getClass().getSimpleName(), () -> HYSenderManager.getServiceController(screen).tasks.isEmpty());
    }
}
