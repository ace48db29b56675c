package com.melrelio.copymethat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void providers() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        WebView site = activity.cmtViewFragment.webView;
        System.out.println(shadowOf(site).getLastLoadedUrl());
        System.out.println(shadowOf(activity.browserViewFragment.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.cmtViewFragment.initialLoadingImageView.getVisibility());
        assertFalse(activity.getActionBar().isShowing());
    }
}
