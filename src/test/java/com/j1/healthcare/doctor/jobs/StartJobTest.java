/*
 * Tests where the app goes at start and how the stored session is kept or dropped. The welcome
 * screen goes to login or home depending on what an earlier login stored. A new socket either
 * revalidates the stored token or ends the session when the server does not know it. Tests
 * simulate a restart with Jobs.newProcess, or drop the connection with
 * HYKeepAliveManager.disconnect. They then wait on the session's department list or login state,
 * because the socket's replies come off the main thread.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.HomePageActivity;
import com.j1.healthcare.doctor.activity.LoginActivity;
import com.j1.healthcare.doctor.activity.WebViewActivity;
import com.j1.healthcare.doctor.activity.WelcomeActivity;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting the app, restoring a stored session, the forgotten-password page and re-login on a new socket. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void startWithNothingStoredGoesToLogin() throws Exception {
        // With no stored session, the welcome screen hands over to login.
        assertEquals(LoginActivity.class.getName(), screenAfterWelcome());
    }

    @Test
    public void startWithAStoredSessionGoesHomeAsItsUser() throws Exception {
        // This account's user id is 2, as the asserts below show.
        Jobs.login("13800000002");
        String token = HYUserSessionCacheBean.shareInstance().token;
        // The app starts again: nothing in memory, only what the login stored
        Jobs.newProcess();
        assertEquals(HomePageActivity.class.getName(), screenAfterWelcome());
        HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
        assertEquals(2, session.user.getId());
        // The token comes back from storage unchanged, not newly issued.
        assertEquals(token, session.token);
    }

    @Test
    public void forgotPasswordOpensItsPage() throws Exception {
        LoginActivity login = Jobs.open(LoginActivity.class, new Intent());
        Jobs.click(login, R.id.tv_forget_password);
        Activity page = Jobs.follow(login);
        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals("忘记密码", ((TextView) page.findViewById(R.id.tv_ab_title)).getText().toString());
        WebView webView = page.findViewById(R.id.wb_mall);
        // The page is opened with the forgotten-password address, shown under its own title.
        assertEquals("http://app.healthcare.example/native//forgetpwd.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aNewSocketRevalidatesTheStoredToken() throws Exception {
        Jobs.login("13800000002");
        HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
        // Waits until login's follow-up requests have filled the departments, so the first socket
        // has finished its work before it is dropped.
        Jobs.waitUntil("the departments", () -> !session.departmentList.isEmpty());
        String token = session.token;
        HYKeepAliveManager.shareInstance().disconnect();
        // the next request opens a new socket, whose handshake sends the stored token (3427)
        Jobs.open(HomePageActivity.class, new Intent());
        Jobs.waitUntil("the departments again", () -> !session.departmentList.isEmpty());
        assertEquals(token, session.token);
        assertEquals(2, session.user.getId());
        // The server still maps the stored token to user 2, so no new login took place.
        assertEquals(Integer.valueOf(2), Jobs.server().getUserIdOfToken(session.token));
    }

    @Test
    public void aTokenTheServerDoesNotKnowEndsTheSession() throws Exception {
        Jobs.login("13800000002");
        HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
        Jobs.waitUntil("the departments", () -> !session.departmentList.isEmpty());
        // The only change from the previous test is a token the server never issued.
        session.token = "a-token-the-server-never-issued";
        HYKeepAliveManager.shareInstance().disconnect();
        Jobs.open(HomePageActivity.class, new Intent());
        // The server's refusal during the handshake logs the session out, which also clears the
        // user.
        Jobs.waitUntil("the logout", () -> !session.isLogin());
        assertNull(session.user);
    }

    /** Runs the welcome screen's animations until it moves on; returns the screen it started. */
    private static String screenAfterWelcome() throws Exception {
        WelcomeActivity welcome = Jobs.open(WelcomeActivity.class, new Intent());
        // The welcome screen finishes itself when its animations end. The screen it started is
        // read from its shadow.
        Jobs.waitUntil("the end of the welcome animations", welcome::isFinishing);
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }
}
