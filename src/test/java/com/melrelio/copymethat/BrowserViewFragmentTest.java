/*
 * Robolectric tests of the browser page: address bar and search, suggestions from saved history
 * and from a suggestion server, the back, forward and cancel buttons, the add button's round trip
 * through a button server, shares, load errors and history trimming. setUp starts a StubServer on
 * a free port, points the suggestion URL at it, holds AsyncTask work in suggestionTasks so a test
 * decides when server suggestions arrive, and stores a user id and copy key. open launches
 * MainActivity and swaps the fragment's Volley queue for one that redirects BUTTON_SERVER to the
 * stub. waitFor polls while idling the main looper, and the helpers read and write history and the
 * adapter's rows.
 */
package com.melrelio.copymethat;

import static com.melrelio.copymethat.CMTViewFragmentTest.request;
import static com.melrelio.copymethat.MainActivityTest.BROWSER_START;
import static com.melrelio.copymethat.MainActivityTest.lastUrl;
import static com.melrelio.copymethat.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** The browser's jobs, with the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class BrowserViewFragmentTest {
    /**
     * Never contacted: the HurlStack rewriter in open swaps this exact string for
     * stub.buttonUrl(); any other URL passes through unchanged.
     */
    static final String BUTTON_SERVER = "https://button.recipebox.example/button/";
    StubServer stub;
    final List<Runnable> suggestionTasks = new ArrayList<>();
    MainActivity activity;
    BrowserViewFragment browser;
    WebView webView;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start(0);
        // The field is static, so the change outlives the test; each setUp sets it again for its
        // own stub port.
        AppConstant.URL_SUGGESTION_QUERY = stub.suggestionUrl();
        // Server suggestion tasks are parked in the list instead of running, so history rows can
        // be checked first and suggestionTasks.forEach(Runnable::run) releases them later.
        ShadowPausedAsyncTask.overrideExecutor(suggestionTasks::add);
        // Written to the preferences file Activity.getPreferences uses for MainActivity; the copy
        // key shows up in the post params and the uid becomes the key in the search history file.
        prefs("MainActivity").edit().putString("uid", "U1").putString("user_copy_key", "C1").commit();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    void open(Intent intent) {
        activity = launch(intent);
        browser = activity.browserViewFragment;
        webView = browser.webView;
        client = shadowOf(webView).getWebViewClient();
        // The rewriter returns the URL unchanged unless it equals BUTTON_SERVER exactly.
        browser.queue = Volley.newRequestQueue(activity,
                new HurlStack(url -> url.equals(BUTTON_SERVER) ? stub.buttonUrl() : url));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds, idling the main looper each time so
        // posted callbacks and Volley deliveries run; the final assert fails the test if done
        // never turned true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    List<String> history() {
        // Terms come back in stored order, newest first.
        return SuggestionService.getSearchHistoryFromPreference(activity).stream()
                .map(h -> h.searchTerm).collect(Collectors.toList());
    }

    void saveHistory(String... terms) {
        List<SearchHistory> list = new ArrayList<>();
        for (String term : terms) {
            SearchHistory h = new SearchHistory();
            h.searchTerm = term;
            list.add(h);
        }
        SuggestionService.saveSearchHistoryToPreference(activity, list);
    }

    /**
     * Reads rows straight from the adapter, so it shows the last published filter result rather
     * than the saved history.
     */
    List<String> shown() {
        List<String> terms = new ArrayList<>();
        for (int i = 0; i < browser.suggestionAdapter.getCount(); i++) {
            terms.add(((SearchHistory) browser.suggestionAdapter.getItem(i)).searchTerm);
        }
        return terms;
    }

    /**
     * Replays the WebView callback order for one load: started, an optional error, finished;
     * request reports a main-frame GET.
     */
    void pageLoad(String url, boolean fails) {
        client.onPageStarted(webView, url, null);
        if (fails) {
            client.onReceivedError(webView, request(url), null);
        }
        client.onPageFinished(webView, url);
    }

    @Test
    public void addressAndSearchBar() {
        open(new Intent(Intent.ACTION_MAIN));
        browser.browserSearchView.setQuery("example.com/Recipe", true);
        assertEquals("http://example.com/Recipe", lastUrl(webView));
        browser.browserSearchView.setQuery("chicken soup", true);
        assertEquals("https://encrypted.google.com/search?q=chicken+soup", lastUrl(webView));
        // Re-entering a saved address in other case adds no entry: the lower-cased term moves to
        // the front, giving [example.com/recipe, chicken soup].
        browser.browserSearchView.setQuery("EXAMPLE.com/recipe", true);
        assertEquals(Arrays.asList("example.com/recipe", "chicken soup"), history());
        // History is stored under the user id key in the search_history file.
        assertTrue(prefs(AppConstant.FILE_PREFERENCE_NAME).contains("U1"));
    }

    @Test
    public void suggestionsFromHistoryThenServerAndTheirButtons() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        saveHistory("chicken soup", "sourdough bread", "tomato soup", "pasta");
        browser.browserSearchView.requestFocus();
        // Focus alone shows the suggestion list and the cancel button before anything is typed.
        assertEquals(View.VISIBLE, browser.lvSuggestions.getVisibility());
        assertEquals(View.VISIBLE, browser.searchCancelButton.getVisibility());
        browser.browserSearchView.setQuery("sou", false);
        // History rows arrive before any server task runs: the prefix match "sourdough bread"
        // leads, the two terms that only contain "sou" follow, and "pasta" is filtered out.
        waitFor(() -> shown().size() == 3);
        assertEquals(Arrays.asList("sourdough bread", "chicken soup", "tomato soup"), shown());
        // Releasing the held task appends the server's answers after the three history rows.
        suggestionTasks.forEach(Runnable::run);
        waitFor(() -> shown().size() > 3);
        assertEquals(Arrays.asList("souffle", "soup", "sourdough bread", "southern fried chicken"),
                shown().subList(3, shown().size()));

        // Server rows hide their delete button; row 1, "chicken soup", is a saved term, so its
        // button deletes it.
        View server = browser.suggestionAdapter.getView(3, null, browser.lvSuggestions);
        assertEquals(View.GONE, server.findViewById(R.id.btnDelete).getVisibility());
        View saved = browser.suggestionAdapter.getView(1, null, browser.lvSuggestions);
        // The term leaves storage at once and the list is filtered again, leaving the two
        // remaining matches.
        saved.findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("sourdough bread", "tomato soup", "pasta"), history());
        waitFor(() -> shown().equals(Arrays.asList("sourdough bread", "tomato soup")));

        // Tapping a saved row's title searches for it, moves it to the front of history and hides
        // both the list and the cancel button.
        browser.suggestionAdapter.getView(1, null, browser.lvSuggestions).findViewById(R.id.tvSearchTitle).performClick();
        assertEquals("https://encrypted.google.com/search?q=tomato+soup", lastUrl(webView));
        assertEquals(Arrays.asList("tomato soup", "sourdough bread", "pasta"), history());
        assertEquals(View.GONE, browser.lvSuggestions.getVisibility());
        assertEquals(View.GONE, browser.searchCancelButton.getVisibility());
    }

    @Test
    public void navigationButtonsAndCancel() {
        open(new Intent(Intent.ACTION_MAIN));
        pageLoad(BROWSER_START, false);
        // 0.3 alpha marks a disabled back or forward button; once entries are pushed to history
        // and a page loads, back is drawn at 1.0.
        assertEquals(0.3f, browser.backButton.getAlpha(), 0.001);
        assertEquals(0.3f, browser.forwardButton.getAlpha(), 0.001);
        browser.browserSearchView.requestFocus();
        browser.browserSearchView.setQuery("typed", false);
        // With no page loaded, cancel empties the field; after a page has loaded, the same cancel
        // puts that page's URL back.
        browser.searchCancelButton.performClick();
        assertEquals("", browser.browserSearchView.getQuery().toString());

        shadowOf(webView).pushEntryToHistory(BROWSER_START);
        shadowOf(webView).pushEntryToHistory("https://example.com/a");
        pageLoad("https://example.com/a", false);
        assertEquals(1.0f, browser.backButton.getAlpha(), 0.001);
        browser.backButton.performClick();
        // Invocation counts check that each button calls goBack or goForward exactly once.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        browser.forwardButton.performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        browser.browserSearchView.requestFocus();
        browser.browserSearchView.setQuery("typed", false);
        browser.searchCancelButton.performClick();
        assertEquals("https://example.com/a", browser.browserSearchView.getQuery().toString());
    }

    String pageResponse() throws InterruptedException {
        // The fragment answers by loading a javascript: URL that calls cmtDisplayServerResponse;
        // polling waits out the Volley round trip.
        waitFor(() -> lastUrl(webView).startsWith("javascript:(function(){cmtDisplayServerResponse("));
        return lastUrl(webView);
    }

    @Test
    public void copyARecipeThroughTheButtonServer() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        pageLoad("https://example.com/soup", false);
        browser.cmtAddButton.performClick();
        // The add button injects button_code, which hands the page's JSON to
        // webNativeMessaging.webpageToNative; the test calls that bridge method itself.
        assertEquals("javascript:" + AppConstant.button_code, lastUrl(webView));
        BrowserViewFragment.JsObject page = (BrowserViewFragment.JsObject) shadowOf(webView).getJavascriptInterface("webNativeMessaging");
        page.webpageToNative("{\"url\":\"https://example.com/soup\",\"title\":\"Soup\",\"html\":\"<p>\"}");
        // The reply is JSON-quoted into the call, so quotes become \" and each '/' becomes \/.
        assertEquals("javascript:(function(){cmtDisplayServerResponse(\"Copied \\\"Soup\\\" from https:\\/\\/example.com\\/soup.\");})();",
                pageResponse());

        // Post params add the stored copy key and appbrowsernative=1; android_from_share appears
        // only for a shared page.
        Map<String, String> params = browser.getPostParamsFromJSON("{\"url\":\"u\"}");
        assertEquals("C1", params.get("user_copy_key"));
        assertEquals("1", params.get("appbrowsernative"));
        assertFalse(params.containsKey("android_from_share"));

        // about:blank resets lastUrl so pageResponse cannot match the previous reply.
        webView.loadUrl("about:blank");
        // Page info with no url, and later a stopped server, both end in the same generic error
        // text.
        page.webpageToNative("{\"title\":\"No address\"}");
        assertEquals("javascript:(function(){cmtDisplayServerResponse(\"We are sorry. An error occurred.\");})();",
                pageResponse());
        stub.stop();
        webView.loadUrl("about:blank");
        page.webpageToNative("{\"url\":\"https://example.com/soup\"}");
        assertEquals("javascript:(function(){cmtDisplayServerResponse(\"We are sorry. An error occurred.\");})();",
                pageResponse());
    }

    @Test
    public void sharedPageGetsTheShareNoteAndFlag() {
        // A plain-text share sets the shared URL, so the finished load of that URL injects
        // share_info_code and flags the post params.
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/shared"));
        pageLoad("https://example.com/shared", false);
        assertEquals("javascript:" + AppConstant.share_info_code, lastUrl(webView));
        assertEquals("1", browser.getPostParamsFromJSON("{}").get("android_from_share"));
        // Loading any other page drops the flag.
        pageLoad("https://example.com/next", false);
        assertFalse(browser.getPostParamsFromJSON("{}").containsKey("android_from_share"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadErrors() {
        open(new Intent(Intent.ACTION_MAIN));
        // A failed main-frame load is replaced by an error page written through
        // evaluateJavascript, with a Try again link back to the failed URL.
        pageLoad("https://example.com/down", true);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js.contains("This page could not be loaded."));
        assertTrue(js.contains("<a href='https://example.com/down'>Try&nbsp;again</a>"));

        pageLoad("https://ad.doubleclick.net/clk;1?https://shop.example/item?gclsrc=aw&x=1", true);
        assertEquals("https://shop.example/item", lastUrl(webView));

        browser.browserSearchView.setQuery("recipes.example/pie", true);
        // A redirect to that search-assist host is refused (true) and the last typed text is
        // searched instead, with '/' encoded as %2F.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://searchassist.verizon.com/?q=x"));
        assertEquals("https://encrypted.google.com/search?q=recipes.example%2Fpie", lastUrl(webView));
    }

    @Test
    public void historyRules() {
        open(new Intent(Intent.ACTION_MAIN));
        saveHistory("a", "b", "c");
        // Case-insensitive duplicate: "C" moves the existing "c" to the front instead of adding a
        // term.
        SuggestionService.checkAndUpdateSearchTerm(activity, "C", 0);
        assertEquals(Arrays.asList("c", "a", "b"), history());

        String[] many = new String[AppConstant.MAX_SEARCH_TERMS];
        for (int i = 0; i < many.length; i++) {
            many[i] = "term " + i;
        }
        // One short of MAX_SEARCH_TERMS leaves the history as it is; at exactly 50 the next launch
        // keeps only the newest 40, indexes 0 to 39.
        saveHistory(Arrays.copyOf(many, many.length - 1));
        SuggestionService.onCheckSearchTermsCount(activity);
        assertEquals(many.length - 1, history().size());
        saveHistory(many);
        // Reopening runs the trim during start-up, with no explicit onCheckSearchTermsCount call.
        open(new Intent(Intent.ACTION_MAIN));
        assertEquals(Arrays.asList(many).subList(AppConstant.MIN_RANGE, AppConstant.MAX_RANGE), history());
    }

    @Test
    public void filterPutsPrefixesFirstAndShowsTen() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        List<String> terms = new ArrayList<>();
        // Nine terms that only contain "sou" are saved ahead of the two that start with it, to
        // test ordering across the list.
        for (int i = 0; i < 9; i++) {
            terms.add("hot sou" + i);
        }
        terms.addAll(Arrays.asList("sou a", "sou b", "hotsou c"));
        saveHistory(terms.toArray(new String[0]));
        // Reloads the adapter's source from saved history before filtering.
        browser.onSetSearchSuggestions();
        browser.suggestionAdapter.getFilter().filter("sou");
        waitFor(() -> shown().size() == 10);
        // "sou a" and "sou b" move ahead of the nine "hot sou" terms and the list stops at ten, so
        // "hot sou8" and "hotsou c" are dropped.
        assertEquals(Arrays.asList("sou a", "sou b", "hot sou0"), shown().subList(0, 3));
        assertEquals("hot sou7", shown().get(9));

        for (int i = 0; i < 12; i++) {
            terms.set(i, "sou " + i);
        }
        saveHistory(terms.toArray(new String[0]));
        browser.onSetSearchSuggestions();
        // Matching ignores case: "SOU" still finds the lower-case terms.
        browser.suggestionAdapter.getFilter().filter("SOU");
        waitFor(() -> shown().size() == 10 && shown().get(0).equals("sou 0"));
        assertEquals("sou 9", shown().get(9));

        // An empty filter, then the history set again: each entry shows once.
        boolean[] done = {false};
        // The listener marks when the empty filter has been published, so the reload after it is
        // not overwritten by a late filter result.
        browser.suggestionAdapter.getFilter().filter("", count -> done[0] = true);
        waitFor(() -> done[0]);
        browser.onSetSearchSuggestions();
        // All twelve terms, in stored order, each once.
        assertEquals(terms, shown());
    }

    @Test
    public void pageInfoAndResponseQuoting() {
        open(new Intent(Intent.ACTION_MAIN));
        // Malformed JSON yields only the two fixed params; nothing from the page info is kept.
        Map<String, String> params = browser.getPostParamsFromJSON("{\"url\":\"u\", bad");
        assertEquals(Arrays.asList("appbrowsernative", "user_copy_key"), params.keySet().stream().sorted().collect(Collectors.toList()));
        browser.sendServerResponseToWebpage("say \"hi\" 100%\u2028\u2029</script>");
        assertEquals("javascript:(function(){cmtDisplayServerResponse(\"say \\\"hi\\\" 100\\u0025\\u2028\\u2029<\\/script>\");})();",
                lastUrl(webView));
    }
}
