/*
 * Runs an in-app web browser: a WebView with an address/search bar, a suggestion list, back and
 * forward buttons, and an add button that runs an injected script in the current page. Page
 * scripts call back through a JavaScript bridge; the fragment then posts that page data, plus a
 * stored user key and device flags, to a server with Volley and passes the reply back into the
 * page as a JavaScript call. The WebViewClient callbacks share a set of per-load flags. These
 * decide what the search box shows, when a typed URL falls back to a web search, and when the page
 * is replaced by an error message. The host activity must implement BrowserViewFragmentListener.
 * It supplies one-shot shared and handoff URLs, which onResume and setUserVisibleHint consume.
 * WebView state is saved into a bundle in onDestroyView and restored by the next onCreateView.
 */
package com.melrelio.copymethat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserViewFragment extends Fragment implements SuggestionAdapter.OnSuggestionClickedListener {
    /**
     * Start page, also used as a "no real page" marker: loading it empties the search box and
     * disables the add button, and shouldOverrideUrlLoading never hands it off to the site view.
     */
    private static final String browserViewFirstUrl = "https://www.recipebox.example/app_internet_startpage/";
    /**
     * Links containing this prefix (other than the start page) are handed to the host's site view;
     * it also prefixes the Referer built in setUserVisibleHint for https handoffs.
     */
    private static final String cmtDomain = "https://www.recipebox.example";
    private static final String cmtDomainInsecure = "http://www.recipebox.example";
    /**
     * Endpoint that receives the page data POSTed by sendPageInfoToServer.
     */
    private static final String buttonServerUrl = "https://button.recipebox.example/button/";
    private String button_code = AppConstant.button_code;
    private String share_info_code = AppConstant.share_info_code;
    /**
     * The "javascript:" prefix makes loadUrl run the code inside the current page instead of
     * navigating away from it.
     */
    private String buttonScript = "javascript:" + button_code;
    private String shareInfoScript = "javascript:" + share_info_code;
    /**
     * Assigned in onAttach; every shared/handoff URL and the switch to the site view go through
     * it.
     */
    BrowserViewFragmentListener browserListener;
    WebView webView;
    private ProgressBar mProgressBar;
    Activity mActivity;
    RequestQueue queue;
    ImageButton backButton;
    ImageButton forwardButton;
    ImageButton cmtAddButton;
    Button searchCancelButton;
    SearchView browserSearchView;
    ListView lvSuggestions;
    SuggestionAdapter suggestionAdapter;
    /**
     * Stays null until onDestroyView first saves into it; once non-null, onCreateView restores
     * this history instead of loading the start page.
     */
    Bundle webViewStateBundle;
    // Flags needed to handle going back from an onbarded web search
    boolean isLoadingUrlFromSearch = false;
    /**
     * Set by loadGoogleSearch and cleared in onPageFinished; while set, onPageStarted leaves the
     * typed query in the search box instead of showing the result URL.
     */
    boolean isLoadingGoogle = false;
    /**
     * Text typed as a URL, kept so a failed or intercepted load can be retried as a web search for
     * the same text.
     */
    String searchQuery = "";
    String lastSearchQuery = ""; // The last successful search query (used when search is canceled)
    /**
     * Reset in onPageStarted and set only by onReceivedError for the main URL, so onPageFinished
     * sees failures of the current load only.
     */
    boolean pageLoadFailed = false;
    String urlThatIsLoading = ""; // The URL of the page that is in the process of loading (can change if there are redirects)
    boolean pageLoadStarted = false; // Set when a page load starts, so that onPageFinished handles each load only once
    boolean isSearchFocused = false; // Set to true when search view is focused

    boolean currentPageIsFromShare = false; // Set when loading a page from a share, reset when a new page is loaded
    /**
     * One-shot URL shown in the search box by onProgressChanged, which then sets it back to null.
     */
    String quickShowUrl = null; // used to display url while page itself loads

    /**
     * Used only to pick the wording of error messages; a missing connectivity service or no active
     * network both count as offline.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr != null) {
            NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Flattens the top-level keys of the page JSON into POST parameters; getString turns numbers
     * and booleans into text, e.g. {"title":"Soup","n":2} gives title=Soup and n=2. Keys read
     * before a parse error are kept. The fixed keys are put afterwards, so they replace any page
     * key with the same name. This needs the fragment to still be attached, because it reads the
     * activity's preferences.
     */
    public Map<String,String> getPostParamsFromJSON(String pageInfoJson) {
        Map<String, String> postParams = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(pageInfoJson);
            Iterator<String> keys = jsonObject.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                postParams.put(key, value);
            }
        } catch(Exception e) {
            // Couldn't parse the page data --> keep whatever was read so far
        }
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        String copyKey = preferences.getString("user_copy_key", "");
        postParams.put("user_copy_key", copyKey);
        postParams.put("appbrowsernative", "1");
        // is_amazon adds a device flag so the server can tell that device type apart.
        if(is_amazon())
        {
            postParams.put("amazon","1");
        }
        // Reports a shared page only for the page loaded from the share; onPageFinished clears the
        // flag on every other finished load.
        if(getCurrentPageIsFromShare()){
            postParams.put("android_from_share","1");
        }
        return postParams;
    }
    /**
     * Called from the JavaScript bridge. The request queue is created on first use. Parameters are
     * built in getParams, so the stored key and the share flag are read when Volley builds the
     * body, not when this method is called.
     */
    public void sendPageInfoToServer(String pageInfoAsJSONStr) {
        if(queue == null) {
            queue = Volley.newRequestQueue(BrowserViewFragment.this.getContext());
        }
        StringRequest buttonServerResponseRequest = new StringRequest(Request.Method.POST, buttonServerUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers listener callbacks on the main thread, which is where
                        // webView.loadUrl must run.
                        sendServerResponseToWebpage(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are also sent to the page, as readable text, so the page always
                        // gets a reply; connectivity decides which message is sent.
                        String errorMsg;
                        if(! isNetworkAvailable(BrowserViewFragment.this.getContext())) {
                            errorMsg = "It looks like you are not connected to the internet. Please connect and try again.";
                        } else {
                            errorMsg = "We are sorry. An error occurred.";
                        }
                        sendServerResponseToWebpage(errorMsg);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                return getPostParamsFromJSON(pageInfoAsJSONStr);
            }
        };
        // 7.5 s timeout with zero retries, so a slow server never receives the same POST twice.
        buttonServerResponseRequest.setRetryPolicy(new DefaultRetryPolicy(
                7500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(buttonServerResponseRequest);

    }

    public void sendServerResponseToWebpage(final String response) {
        // Wraps the reply in a self-invoking function that calls the page's
        // cmtDisplayServerResponse, e.g. a reply of ok "x" becomes cmtDisplayServerResponse("ok
        // \"x\"").
        String scriptStr = "javascript:(function(){cmtDisplayServerResponse(" + toJsStringLiteral(response) + ");})();";
        webView.loadUrl(scriptStr);
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }


    class JsObject {
        @JavascriptInterface
        public void webpageToNative(String pageInfoAsJSONStr) {
            sendPageInfoToServer(pageInfoAsJSONStr);
        }
    }

    public void showToast(String message) {
    }


    /**
     * Casts the host once on attach, so later callbacks can use browserListener directly; a host
     * without the interface fails here, with its own toString as the message.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            browserListener = (BrowserViewFragmentListener) context;
        } catch (ClassCastException castException) {
            // The activity does not implement the listener.
            throw new ClassCastException(context.toString());
        }
    }

    /**
     * Called from onPageFinished after a shared page loads, so the share script runs against the
     * finished document.
     */
    public void injectShareCopyMsg(){
        webView.loadUrl(shareInfoScript);
    }
    public void setCurrentPageIsFromShare(boolean truth) {
        currentPageIsFromShare = truth;
    }
    public boolean getCurrentPageIsFromShare() {
        return currentPageIsFromShare;
    }

    /**
     * The query is URL-encoded, e.g. "apple pie" becomes q=apple+pie. stopLoading comes first and
     * isLoadingGoogle is set before loadUrl, so onPageStarted for this load keeps the query text
     * instead of showing the result URL. lastSearchQuery lets the cancel button restore this
     * query.
     */
    public void loadGoogleSearch(String searchQuery) {
        String googleUrl = "https://encrypted.google.com/search?q=" + URLEncoder.encode(searchQuery);
        browserSearchView.setQuery(searchQuery, false);
        webView.stopLoading();
        isLoadingGoogle = true;
        lastSearchQuery = searchQuery;
        webView.loadUrl(googleUrl);
    }


    public void resetKeyboard() {
    }

    @Override
    public void onSuggestionClick(String action, int position, String _search) {
        if(action.equalsIgnoreCase("delete")){
            SuggestionService.deleteSuggestionFromList(mActivity, position, _search);
            if(browserSearchView.getQuery().toString().length()>0){
                onSetSearchSuggestions();
                suggestionAdapter.getFilter().filter(browserSearchView.getQuery().toString());
                new FetchGoogleSuggestionsTask().execute(browserSearchView.getQuery().toString());
            }
            else{
                onSetSearchSuggestions();
            }
        }

        else if(action.equalsIgnoreCase("search")) {
            String searchTerm = _search.trim();
            webView.stopLoading();
            browserSearchView.clearFocus();
            browserSearchView.setQuery(searchTerm, false);
            SuggestionService.checkAndUpdateSearchTerm(mActivity, searchTerm, position);
            if (searchTerm.matches("[^ ]*[.][^ ]*")) {  // Assume that if the search term includes a period then it is intended as a URL
                // E.g. "recipes.example" and "a.b/c" count as URLs; "apple pie.com" does not (it
                // has a space) and "pie" does not (no period).
                isLoadingUrlFromSearch = true;
                searchQuery = searchTerm;
                String urlToLoad = searchTerm;
                // prepend http:// if no scheme is present
                if (!searchTerm.matches("^http(s)?://.*")) {
                    urlToLoad = "http://" + searchTerm;
                }
                webView.loadUrl(urlToLoad);
            } else {
                loadGoogleSearch(searchTerm);
            }
        }
    }

    /**
     * Fetches remote suggestions for one query: the network call runs on a background thread, and
     * onPostExecute applies the result on the UI thread. A new task is started for each text
     * change while the box has focus.
     */
    class FetchGoogleSuggestionsTask extends AsyncTask<String, Void, String> {
        public static final String REQUEST_METHOD = "GET";
        public static final int READ_TIMEOUT = 15000;
        public static final int CONNECTION_TIMEOUT = 15000;

        @Override
        protected String doInBackground(String... params) {
            // The query is URL-encoded and appended to a fixed query URL from AppConstant.
            String stringUrl = AppConstant.URL_SUGGESTION_QUERY + URLEncoder.encode(params[0]);
            String result;
            String inputLine;
            HttpURLConnection connection = null;
            try {
                //Create a URL object holding our url
                URL myUrl = new URL(stringUrl);
                //Create a connection
                connection = (HttpURLConnection)
                        myUrl.openConnection();
                //Set methods and timeouts
                connection.setRequestMethod(REQUEST_METHOD);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.connect();
                InputStreamReader streamReader = new
                        InputStreamReader(connection.getInputStream());
                //Create a new buffered reader and String Builder
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                //Check if the line we are reading is not null
                while((inputLine = reader.readLine()) != null){
                    stringBuilder.append(inputLine);
                }
                //Close our InputStream and Buffered reader
                reader.close();
                streamReader.close();
                //Set our result equal to our stringBuilder
                result = stringBuilder.toString();
            } catch(Throwable e){
                e.printStackTrace();
                result = null;
            } finally {
                // Runs on both success and failure, so the connection is always released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Null or empty results leave the current suggestions unchanged.
            if(result != null && !result.isEmpty()) {
                try {
                    JSONArray entireResultArray = new JSONArray(result);
                    if(entireResultArray.length() > 1) { // expect result array to have at least 2 items (entered term, suggested term list)
                        // E.g. ["pie",["pie crust","pie recipe"]] yields two entries, both flagged
                        // isGoogleSuggestion.
                        JSONArray suggestions = entireResultArray.getJSONArray(1);
                        List<SearchHistory> searchHistoryList = new ArrayList<>();
                        for (int i = 0; i < suggestions.length(); i++) {
                            SearchHistory searchHistory = new SearchHistory();
                            searchHistory.searchTerm = suggestions.getString(i);
                            searchHistory.isGoogleSuggestion = true;
                            searchHistoryList.add(searchHistory);
                        }
                        // An empty suggestion list keeps what the adapter already shows, so local
                        // history is not wiped.
                        if(searchHistoryList.size() > 0) {
                            suggestionAdapter.setSuggestions(searchHistoryList);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_view_fragment, container, false);
        {
            webView = view.findViewById(R.id.browser_web_view);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mProgressBar = view.findViewById(R.id.browser_progress_bar);
            mActivity = getActivity();
            backButton = view.findViewById(R.id.back_button);
            forwardButton = view.findViewById(R.id.forward_button);
            cmtAddButton = view.findViewById(R.id.cmt_add_button);
            searchCancelButton = view.findViewById(R.id.search_canel_button);
            browserSearchView = view.findViewById(R.id.browser_search_view);
            lvSuggestions = view.findViewById(R.id.lvSuggestions);
            suggestionAdapter = new SuggestionAdapter(mActivity);
            suggestionAdapter.setOnSuggestionClickedListener(this);
            SuggestionService.onCheckSearchTermsCount(mActivity);

            webView.setWebViewClient(new WebViewClient() {
                // This client has its own request queue, separate from the fragment's queue field.
                RequestQueue queue = Volley.newRequestQueue(BrowserViewFragment.this.getContext());
                @SuppressWarnings("deprecation")
                public void insertJS(String jsStr) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(jsStr, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
                    }
                }

                public void setBrowserSearchBox(String url) {
                    String searchBoxText = url.replaceAll("^https?://","");
                    browserSearchView.setQuery(searchBoxText, false);
                }

                // Overwrites the current document with a message and a "Try again" link to the
                // failed URL; connectivity picks the text. The HTML uses only single quotes, so it
                // can sit inside the double-quoted JavaScript string.
                public void replacePageWithErrorMsg(String errorUrl) {
                    String jsPageErrorMsg;
                    String errorHtml;
                    if(!isNetworkAvailable(BrowserViewFragment.this.getContext())) {
                        errorHtml = "<body><div><div style='margin-top:20px;margin-left:20px;'>It looks like you're not connected to the internet. Please connect and try again.</div><div style='margin-left:20px;'><a href='" + errorUrl + "'>Try&nbsp;again</a></div></div></body>";
                    } else {
                        errorHtml = "<body><div><div style='margin-top:20px;margin-left:20px;'>This page could not be loaded.</div><div style='margin-left:20px;'><a href='" + errorUrl + "'>Try&nbsp;again</a></div></div></body>";
                    }
                    jsPageErrorMsg = "try{document.documentElement.innerHTML = \"" + errorHtml + "\";}" +
                            "catch(e){setTimeout(function(){ document.documentElement.innerHTML = \"" + errorHtml + "\"; }, 200);}"; // in case page hasn't loaded properly
                    insertJS(jsPageErrorMsg);
                }

                // Dims a button to 0.3 alpha when there is no history in that direction; the
                // button stays clickable, and its click handler checks canGoBack/canGoForward
                // itself.
                public void setBackForwardButtons(WebView view) {
                    if(view.canGoBack()) {
                        backButton.setAlpha(1.0f);
                    } else {
                        backButton.setAlpha(0.3f);
                    }
                    if(view.canGoForward()) {
                        forwardButton.setAlpha(1.0f);
                    } else {
                        forwardButton.setAlpha(0.3f);
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains("searchassist.verizon") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Need to handle different behavior for onbarded devices
                        if(isLoadingUrlFromSearch) {
                            loadGoogleSearch(searchQuery);
                        } else {
                            replacePageWithErrorMsg(urlThatIsLoading);
                        }
                        return true; // This prevents the URL from being loaded
                    }
                    // if the link goes into a full site page, instead open it in the site view so that the user experiences a normal web browser
                    else if (url.contains(cmtDomain) && !url.contains(browserViewFirstUrl)) {
                        browserListener.setHandoffUrl(url);
                        browserListener.switchToCMTView();
                        return true;
                    }

                    if (url.matches("http.*")) {
                        return false;
                    } else {
                        return true;
                    }
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    pageLoadFailed = false; // Reset this flag in preparation for the next page load
                    urlThatIsLoading = url;
                    pageLoadStarted = true;
                    if(! isLoadingGoogle && ! isLoadingUrlFromSearch && ! urlThatIsLoading.equals(browserViewFirstUrl) ) {
                        setBrowserSearchBox(urlThatIsLoading);
                    }
                    if (urlThatIsLoading.equals(browserViewFirstUrl)) {
                        setBrowserSearchBox("");
                        cmtAddButton.setAlpha(0.3f);
                        cmtAddButton.setEnabled(false);
                    } else {
                        cmtAddButton.setAlpha(1.0f);
                        cmtAddButton.setEnabled(true);
                    }
                }
                @Override
                public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error){
                    Log.d("webView","onreceivederror: ");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // This method will be triggered when error occurs
                        if(urlThatIsLoading.equals(request.getUrl().toString())) { // Only respond to changes in the url that was explicitly loaded (ex. ignore redirects)
                            pageLoadFailed = true;
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if(pageLoadStarted) {
                        setCurrentPageIsFromShare(false);
                        if(!isLoadingGoogle){
                        // Non-search loads record their URL, so cancel restores it; search loads
                        // keep the query set in loadGoogleSearch.
                        lastSearchQuery = urlThatIsLoading;
                        }
                        pageLoadStarted = false;
                        isLoadingGoogle = false;
                        // Skips refreshing the buttons only for a failed typed URL, because it is
                        // about to be replaced by a search load.
                        if(! isLoadingUrlFromSearch || ! pageLoadFailed) {
                            setBackForwardButtons(view);
                        }

                        if(isLoadingUrlFromSearch) {
                            isLoadingUrlFromSearch = false;
                            if(pageLoadFailed) {
                                loadGoogleSearch(searchQuery);
                            } else {
                                setBrowserSearchBox(urlThatIsLoading);
                            }
                        } else {
                            if (pageLoadFailed) {
                                if (url.matches("https://ad.doubleclick.net.*https://.*")) { // This is an ad redirect that failed -- instead just go to the final URL
                                    String[] components = url.split("https://");
                                    String finalUrl = "https://" + components[2];
                                    if(finalUrl.matches(".*[?]gclsrc[=].*")) { // Strip off some tracking params
                                        components = finalUrl.split("[?]gclsrc[=]");
                                        finalUrl = components[0];
                                    }
                                    webView.loadUrl(finalUrl);
                                }
                                else {
                                    replacePageWithErrorMsg(urlThatIsLoading);
                                }
                                // Clears the pending share after a failure, so a later successful
                                // load is not treated as the shared page.
                                browserListener.setSharedReceived(false);
                            } else if (browserListener.getSharedReceived()) {
                                browserListener.setSharedReceived(false);
                                setCurrentPageIsFromShare(true);
                                injectShareCopyMsg();
                            } else {
                                // If user enters browser by copy short cut, the back button work exactly same as browser
                                ((MainActivity)mActivity).setSharedGoBack(false);
                            }
                        }
                    }
                }
                @Override
                public void onLoadResource (WebView web, String u){
                    super.onLoadResource(web, u);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Hides the bar once loading is complete or when no load is armed, unless a
                    // quick-show URL is still waiting to be displayed.
                    if((quickShowUrl==null)&&(progress >= 100 || ! pageLoadStarted)) {
                        setProgressBarVisibility(false, 100);
                    } else {
                        setProgressBarVisibility(true, progress);
                        if(quickShowUrl!=null){
                            quickShowUrl = quickShowUrl.replaceAll("^https?://","");
                            browserSearchView.setQuery(quickShowUrl, false);
                            // The SearchView's inner text field is looked up by the platform id
                            // search_src_text so the cursor can be placed.
                            int id = browserSearchView.getContext()
                                    .getResources()
                                    .getIdentifier("android:id/search_src_text", null, null);
                            EditText editText = browserSearchView.findViewById(id);
                            if (quickShowUrl.matches("www[.].*"))
                                editText.setSelection(4);
                            else
                                editText.setSelection(0);
                            quickShowUrl=null;
                        }
                    }
                }
            });
            //setting settings for multiple page webView
            webView.getSettings().setJavaScriptEnabled(true);
            // Added before the first loadUrl below, so the first page can already reach the
            // bridge; the name must match what injected scripts call.
            webView.addJavascriptInterface(new JsObject(),"webNativeMessaging");
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setDomStorageEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Third-party cookies are refused; first-party cookies are accepted by the line
                // above.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets https pages load some http content instead of blocking
                // all of it.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            // With no saved state and no pending share, the start page is loaded. With a pending
            // share and no saved state, nothing loads here; onResume loads the shared URL.
            if (webViewStateBundle == null && !browserListener.getSharedReceived()) {
                webView.loadUrl(browserViewFirstUrl);
            } else if (webViewStateBundle != null) {
                webView.restoreState(webViewStateBundle);
            }

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            });
            cmtAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops any load in progress, so the script runs against the page as it
                    // currently is.
                    webView.stopLoading();
                    webView.loadUrl(buttonScript);
                }
            });
            searchCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores the last successful query or URL; for the start page the box is
                    // emptied. Clearing focus fires the focus listener, which collapses the search
                    // view.
                    if(lastSearchQuery.equalsIgnoreCase(browserViewFirstUrl)) {
                        browserSearchView.clearFocus();
                        browserSearchView.setQuery("", false);
                    }
                    else{
                        browserSearchView.clearFocus();
                        browserSearchView.setQuery(lastSearchQuery, false);
                    }
                }
            });
            browserSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String _search) { // User hit the search icon in the keyboard or clicked the magnifying glass next to the search box
                    String searchTerm = _search.trim();
                    webView.stopLoading();
                    SuggestionService.checkAndUpdateSearchTerm(mActivity, searchTerm, 0);
                    if (searchTerm.matches("[^ ]*[.][^ ]*")) {  // Assume that if the search term includes a period then it is intended as a URL
                        isLoadingUrlFromSearch = true;
                        searchQuery = searchTerm;
                        String urlToLoad = searchTerm;
                        // prepend http:// if no scheme is present
                        if (!searchTerm.matches("^http(s)?://.*")) {
                            urlToLoad = "http://" + searchTerm;
                        }
                        webView.loadUrl(urlToLoad);
                    } else {
                        loadGoogleSearch(searchTerm);
                    }
                    browserSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) { // Do something when the query text changes
                    // Acts only while the box has focus, so the setQuery calls made during page
                    // loads do not open suggestions or start network fetches.
                    if(isSearchFocused){
                        if(newText.length()> 0) {
                            suggestionAdapter.getFilter().filter(newText);
                            new FetchGoogleSuggestionsTask().execute(newText);
                        }
                        else if(newText.length() == 0){
                            onSetSearchSuggestions();
                        }
                    }
                    return true;
                }
            });
            browserSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Gaining focus expands the bar, shows the keyboard and fills the list
                    // (filtered history plus remote suggestions, or full history when the box is
                    // empty); losing focus collapses it again.
                    if (hasFocus) {
                        isSearchFocused = true;
                        onExpandSearchView();
                        showKeyboard(view.findFocus());
                        if(browserSearchView.getQuery().toString().length()>0){
                            onSetSearchSuggestions();
                            suggestionAdapter.getFilter().filter(browserSearchView.getQuery().toString());
                            new FetchGoogleSuggestionsTask().execute(browserSearchView.getQuery().toString());
                        }
                        else{
                            onSetSearchSuggestions();
                        }
                    }
                    else {
                        isSearchFocused = false;
                        onCollapseSearchView();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending deep link takes priority over a pending share; each is consumed once.
        if (getActivity() != null) {
            Uri browserDeepLink = ((MainActivity) getActivity()).getBrowserDeepLink();
            if (browserDeepLink != null) {
                // The scheme-specific part starts with "//", so drop it to get the target URL
                String targetUrl = browserDeepLink.getSchemeSpecificPart().substring(2);
                if (targetUrl.matches("^http(s)?://.*")) { // Only web pages; other schemes would run with the page bridge
                    Uri.Builder builder = Uri.parse(targetUrl).buildUpon()
                            .appendQueryParameter("cmtref", "");
                    webView.loadUrl(builder.toString());
                }
                ((MainActivity) mActivity).setBrowserDeepLink(null);
            } else if (browserListener.getSharedReceived() && browserListener.getSharedUrl() != null) {
                // Only the shared URL is cleared here; the shared-received flag stays set until
                // onPageFinished handles the share.
                webView.loadUrl(browserListener.getSharedUrl());
                quickShowUrl = browserListener.getSharedUrl(); // For quickshow of url in address bar
                browserListener.setSharedUrl(null);
            }
        }
    }

    //Check from device is amazon device or not
    public Boolean is_amazon() {
        // Exact, case-sensitive comparison with Build.MANUFACTURER; the result adds a POST
        // parameter in getPostParamsFromJSON.
        return (Build.MANUFACTURER.equals("Amazon")) ? true : false;
    }
    /**
     * Reattaches the adapter each time, because onCollapseSearchView sets the list's adapter to
     * null.
     */
    public void onSetSearchSuggestions() {
        List<SearchHistory> searchHistories = SuggestionService.getSearchHistoryFromPreference(mActivity);
        suggestionAdapter.setData(searchHistories);
        lvSuggestions.setAdapter(suggestionAdapter);
    }
    public void onExpandSearchView() {
        // Buttons are shrunk to zero size instead of removed, so RelativeLayout rules that refer
        // to them still resolve.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        params.width = 0;
        params.height = 0;
        backButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) forwardButton.getLayoutParams();
        params.width = 0;
        params.height = 0;
        forwardButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) cmtAddButton.getLayoutParams();
        params.width = 0;
        params.height = 0;
        cmtAddButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) searchCancelButton.getLayoutParams();
        // Sizes are in dp scaled by density, e.g. at density 2.0 the cancel button becomes 120 x
        // 100 px and the search view's right margin 150 px.
        params.width = (int) (60 * getResources().getDisplayMetrics().density);
        params.height = (int) (50 * getResources().getDisplayMetrics().density);
        searchCancelButton.setLayoutParams(params);
        searchCancelButton.setVisibility(View.VISIBLE);

        lvSuggestions.setVisibility(View.VISIBLE);
        params = (RelativeLayout.LayoutParams) browserSearchView.getLayoutParams();
        params.rightMargin = (int) (75 * getResources().getDisplayMetrics().density);
        browserSearchView.setLayoutParams(params);
    }
    public void onCollapseSearchView() {
        // Reverses onExpandSearchView: the buttons return to wrap_content, the cancel button
        // shrinks to zero and is hidden, and the search view gets a fixed width of 100 dp.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        backButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) forwardButton.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        forwardButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) cmtAddButton.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        cmtAddButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) searchCancelButton.getLayoutParams();
        params.width = 0;
        params.height = 0;
        searchCancelButton.setLayoutParams(params);
        searchCancelButton.setVisibility(View.GONE);

        // Detaching the adapter empties the list until onSetSearchSuggestions attaches it again.
        lvSuggestions.setAdapter(null);
        suggestionAdapter.notifyDataSetChanged();
        lvSuggestions.setVisibility(View.GONE);
        params = (RelativeLayout.LayoutParams) browserSearchView.getLayoutParams();
        params.width = (int) (100 * getResources().getDisplayMetrics().density);
        params.rightMargin = 0;
        browserSearchView.setLayoutParams(params);

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The same bundle is reused for every save, and the next onCreateView restores from it.
        if(webViewStateBundle == null) {
            webViewStateBundle = new Bundle();
        }
        WebView view = getView().findViewById(R.id.browser_web_view);
        view.saveState(webViewStateBundle);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if(browserListener != null && browserListener.getHandoffUrl() != null) {
                String handoffUrl = browserListener.getHandoffUrl();
                String copyKey = null; // for the referral link in the browser URL
                {
                    if (handoffUrl.contains("?cmtref=")) { // Need to perform handoff with a referrer
                        String[] components = handoffUrl.split("\\?cmtref=");
                        handoffUrl = components[0];
                        if(components.length == 1 || components[1].equals("/")) {
                            copyKey = "";
                        } else {
                            copyKey = components[1];
                        }
                        if (handoffUrl.contains("https://")) {
                            copyKey = cmtDomain + "/" + copyKey;
                        } else {
                            copyKey = cmtDomainInsecure + "/" + copyKey;
                        }
                    }
                }
                // The quick-show URL is set before loading, so onProgressChanged can show it while
                // the page loads.
                quickShowUrl = handoffUrl;// For quickshow of url in address bar
                browserListener.setHandoffUrl(null);
                if(copyKey == null) {
                    webView.loadUrl(handoffUrl);
                } else {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", copyKey);
                    webView.loadUrl(handoffUrl, extraHeaders);
                }
            }
        }
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the page below does not shift when the bar hides.
     */
    private void setProgressBarVisibility(boolean visibility, int progress) {
        if (mProgressBar != null) {
            if (visibility) {
                mProgressBar.setProgress(progress);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);

            }
        }
    }

    //show keyboard
    private void showKeyboard(View view) {
        // Skipped when the fragment is detached, because the input service comes from the
        // activity.
        if(isAdded() && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        }
    }

    public void onBackPressed() {
        /*
         * If fragment is visible and the web view has history, go back in the web view.
         * */
        if (isVisible()) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    public boolean isBackAvailable() {
        return webView != null && webView.canGoBack();
    }

    /**
     * The shared and handoff values are one-shot: the fragment clears each one through its setter
     * after using it.
     */
    public interface BrowserViewFragmentListener {
        public boolean getSharedReceived();
        public void setSharedReceived(boolean sharedReceived);
        public String getSharedUrl();
        public void setSharedUrl(String sharedUrl);
        public String getHandoffUrl();
        public void setHandoffUrl(String handoffUrl);
        public void switchToCMTView();
    }
}
