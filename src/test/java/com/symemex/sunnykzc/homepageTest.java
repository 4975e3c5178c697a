/*
 * Robolectric tests that launch the homepage activity through its package launch intent, then call
 * its WebView's client and chrome client directly to check the first URL, the signed user agent,
 * the splash and error views, link handling, back-press exits and JavaScript dialogs. launch runs
 * before every test and fills the shared fields, so each test starts from a fresh activity. Exits
 * are detected by exits, which installs a SecurityManager only for the length of one call, and
 * click presses a button on the newest dialog and then drains the main looper.
 */
package com.symemex.sunnykzc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Permission;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class homepageTest {
    /**
     * Set anew by launch before each test, so no state carries over from an earlier test.
     */
    homepage app;
    WebView web;
    WebViewClient client;
    WebChromeClient chrome;

    @Before
    public void launch() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.symemex.sunnykzc");
        app = Robolectric.buildActivity(homepage.class, main).setup().get();
        web = app.findViewById(R.id.SunnyWebView);
        // Taking the clients from the shadow lets tests fire page callbacks by hand, with no real
        // network traffic.
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /** Whether r calls System.exit, trapped so that the test JVM goes on. */
    static boolean exits(Runnable r) {
        // checkPermission is a no-op so that only checkExit throws, and the finally block removes
        // the manager so later tests run without it.
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) { throw new SecurityException("exit"); }
            public void checkPermission(Permission p) {}
        });
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the handler that the click posted, so the JsResult is settled before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsSiteWithSignedUserAgent() throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        String tim = Uri.parse(url).getQueryParameter("tim");
        // tim must be a 14-digit stamp, and the expected URL is then rebuilt from the string
        // resources with that stamp and version 1.0.1.
        assertTrue(tim.matches("\\d{14}"));
        assertEquals("https://" + app.getString(R.string.site_domain) + "/language.asp?lau="
                + app.getString(R.string.site_language) + "&tim=" + tim + "&ver=1.0.1", url);
        // The last three '/'-separated segments must be "SunnyKzc.App", a device token, and the
        // hex MD5 of device + tim + "1.0.1" + the domain_power resource.
        String[] ua = web.getSettings().getUserAgentString().split("/");
        String device = ua[ua.length - 2];
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                (device + tim + "1.0.1" + app.getString(R.string.domain_power)).getBytes("UTF-8"));
        assertEquals("SunnyKzc.App", ua[ua.length - 3]);
        // %032x pads to 32 digits because BigInteger drops leading zeros, so a digest starting
        // with byte 0x0f formats as "0f…" and not "f…".
        assertEquals(String.format("%032x", new BigInteger(1, md5)), ua[ua.length - 1]);
        assertEquals(View.VISIBLE, app.findViewById(R.id.AppHome).getVisibility());
        assertNotEquals(View.VISIBLE, app.findViewById(R.id.NetErrMsg).getVisibility());
    }

    @Test
    public void languagePageHidesSplashAfterHalfASecond() {
        client.onPageFinished(web, "http://localhost/language.asp?lau=en");
        // Checking at 499 ms and again at 1 ms more pins the splash delay at exactly 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(View.VISIBLE, app.findViewById(R.id.AppHome).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.INVISIBLE, app.findViewById(R.id.AppHome).getVisibility());
    }

    @Test
    public void networkErrorShowsMessageInFontAndEndsSlowExit() {
        // The wap.asp visit would normally make the first back press only warn, so this exit shows
        // that a load error makes back exit at once.
        client.shouldOverrideUrlLoading(web, "http://localhost/wap.asp");
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "http://localhost/");
        TextView msg = app.findViewById(R.id.NetErrMsg);
        assertEquals(View.VISIBLE, msg.getVisibility());
        // The typeface's family name is the asset path under fonts/ built from the warn_font
        // resource.
        assertEquals("fonts/" + app.getString(R.string.warn_font),
                shadowOf(msg.getTypeface()).getFontDescription().getFamilyName());
        assertTrue(exits(app::onBackPressed));
    }

    @Test
    public void logoutPageExits() {
        assertTrue(exits(() -> client.onPageFinished(web, "http://localhost/logout.asp")));
    }

    @Test
    public void telLinkStartsDialer() {
        // true means the app consumed the tel: link, and it must start an ACTION_VIEW intent
        // carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());
    }

    @Test
    public void fileLinksAreDownloadedAndApkExits() {
        DownloadManager downloads = (DownloadManager) app.getSystemService(app.DOWNLOAD_SERVICE);
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/report.pdf"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Uri.parse("http://localhost/report.pdf"),
                shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        // An .apk link both queues a download and exits, which raises the count to 2. index.asp
        // and an empty URL return false and queue nothing.
        assertTrue(exits(() -> client.shouldOverrideUrlLoading(web, "http://localhost/app.apk")));
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost/index.asp"));
        assertFalse(client.shouldOverrideUrlLoading(web, ""));
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void backExitsAtOnceOrTwiceAfterWapPage() {
        // Without a wap.asp visit the first back press exits. After one, the first press shows the
        // warn_exit toast and the second press exits.
        assertTrue(exits(app::onBackPressed));
        client.shouldOverrideUrlLoading(web, "http://localhost/wap.asp");
        assertFalse(exits(app::onBackPressed));
        assertEquals(app.getString(R.string.warn_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(exits(app::onBackPressed));
    }

    @Test
    public void jsAlertConfirmsOnOk() {
        boolean[] done = new boolean[1];
        // The listener copies getResult into done, so done[0] is true only once the OK button
        // confirms the result.
        assertTrue(chrome.onJsAlert(web, "", "hello", new JsResult(r -> done[0] = r.getResult())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_title), shadowOf(dialog).getTitle());
        assertEquals("hello", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(done[0]);
    }

    @Test
    public void jsConfirmConfirmsOrCancels() {
        boolean[] done = new boolean[1];
        assertTrue(chrome.onJsConfirm(web, "", "sure?", new JsResult(r -> done[0] = r.getResult())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_title), shadowOf(dialog).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(done[0]);
        // The negative button and a back press on the dialog must each cancel the JsResult, which
        // the shadow records as wasCancelled.
        JsResult result = new JsResult(r -> {});
        chrome.onJsConfirm(web, "", "sure?", result);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(result).wasCancelled());
        JsResult back = new JsResult(r -> {});
        chrome.onJsConfirm(web, "", "sure?", back);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(back).wasCancelled());
    }
}
