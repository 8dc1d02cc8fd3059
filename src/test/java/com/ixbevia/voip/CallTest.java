/*
 * Exercises MainActivity's call handling through the bridge the page calls, checking what lands in
 * Robolectric's notification manager, window flags, AudioManager and PowerManager shadows.
 * Notification actions arrive as onNewIntent with a call_action extra, and their delivery to the
 * page is checked through the WebView shadow's evaluated scripts and callbacks, with the main
 * looper's clock advanced by hand. Audio tests set a mode, speakerphone state or volume before the
 * call, then check that it changes during the call and is put back afterwards.
 */
package com.ixbevia.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

/** Calls: the incoming-call notification, notification actions, messages, call state and call audio. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

  // A 1x1 PNG, as the page sends a caller photo.
  private static final String PHOTO = "data:image/png;base64,"
      + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

  /**
   * Kept so the last test can run pause, stop and destroy on the same activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private MainActivity.Bridge bridge;
  private NotificationManager nm;
  private AudioManager audio;

  @Before public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = ShellTest.web(activity);
    bridge = ShellTest.bridge(activity);
    nm = activity.getSystemService(NotificationManager.class);
    audio = activity.getSystemService(AudioManager.class);
  }

  /**
   * True when FLAG_KEEP_SCREEN_ON is set in the window's layout flags; the tests pair it with the
   * shadow's show-when-locked flag.
   */
  private boolean keepsScreenOn() {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test public void anIncomingCallPostsOneFullScreenNotificationWithAnswerAndDecline() {
    bridge.onIncomingCall("Ana", true, PHOTO);
    Notification n = shadowOf(nm).getNotification(MainActivity.NOTIF_INCOMING);
    assertEquals(MainActivity.CH_CALLS, n.getChannelId());
    assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Answer", n.actions[0].title.toString());
    assertEquals("Decline", n.actions[1].title.toString());
    assertNotNull(n.fullScreenIntent);
    // The data-URL photo becomes the notification's large icon; the https photo further down
    // yields none.
    assertNotNull(n.getLargeIcon());
    assertTrue(keepsScreenOn() && shadowOf(activity).getShowWhenLocked());

    nm.cancelAll();
    bridge.onIncomingCall("Ana", true, PHOTO);
    // After cancelAll, a repeated onIncomingCall for the call already ringing posts nothing, so a
    // count of zero shows it was ignored rather than reposted.
    assertEquals("still the same ringing call", 0, shadowOf(nm).getAllNotifications().size());
    // Answering ends the ringing state, so the next onIncomingCall counts as a new call and posts
    // again.
    bridge.onCallAnswered();
    bridge.onIncomingCall("Bo", false, "https://orbitline.example/bo.png");
    n = shadowOf(nm).getNotification(MainActivity.NOTIF_INCOMING);
    assertEquals("Bo", n.extras.getString(Notification.EXTRA_TITLE));
    assertNull(n.getLargeIcon());
  }

  @Config(shadows = PhoneTest.RecordingWebView.class)
  @Test public void aNotificationActionIsResentUntilThePageTakesIt() {
    bridge.onIncomingCall("Ana", false, null);
    activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("call_action", "answer"));
    assertEquals(0, shadowOf(nm).getAllNotifications().size());
    // Answer clears every notification and offers the action to the page through a script naming
    // __answerFromNotification; the value the page returns to the callback says whether it took
    // it.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__answerFromNotification"));
    ValueCallback<String> first = shadowOf(web).getLastEvaluatedJavascriptCallback();
    first.onReceiveValue("false");
    // "false" means the page did not take it, so within 500 ms a new script with a new callback is
    // evaluated.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    ValueCallback<String> second = shadowOf(web).getLastEvaluatedJavascriptCallback();
    assertNotSame(first, second);
    second.onReceiveValue("true");
    // After "true" nothing more is sent even 2000 ms later, so the last callback is still the same
    // object.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertSame(second, shadowOf(web).getLastEvaluatedJavascriptCallback());

    // A bare "open" only wakes the screen; nothing is sent to the page.
    activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("call_action", "open"));
    assertSame(second, shadowOf(web).getLastEvaluatedJavascriptCallback());

    // A tap after the caller hung up: the page keeps answering "false". A page load meanwhile starts
    // no second chain, and 30 s after the tap the action is dropped.
    List<String> scripts = ((PhoneTest.RecordingWebView) Shadow.extract(web)).scripts;
    activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("call_action", "decline"));
    ValueCallback<String> tap = shadowOf(web).getLastEvaluatedJavascriptCallback();
    // A page load finishing while the tap is pending must not start a second resend chain; the
    // exact one-per-step counts below would fail if it did.
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.HOME);
    tap.onReceiveValue("false");
    int sent = scripts.size();
    // Each step answers "false" and advances 500 ms, and exactly one new script must follow; 60
    // steps cover 30 s from the tap.
    for (int i = 0; i < 60; i++) {
      shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(++sent, scripts.size());
    }
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    // One more "false" and 1000 ms more, past the 30 s, sends nothing, and a page load at that
    // point sends nothing either, so the action has been dropped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.HOME);
    assertEquals(sent, scripts.size());
  }

  @Test public void theNewestMessageReplacesTheLast() {
    bridge.onMessage("Ana", "Hi");
    // A null sender puts the app's name in the title, and both messages use NOTIF_MSG, so the
    // second replaces the first and one notification remains.
    bridge.onMessage(null, "Are you there?");
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    Notification n = shadowOf(nm).getNotification(MainActivity.NOTIF_MSG);
    assertEquals(MainActivity.CH_MSGS, n.getChannelId());
    assertEquals("Orbitline", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Are you there?", n.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void answeringStopsRingingAndEndingRestoresAudioAndScreen() {
    // Set before the call so the test can see that ending restores this exact mode rather than a
    // fixed normal one.
    audio.setMode(AudioManager.MODE_RINGTONE);
    bridge.onIncomingCall("Ana", false, null);
    bridge.onCallAnswered();
    assertEquals(0, shadowOf(nm).getAllNotifications().size());
    bridge.startCallAudio(true);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(keepsScreenOn());
    // Ending the call puts back the pre-call RINGTONE mode and clears both the keep-screen-on and
    // the show-when-locked flags set for the call.
    bridge.onCallEnded();
    assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    assertFalse(keepsScreenOn() || shadowOf(activity).getShowWhenLocked());
  }

  private AudioDeviceInfo device(int type) {
    // Builds a device of the given type and lists it in the shadow AudioManager as an available
    // communication device, so the route can be set to it.
    AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    shadowOf(audio).addAvailableCommunicationDevice(d, false);
    return d;
  }

  @Test public void callAudioRoutesRaisesTheVolumeAndFollowsWithTheProximityLock() {
    // Declaring the proximity wake lock supported lets the earpiece route take one; the assertions
    // read the newest lock from the shadow.
    shadowOf(activity.getSystemService(PowerManager.class))
        .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    // The voice-call stream starts at 1 so the raise when call audio starts is visible.
    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

    // With earpiece, speaker and wired headset all available, start picks the wired headset and
    // returns its route name.
    assertEquals("a headset wins at start", "wired", bridge.startCallAudio(false));
    assertSame(wired, audio.getCommunicationDevice());
    // Starting call audio sets the voice-call stream to 60% of its maximum, rounded: with a
    // maximum of 10 that would be 6.
    assertEquals(Math.round(max * 0.6), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    assertEquals("speaker", bridge.setAudioRoute("speaker"));
    assertSame(speaker, audio.getCommunicationDevice());
    assertEquals("earpiece", bridge.setAudioRoute("earpiece"));
    assertSame(earpiece, audio.getCommunicationDevice());
    // The proximity wake lock is held once the route is the earpiece.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // A bluetooth route with no Bluetooth device listed falls back to the earpiece, and the
    // returned name tells the page which route is really in use.
    assertEquals("no Bluetooth: back to the earpiece", "earpiece", bridge.setAudioRoute("bluetooth"));
    bridge.endCallAudio();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    // Ending call audio releases the wake lock, returns the mode to MODE_NORMAL and clears the
    // communication device.
    assertNull(audio.getCommunicationDevice());
  }

  @Test public void destroyingTheActivityMidCallRestoresThePreCallAudio() {
    audio.setSpeakerphoneOn(true);
    bridge.startCallAudio(false);
    // Speakerphone changes during the call, so the restore must use the state from before
    // startCallAudio, not the current one.
    audio.setSpeakerphoneOn(false);
    controller.pause().stop().destroy();
    // Destroying the activity mid-call restores normal mode and the speakerphone state from before
    // the call.
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertTrue(audio.isSpeakerphoneOn());
  }
}
