package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.j1.healthcare.doctor.activity.LoginActivity;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.stub.server.StubServer;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYDoctorSender;
import com.j1.wireless.sender.HYDossierSender;
import com.j1.wireless.sender.HYHomeSender;
import com.j1.wireless.sender.HYNewDoctorSender;
import com.j1.wireless.sender.HYNewQuestionSender;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYUserSender;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the jobs' tests share: the server replacement on this machine (one for the JVM, since the app reads its
 * address once), starting screens as the app starts them, waiting for replies, and logging in through LoginActivity.
 */
public final class Jobs {

    /**
     * One server for the whole JVM, created by the first call to server() and then never stopped
     * or replaced.
     */
    private static StubServer server;

    private Jobs() {
    }

    /**
     * Synchronized so that two callers cannot start two servers. Only the first call starts one;
     * every later call returns the same instance.
     */
    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.startForApp(StubServer.SEED_FILE);
        }
        return server;
    }

    /**
     * Starts the test as a new process of the app would start. Robolectric keeps the app's classes (and so their
     * static fields) from one test to the next but gives each test a new application and data directory: the
     * senders' database helpers and the session, created once per process, are made anew on this test's. The server
     * replacement is started for the first test.
     */
    public static void newProcess() throws ReflectiveOperationException, IOException {
        server();
        Context context = RuntimeEnvironment.getApplication();
        for (Class<?> sender : new Class<?>[] { HYChatSender.class, HYDoctorSender.class, HYDossierSender.class,
                HYHomeSender.class, HYNewDoctorSender.class, HYNewQuestionSender.class, HYQuestionSender.class,
                HYUserSender.class }) {
            // Each listed sender must declare a static field named exactly "sqlOperation". After a
            // rename, getDeclaredField throws and every job test fails in its rule.
            Field field = sender.getDeclaredField("sqlOperation");
            field.setAccessible(true);
            // Each sender gets its own helper built on this test's application, so no sender keeps
            // the previous test's database.
            field.set(null, new SQLOperateImpl(context));
        }
        Field session = HYUserSessionCacheBean.class.getDeclaredField("instance");
        session.setAccessible(true);
        // A null instance stands for "not yet created", so the session is built again for this
        // test, as in a fresh process.
        session.set(null, null);
    }

    /** A job test's start and end: a new process of the app before it, the session ended after it. */
    public static TestRule newProcessPerTest() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                newProcess();
            }

            @Override
            protected void after() {
                // ExternalResource runs after() even when the test fails, so a failed test still
                // leaves the next one logged out.
                logout();
            }
        };
    }

    /** Runs the main looper (and its clock) until the condition holds, the network replies arriving meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of a 50 ms looper step plus a 50 ms sleep. That is about 15 s of
        // looper clock and 15 s of wall time before the wait fails.
        for (int i = 0; i < 300; i++) {
            // idleFor advances the looper's clock, so delayed posts run. The sleep gives the
            // network threads real time to deliver the server's replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked after each step, so even a condition already true costs one
            // 50 ms step.
            Thread.sleep(50);
        }
        fail("timed out waiting for: " + what);
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start, postCreate, resume and visible, as a
        // launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the screen the given one started last, as the system would. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns. A second call on the same screen
        // sees the next started intent, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), next);
        // Only explicit intents can be followed: an intent without a component makes
        // getComponent() null and this line throws.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return open(type, next);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** Logs in as a user of the shipped data file through the login screen; returns the screen it went to. */
    public static Activity login(String mobile) throws Exception {
        server();
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, com.j1.healthcare.doctor.R.id.et_phone_number, mobile);
        // The password is fixed, so only users of the data file that have this password can log in
        // here.
        type(login, com.j1.healthcare.doctor.R.id.et_password, "123456");
        click(login, com.j1.healthcare.doctor.R.id.btn_login);
        // The login screen finishing itself is the only sign of success that is waited for. A
        // refused login therefore fails here by timeout, not at once.
        waitUntil("login", login::isFinishing);
        return follow(login);
    }

    /** Ends the session as SettingActivity's exit button does, so the next test starts logged out. */
    public static void logout() {
        // Works whether or not this test logged in.
        HYUserSessionCacheBean.shareInstance().logout();
    }
}
