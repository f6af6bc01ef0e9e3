/*
 * Tests registering a doctor across three screens, against the test server that Jobs.server
 * returns. The full-path test waits for each screen to start the next one, follows it, and reads
 * the SMS code from the server. The other tests open one screen alone, with a phoneNumber extra
 * where it needs one, and check its refusals through toasts. The verification screen is built by
 * openVerification with a controller kept in a field, so tearDown can destroy it and end its
 * countdown. freshMobile gives each registration a number the server has not seen.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.HomePageActivity;
import com.j1.healthcare.doctor.activity.PasswordSettingActivity;
import com.j1.healthcare.doctor.activity.RegisterActivity;
import com.j1.healthcare.doctor.activity.VerificationCodeActivity;
import com.j1.stub.server.StubServer;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Registering a doctor in three steps: the mobile and its SMS code, the code, the password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

    /** The code screen counts down on its own timer until it is destroyed, so each test destroys the one it opened. */
    private ActivityController<VerificationCodeActivity> verification;

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @After
    public void tearDown() {
        // Null when the test never opened the code screen.
        if (verification != null) {
            verification.destroy();
        }
    }

    @Test
    public void registerWithTheSmsCodeOpensHomeAsTheNewUser() throws Exception {
        // The server is kept so the test can read the code it sent and check the token it issued.
        StubServer server = Jobs.server();
        String mobile = freshMobile();
        RegisterActivity register = Jobs.open(RegisterActivity.class, new Intent());
        Jobs.type(register, R.id.et_phone_number, mobile);
        // Without the agreement ticked, the phone screen refuses to go on, as the second test
        // shows.
        Jobs.click(register, R.id.cb_agreement);
        Jobs.click(register, R.id.btn_next);
        // The code screen starts only after the server answers the SMS request, so the test waits
        // for it.
        Jobs.waitUntil("the SMS code", () -> shadowOf(register).peekNextStartedActivity() != null);
        // Built from the intent the phone screen started, so the field's controller owns it and
        // tearDown destroys it.
        VerificationCodeActivity code = openVerification(shadowOf(register).getNextStartedActivity());
        // The number reaches the code screen through that intent and is shown there.
        assertEquals(mobile, ((TextView) code.findViewById(R.id.tv_phone_number)).getText().toString());

        // The code the server last sent to this number is the only one it accepts.
        Jobs.type(code, R.id.et_verification_code, server.getLastSmsCode(mobile));
        Jobs.click(code, R.id.btn_verify);
        Jobs.waitUntil("the password screen", () -> shadowOf(code).peekNextStartedActivity() != null);
        Activity password = Jobs.follow(code);
        Jobs.type(password, R.id.et_password, "654321");
        Jobs.type(password, R.id.et_confirm_password, "654321");
        Jobs.click(password, R.id.btn_confirm);
        // The password screen finishes once the server confirms the registration.
        Jobs.waitUntil("the registration", password::isFinishing);

        assertTrue(Jobs.follow(password) instanceof HomePageActivity);
        // The earlier steps close only when the login broadcast arrives, which can come after the
        // password screen has finished.
        Jobs.waitUntil("the login broadcast closing the register steps", () -> register.isFinishing() && code.isFinishing());
        HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
        assertEquals(mobile, session.user.getMobile());
        // The new user's id is stored in "user_profile". The -1 default would show up as a
        // mismatch if nothing had been stored.
        assertEquals(session.user.getId(), password.getSharedPreferences("user_profile", Context.MODE_PRIVATE).getInt("id", -1));
        // The server must map the session's token to the new user's id.
        assertEquals(Integer.valueOf(session.user.getId()), server.getUserIdOfToken(session.token));
    }

    @Test
    public void invalidPhoneAndUncheckedAgreementAreRefused() {
        RegisterActivity register = Jobs.open(RegisterActivity.class, new Intent());
        // Seven digits is not a valid mobile, and the agreement stays unticked.
        Jobs.type(register, R.id.et_phone_number, "1380000");
        Jobs.click(register, R.id.btn_next);
        // Both faults go into one toast, each line ending in a newline, in the order the checks
        // run.
        assertEquals("请输入有效的手机号码\n请同意服务条款中的内容\n", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void blankAndWrongCodesAreRefused() throws Exception {
        // Called only so the server is up before the screen opens. Its return value is not needed
        // here.
        Jobs.server();
        VerificationCodeActivity code = openVerification(new Intent().putExtra("phoneNumber", freshMobile()));
        // An empty code is refused on the spot, before any request.
        Jobs.click(code, R.id.btn_verify);
        assertEquals(code.getString(R.string.reg_sms_code_required), ShadowToast.getTextOfLatestToast());
        Jobs.type(code, R.id.et_verification_code, "000000");
        Jobs.click(code, R.id.btn_verify);
        // A wrong code is refused by the server, so its message comes back later.
        Jobs.waitUntil("the server's message", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void aNewCodeCanBeAskedForWhenTheCountdownEnds() throws Exception {
        StubServer server = Jobs.server();
        String mobile = freshMobile();
        VerificationCodeActivity code = openVerification(new Intent().putExtra("phoneNumber", mobile));
        TextView resend = code.findViewById(R.id.tv_resend_verify);
        // Resending stays disabled while the countdown runs.
        assertFalse(resend.isEnabled());
        // The countdown runs on a java.util.Timer, so it takes its 60 seconds of wall time
        for (int i = 0; i < 700 && !resend.isEnabled(); i++) {
            // Each pass runs the main-thread work the timer posted, then sleeps so the timer's own
            // thread moves on. The 700 passes of 100 ms give 70 s for a 60 s countdown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The enabled label ends with a space.
        assertEquals("重新获取验证码 ", resend.getText().toString());
        Jobs.click(code, R.id.tv_resend_verify);
        Jobs.waitUntil("the new code", () -> code.getString(R.string.reg_sms_resend_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server.getLastSmsCode(mobile));
        // A new countdown starts at once, so resending is disabled again.
        assertFalse(resend.isEnabled());
    }

    @Test
    public void thePasswordMustBeGivenTwiceAlike() {
        PasswordSettingActivity password = Jobs.open(PasswordSettingActivity.class, new Intent().putExtra("phoneNumber", freshMobile()));
        Jobs.click(password, R.id.btn_confirm);
        // With both fields empty, the required-password message comes first.
        assertEquals(password.getString(R.string.login_pwd_required), ShadowToast.getTextOfLatestToast());
        Jobs.type(password, R.id.et_password, "123456");
        // The last two digits are swapped, so the fields differ.
        Jobs.type(password, R.id.et_confirm_password, "123465");
        Jobs.click(password, R.id.btn_confirm);
        assertEquals("两次输入的密码不一致\n", ShadowToast.getTextOfLatestToast());
        // After a refusal the screen stays open.
        assertFalse(password.isFinishing());
    }

    private VerificationCodeActivity openVerification(Intent intent) {
        // setup runs the activity through create, start and resume. The controller is kept so
        // tearDown can destroy it.
        verification = Robolectric.buildActivity(VerificationCodeActivity.class, intent).setup();
        return verification.get();
    }

    /** The server keeps its accounts for the JVM's life, so each registration takes a new number. */
    private static String freshMobile() {
        // Takes nanoTime modulo 10^8, zero-padded to 8 digits, after 137, giving 11 digits. For
        // example 123456789012 gives 13756789012.
        return String.format("137%08d", System.nanoTime() % 100000000);
    }
}
