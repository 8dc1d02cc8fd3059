/*
 * Tests the WebView shell that MainActivity builds: the launch URL and bridge, fallback to the
 * bundled page after repeated load errors, which links stay in the WebView, media and file
 * requests from the page, resume hooks, deep links, back handling and the fixed facts the bridge
 * reports. Its static web and bridge helpers find the WebView as the first child of the content
 * view and the bridge as the JavaScript interface named Android, and the other test classes use
 * them too. Load failures are simulated by calling the WebViewClient's callbacks directly and
 * advancing the main looper's clock.
 */
package com.ixbevia.voip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The WebView shell: launch, fallback, links, media and file requests, resume, deep links, back and shell facts. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

  /**
   * Kept so tests can run pause and resume on the same activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  /**
   * Relies on the WebView being the first child added to android.R.id.content.
   */
  static WebView web(Activity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  static MainActivity.Bridge bridge(Activity a) {
    // The bridge is found by the interface name "Android", the name the page calls it by.
    return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("Android");
  }

  @Before public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = web(activity);
  }

  private String lastUrl() { return shadowOf(web).getLastLoadedUrl(); }

  @Test public void launchLoadsTheLiveSiteWithTheBridgeAndStartsTheService() throws Exception {
    // The live launch URL is HOME with shell=16 and an hb parameter of one or more digits.
    assertTrue(lastUrl(), lastUrl().matches("https://orbitline\\.example/\\?shell=16&hb=\\d+"));
    assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof MainActivity.Bridge);
    // Launch starts CallService and creates both notification channels; the first service in the
    // queue is that start.
    assertEquals(CallService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel(MainActivity.CH_CALLS));
    assertNotNull(nm.getNotificationChannel(MainActivity.CH_MSGS));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    // The bundled fallback page must exist in assets and contain the call UI element.
    try (InputStream in = activity.getAssets().open("index.html")) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("id=\"callui\""));
    }
  }

  @Test public void launchIntentUnderHomeLoadsThatUri() {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://orbitline.example/call/42"));
    MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    assertEquals("https://orbitline.example/call/42", shadowOf(web(a)).getLastLoadedUrl());
  }

  private static WebResourceRequest mainFrame(String url) {
    // Only getUrl and isForMainFrame matter: getUrl returns the given URL, and any other method
    // answers whether its own name is isForMainFrame, so isForMainFrame is true.
    return (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class},
        (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame"));
  }

  @Test public void twoFailuresRetryTheLiveSiteTheThirdFallsBackAndResumeGoesLive() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Each of the first two errors on HOME, followed by the finish event and 1200 ms, reloads the
    // live URL.
    for (int retry = 0; retry < 2; retry++) {
      // Loading about:blank first changes the last URL, so the check below proves a fresh reload
      // took place.
      web.loadUrl("about:blank");
      client.onReceivedError(web, mainFrame(MainActivity.HOME), null);
      // The WebView reports a failed load as finished too.
      client.onPageFinished(web, MainActivity.HOME);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
      assertTrue(lastUrl(), lastUrl().startsWith(MainActivity.HOME + "?shell=16"));
    }
    // The third failure loads the bundled index.html at once.
    client.onReceivedError(web, mainFrame(MainActivity.HOME), null);
    assertEquals("file:///android_asset/index.html", lastUrl());
    client.onReceivedError(web, mainFrame("file:///android_asset/index.html"), null);
    // An error on the bundled page itself reloads nothing, even after 1200 ms, so the shell does
    // not bounce back to the live site.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    assertEquals("file:///android_asset/index.html", lastUrl());

    controller.pause().resume();
    // Resuming after the fallback tries the live site again.
    assertTrue(lastUrl(), lastUrl().startsWith(MainActivity.HOME + "?shell=16"));
  }

  @Test public void homeAndLocalLinksStayOtherLinksAndDownloadsLeave() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Pages under HOME and data URLs stay in the WebView, so shouldOverrideUrlLoading returns
    // false.
    assertFalse(client.shouldOverrideUrlLoading(web, MainActivity.HOME + "inbox"));
    assertFalse(client.shouldOverrideUrlLoading(web, "data:text/html,hi"));
    // Other schemes and hosts are handed to Android as ACTION_VIEW, here a tel link.
    assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15550100"));
    Intent out = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("tel:+15550100", out.getDataString());
    // A download is opened as a VIEW of its URL.
    shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/a.pdf", "", "", "application/pdf", 1);
    assertEquals("https://cdn.example/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

    // With checkActivities(true), starting an activity nothing resolves throws
    // ActivityNotFoundException; both the link and the download path then show a toast instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
    assertEquals("Nothing on the phone can open that.", ShadowToast.getTextOfLatestToast());
    shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/a.pdf", "", "", "application/pdf", 1);
    assertEquals("Nothing on the phone can open that download.", ShadowToast.getTextOfLatestToast());
  }

  /**
   * A PermissionRequest that records what it was granted or whether it was denied, with its origin
   * at HOME.
   */
  private static class MediaRequest extends PermissionRequest {
    final String[] resources;
    String[] granted;
    boolean denied;
    MediaRequest(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(MainActivity.HOME); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { denied = true; }
  }

  @Test public void mediaRequestsAreGrantedWhenHeldElseParkedAndSettledWithWhatIsHeld() {
    Application app = activity.getApplication();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    MediaRequest audio = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(audio);
    // With the microphone already held, the request is granted at once with all its resources.
    assertArrayEquals(audio.resources, audio.granted);

    // The launch's own permission dialog is still open, so Android answers this request at once with
    // an empty result, and the parked request is settled with what is held: the mic, not the camera.
    MediaRequest both = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(both);
    // The camera is not held, so the request goes to Android and lists CAMERA.
    assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);

    // With the microphone refused and no camera either, nothing can be granted, so the request is
    // denied.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    MediaRequest refused = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(refused);
    assertTrue(refused.denied);
  }

  @Test public void theFileChooserReturnsThePickedUriOrNull() {
    List<Uri[]> got = new ArrayList<>();
    // Minimal chooser parameters; createIntent supplies the intent the shell starts for a result.
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // Returning true tells the WebView the chooser is handled and the callback will be called
    // later.
    assertTrue(chrome.onShowFileChooser(web, got::add, params));
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
    Uri photo = Uri.parse("content://media/external/images/1");
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
    // An OK result with data delivers an array holding the one picked URI.
    assertArrayEquals(new Uri[]{photo}, got.get(0));

    chrome.onShowFileChooser(web, got::add, params);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, got.size());
    // Canceling still calls the callback, with null, so the page's chooser is not left waiting.
    assertNull(got.get(1));
  }

  @Test public void resumeKeepsTheServiceCallsTheHooksAndPromptsForFullScreenOnceADay() {
    // Clears what launch started, so the asserts see only what resume does.
    shadowOf(activity).clearStartedServices();
    shadowOf(activity).clearNextStartedActivities();
    controller.pause().resume();
    assertNotNull(shadowOf(activity).getNextStartedService());
    // Resume runs the page's ensureConnected(true) hook, guarded with window.ensureConnected&& so
    // a page without it does nothing.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.ensureConnected&&ensureConnected(true)"));
    // With no extension saved, the full-screen prompt is skipped.
    assertNull("no extension, no prompt", shadowOf(activity).getNextStartedActivity());

    CallService.prefs(activity).edit().putString("ext", "204").apply();
    controller.pause().resume();
    // With an extension saved, resume opens the full-screen intent settings page and stores the
    // prompt time as fsPromptAt.
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(CallService.prefs(activity).getLong("fsPromptAt", 0) > 0);
    controller.pause().resume();
    // A second resume right after finds fsPromptAt recent and does not prompt again.
    assertNull("once a day", shadowOf(activity).getNextStartedActivity());
  }

  @Test public void deepLinksLoadPagesUnderHomeButNotTheRoot() {
    String before = lastUrl();
    // HOME itself and a foreign host are both ignored, so the URL stays as it was.
    activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.HOME)));
    activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")));
    assertEquals(before, lastUrl());
    activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.HOME + "chat/7")));
    assertEquals(MainActivity.HOME + "chat/7", lastUrl());
  }

  @Test public void backIsLeftToThePage() {
    activity.onBackPressed();
    // Back runs page script whose last branch is history.back(), and the activity stays open.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("else history.back()"));
    assertFalse(activity.isFinishing());
  }

  @Test public void shellFacts() {
    // The bridge reports version code 17 and an empty token string.
    assertEquals(17, bridge(activity).shellVersionCode());
    assertEquals("", bridge(activity).fcmToken());
  }
}
