/*
 * Hosts the site at cmtDomain in a WebView and turns special resource requests from its pages into
 * native actions. A page signals the app by loading a URL that starts with
 * MSG_FOR_APP_URL_PATTERN. onLoadResource passes it to handle_msg_for_app, which can share text,
 * send email, open an external browser, store or return app keys in the activity preferences,
 * drive the progress bar and screen sleep, or start a Facebook login; results go back to the page
 * through insertJS. Each tracked page load arms a 15-second timeout through
 * setPageLoadStartingTimer, and onPageFinished shows a retry dialog after an error, a timeout or a
 * missing "loaded" message. Off-domain links go to the host's browser view, and file uploads open
 * a camera-or-gallery chooser after runtime permission checks.
 */
package com.melrelio.copymethat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CMTViewFragment extends Fragment {
    /**
     * Created in fbInitialization; onActivityResult hands it every activity result so the login
     * SDK can reach the callback registered on loginButton.
     */
    CallbackManager callbackManager;
    LoginButton loginButton;
    /**
     * 0 means login and 1 means signup. The fblogin and fbsignup messages set it, and the login
     * callbacks read it to choose which page function gets the result.
     */
    int fb_way = 0;
    String TAG = "CMTViewFragment";
    WebView webView;
    CountDownTimer progressTimer = null;
    /**
     * Filled by onDestroyView and read in onCreateView, so a recreated view restores the previous
     * page instead of loading the start page again.
     */
    Bundle webViewStateBundle;
    MainActivity mainActivity = null;
    /**
     * Set once, on the first pageready message. After that the splash image stays hidden,
     * including when onCreateView restores saved state.
     */
    private boolean completedFirstLoad = false;
    private ProgressBar mProgressBar;
    private View mProgressBarPlaceholder;
    /**
     * Holds the URL most recently passed to setPageLoadStartingTimer. onReceivedError compares
     * failing requests against it, and the retry dialog reloads it.
     */
    private String urlThatIsLoading = "";
    private String originalUrlThatIsLoading = "";
    /**
     * Holds the last http URL seen by shouldOverrideUrlLoading and is cleared whenever a load
     * starts. onPageFinished judges a load only when this is empty or equals the finished URL.
     */
    private String lastOverRideCheckUrl = "";
    private String retryURL = "";
    /**
     * Set by the page's "loaded" message. If it is still false when a tracked load finishes,
     * onPageFinished treats the load as failed.
     */
    private boolean didVerifyPageLoad = false;
    /**
     * True from setPageLoadStartingTimer until the matching onPageFinished, so each tracked load
     * is judged only once.
     */
    private boolean pageLoadStarted = false;
    private boolean loadFailed;
    /**
     * Set by timedOutRunnable, used by the retry dialog to choose its wording, and cleared after
     * each tracked load is judged.
     */
    private boolean requestTimedOut = false;
    /**
     * Lets onResume skip its work on the first resume, since onCreateView has already started the
     * first load by then.
     */
    private boolean isFirstOpen = true;
    private String teststr = "";
    /**
     * These are the page's pending upload callbacks, one for the old single-Uri form and one for
     * the array form. The page's file input waits until it is answered, so each is called once,
     * with null if nothing was picked, and then cleared.
     */
    private ValueCallback<Uri> uriCallback = null;
    private ValueCallback<Uri[]> uriArrayCallback = null;
    /**
     * Target file for a camera capture, set each time the chooser opens. It is returned when the
     * chooser result carries no data, which is what happens when the camera writes to
     * EXTRA_OUTPUT.
     */
    private Uri cameraFileUri = null;
    /**
     * Request codes that tell onRequestPermissionsResult which permission set was asked for, and
     * so how many grants to check.
     */
    private int MY_PERMISSIONS_REQUEST_PRE_33 = 1;
    private int MY_PERMISSIONS_REQUEST_33_PLUS = 2;
    final static private int IN_PROGRESS = 20;
    final Integer timeOutMS = 15000; //time to wait before timing out request - 15 sec
    final Handler timedOutHandler = new Handler();
    /**
     * Stopping the load leads onPageFinished to see requestTimedOut and show the timeout wording
     * in the retry dialog.
     */
    final Runnable timedOutRunnable = new Runnable() {
        @Override
        public void run() {
            requestTimedOut = true;
            webView.stopLoading();
        }
    };
    private AlertDialog networkAlertDialog;

    /**
     * Its scheme and host decide in isCmtUrl which URLs stay in this WebView. It is also the base
     * for the start URL, deep links and the message prefix.
     */
    private static final String cmtDomain = "https://www.copymethat.com";
    /**
     * handle_msg_for_app finds these keywords with contains() on the whole message URL and tests
     * them in a fixed order, so a URL that holds several keywords acts only on the first one
     * tested.
     */
    private static final String URL_RETURN_APPKEYS = "getappkeys";
    private static final String URL_RETURN_APPVERSION = "get_app_version";
    private static final String URL_RECEIVE_APPKEYS = "sendappkeys";
    private static final String EMAIL_URL_PATTERN = "email_share";
    private static final String SHARE_URL_PATTERN = "app_share";
    /**
     * onLoadResource dispatches only resource URLs that begin with this prefix.
     */
    private static final String MSG_FOR_APP_URL_PATTERN = cmtDomain + "/msg_for_app/";
    private static final String LOAD_VERIFY_URL_PATTERN = "loaded";
    private static final String PAGE_READY_URL_PATTERN = "pageready";
    private static final String PRINT_URL_PATTERN = "for_print";
    private static final String OPEN_CHROME_URL_PATTERN = "regbrowser";
    private static final String START_PROGRESS_BAR_URL_PATTERN = "start_progress_bar";
    private static final String STOP_PROGRESS_BAR_URL_PATTERN = "stop_progress_bar";
    private static final String HIDE_TOGGLE_BUTTONS_URL_PATTERN = "hide_toggle_buttons";
    private static final String SHOW_TOGGLE_BUTTONS_URL_PATTERN = "show_toggle_buttons";
    private static final String DISABLE_SLEEP_URL_PATTERN = "disable_hibernation";
    private static final String ENABLE_SLEEP_URL_PATTERN = "enable_hibernation";
    private static final String CLOSE_APP = "closeapp";
    private static final String FACEBOOK_LOGIN = "fblogin";
    private static final String FACEBOOK_SIGNUP = "fbsignup";
    /**
     * The old code answers uriCallback with a single Uri, and the new code answers
     * uriArrayCallback with an array.
     */
    private static final int NEW_FILECHOOSER_REQUEST_CODE = 2;
    private static final int OLD_FILECHOOSER_REQUEST_CODE = 1;

    /**
     * Splash image that covers the WebView until the first pageready message.
     */
    ImageView initialLoadingImageView;

    public CMTViewFragment() {

    }

    /**
     * Runs script in the current page and ignores its result. Below KitKat nothing runs, so
     * messages to the page are dropped there.
     */
    public void insertJS(String jsStr) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsStr, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {

                }
            });
        }

    }

    /**
     * Builds cmtDomain plus "/" plus the query from getLoadingAppParams. Values missing from the
     * preferences appear as empty parameters.
     */
    public String getStartUrl() {
        String url = cmtDomain + "/";
        url += getLoadingAppParams();
        return(url);
    }


    /**
     * Arms the timeout before loading, so the tracking state exists before any WebView callback
     * runs. onPageStarted re-arms it with the same URL.
     */
    public void loadStartPage() {

        String url = getStartUrl();
        setPageLoadStartingTimer(url);
        webView.loadUrl(url);

    }

    /**
     * Grants are read by position and match the order of the arrays passed to requestPermissions
     * in onShowFileChooser. A short or empty result array counts as denied. On denial the page
     * callback gets null, so its file input can be used again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // pre-API 33 handling
        if(requestCode == MY_PERMISSIONS_REQUEST_PRE_33) {
            boolean grantedCamera = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean grantedReadStorage = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean grantedWriteStorage = grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED;
            if (grantedCamera && grantedReadStorage && grantedWriteStorage) {
                openFileChooserInternal(NEW_FILECHOOSER_REQUEST_CODE);
            } else if(uriArrayCallback != null) { // no file: the page must hear back to ask again
                uriArrayCallback.onReceiveValue(null);
                uriArrayCallback = null;
            }
            // API 33+ handling (read permissions changed)
        } else if(requestCode == MY_PERMISSIONS_REQUEST_33_PLUS) {
            // On API 33 and above only the camera and READ_MEDIA_IMAGES are asked for, in that
            // order, so two grants are checked.
            boolean grantedCamera = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean grantedReadStorage = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (grantedCamera && grantedReadStorage) {
                openFileChooserInternal(NEW_FILECHOOSER_REQUEST_CODE);
            } else if(uriArrayCallback != null) {
                uriArrayCallback.onReceiveValue(null);
                uriArrayCallback = null;
            }
        }
    }

    /**
     * Names the camera target JPEG_yyyyMMdd_HHmmss.jpg in the public Pictures directory and stores
     * it in cameraFileUri. It then launches a gallery picker for images that also offers camera
     * capture. The result returns to onActivityResult under the given request code.
     */
    private void openFileChooserInternal(int fChooserRequestCode) {
        String imgStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imgFileName = "JPEG_" + imgStamp;
        File imgStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File file = new File(imgStorageDir, imgFileName + ".jpg");

        // Stored before launching, because the result intent does not say where the camera wrote
        // the photo.
        cameraFileUri = Uri.parse("file:" + file.getAbsolutePath());

        Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imgCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);

        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("image/*");

        Intent chooser = Intent.createChooser(fileIntent, "File Chooser");
        // EXTRA_INITIAL_INTENTS lists the camera capture as an extra choice next to the content
        // picker.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { imgCaptureIntent });
        startActivityForResult(chooser, fChooserRequestCode);


    }

    /**
     * Every result goes to callbackManager first, so login results are handled whatever the
     * request code. The two chooser codes then resolve the pending upload callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if(requestCode == OLD_FILECHOOSER_REQUEST_CODE) {

            Uri result = null;
            if(resultCode == Activity.RESULT_OK) {
                // RESULT_OK with no intent means the camera saved to cameraFileUri. A cancelled
                // result leaves result null.
                if(data == null) {
                    result = cameraFileUri;
                } else {
                    result = data.getData();
                }
            }

            // call even with a null value (need to call one way or the other)
            if(uriCallback != null) {
                uriCallback.onReceiveValue(result);
                uriCallback = null;
            }

        } else if(requestCode == NEW_FILECHOOSER_REQUEST_CODE) {

            Uri[] results = null;
            if(resultCode == Activity.RESULT_OK) {
                // With no data string the camera file is returned; otherwise the picked item is
                // wrapped in a one-element array. A cancelled chooser leaves results null.
                if(data == null || data.getDataString() == null) {
                    results = new Uri[] { cameraFileUri };
                } else {
                    results = new Uri[] { Uri.parse(resultCode != Activity.RESULT_OK ? "" : data.getDataString()) };
                }
            }

            // call even with a null value (need to call one way or the other)
            if(uriArrayCallback != null) {
                uriArrayCallback.onReceiveValue(results);
                uriArrayCallback = null;
            }
        }
    }

    /**
     * Declares host operations like the action-bar, handoff-URL, browser-switch and screen-sleep
     * calls this fragment makes on mainActivity.
     */
    public interface CMTViewFragmentListener {
        void showActionBar();
        void hideActionBar();
        boolean getSharedReceived();
        String getHandoffUrl();
        void setHandoffUrl(String theUrl);
        void switchToBrowserView();
        void disableScreenSleep();
        void reenableScreenSleep();

    }

    /**
     * The cast fails at attach time for any host that is not a MainActivity, and the
     * ClassCastException is rethrown with the activity's string.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the hosting Activity is a MainActivity
        try {
            mainActivity = (MainActivity)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    /**
     * Finds the views, sets up the login button, installs the WebView and Chrome clients, and
     * applies settings before the first load. It then loads the start page or a pending deep link,
     * or restores saved state without a network load or timeout.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cmt_view_fragment,
                container, false);

        //setup views
        webView = view.findViewById(R.id.cmtWebView);
        mProgressBar = view.findViewById(R.id.cmt_progress_bar);
        mProgressBarPlaceholder = view.findViewById(R.id.cmt_progress_bar_placeholder);
        //turn software render on
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initialLoadingImageView = view.findViewById(R.id.initialLoadingImage);

        // Must run before page messages can arrive, because the fblogin and fbsignup handlers use
        // loginButton.
        fbInitialization(view);

        //turn hardware acceleration on
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // set the webViewClient to intercept

        webView.setWebViewClient(new WebViewClient() {
            // Escapes each % that is not followed by two hex digits as %25, and each + as %2B,
            // before decoding. This stops URLDecoder from rejecting bad escapes and keeps + from
            // turning into a space. Example: "50%+off" becomes "50%25%2Boff" and decodes back to
            // "50%+off".
            public String urlDecode(String url) {
                // Translate invalid chars to correct encoding
                // % in url is not valid
                url = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
                try {
                    url = URLDecoder.decode(url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return(url);
            }
            // Returns true when the active network is connected. A null context throws inside the
            // try and is treated as available, while a missing ConnectivityManager or no active
            // network gives false.
            public boolean isNetworkAvailable(Context context) {
                ConnectivityManager connectivityManager;
                try {
                    connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
                } catch (NullPointerException e) {
                    //assume network is available
                    return true;
                }
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
                        return true;
                }
                return false;
            }


            // Acts on one page message, choosing the first keyword branch that matches. Some
            // branches reply to the page with insertJS, and others start activities or change
            // fragment and host state.
            public void handle_msg_for_app(String listenerStr) {
                // Cancels the pending timeout. On the first ready page only, it waits 200 ms,
                // hides the splash and shows the action bar.
                if(listenerStr.contains(PAGE_READY_URL_PATTERN)) {
                    // remove  timer and show web view
                    timedOutHandler.removeCallbacks(timedOutRunnable);
                    if(!completedFirstLoad) {
                        completedFirstLoad = true;
                        try {
                            TimeUnit.MILLISECONDS.sleep(200);
                        } catch (InterruptedException e) {
                        }
                        initialLoadingImageView.setVisibility(View.GONE);
                        mainActivity.showActionBar();
                    }
                } else if(listenerStr.contains(LOAD_VERIFY_URL_PATTERN)) {
                    // Read by onPageFinished as proof that the page really loaded.
                    didVerifyPageLoad = true;
                } else if(listenerStr.contains(HIDE_TOGGLE_BUTTONS_URL_PATTERN) || listenerStr.contains(SHOW_TOGGLE_BUTTONS_URL_PATTERN)) {
                    // nothing to do for toggle buttons
                } else if(listenerStr.contains(DISABLE_SLEEP_URL_PATTERN)) {

                    if(mainActivity != null) {
                        mainActivity.disableScreenSleep();
                    }
                } else if(listenerStr.contains(ENABLE_SLEEP_URL_PATTERN)) {
                    if(mainActivity != null) {
                        mainActivity.reenableScreenSleep();
                    }
                } else if(listenerStr.contains(START_PROGRESS_BAR_URL_PATTERN)) {
                    setProgressBarVisibility(true);

                } else if (listenerStr.contains(STOP_PROGRESS_BAR_URL_PATTERN)) {
                    setProgressBarVisibility(false);

                } else if(listenerStr.contains(SHARE_URL_PATTERN)) {
                    // The message is expected to contain "&msg=". The text between its first and
                    // second occurrence is decoded and offered to a plain-text share chooser.
                    String[] delimited = listenerStr.split("&msg=");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, urlDecode(delimited[1]));
                    startActivity(Intent.createChooser(sendIntent, "Share Text"));
                } else if (listenerStr.contains(PRINT_URL_PATTERN) || listenerStr.contains(OPEN_CHROME_URL_PATTERN)) {
                    // The URL after the first "&url=" is opened as given in a browser package
                    // picked by device manufacturer. If that activity cannot be started, the page
                    // is told through msg_from_app with an exception keyword that matches the
                    // manufacturer.
                    String[] delimited = listenerStr.split("&url=");
                    String urlVal = delimited[1];
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(urlVal));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(is_amazon()) {
                        i.setPackage("com.amazon.cloud9");
                    } else{
                        i.setPackage("com.android.chrome");
                    }
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        // Browser is not installed
                        String msg = "msg_from_app('chrome_exception');";
                        if(is_amazon()) {
                            msg = "msg_from_app('silk_exception');";
                        }
                        insertJS(msg);
                    }

                } else if (listenerStr.contains(EMAIL_URL_PATTERN)) {
                    // The message is parsed as a Uri to read subject, msg and to, and missing
                    // values become empty strings. Each value is passed through urlDecode, and the
                    // body is rendered from HTML.
                    Uri myURI = Uri.parse(listenerStr);
                    String subject = myURI.getQueryParameter("subject");
                    String message = myURI.getQueryParameter("msg");
                    String emailTo = myURI.getQueryParameter("to");
                    if(message == null) {
                        message = "";
                    }
                    if(emailTo == null) {
                        emailTo = "";
                    }
                    if(subject == null) {
                        subject = "";
                    }
                    subject = urlDecode(subject);
                    message = urlDecode(message);
                    emailTo = urlDecode(emailTo);
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailTo});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message+""));
                    startActivity(Intent.createChooser(sendIntent, ""));
                } else if (listenerStr.contains(URL_RETURN_APPVERSION)) {

                    // Replies to the page with "version:<v>;app_id:<id>;uid:<uid>". Stored values
                    // default to empty strings.
                    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

                    String appVersion = "4.1.8";
                    String appId = sharedPref.getString("app_id", "");
                    String uid = sharedPref.getString("uid", "");
                    String cmtAVString = "version:" + appVersion + ";app_id:" + appId + ";uid:" + uid;

                    String msg = "msg_from_app('"+cmtAVString+"');";
                    insertJS(msg);

                } else if (listenerStr.contains(URL_RECEIVE_APPKEYS)) {
                    // Stores the four query values. commit writes synchronously, so a later
                    // getappkeys or page load reads them. A missing parameter is null, and
                    // putString with null removes that key.
                    Uri myURI = Uri.parse(listenerStr);
                    String app_id = myURI.getQueryParameter("app_id");
                    String ak = myURI.getQueryParameter("ak");
                    String user_copy_key = myURI.getQueryParameter("user_copy_key");
                    String uid = myURI.getQueryParameter("uid");

                    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("app_id", app_id);
                    editor.putString("ak", ak);
                    editor.putString("user_copy_key", user_copy_key);
                    editor.putString("uid", uid);
                    editor.commit();

                } else if(listenerStr.contains(URL_RETURN_APPKEYS)){
                    // Hands the stored keys to the page's return_app_keys, using empty strings for
                    // keys never stored.
                    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

                    // Pass data to browser
                    String app_id = sharedPref.getString("app_id", "");
                    String user_copy_key = sharedPref.getString("user_copy_key", "");
                    String ak = sharedPref.getString("ak", "");

                    String msg = "return_app_keys('"+app_id+"','"+user_copy_key+"','"+ak+"');";
                    insertJS(msg);


                } else if(listenerStr.contains(FACEBOOK_LOGIN)) {
                    // Logs out first so the button click starts a fresh login. Login asks only for
                    // public_profile, signup also asks for email, and fb_way tells the callbacks
                    // which page function to answer.
                    fb_way = 0;
                    LoginManager.getInstance().logOut();
                    loginButton.setReadPermissions(Arrays.asList("public_profile"));
                    loginButton.performClick();
                } else if(listenerStr.contains(FACEBOOK_SIGNUP)) {
                    fb_way = 1;
                    LoginManager.getInstance().logOut();
                    loginButton.setReadPermissions(Arrays.asList("email", "public_profile"));
                    loginButton.performClick();
                } else if(listenerStr.contains(CLOSE_APP)) {
                    // Asks the host to run its back-button handling. It is skipped when the
                    // fragment is detached.
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).cmtCallBackButton();
                    }
                }

            }

            // Picks the message in this order: no network, then timeout, then the generic text. It
            // blanks the page, keeps urlThatIsLoading for the retry and dismisses any earlier
            // dialog so only one shows. "Try again" re-arms the timeout before reloading the same
            // URL.
            public void showPopupRetryAlert() {
                String theMessage = "Copy Me That did not load. Please check that you are connected to the internet. If you are, then it seems that we are having a temporary glitch. Our apologies!";
                if(!isNetworkAvailable(getContext())) {
                    theMessage = "It looks like you're not connected to the internet. Please connect and try again.";
                } else if(requestTimedOut == true) {
                    theMessage = "Copy Me That did not load. Please check that you are connected to the internet. If you are, then it seems that your connection is slow.";
                }

                String emptyPage = "<html><body><div>&nbsp;</div></body></html>";

                webView.loadData(emptyPage, "text/html", null);
                retryURL = urlThatIsLoading;
                setProgressBarVisibility(false);
                if(networkAlertDialog != null) {
                    if(networkAlertDialog.isShowing()) {
                        networkAlertDialog.dismiss();
                    }
                }
                networkAlertDialog = new AlertDialog.Builder(getContext())
                        .setMessage(theMessage)
                        .setTitle("")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton("Try again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        setProgressBarVisibility(true);
                                        setPageLoadStartingTimer(retryURL);
                                        webView.loadUrl(retryURL);
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .show();
            }

            // Blocks non-http schemes and any navigation while the retry dialog is showing. It
            // sends http URLs outside cmtDomain to the host's browser view. Returning false lets
            // the WebView load on-domain URLs itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String webUrl) {


                if(!webUrl.matches("http.*")) {
                    return(true);
                }
                // Recorded before the blocking checks, so onPageFinished can tell whether the
                // finished URL is the one most recently navigated to.
                lastOverRideCheckUrl = webUrl;
                if(networkAlertDialog != null) {
                    if(networkAlertDialog.isShowing()) {
                        return(true);
                    }
                }

                if(!isCmtUrl(webUrl)) {
                    //hand off to the browser view
                    mainActivity.setHandoffUrl(webUrl);
                    mainActivity.switchToBrowserView();

                    return(true);
                }
                return (false);
            }

            // Each http start, including redirects, re-arms the timeout. Because pageLoadStarted
            // stays true, originalUrlThatIsLoading keeps the first URL of the chain.
            @Override
            public void onPageStarted(WebView view, String webUrl, Bitmap favicon) {
                if(webUrl.matches("http.*")) {
                    setPageLoadStartingTimer(webUrl);
                }
            }

            // Below Lollipop this callback never sets loadFailed, so failures there surface only
            // through the timeout or a missing "loaded" message.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only flag a failure when the failed request is the page being loaded
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && urlThatIsLoading.equals(request.getUrl().toString())) {
                    loadFailed = true;
                }
            }

            // Runs only for http pages with a tracked load in progress. If no other URL went
            // through shouldOverrideUrlLoading since the start, an error, a timeout or a missing
            // "loaded" message shows the retry dialog. The timeout flag is cleared in every case.
            @Override
            public void onPageFinished(WebView view, String url) {
                if(url.matches("http.*")&& pageLoadStarted) {
                    timedOutHandler.removeCallbacks(timedOutRunnable);
                    pageLoadStarted = false;
                    if(lastOverRideCheckUrl.equals("") || lastOverRideCheckUrl.equals(url)) {
                        if(loadFailed) {
                            showPopupRetryAlert();
                        } else if(requestTimedOut) {
                            showPopupRetryAlert();
                        } else {
                            if(!didVerifyPageLoad) {
                                showPopupRetryAlert();
                            }
                        }
                    }
                    requestTimedOut = false;


                }

            }

            // Dispatches messages only while the page currently shown is on cmtDomain. The default
            // handling still runs for every resource.
            @Override
            public void onLoadResource(WebView view, String url) {
                if (url.startsWith(MSG_FOR_APP_URL_PATTERN) && isCmtUrl(view.getUrl())) {
                    handle_msg_for_app(url);
                }
                super.onLoadResource(view, url);
            }

            // For requests with a last path segment, asks WebviewResourceMappingHelper for a
            // mapped name and checks the extension. Only the bundled jQuery asset is served
            // locally. If reading it throws IOException, a background download is scheduled and
            // the request falls through to the network.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                // check to see if jquery can be loaded from assets, otherwise, download file
                if (!TextUtils.isEmpty(request.getUrl().getLastPathSegment())) {
                    WebviewResourceMappingHelper webviewResourceMappingHelper = WebviewResourceMappingHelper.getInstance();
                    String staticResourceName = webviewResourceMappingHelper.getFilePath(request.getUrl());
                    String fileExt = webviewResourceMappingHelper.getFileExt(request.getUrl().getLastPathSegment());
                    if (!TextUtils.isEmpty(staticResourceName) && webviewResourceMappingHelper.isOverridableExtensions(fileExt)) {

                        String mimeType = webviewResourceMappingHelper.getMimeType(fileExt);
                        try {
                            if(staticResourceName.equals(webviewResourceMappingHelper.getJQueryAssetName())) {

                                return webviewResourceMappingHelper.getWebResourceResponseFromAsset(getContext(), staticResourceName, mimeType, "UTF-8");

                            }

                        } catch (IOException ex) {
                            downloadStaticFile(request.getUrl().toString(),staticResourceName);
                            ex.printStackTrace();
                            return super.shouldInterceptRequest(view,request);
                        }
                    }
                }
                return super.shouldInterceptRequest(view,request);
            }

        });

        webView.setWebChromeClient(new WebChromeClient(){
            // Left empty because the progress bar is driven by start_progress_bar and
            // stop_progress_bar messages from the page.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            // This is not an override; older WebView versions look it up by name. It opens the
            // chooser without any permission check.
            public void openFileChooser( ValueCallback< Uri > uploadMsg, String acceptType, String capture) {
                uriCallback = uploadMsg;
                openFileChooserInternal(OLD_FILECHOOSER_REQUEST_CODE);
            }

            // Keeps the callback, then asks for missing permissions, and
            // onRequestPermissionsResult continues from there; otherwise it opens the chooser at
            // once. Returning true tells the WebView that this code will answer the callback.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uriArrayCallback = filePathCallback;

                // request permissions if needed (otherwise, just open)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, MY_PERMISSIONS_REQUEST_33_PLUS);
                    } else {
                        openFileChooserInternal(NEW_FILECHOOSER_REQUEST_CODE);
                    }
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_PRE_33);
                    } else {
                        openFileChooserInternal(NEW_FILECHOOSER_REQUEST_CODE);
                    }
                } else {
                    openFileChooserInternal(NEW_FILECHOOSER_REQUEST_CODE);
                }
                return(true);
            }
        });

        // Enable javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be on for page messages and insertJS to work. Cookies, including
        // third-party cookies on Lollipop and above, keep the site session inside the WebView.
        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccess(true);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Without saved state it loads a pending deep link or the start page. With saved state it
        // restores history, and the splash stays visible only if no page ever reported ready.
        if(webViewStateBundle == null) {
            if(mainActivity.getCmtDeepLink() == null) {
                loadStartPage();
            } else {
                loadDeepLink(true, mainActivity.getCmtDeepLink());
            }
        } else {
            webView.restoreState(webViewStateBundle);
            if(completedFirstLoad) {
                initialLoadingImageView.setVisibility(View.GONE);
            }
        }


        return view;
    }

    /**
     * Compares scheme and host without regard to case and ignores path and query. A plain http URL
     * or another subdomain does not match, and null or host-less input gives false.
     */
    private boolean isCmtUrl(String url) {
        if(url == null) {
            return false;
        }
        Uri cmtUri = Uri.parse(cmtDomain);
        Uri theUri = Uri.parse(url);
        return cmtUri.getScheme().equalsIgnoreCase(theUri.getScheme() == null ? "" : theUri.getScheme())
                && cmtUri.getHost().equalsIgnoreCase(theUri.getHost() == null ? "" : theUri.getHost());
    }

    /**
     * Exact, case-sensitive comparison of Build.MANUFACTURER with the fixed string.
     */
    public Boolean is_amazon() {
        String mnf = Build.MANUFACTURER;
        if(mnf.equals("Amazon")) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns "?is_app=<version>&app_id=<id>&ak=<key>", with stored values appended as they are
     * and empty when missing.
     */
    public String getLoadingAppParams() {
        String loadParamStr = "";
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String appVersion = "4.1.8";
        String app_id = sharedPref.getString("app_id", "");
        loadParamStr += "?is_app=" + appVersion + "&app_id=" + app_id;

        String ak = sharedPref.getString("ak", "");
        loadParamStr += "&ak=" + ak;
        return(loadParamStr);
    }

    /**
     * Saves history into the field bundle, which is created once and reused, so onCreateView can
     * restore it when the view comes back.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webViewStateBundle == null) {
            webViewStateBundle = new Bundle();
        }
        WebView tmpWebView = getView().findViewById(R.id.cmtWebView);
        tmpWebView.saveState(webViewStateBundle);
    }

    /**
     * When the fragment becomes visible and the host holds a handoff URL, it loads that URL and
     * clears it so it loads only once; onPageStarted arms the timeout. Otherwise it tells the page
     * the user came back from the browser view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(mainActivity != null && isVisibleToUser && mainActivity.getHandoffUrl() != null) {
            setProgressBarVisibility(true);
            webView.loadUrl(mainActivity.getHandoffUrl());

            mainActivity.setHandoffUrl(null);

        } else if(isVisibleToUser && webView != null) {
             insertJS("msg_from_app('to_cmt_from_browser');");

        }
    }

    /**
     * Skips the first resume. Later resumes retry through the dialog's button if the retry dialog
     * is showing, else open a pending deep link, else tell the page the app resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!isFirstOpen) {
            if(networkAlertDialog != null && networkAlertDialog.isShowing()) {
                networkAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if(mainActivity.getCmtDeepLink() != null) {
                loadDeepLink(false, mainActivity.getCmtDeepLink());
            } else if(webView != null) {
                insertJS("msg_from_app('resume');");
            }

        } else {
            isFirstOpen = false;
        }
    }

    /**
     * Shows the bar in place of its placeholder, or the other way round. On show, a 20-second
     * timer ticks every 60 ms, adding 2 to a count that starts at 10 and is shown modulo 95: 12,
     * 14 … 94, then 1, 3. Hiding cancels the most recent timer.
     */
    private void setProgressBarVisibility(final boolean newVisibility) {

        if(mProgressBar != null && mProgressBarPlaceholder != null) {
            if (newVisibility) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBarPlaceholder.setVisibility(View.GONE);

                progressTimer = new CountDownTimer(20000, 60) {
                    final int tick = 2;
                    int completed = 10;
                    @Override
                    public void onTick(long millisUntilFinished) {
                        completed += tick;
                        mProgressBar.setProgress(completed % 95);
                    }
                    @Override
                    public void onFinish() {
                    }
                }.start();
            } else {
                if(progressTimer != null) {
                    progressTimer.cancel();
                }
                mProgressBar.setVisibility(View.GONE);
                mProgressBarPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Success sends status "1" with the access token. Cancel and error send "0" with an empty
     * token. Each result goes to the page's login or signup function according to fb_way.
     */
    private void fbInitialization(View view){


        // Initialize Facebook Login button
        callbackManager = CallbackManager.Factory.create();

        loginButton = view.findViewById(R.id.login_button);
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e(TAG, "onSuccess:");

                // pass the token to the web page
                if(fb_way == 0){

                    //GOTO Login way

                    sendTokenDataLoginToWeb("1",loginResult.getAccessToken().getToken());

                }
                else{

                    //GOTO Sign Up way

                    sendTokenDataSignupToWeb("1",loginResult.getAccessToken().getToken());
                }


            }

            @Override
            public void onCancel() {
                Log.e(TAG, "onCancel:");

                if(fb_way == 0){

                    //GOTO Login way

                    sendTokenDataLoginToWeb("0","");

                }
                else{

                    //GOTO Sign Up way

                    sendTokenDataSignupToWeb("0","");
                }

            }

            @Override
            public void onError(FacebookException exception) {
                if(fb_way == 0){

                    //GOTO Login way

                    sendTokenDataLoginToWeb("0","");

                }
                else{

                    //GOTO Sign Up way

                    sendTokenDataSignupToWeb("0","");
                }
                Log.e(TAG, "error:");

            }
        });
    }

    private void sendTokenDataLoginToWeb(String status,String token){
        // Builds a call such as fb_login_return('1','<token>') and runs it in the page.
        String fb_data = "fb_login_return('"+status+"','"+token+"');";
        insertJS(fb_data);
    }
    private void sendTokenDataSignupToWeb(String status,String token){
        String fb_data = "fb_signup_return('"+status+"','"+token+"');";
        insertJS(fb_data);
    }

    //time to wait between initial request received and cancelling request
    //set in ms
    private void setPageLoadStartingTimer(String url) {
        // Replaces any pending timeout, so only the latest start counts, with 15 s measured from
        // it. It also clears loadFailed and the override marker for the new load.
        timedOutHandler.removeCallbacks(timedOutRunnable);
        timedOutHandler.postDelayed(timedOutRunnable, timeOutMS);
        urlThatIsLoading = url;
        if(!pageLoadStarted) {
            originalUrlThatIsLoading = url;
        }
        pageLoadStarted = true;
        loadFailed = false;
        lastOverRideCheckUrl = "";

    }
    /**
     * Appends the deep link's scheme-specific part, minus its first character, to cmtDomain. For
     * example "//additem/x" becomes "/additem/x". Launch links also carry the app parameters, and
     * every link gets dl=1. The host's link is cleared afterwards so it is handled once.
     */
    private void loadDeepLink(boolean fromLaunch, Uri theDeepLink) {

        if(getActivity() == null) {
            return;
        }
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        if(sharedPref != null) {
            String deepLinkURLStr = cmtDomain + theDeepLink.getSchemeSpecificPart().substring(1);

            Uri.Builder builder = Uri.parse(deepLinkURLStr).buildUpon();
            if(fromLaunch) {
                String appVersion = "4.1.8";
                String app_id = sharedPref.getString("app_id", "");
                builder.appendQueryParameter("is_app", appVersion).appendQueryParameter("app_id", app_id);

                String ak = sharedPref.getString("ak", "");
                builder.appendQueryParameter("ak", ak);
            }
            builder.appendQueryParameter("dl", "1");

            deepLinkURLStr = builder.toString();
            // When the app is already running, an additem link asks the page to open its add-item
            // menu instead of navigating.
            if(!fromLaunch && webView != null && deepLinkURLStr.contains(cmtDomain + "/additem/")) {
                insertJS("msg_from_app('additemmenu');");
            } else {
                setPageLoadStartingTimer(builder.toString());
                webView.loadUrl(builder.toString());
            }
            mainActivity.setCmtDeepLink(null);
        }
    }

    /**
     * Queues a one-time LoadFiles job with the URL and file name. The job runs only while the
     * device is connected and charging.
     */
    private void downloadStaticFile(String url,String fileName) {

        //download file
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(true)
                .build();

        Data myInput = new Data.Builder()
                .putString("url",url)
                .putString("fileName",fileName)
                .build();

        OneTimeWorkRequest loadFilesRequest =
                new OneTimeWorkRequest.Builder(LoadFiles.class)
                        .setConstraints(constraints)
                        .setInputData(myInput)
                        .build();
        WorkManager.getInstance().enqueue(loadFilesRequest);
    }

    /**
     * Passes the back press to the page, but only while the fragment is visible and has a WebView.
     */
    public void onBackPressed() {
        if(this.isVisible() && webView != null) {
            insertJS("msg_from_app('backbutton_pressed');");
        }
    }

    /**
     * Returns false only before onCreateView has created the WebView.
     */
    public boolean isBackAvailable() {
        boolean rv = true;

        if(webView == null) {
            rv = false;
        }

        return(rv);
    }
}
