package com.j1.stub.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j1.healthcare.doctor.jobs.Jobs;
import com.j1.util.MD5Utils;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYUserSender;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Logs in through the app's own sender and connection pool against the stub server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginServerTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void loginKeepsTheUserAndTokenTheServerIssued() throws Exception {
        HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
        HYResponseModel reply = login(session, "13800000001", "123456");

        assertFalse(reply.isError);
        assertEquals(1, session.user.getId());
        assertEquals("李明", session.user.getRealname());
        assertNotNull(session.token);
        assertEquals(Integer.valueOf(1), Jobs.server().getUserIdOfToken(session.token));
    }

    @Test
    public void wrongPasswordEndsInTheServersMessage() throws Exception {
        HYUserSessionCacheBean session = HYUserSessionCacheBean.shareInstance();
        HYResponseModel reply = login(session, "13800000001", "wrong");

        assertTrue(reply.isError);
        assertEquals("手机号或密码错误", reply.errorInfo);
        assertNull(session.token);
    }

    /** Sends 3257 as LoginActivity does and pumps the main looper until the view callback has run. */
    private HYResponseModel login(HYUserSessionCacheBean session, String mobile, String password) throws InterruptedException {
        final HYResponseModel[] reply = new HYResponseModel[1];
        HYSenderResultModel resultModel = HYUserSender.sendLogin(session, mobile, MD5Utils.Md5(password));
        resultModel.isShowLoadding = false;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel model) {
                reply[0] = model;
            }

            @Override
            public void failure(HYResponseModel model) {
                reply[0] = model;
            }
        }, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 400 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no reply within 20 s", reply[0]);
        return reply[0];
    }
}
