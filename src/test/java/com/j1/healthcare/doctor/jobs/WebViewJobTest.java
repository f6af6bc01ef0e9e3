/*
 * Tests WebViewActivity's script bridge and its link handling. The action helper finds the object
 * registered as "hywireless", calls its action(name, json) by reflection, and idles the main
 * looper so the UI work the bridge posts has run. Bridge actions set the title bar, show a loading
 * dialog, and answer the page with a javascript: URL that calls HYWirelessTriggerCallback with the
 * id from the request's JSON. Unknown names show an error toast. Links go through the WebView
 * client: links to the page's own host load in the WebView, and others start an activity with the
 * link as its data.
 */
package com.j1.healthcare.doctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.WebViewActivity;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void thePagesBridgeSetsTheTitleAndCallsBackWithTheToken() throws Exception {
        // Logs in so the session has a token for getToken to return.
        Jobs.login("13800000001");
        WebViewActivity page = Jobs.open(WebViewActivity.class, new Intent());
        WebView webView = page.findViewById(R.id.wb_mall);
        // With no h5Request extra, the screen loads the bundled test page.
        assertEquals("file:///android_asset/test.html", shadowOf(webView).getLastLoadedUrl());
        action(webView, "setTitle", "{\"title\":\"我的账单\"}");
        assertEquals("我的账单", ((TextView) page.findViewById(R.id.tv_ab_title)).getText().toString());
        action(webView, "getToken", "{\"id\":7}");
        // The answer is loaded as a javascript: URL, passing back the request's id 7 and a JSON
        // object with the session token.
        assertEquals("javascript: HYWirelessTriggerCallback(7, {\"token\":\"" + HYUserSessionCacheBean.shareInstance().token + "\"});",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anUnknownBridgeActionShowsTheError() throws Exception {
        WebView webView = Jobs.open(WebViewActivity.class, new Intent()).findViewById(R.id.wb_mall);
        // The bridge answers a name it does not know with a toast and no callback.
        action(webView, "noSuchAction", "{}");
        assertEquals("js2native error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOfThePagesHostStayInTheWebViewAndOthersOpenInTheBrowser() {
        H5Request request = new H5Request();
        request.setTitle("关于");
        request.setUrl("https://app.clinic.example/native//about.html");
        // The h5Request extra sets the page's title and URL, and so the host that counts as its
        // own.
        WebViewActivity page = Jobs.open(WebViewActivity.class, new Intent().putExtra("h5Request", request));
        WebView webView = page.findViewById(R.id.wb_mall);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.org/news.html");
        // A link to another host starts an activity with the link as its data, while the WebView
        // keeps its page.
        assertEquals(Uri.parse("https://www.example.org/news.html"), shadowOf(page).getNextStartedActivity().getData());
        assertEquals("https://app.clinic.example/native//about.html", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.clinic.example/native//rate.html");
        // A link to the page's own host loads in the same WebView.
        assertEquals("https://app.clinic.example/native//rate.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theBridgeShowsTheLoadingDialogAndGivesTheScreenSizeInPixels() throws Exception {
        WebViewActivity page = Jobs.open(WebViewActivity.class, new Intent());
        WebView webView = page.findViewById(R.id.wb_mall);
        // The action name is spelled as the bridge expects it.
        action(webView, "showLoadding", "{\"id\":4,\"message\":\"正在加载账单\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        action(webView, "getSize", "{\"id\":5}");
        DisplayMetrics dm = page.getResources().getDisplayMetrics();
        // Width and height are sent as quoted strings in pixels.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\"width\":\"" + dm.widthPixels + "\""));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\"height\":\"" + dm.heightPixels + "\""));
    }

    /** Calls hywireless.action(name, json) as the page's script does, and lets the main thread run what it posts. */
    private static void action(WebView webView, String name, String json) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("hywireless");
        // getMethod finds the public action method by its two String parameters.
        Method action = bridge.getClass().getMethod("action", String.class, String.class);
        // Lets the call go through even when the bridge's class is not public.
        action.setAccessible(true);
        action.invoke(bridge, name, json);
        // Runs what the bridge posted to the main thread, so the title, dialog or loaded URL can
        // be checked right away.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
