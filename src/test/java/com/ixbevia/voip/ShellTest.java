package com.ixbevia.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The WebView shell: launch, fallback, links, resume, deep links, back and shell facts. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

  static WebView web(Activity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void launchLoadsTheLiveSiteWithTheBridgeAndStartsTheService() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView w = shadowOf(web(a));
    assertTrue(w.getLastLoadedUrl(), w.getLastLoadedUrl().matches("https://orbitline\\.example/\\?shell=16&hb=\\d+"));
    assertTrue(w.getJavascriptInterface("Android") instanceof MainActivity.Bridge);
    assertEquals(CallService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    try (InputStream in = a.getAssets().open("index.html")) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("id=\"callui\""));
    }
  }

  @Test public void launchIntentUnderHomeLoadsThatUri() {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://orbitline.example/call/42"));
    MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    assertEquals("https://orbitline.example/call/42", shadowOf(web(a)).getLastLoadedUrl());
  }
}
