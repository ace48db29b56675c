/*
 * Hosts the two WebView screens in a two-page ViewPager and routes incoming intents to them.
 * onCreate builds the pager, whose adapter records each fragment it instantiates in
 * cmtViewFragment or browserViewFragment, then passes the launch intent to handleIntent;
 * onNewIntent does the same for each later intent. handleIntent never calls a fragment directly:
 * it stores a shared URL or deep link in a field and switches page, and the listener getters
 * expose those fields to the fragments. onBackPressed chooses between the site view, the sharing
 * app, the browser's own history and a return to the site view.
 */
package com.melrelio.copymethat;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: a ViewPager with the site view on page 0 and the browser on page 1. It carries what
 * the two views hand each other (hand-off URL, share, deep links).
 */
public class MainActivity extends FragmentActivity implements BrowserViewFragment.BrowserViewFragmentListener,
        CMTViewFragment.CMTViewFragmentListener {
    /**
     * Page indexes. getItem and instantiateItem treat every position other than CMT_PAGE as the
     * browser, so getCount must stay at 2.
     */
    static final int CMT_PAGE = 0;
    static final int BROWSER_PAGE = 1;
    // cmt://additem/?url=.. opens https://<site>/additem/?url=.. in the site view.
    static final String CMT_DEEP_LINK_SCHEME = "cmt";
    // cmtbrowser://https://example.com/page opens https://example.com/page in the browser.
    static final String BROWSER_DEEP_LINK_SCHEME = "cmtbrowser";
    private static final Pattern WEB_ADDRESS = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    ViewPager viewPager;
    CMTViewFragment cmtViewFragment;
    BrowserViewFragment browserViewFragment;
    /**
     * Plain fields read and written through the listener methods below; nothing in this class
     * clears a deep link or shared URL after use, so the side that consumes one resets it.
     */
    private String handoffUrl = null;
    private boolean sharedReceived = false;
    private String sharedUrl = null;
    /**
     * Set only by a text share; the next back press on the browser page consumes it.
     */
    private boolean sharedGoBack = false;
    private Uri cmtDeepLink = null;
    private Uri browserDeepLink = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        hideActionBar();
        viewPager = findViewById(R.id.pager);
        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the older setUserVisibleHint callbacks for pages
        // moving on and off screen.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return position == CMT_PAGE ? new CMTViewFragment() : new BrowserViewFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The fields are captured here rather than in getItem because, after recreation,
                // the FragmentManager can hand back existing fragments without calling getItem;
                // this keeps both fields pointing at the live instances.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (position == CMT_PAGE) {
                    cmtViewFragment = (CMTViewFragment) fragment;
                } else {
                    browserViewFragment = (BrowserViewFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // Runs after setAdapter so switchToBrowserView has a pager to move; the fragments may not
        // exist yet, which is why handleIntent only fills fields.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent before it is handled.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A shared text with a web address opens it in the browser; a deep link opens in its view.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only plain-text shares count; text with no web address is ignored and the pager stays
        // where it was.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // A share with no EXTRA_TEXT is matched against an empty string, so it finds nothing
            // instead of throwing.
            Matcher matcher = WEB_ADDRESS.matcher(text == null ? "" : text);
            if (matcher.find()) {
                setSharedUrl(matcher.group());
                setSharedReceived(true);
                // Makes the next back press on the browser page finish the activity rather than
                // step back in the browser.
                setSharedGoBack(true);
                switchToBrowserView();
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri data = intent.getData();
            if (CMT_DEEP_LINK_SCHEME.equalsIgnoreCase(data.getScheme())) {
                setCmtDeepLink(data);
                switchToCMTView();
            } else if (BROWSER_DEEP_LINK_SCHEME.equalsIgnoreCase(data.getScheme())) {
                setBrowserDeepLink(data);
                switchToBrowserView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: on the site page the fragment always handles back; on the browser page a
        // pending share wins over browser history, and only when no back step is left does it page
        // to the site view.
        if (viewPager.getCurrentItem() == CMT_PAGE) {
            cmtViewFragment.onBackPressed();
        } else if (sharedGoBack) {
            // Back to the app that shared the page.
            sharedGoBack = false;
            finish();
        } else if (browserViewFragment.isBackAvailable()) {
            browserViewFragment.onBackPressed();
        } else {
            switchToCMTView();
        }
    }

    /**
     * The site page's closeapp message.
     */
    public void cmtCallBackButton() {
        finish();
    }

    @Override
    public void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void disableScreenSleep() {
        // FLAG_KEEP_SCREEN_ON applies only while this window is showing; reenableScreenSleep
        // clears the same flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void reenableScreenSleep() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void switchToBrowserView() {
        viewPager.setCurrentItem(BROWSER_PAGE);
    }

    @Override
    public void switchToCMTView() {
        viewPager.setCurrentItem(CMT_PAGE);
    }

    @Override
    public String getHandoffUrl() {
        return handoffUrl;
    }

    @Override
    public void setHandoffUrl(String handoffUrl) {
        this.handoffUrl = handoffUrl;
    }

    @Override
    public boolean getSharedReceived() {
        return sharedReceived;
    }

    @Override
    public void setSharedReceived(boolean sharedReceived) {
        this.sharedReceived = sharedReceived;
    }

    @Override
    public String getSharedUrl() {
        return sharedUrl;
    }

    @Override
    public void setSharedUrl(String sharedUrl) {
        this.sharedUrl = sharedUrl;
    }

    /**
     * Not part of the listener interface: only handleIntent sets it and only onBackPressed clears
     * it.
     */
    public void setSharedGoBack(boolean sharedGoBack) {
        this.sharedGoBack = sharedGoBack;
    }

    /**
     * Returns null when no deep link is pending.
     */
    public Uri getCmtDeepLink() {
        return cmtDeepLink;
    }

    public void setCmtDeepLink(Uri cmtDeepLink) {
        this.cmtDeepLink = cmtDeepLink;
    }

    public Uri getBrowserDeepLink() {
        return browserDeepLink;
    }

    public void setBrowserDeepLink(Uri browserDeepLink) {
        this.browserDeepLink = browserDeepLink;
    }
}
