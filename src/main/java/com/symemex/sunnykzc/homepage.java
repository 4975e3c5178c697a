/*
 * Hosts one WebView that loads a site named in string resources and handles its page events
 * natively. onCreate sets up the WebView and installs a WebViewClient that reacts to certain page
 * names, phone links and file links. It also installs a WebChromeClient that turns JavaScript
 * alert and confirm calls into native dialogs. It then adds a device identifier and a hash to the
 * user agent before loading the start page. The fields NotDelay and SlowExit are shared between
 * these callbacks and onBackPressed: the splash image is hidden after the first language.asp load,
 * a wap.asp link turns on a two-press exit, and a load error turns it off.
 */
package com.symemex.sunnykzc;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class homepage extends AppCompatActivity {
    /**
     * Time in milliseconds of the last back press that showed the exit warning.
     */
    private long LastExit = 0;
    /**
     * Stays true until the first language.asp load finishes, so the splash image is hidden by one
     * scheduled task only.
     */
    private boolean NotDelay = true;
    /**
     * When true, back must be pressed twice within one second to exit.
     */
    private boolean SlowExit = false;

    @Override
    public void onBackPressed() {
        // With SlowExit on, a press more than 1000 ms after the last warning warns again and
        // restarts the window. For example, presses at 5000 and 5600 ms warn and then exit, while
        // presses at 5000 and 6200 ms warn twice. With SlowExit off, every press exits.
        long CurExit = System.currentTimeMillis();
        if (SlowExit && (CurExit - LastExit > 1000)) {
            Toast.makeText(this,R.string.warn_exit,Toast.LENGTH_SHORT).show();
            LastExit = CurExit;
        } else {
            SunnyExit();
        }
    }
    public void SunnyExit() {
        // Finishes the activity and then ends the whole process, so no WebView or activity state
        // is kept.
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, or an empty string if the
     * digest or encoding is unavailable.
     */
    public String getMD5(String info){
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // The 0xff mask maps signed bytes to 0..255, and a leading zero keeps two
                // characters per byte, so 0x0a becomes "0a", not "a".
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            s = strBuf.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onlyone);
        WebView MyWebView = findViewById(R.id.SunnyWebView);
        WebSettings MySettingS = MyWebView.getSettings();
        MySettingS.setJavaScriptEnabled(true);
        MySettingS.setSupportZoom(true);
        MySettingS.setBuiltInZoomControls(false);
        MySettingS.setCacheMode(WebSettings.LOAD_DEFAULT);
        MySettingS.setJavaScriptCanOpenWindowsAutomatically(true);
        MySettingS.setLoadWithOverviewMode(true);
        MyWebView.requestFocusFromTouch();
        MyWebView.requestFocus();
        MyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the error text view, in an asset font when warn_font is non-empty, and
                // turns off the two-press exit so back leaves at once from the error state.
                TextView ShowNetErr = findViewById(R.id.NetErrMsg);
                if (!TextUtils.isEmpty(homepage.this.getString(R.string.warn_font))) {
                    Typeface SunnyFont = Typeface.createFromAsset(getAssets(), "fonts/" + homepage.this.getString(R.string.warn_font));
                    ShowNetErr.setTypeface(SunnyFont);
                }
                ShowNetErr.setVisibility(View.VISIBLE);
                SlowExit = false;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // An empty URL is passed to the default handling. A URL containing logout.asp ends
                // the app. A URL containing language.asp hides the AppHome image 500 ms later, and
                // only on its first load.
                if (TextUtils.isEmpty(url)) {
                    super.onPageFinished(view, url);
                } else {
                    if (url.contains("logout.asp")) {
                        SunnyExit();
                    } else if (url.contains("language.asp")) {
                        if (NotDelay) {
                            NotDelay = false;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    ImageView AppHome = findViewById(R.id.AppHome);
                                    AppHome.setVisibility(View.INVISIBLE);
                                }
                            }, 500);
                        }
                    } else {
                        super.onPageFinished(view, url);
                    }
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the app handled the URL and the WebView will not load it;
                // false lets the WebView load it normally.
                boolean SunnyChk = false;
                if (!TextUtils.isEmpty(url)) {
                    // tel: links go to whatever app handles ACTION_VIEW for that URI, usually the
                    // dialer.
                    if (url.startsWith("tel:")) {
                        Intent p = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(p);
                        SunnyChk = true;
                    } else {
                        // For a listed file extension, the system downloads screen is opened and
                        // the URL is queued with DownloadManager instead of being loaded in the
                        // page. An .apk link also closes the app right after queuing.
                        if (url.endsWith(".csv") || url.endsWith(".rar") || url.endsWith(".zip") || url.endsWith(".apk")
                            || url.endsWith(".exe") || url.endsWith(".doc") || url.endsWith(".pdf") || url.endsWith(".xls")
                            || url.endsWith(".txt")) {
                            Intent p = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                            startActivity(p);
                            DownloadManager TngDown = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            DownloadManager.Request SunnyRequest = new DownloadManager.Request(Uri.parse(url));
                            TngDown.enqueue(SunnyRequest);
                            if (url.endsWith(".apk")) SunnyExit();
                            SunnyChk = true;
                        }
                        else if (url.contains("wap.asp")) {
                            // Only arms the two-press exit; the page still loads because SunnyChk
                            // stays false.
                            SlowExit = true;
                        }
                    }
                }
                return SunnyChk;
            }
        });
        MyWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder SunnyB = new AlertDialog.Builder(homepage.this);
                SunnyB.setTitle(R.string.alert_title);
                SunnyB.setMessage(message);
                SunnyB.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                SunnyB.setCancelable(false);
                SunnyB.create().show();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder SunnyB = new AlertDialog.Builder(homepage.this);
                SunnyB.setTitle(R.string.confirm_title);
                SunnyB.setMessage(message);
                SunnyB.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                SunnyB.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                // Cancelling with back or a tap outside also calls cancel, so the script's confirm
                // call always gets an answer.
                SunnyB.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                SunnyB.create().show();
                return true;
            }
        });
        // VersionCode is the URL-encoded form used in the query string, while the raw VersionName
        // goes into the hash.
        String VersionName = "1.0.1";
        String VersionCode = "";
        try {
            VersionCode = URLEncoder.encode(VersionName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            VersionName = "";
        }
        //Build Sunny Key
        SimpleDateFormat LocalTime = new SimpleDateFormat("yyyyMMddHHmmss");
        // Timestamp in GMT as yyyyMMddHHmmss, for example 20240102030405. The same value is used
        // in the hash and in the tim parameter.
        LocalTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        String Curtime = LocalTime.format(new Date());
        String DeviceMsg = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Joins the Android ID and the build serial and lowercases them, so the identifier in the
        // user agent matches the one that was hashed.
        DeviceMsg = (DeviceMsg + Build.SERIAL).toLowerCase();
        // The user agent ends with a fixed app tag, the device identifier and the MD5 of the
        // identifier, time, version and the domain_power resource, in that order.
        MySettingS.setUserAgentString(MySettingS.getUserAgentString() + "/SunnyKzc.App/" + DeviceMsg
                + "/" + getMD5(DeviceMsg+Curtime+VersionName+getResources().getString(R.string.domain_power)));
        // The start page is language.asp on the configured domain, with the language, timestamp
        // and encoded version as query parameters.
        MyWebView.loadUrl("https://"+getResources().getString(R.string.site_domain)+"/language.asp?lau="+getResources().getString(R.string.site_language)+"&tim="+Curtime+"&ver="+VersionCode);
    }
}
