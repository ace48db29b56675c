/*
 * Robolectric tests of the site page: field initializers start MainActivity for each test, then
 * the fragment's WebViewClient and WebChromeClient are driven as the WebView would drive them.
 * message reports a resource load of a msg_for_app URL, which is how the page talks to the app,
 * and idles the main looper; the app answers through evaluated JavaScript, read back with lastJs.
 * The tests cover page-state messages, the host check, app keys, share, email, print, Facebook
 * login, load dialogs, photo upload permissions and chooser results, jQuery served from assets or
 * downloaded by LoadFiles, and resume with deep links.
 */
package com.melrelio.copymethat;

import static com.melrelio.copymethat.MainActivityTest.lastUrl;
import static com.melrelio.copymethat.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.FacebookActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The site view's jobs, driven as Android and a loaded site page drive CMTViewFragment. */
@RunWith(RobolectricTestRunner.class)
public class CMTViewFragmentTest {
    /**
     * Only resource loads under this prefix, made while the WebView is on the site's https host,
     * count as messages.
     */
    static final String MSG = "https://www.copymethat.com/msg_for_app/";

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh activity from
     * start.
     */
    ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
    MainActivity activity = controller.get();
    CMTViewFragment site = activity.cmtViewFragment;
    WebView webView = site.webView;
    WebViewClient client = shadowOf(webView).getWebViewClient();
    ShadowActivity shadowActivity = shadowOf(activity);

    /** What the site page does when it sends a message: it loads a msg_for_app URL. */
    void message(String msg) {
        // Work the fragment posts in answer runs only once the looper idles, so every message
        // waits for it here.
        client.onLoadResource(webView, MSG + msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Used by both test classes to report a main-frame GET with no redirect or gesture.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void pageMessages() {
        // pageready hides the start-up image and shows the action bar.
        message("pageready");
        assertEquals(View.GONE, site.initialLoadingImageView.getVisibility());
        assertTrue(activity.getActionBar().isShowing());

        View progressBar = site.getView().findViewById(R.id.cmt_progress_bar);
        message("start_progress_bar");
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        message("stop_progress_bar");
        assertEquals(View.GONE, progressBar.getVisibility());

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        message("disable_hibernation");
        // The hibernation messages set and clear FLAG_KEEP_SCREEN_ON on the activity's window.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        message("enable_hibernation");
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        // closeapp finishes the activity.
        message("closeapp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messagesCountOnlyOnPagesOfTheSite() {
        // Plain http, a look-alike host that only begins with the site's name, and a foreign host
        // are all ignored, so the image stays visible.
        for (String page : new String[] {"http://www.copymethat.com/", "https://www.copymethat.com.other.example/",
                "https://example.com/"}) {
            webView.loadUrl(page);
            message("pageready");
            assertEquals(page, View.VISIBLE, site.initialLoadingImageView.getVisibility());
        }
        // The host check ignores case.
        webView.loadUrl("https://WWW.CopyMeThat.com/recipes");
        message("pageready");
        assertEquals(View.GONE, site.initialLoadingImageView.getVisibility());
    }

    @Test
    public void appKeys() {
        // user_copy_key and uid land in MainActivity's preferences; app_id and ak feed the replies
        // below and the start URL.
        message("sendappkeys?app_id=A7&ak=K7&user_copy_key=C7&uid=U7");
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("C7", prefs.getString("user_copy_key", null));
        assertEquals("U7", prefs.getString("uid", null));
        message("getappkeys");
        // getappkeys answers with app_id, copy key and ak, in that order.
        assertEquals("return_app_keys('A7','C7','K7');", lastJs());
        message("get_app_version");
        assertEquals("msg_from_app('version:4.1.8;app_id:A7;uid:U7');", lastJs());
        // The start URL carries the app version, app_id and ak, but not the uid.
        assertEquals("https://www.copymethat.com/?is_app=4.1.8&app_id=A7&ak=K7", site.getStartUrl());
    }

    Intent chosen() {
        Intent chooser = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareAndEmail() {
        // A stray '%' and a '+' stay as they are; the share is checked before print and browser.
        message("app_share&msg=100%+sure%20for_print%20regbrowser");
        // chosen unwraps the chooser to the intent offered inside it.
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("100%+sure for_print regbrowser", send.getStringExtra(Intent.EXTRA_TEXT));

        // Each field is URL-decoded (%40 to '@', %20 to space); the address goes into a
        // one-element EXTRA_EMAIL array on a mailto: SENDTO intent.
        message("email_share?to=cook%40example.com&subject=Soup%20night&msg=Try%20it");
        Intent email = chosen();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[] {"cook@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Soup night", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is read back as a CharSequence extra.
        assertEquals("Try it", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void printAndBrowserOpenChromeOrTellThePage() {
        // for_print opens the URL directly in the browser package named on the intent, with no
        // chooser.
        message("for_print&url=https://www.copymethat.com/print/1");
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.android.chrome", view.getPackage());
        assertEquals("https://www.copymethat.com/print/1", view.getDataString());

        // checkActivities(true) makes starting an intent with no matching activity throw, so
        // regbrowser reports the failure to the page instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        message("regbrowser&url=https://example.com/");
        assertEquals("msg_from_app('chrome_exception');", lastJs());
    }

    /**
     * Login opens the Facebook activity; its result, cancelled or OK with no data, reaches the
     * page as the named return call with '0' and an empty second value.
     */
    void facebook(String msg, int resultCode, String expected) {
        message(msg);
        Intent login = shadowActivity.getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        shadowActivity.receiveResult(login, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, lastJs());
    }

    @Test
    public void facebookLogInAndSignUp() {
        facebook("fblogin", Activity.RESULT_CANCELED, "fb_login_return('0','');");
        facebook("fbsignup", Activity.RESULT_OK, "fb_signup_return('0','');");
    }

    AlertDialog finishLoad() {
        // The retry dialog is decided when the start URL finishes loading, so the error and
        // timeout tests end here; getLatestAlertDialog is null when none was shown.
        client.onPageFinished(webView, site.getStartUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loadFailureShowsRetryAndTryAgainReloads() {
        // An error on the start URL before it finishes brings the glitch message.
        client.onReceivedError(webView, request(site.getStartUrl()), null);
        AlertDialog dialog = finishLoad();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("a temporary glitch. Our apologies!"));
        // Blank first, so lastUrl proves Try again reloaded the start URL and closed the dialog.
        webView.loadUrl("about:blank");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(site.getStartUrl(), lastUrl(webView));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timeOutAndUnverifiedLoadsShowRetry() {
        // 15 seconds of looper time with no finish trips the load timeout, whose dialog blames a
        // slow connection.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(finishLoad()).getMessage().toString().endsWith("your connection is slow."));

        // A load that starts and finishes without the page's loaded message is unverified and gets
        // the glitch dialog.
        client.onPageStarted(webView, site.getStartUrl(), null);
        AlertDialog unverified = finishLoad();
        assertTrue(unverified.isShowing());
        assertTrue(shadowOf(unverified).getMessage().toString().endsWith("a temporary glitch. Our apologies!"));
    }

    @Test
    public void verifiedLoadShowsNoDialog() {
        // The loaded message marks the load verified, so finishing it shows no dialog.
        message("loaded");
        assertNull(finishLoad());
    }

    @Test
    public void photoUploadAsksPermissionsThenChooserResultReachesPage() {
        // One-element holder so the lambda can store the chooser result.
        Uri[][] received = new Uri[1][];
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The request cut short (empty results), or denied: the page hears no file.
        for (boolean denied : new boolean[] {false, true}) {
            // Reset to a non-null value each round so assertNull proves the callback was given
            // null.
            received[0] = new Uri[0];
            chrome.onShowFileChooser(webView, value -> received[0] = value, null);
            // Both permissions come back as PERMISSION_DENIED (-1); the request is answered as the
            // result of the next started activity.
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                    shadowActivity.getLastRequestedPermission().requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1, -1});
            shadowActivity.receiveResult(shadowActivity.getNextStartedActivity(),
                    denied ? Activity.RESULT_OK : Activity.RESULT_CANCELED, denied ? answer : null);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(received[0]);
        }
        // true means the fragment keeps the callback and will answer it later.
        assertTrue(chrome.onShowFileChooser(webView, value -> received[0] = value, null));
        ShadowActivity.PermissionsRequest asked = shadowActivity.getLastRequestedPermission();
        // Camera and image-read permissions are asked for together.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES),
                Arrays.asList(asked.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Both granted (0 is PERMISSION_GRANTED); the chooser starts once the looper idles.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowActivity.getNextStartedActivity();
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // A camera-capture intent is offered first inside the chooser; a picked content URI
        // reaches the page as a one-element array.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) initial[0]).getAction());
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/9")));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Uri[] {Uri.parse("content://media/9")}, received[0]);

        // Permissions granted: the chooser opens at once; the camera's file, then a cancel.
        for (int i = 0; i < 2; i++) {
            chrome.onShowFileChooser(webView, value -> received[0] = value, null);
            chooser = shadowActivity.getNextStartedActivity();
            // An OK result with no data hands the page the camera's EXTRA_OUTPUT URI; a cancel
            // hands it null.
            Uri camera = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                    .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            shadowActivity.receiveResult(chooser, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(i == 0 ? new Uri[] {camera} : null, received[0]);
        }
    }

    @Test
    public void jqueryIsServedFromAssets() throws Exception {
        // jquery.min.js requests are answered from app assets with a JavaScript mime type; the ?v=
        // query does not stop the match.
        WebResourceResponse response = client.shouldInterceptRequest(webView,
                request("https://www.copymethat.com/static/jquery.min.js?v=310"));
        assertEquals("text/javascript", response.getMimeType());
        byte[] head = new byte[20];
        response.getData().read(head);
        assertTrue(new String(head, StandardCharsets.UTF_8).startsWith("/*! jQuery v3.1.0"));
    }

    /** The asset can't be opened. */
    @Implements(WebviewResourceMappingHelper.class)
    public static class MissingAsset {
        @Implementation
        public WebResourceResponse getWebResourceResponseFromAsset(Context c, String p, String e, String n) throws IOException {
            throw new FileNotFoundException(p);
        }
    }

    @Test
    @Config(shadows = MissingAsset.class, instrumentedPackages = "com.melrelio.copymethat")
    public void missingJqueryAssetEnqueuesItsDownload() throws Exception {
        // With no asset the request falls through to the network (null), and exactly one LoadFiles
        // work item is enqueued, tagged with its class name.
        assertNull(client.shouldInterceptRequest(webView, request("https://www.copymethat.com/s/jquery.min.js?v=310")));
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosByTag(LoadFiles.class.getName()).get(10, TimeUnit.SECONDS);
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void resumeTellsThePageOrOpensAPendingDeepLink() {
        // A plain pause and resume tells the page resume; with a pending cmt deep link the page
        // instead loads its https form with dl=1, and the link is cleared.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("msg_from_app('resume');", lastJs());
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cmt://recipes/5"))).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.copymethat.com/recipes/5?dl=1", lastUrl(webView));
        assertNull(activity.getCmtDeepLink());
    }

    /**
     * Runs LoadFiles synchronously outside WorkManager, with url and fileName as input data and a
     * direct executor.
     */
    static androidx.work.ListenableWorker.Result runLoadFiles(Context context, String url, String fileName) {
        androidx.work.Data input = new androidx.work.Data.Builder()
                .putString("url", url).putString("fileName", fileName).build();
        androidx.work.WorkerParameters params = new androidx.work.WorkerParameters(java.util.UUID.randomUUID(), input,
                Arrays.asList(), null, 0, 0, Runnable::run, null, null, null, null);
        return new LoadFiles(context, params).doWork();
    }

    @Test
    public void loadFilesDownloadsAndClearsOlderVersions() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "/* jquery 3.1.1 */".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Three files already present: two with different text before '#', one without '#'.
            for (String name : new String[] {"310#jquery.min.js", "1#other.js", "jquery.min.js"}) {
                activity.openFileOutput(name, Context.MODE_PRIVATE).close();
            }
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/jquery.min.js?v=311";
            // Success writes the body under fileName and deletes 310#jquery.min.js, the other file
            // with the same name after '#'; 1#other.js and the bare jquery.min.js stay.
            assertEquals(androidx.work.ListenableWorker.Result.success(), runLoadFiles(activity, url, "311#jquery.min.js"));
            assertEquals(Arrays.asList("1#other.js", "311#jquery.min.js", "jquery.min.js"),
                    Arrays.stream(activity.fileList()).sorted().collect(java.util.stream.Collectors.toList()));
            byte[] saved = java.nio.file.Files.readAllBytes(activity.getFileStreamPath("311#jquery.min.js").toPath());
            assertEquals("/* jquery 3.1.1 */", new String(saved, StandardCharsets.UTF_8));

            // A name without '#' names no tool, so nothing is cleared.
            runLoadFiles(activity, url, "other.js");
            // Four files: the earlier three plus other.js.
            assertEquals(4, activity.fileList().length);

            // The server is gone: the download fails and leaves no file.
            server.stop(0);
            // With the server stopped the connection fails, the worker returns failure and no
            // partial file is left.
            assertEquals(androidx.work.ListenableWorker.Result.failure(), runLoadFiles(activity, url, "312#jquery.min.js"));
            assertFalse(activity.getFileStreamPath("312#jquery.min.js").exists());
        } finally {
            server.stop(0);
        }
    }
}
