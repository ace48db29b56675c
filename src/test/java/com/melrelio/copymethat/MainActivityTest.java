package com.melrelio.copymethat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start and what MainActivity hands between the two views. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String BROWSER_START = "https://www.recipebox.example/app_internet_startpage/";

    /** The host's part: the manifest's providers, then MainActivity as Android starts it. */
    static ActivityController<MainActivity> start(Intent intent) {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static MainActivity launch(Intent intent) {
        return start(intent).get();
    }

    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Before
    public void keys() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("app_id", "A1").putString("ak", "K1").commit();
    }

    @Test
    public void start() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        CMTViewFragment site = activity.cmtViewFragment;
        assertEquals("https://www.copymethat.com/?is_app=4.1.8&app_id=A1&ak=K1", site.getStartUrl());
        assertEquals(site.getStartUrl(), lastUrl(site.webView));
        assertEquals(View.VISIBLE, site.initialLoadingImageView.getVisibility());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(BROWSER_START, lastUrl(activity.browserViewFragment.webView));
        assertEquals(MainActivity.CMT_PAGE, activity.viewPager.getCurrentItem());
    }

    @Test
    public void shareOpensInBrowserAndBackReturnsToSharer() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this: https://example.com/soup?x=1 yum");
        MainActivity activity = launch(share);
        assertEquals(MainActivity.BROWSER_PAGE, activity.viewPager.getCurrentItem());
        assertEquals("https://example.com/soup?x=1", lastUrl(activity.browserViewFragment.webView));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksOpenInTheirViews() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cmt://additem/?url=abc")));
        assertEquals("https://www.copymethat.com/additem/?url=abc&is_app=4.1.8&app_id=A1&ak=K1&dl=1",
                lastUrl(activity.cmtViewFragment.webView));
        assertEquals(null, activity.getCmtDeepLink());

        activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cmtbrowser://https://example.com/page")));
        assertEquals(MainActivity.BROWSER_PAGE, activity.viewPager.getCurrentItem());
        assertEquals("https://example.com/page?cmtref=", lastUrl(activity.browserViewFragment.webView));

        // Only web pages open in the browser.
        activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cmtbrowser://file:///sdcard/Download/page.html")));
        assertEquals(BROWSER_START, lastUrl(activity.browserViewFragment.webView));
        assertEquals(null, activity.getBrowserDeepLink());
    }

    @Test
    public void recreatedViewsShowTheirPagesAgain() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        CMTViewFragment site = activity.cmtViewFragment;
        shadowOf(site.webView).pushEntryToHistory("https://www.copymethat.com/recipes/");
        shadowOf(site.webView).getWebViewClient().onLoadResource(site.webView, CMTViewFragmentTest.MSG + "pageready");
        shadowOf(activity.browserViewFragment.webView).pushEntryToHistory("https://example.com/soup");
        for (Fragment fragment : new Fragment[] {site, activity.browserViewFragment}) {
            activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        }
        assertEquals("https://www.copymethat.com/recipes/", lastUrl(site.webView));
        assertEquals(View.GONE, site.initialLoadingImageView.getVisibility());
        assertEquals("https://example.com/soup", lastUrl(activity.browserViewFragment.webView));
    }

    @Test
    public void handOffEachWay() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView site = activity.cmtViewFragment.webView;
        WebView browser = activity.browserViewFragment.webView;
        assertTrue(shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site, "https://example.com/r?cmtref=abc"));
        assertEquals(MainActivity.BROWSER_PAGE, activity.viewPager.getCurrentItem());
        assertEquals("https://example.com/r", lastUrl(browser));
        assertEquals("https://www.recipebox.example/abc", shadowOf(browser).getLastAdditionalHttpHeaders().get("Referer"));

        String siteLink = "https://www.recipebox.example/recipes/1";
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, siteLink));
        assertEquals(MainActivity.CMT_PAGE, activity.viewPager.getCurrentItem());
        assertEquals(siteLink, lastUrl(site));
        assertEquals(null, activity.getHandoffUrl());
    }

    @Test
    public void backOnEachPage() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.onBackPressed();
        assertEquals("msg_from_app('backbutton_pressed');",
                shadowOf(activity.cmtViewFragment.webView).getLastEvaluatedJavascript());

        activity.switchToBrowserView();
        WebView browser = activity.browserViewFragment.webView;
        shadowOf(browser).pushEntryToHistory(BROWSER_START);
        shadowOf(browser).pushEntryToHistory("https://example.com/2");
        activity.onBackPressed();
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertEquals(MainActivity.BROWSER_PAGE, activity.viewPager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(MainActivity.CMT_PAGE, activity.viewPager.getCurrentItem());
        assertFalse(activity.isFinishing());
    }
}
