/*
 * Hosts a web-based calling app in a full-screen WebView and connects it to native Android phone
 * features. onCreate sets up the WebView and loads the live site with a timestamped query.
 * Main-frame failures are retried twice before a bundled asset page is loaded, and onResume moves
 * back to the live site. Page script calls the Bridge object, exposed as window.Android, to post
 * call and message notifications, route call audio, read contacts and check permissions; native
 * code calls back into page functions with evaluateJavascript, guarding each with window.X&&.
 * Answer and decline taps on a notification come back as a call_action intent extra and are
 * re-sent to the page until it confirms; call-audio state is taken over by applyCallAudio and
 * restored by stopCallAudio.
 */
package com.ixbevia.voip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Shell host. It renders the phone app from the live site and falls back to a
 * bundled local copy when the site stays unreachable.
 *
 * On top of that it owns native phone behavior:
 *   - shows INCOMING calls as a native notification with Answer / Decline
 *   - starts the native ringtone (CallService) while a call is ringing
 *   - rings over the lock screen, wakes the screen, shows full-screen
 */
public class MainActivity extends Activity {

  /**
   * Prefix that decides which URLs stay inside the WebView. Link handling, onPageFinished, the
   * launch intent and onNewIntent all test it with startsWith, and liveUrl appends its query
   * string to it.
   */
  static final String HOME = "https://orbitline.example/";
  /**
   * Fixed notification IDs, so each new incoming call or message replaces the previous one of its
   * kind; cancelIncomingNotification removes the call notification by NOTIF_INCOMING.
   */
  static final int NOTIF_INCOMING = 2001;
  static final int NOTIF_MSG = 2002;

  // Incoming calls: heads-up, max importance, full-screen capable
  static final String CH_CALLS = "incoming_calls_v2";
  // Realtime alerts: chat + test notifications, with the notification sound.
  static final String CH_MSGS  = "realtime_alerts_v1";

  /**
   * The one WebView created in onCreate. Several callbacks and the contact-import thread check it
   * for null before use.
   */
  private WebView web;
  /**
   * Set once the bundled asset page has been loaded as a fallback. It stops onReceivedError from
   * loading the asset again and tells onResume to try the live site. It is cleared when a page
   * under HOME finishes loading without a main-frame error, or when onResume reloads the live site.
   */
  private boolean fellBack = false;
  /**
   * Counts main-frame failures of the live site; once it reaches 2, the next failure switches to
   * the bundled copy. It is reset on a successful HOME load and in onResume.
   */
  private int mainFrameRetries = 0;
  // Set by a main-frame error; the WebView reports the failed load as finished too, and
  // onPageFinished must not count that as reaching HOME.
  private boolean mainFrameFailed = false;
  /**
   * Callback of the file chooser that is open in the page. It must get exactly one value, so a new
   * chooser first answers the old one with null, and onActivityResult clears it after delivering a
   * result.
   */
  private ValueCallback<Uri[]> fileCb;
  /**
   * Request codes that route onActivityResult and onRequestPermissionsResult.
   * requestCallPermissions uses 7, which neither handler matches, so its result only runs the
   * shared pendingPerm and reconnect steps.
   */
  private static final int REQ_CONTACT = 42;
  private static final int REQ_FILE = 43;
  private static final int REQ_IMPORT_CONTACTS = 44;
  /**
   * Page media request waiting on the OS permission dialog. onRequestPermissionsResult answers it
   * with whatever mic and camera grants exist at that point, then clears it.
   */
  private PermissionRequest pendingPerm;
  /**
   * Makes repeated onIncomingCall calls during one ringing call post one notification and start
   * the ringtone once; cancelIncomingNotification resets it.
   */
  private boolean ringing = false;
  // Deep-link action (answer/decline) from a notification that wants to open us.
  private String pendingCallAction;
  // When pendingCallAction was queued; deliverCallAction drops it 30 s later, as the call it was
  // meant for has stopped ringing by then.
  private long pendingCallActionAt;
  // The one queued retry of deliverCallAction, so a page load that delivers too starts no second chain.
  private final Runnable retryCallAction = this::deliverCallAction;

  /**
   * Builds the UI in code: window colours, channels, then the WebView with its clients and bridge.
   * It then loads the start URL and handles any call_action on the launching intent. The bridge is
   * added before loadUrl, so the first page already sees window.Android.
   */
  @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Always boot to the hosted app.

    Window w = getWindow();
    w.setStatusBarColor(Color.parseColor("#0b0b0d"));
    w.setNavigationBarColor(Color.parseColor("#0b0b0d"));

    // Channels must exist before anything is posted on them. Creating one that already exists does
    // not change its sound or importance, which is why onIncomingCall and onMessage can call this
    // again.
    createChannels(this);

    // Keep call audio on the call volume stream, not ringer or media.
    audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // The hardware volume keys then adjust the voice-call stream while this activity is in front,
    // the same stream applyCallAudio raises.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

    web = new WebView(this);
    web.setBackgroundColor(Color.parseColor("#0b0b0d"));
    WebSettings s = web.getSettings();
    // The hosted app and the bridge need JavaScript, and the page keeps its state in DOM storage.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    // Zoom is off and text zoom is pinned at 100, so the system font-size setting does not rescale
    // the phone UI layout.
    s.setSupportZoom(false);
    s.setTextZoom(100);
    // Lets the page start ringtone and remote call audio without a user tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    // Always load fresh, never from the WebView cache.
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);

    // Link handling keeps HOME, file:, data: and about: URLs inside the WebView and sends every
    // other URL to the system.
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) return false;
        if (url.startsWith("file:") || url.startsWith("data:") || url.startsWith("about:")) return false;
        if (url.startsWith(HOME)) return false;
        // Any other URL, such as a tel: link or another site, goes to ACTION_VIEW. Returning true
        // stops the WebView from loading it itself, and a toast appears when no app can take it.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { toast("Nothing on the phone can open that."); }
        return true;
      }
      // This also fires for the bundled asset page, which is why the URL is checked.
      // deliverCallAction runs after every finished load, live or bundled.
      @Override
      public void onPageFinished(WebView view, String url) {
        // Only a real page load counts as reaching HOME. Never credit a failure.
        if (url != null && url.startsWith(HOME) && !mainFrameFailed) { fellBack = false; mainFrameRetries = 0; }
        mainFrameFailed = false;
        // The page is alive: if it came in via an incoming-call / decline tap,
        // deliver that action instead of leaving the call ringing.
        deliverCallAction();
      }
      // Only main-frame errors are handled; failed subresources are ignored. A failure on a file:
      // URL returns early, so a broken bundled page cannot start a retry loop.
      @Override
      public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        if (req != null && req.isForMainFrame()) {
          String failedUrl = (req.getUrl() == null) ? "" : req.getUrl().toString();
          if (failedUrl.startsWith("file:")) return;
          mainFrameFailed = true;
          // Retry the live site a couple of times first. Only fall back to the
          // bundled local app when the site stays unreachable (offline).
          if (mainFrameRetries < 2) {
            mainFrameRetries++;
            view.postDelayed(() -> view.loadUrl(liveUrl()), 1200);
          } else if (!fellBack) {
            fellBack = true;
            view.loadUrl("file:///android_asset/index.html");
          }
        }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // A request is granted at once only when every requested resource is audio or video capture
      // already allowed by the OS. Example: the page asks for audio and video but only the mic is
      // allowed, so grant has 1 entry against 2 resources. The request is then parked and the OS
      // is asked, and onRequestPermissionsResult finishes it.
      @Override public void onPermissionRequest(PermissionRequest req) {
        runOnUiThread(() -> {
          boolean mic = pmGranted(Manifest.permission.RECORD_AUDIO);
          boolean cam = pmGranted(Manifest.permission.CAMERA);
          List<String> grant = new ArrayList<>();
          for (String res : req.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res) && mic) grant.add(res);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res) && cam) grant.add(res);
          }
          if (!grant.isEmpty() && grant.size() == req.getResources().length) {
            req.grant(grant.toArray(new String[0]));
          } else {
            pendingPerm = req;
            // A new Bridge instance works here because Bridge has no fields of its own and only
            // calls into this activity.
            new Bridge().requestCallPermissions();
          }
        });
      }
      @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // A chooser still waiting gets null first, so the page's earlier file input settles before
        // the new callback is stored.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        try {
          Intent i = params.createIntent();
          startActivityForResult(i, REQ_FILE);
          return true;
        } catch (Exception e) {
          fileCb = null;
          return false;
        }
      }
    });
    // The WebView does not save downloads; the URL is opened with ACTION_VIEW so another app can
    // handle it.
    web.setDownloadListener((url, userAgent, cd, mime, len) -> {
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
      catch (Exception e) { toast("Nothing on the phone can open that download."); }
    });
    // Page script reaches Bridge as window.Android, and only methods marked @JavascriptInterface
    // are callable from it.
    web.addJavascriptInterface(new Bridge(), "Android");
    // Together with LOAD_NO_CACHE, this drops any cached copy, so each launch fetches the current
    // site.
    web.clearCache(true);

    setContentView(web);
    // The start URL is the timestamped live URL. When the launching intent carries a data URI
    // under HOME, that URI is loaded as it is instead.
    String startUrl = liveUrl();
    Intent start = getIntent();
    if (start != null && start.getData() != null) {
      String d = start.getData().toString();
      if (d.startsWith(HOME)) startUrl = d;
    }
    web.loadUrl(startUrl);

    // Runs after loadUrl. An answer or decline is queued here and re-sent every 500 ms until the
    // page reports that it acted on it, for at most 30 s.
    handleCallAction(start);
    startCallService();
    // Ask for mic + call permissions on first open. Best-effort.
    new Bridge().requestCallPermissions();
  }

  /**
   * The millisecond timestamp changes on every call, so each load request differs from the one
   * before, even on a retry.
   */
  private String liveUrl() {
    return HOME + "?shell=16&hb=" + System.currentTimeMillis();
  }

  /**
   * When the bundled copy is showing, the live site is tried again with a fresh retry budget, and
   * the rest is skipped because the new page brings its own state. Otherwise this keeps the
   * service running, may prompt for full-screen intents, and nudges the page's hooks. Each hook is
   * guarded with window.X&&, so a page without it is left alone.
   */
  @Override protected void onResume() {
    super.onResume();
    if (web == null) return;
    web.onResume();
    String url = web.getUrl();
    if (fellBack || (url != null && url.startsWith("file:"))) {
      fellBack = false; mainFrameRetries = 0;
      web.loadUrl(liveUrl());
      return;
    }
    startCallService();
    // Offer the full-screen-call permission (Android 14+) so calls can
    // ring the lock screen like the dialer. At most once a day.
    maybePromptFullScreen();
    // Ask the page to check for updates, reconnect, poll the inbox and refresh presence.
    web.evaluateJavascript(
      "window.checkUpdate&&checkUpdate();" +
      "window.ensureConnected&&ensureConnected(true);" +
      "window.inboxPoll&&inboxPoll();" +
      "window.checkPresence&&setTimeout(checkPresence,600);",
      null);
  }

  /**
   * Notification intents use SINGLE_TOP and so arrive here; setIntent makes later getIntent calls
   * return the new one. A deep link loads only if it is under HOME, is not the bare root, and
   * differs from the current URL, so a repeated tap does not reload the page.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (intent != null && intent.getData() != null) {
      String d = intent.getData().toString();
      if (d.startsWith(HOME) && !d.equals(HOME) && !d.equals(web.getUrl())) web.loadUrl(d);
    }
    handleCallAction(intent);
  }

  // Pull the call_action extra (answer / decline) off a notification intent,
  // turn the screen on, and store it for the page to consume.
  private void handleCallAction(Intent intent) {
    if (intent == null) return;
    String action = intent.getStringExtra("call_action");
    if (action == null) return;
    // A bare "open" just wakes the screen; anything else is a real action.
    showOverLockScreen(true);
    if ("open".equals(action)) return;
    // Ringing stops before the hand-over, so the ringtone ends at the tap even when the page needs
    // several retries to accept it.
    cancelIncomingNotification();
    pendingCallAction = action;
    pendingCallActionAt = SystemClock.elapsedRealtime();
    deliverCallAction();
  }

  // Stop the ringing notification + native ringtone the moment the user
  // answers or declines, so it can't keep ringing after their choice.
  private void cancelIncomingNotification() {
    // Clearing the flag lets the next onIncomingCall post a notification again.
    ringing = false;
    CallService.stopRinging();
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(NOTIF_INCOMING);
  }

  // Hand the queued answer/decline to the page. We do NOT clear the action until
  // the page confirms it actually had a pending call to act on, or 30 s have passed - that
  // covers a notification tap that wakes a WebView that is not ready yet.
  private void deliverCallAction() {
    if (pendingCallAction == null || web == null) return;
    web.removeCallbacks(retryCallAction);
    final String action = pendingCallAction;
    // Any value other than "answer" runs the decline hook. The !! turns a missing hook or a falsy
    // return into false.
    String js = "answer".equals(action)
        ? "!!(window.__answerFromNotification&&window.__answerFromNotification())"
        : "!!(window.__declineFromNotification&&window.__declineFromNotification())";
    // The result arrives JSON-encoded, so a boolean true shows up as the string "true".
    web.evaluateJavascript(js, r -> {
      if ("true".equals(r)) {
        // Page really acted on it — safe to forget it.
        if (action.equals(pendingCallAction)) pendingCallAction = null;
      } else if (action.equals(pendingCallAction)) {
        // Not ready yet. Keep it and retry shortly, for 30 s after the tap; a page that still has
        // no pending call by then will not get one, so the action is dropped.
        if (SystemClock.elapsedRealtime() - pendingCallActionAt < 30000) web.postDelayed(retryCallAction, 500);
        else pendingCallAction = null;
      }
    });
  }

  // Keep the screen on + above the keyguard while there is a call to handle.
  private void showOverLockScreen(boolean on) {
    // runOnUiThread runs the body at once on the UI thread and posts it from any other thread;
    // window flags must be changed on the UI thread.
    runOnUiThread(() -> {
      // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions only get the
      // keep-screen-on flag here.
      if (Build.VERSION.SDK_INT >= 27) {
        setShowWhenLocked(on);
        setTurnScreenOn(on);
      }
      if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
  }

  /**
   * Three channels are set up: a high-importance ringing channel using the default ringtone with
   * ringtone usage, a high-importance alert channel with the default notification tone, and a
   * low-importance channel. Sound, vibration and importance are fixed once a channel ID exists, so
   * changing them needs a new ID.
   */
  static void createChannels(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel call = new NotificationChannel(CH_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    call.setDescription("Full-screen ringing for incoming Orbitline calls");
    call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    call.enableVibration(true);
    // Vibration patterns alternate off and on times in milliseconds, starting with a delay: no
    // delay, buzz 400, pause 200, buzz 400. Alerts use a shorter 120/60/120 pattern.
    call.setVibrationPattern(new long[]{0, 400, 200, 400});
    AudioAttributes ringAttrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    call.setSound(Settings.System.DEFAULT_RINGTONE_URI, ringAttrs);
    nm.createNotificationChannel(call);
    // Realtime alerts: real notification sound, max importance so the OS shows a
    // heads-up banner + plays the tone.
    NotificationChannel rt = new NotificationChannel(CH_MSGS, "Realtime alerts", NotificationManager.IMPORTANCE_HIGH);
    rt.setDescription("New Orbitline messages and test alerts");
    rt.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    rt.enableVibration(true);
    rt.setVibrationPattern(new long[]{0, 120, 60, 120});
    rt.enableLights(true);
    rt.setLightColor(0xFFE11D2E);
    rt.setShowBadge(true);
    AudioAttributes normalAttrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    rt.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, normalAttrs);
    nm.createNotificationChannel(rt);
    // Remove the older "messages" channel ID.
    try { nm.deleteNotificationChannel("messages"); } catch (Exception ignored) {}
    NotificationChannel ready = new NotificationChannel("ready_for_calls", "Ready for calls", NotificationManager.IMPORTANCE_LOW);
    ready.setDescription("Keeps Orbitline ready to ring");
    nm.createNotificationChannel(ready);
  }

  /**
   * API 26+ requires startForegroundService for background-started services. Any refusal is
   * swallowed, so the activity carries on without the service.
   */
  private void startCallService() {
    // Start (or keep running) the foreground call service.
    try {
      Intent svc = new Intent(this, CallService.class);
      if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
      else startService(svc);
    } catch (Exception ignored) {}
  }

  // Android 14+: without the full-screen intent grant, incoming calls won't ring
  // over the lock screen. Ask at most once a day and only for users who have an
  // extension.
  private void maybePromptFullScreen() {
    try {
      // canUseFullScreenIntent and the full-screen settings screen exist only from API 34.
      if (Build.VERSION.SDK_INT < 34) return;
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null || nm.canUseFullScreenIntent()) return;
      SharedPreferences p = CallService.prefs(MainActivity.this);
      // Users with no saved extension, meaning setIdentity has not stored one yet, are never
      // prompted.
      if (p.getString("ext", "").isEmpty()) return;
      long last = p.getLong("fsPromptAt", 0);
      // 86400000 ms is 24 hours. Example: last prompt at time T, so a resume at T+23h returns here
      // and one at T+25h prompts. The time is saved before the settings screen opens, so even if
      // opening it fails, the next prompt still waits a day.
      if (System.currentTimeMillis() - last < 86400000L) return;
      p.edit().putLong("fsPromptAt", System.currentTimeMillis()).apply();
      toast("Allow full-screen notifications so calls ring on your lock screen");
      startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + getPackageName())));
    } catch (Exception ignored) {}
  }
  /**
   * Toasts need a Looper thread, and runOnUiThread lets bridge methods called off the UI thread
   * show them.
   */
  private void toast(String s) { runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_SHORT).show()); }

  @Override public void onBackPressed() {
    // The page decides what back means. An open sheet is closed, an active call screen swallows
    // back, and otherwise the page history steps back. super is not called, so this handler never
    // finishes the activity.
    web.evaluateJavascript("if(document.getElementById('sheetWrap').classList.contains('act'))closeSheet();else if(document.getElementById('callui').classList.contains('act')){}else history.back()", null);
  }

  // Runtime permissions: mic/camera (web), Bluetooth + notifications (native).
  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // After any permission dialog, a parked page media request is settled with the grants now
    // held: partial grants give partial access, and none denies it.
    super.onRequestPermissionsResult(code, perms, res);
    if (pendingPerm != null) {
      PermissionRequest req = pendingPerm;
      pendingPerm = null;
      List<String> grant = new ArrayList<>();
      for (String r : req.getResources()) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && pmGranted(Manifest.permission.RECORD_AUDIO)) grant.add(r);
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && pmGranted(Manifest.permission.CAMERA)) grant.add(r);
      }
      if (grant.isEmpty()) req.deny();
      else req.grant(grant.toArray(new String[0]));
    }
    if (code == REQ_IMPORT_CONTACTS) {
      // res[0] is the READ_CONTACTS result, because that request asks for that single permission.
      // A refusal tells the page that no contact came back.
      if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
        importAllContacts();
      } else if (web != null) {
        web.evaluateJavascript("window.__contactNone&&window.__contactNone()", null);
      }
    }
    // This runs for every permission result, whatever the request code.
    if (web != null) web.evaluateJavascript("window.ensureConnected&&ensureConnected(true);window.inboxPoll&&inboxPoll();", null);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a single picked URI is passed to the page. A cancel or empty result sends null, so the
    // file input resets, and fileCb is cleared either way.
    if (requestCode == REQ_FILE) {
      if (fileCb != null) {
        Uri[] r = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) r = new Uri[]{data.getData()};
        fileCb.onReceiveValue(r);
        fileCb = null;
      }
      return;
    }
    if (requestCode != REQ_CONTACT) return;
    if (resultCode != RESULT_OK || data == null || data.getData() == null) {
      web.evaluateJavascript("window.__contactNone&&window.__contactNone()", null);
      return;
    }
    try {
      // The picker returns a phone-data row. Its name, number and contact ID are read first, then
      // the contact's first email is looked up by that ID.
      Cursor c = getContentResolver().query(data.getData(),
          new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                       ContactsContract.CommonDataKinds.Phone.NUMBER,
                       ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, null, null, null);
      String name = "", phone = "", email = "";
      if (c != null) {
        try {
          if (c.moveToFirst()) {
            // Null columns become empty strings, so the JSON always has name, phone and email
            // keys.
            name = c.getString(0) == null ? "" : c.getString(0);
            phone = c.getString(1) == null ? "" : c.getString(1);
            String id = c.getString(2);
            // pull the contact's first email so the page can match it by email too.
            if (id != null) {
              try {
                Cursor e = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
                if (e != null) {
                  // Email lookup failures are swallowed, so the contact is still sent with an
                  // empty email.
                  try { if (e.moveToFirst() && e.getString(0) != null) email = e.getString(0); }
                  finally { e.close(); }
                }
              } catch (Exception ignored) {}
            }
          }
        } finally { c.close(); }
      }
      JSONObject o = new JSONObject();
      o.put("name", name); o.put("phone", phone); o.put("email", email);
      // The object is turned into text and then quoted, so the page gets one JS string argument to
      // parse. JSONObject.quote escapes quotes and backslashes in names so they cannot break the
      // script.
      web.evaluateJavascript("window.__contactPicked&&window.__contactPicked(" + JSONObject.quote(o.toString()) + ")", null);
    } catch (Exception e) {
      // Any failure in the query or while building the JSON is reported to the page as no contact.
      web.evaluateJavascript("window.__contactNone&&window.__contactNone()", null);
    }
  }

  // Read up to 2000 contacts that have a phone number and hand the list to the
  // page so it can be matched + imported. Runs off the UI thread; result via callback.
  private void importAllContacts() {
    // The cursor walk runs on a new thread. The result is posted back with runOnUiThread, because
    // WebView methods must be called on the UI thread.
    new Thread(() -> {
      JSONArray arr = new JSONArray();
      try {
        Cursor c = getContentResolver().query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                         ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (c != null) {
          try {
            // The loop stops once 2000 entries are kept. Rows with blank numbers are skipped and
            // do not count toward the limit. The phone table has one row per number, so a contact
            // with two numbers gives two entries, each with a one-element tel array.
            while (c.moveToNext() && arr.length() < 2000) {
              String name = c.getString(0) == null ? "" : c.getString(0);
              String num = c.getString(1) == null ? "" : c.getString(1);
              if (num.trim().isEmpty()) continue;
              JSONObject o = new JSONObject();
              o.put("name", name);
              JSONArray t = new JSONArray(); t.put(num);
              o.put("tel", t);
              arr.put(o);
            }
          } finally { c.close(); }
        }
      } catch (Exception ignored) {}
      // If the query throws, the page still gets whatever was collected before the error, which
      // may be "[]".
      final String payload = arr.toString();
      runOnUiThread(() -> {
        if (web != null) web.evaluateJavascript("window.__hbImportedContacts&&window.__hbImportedContacts(" + JSONObject.quote(payload) + ")", null);
      });
    }).start();
  }

  /**
   * callAudioActive marks that the mode and audio focus are taken over. prevAudioMode and
   * prevSpeaker hold the pre-call values that stopCallAudio restores.
   */
  private boolean callAudioActive = false;
  private int prevAudioMode = AudioManager.MODE_NORMAL;
  private boolean prevSpeaker = false;
  private AudioManager audioMgr;
  private AudioFocusRequest focusReq;
  // Which output the current call is using: earpiece | speaker | bluetooth |
  // wired. Tracked so the retries keep re-applying the SAME route
  // instead of snapping back to an earpiece the user already moved off of.
  private String audioRoute = "earpiece";
  // Keeps the screen dark + untouchable while an earpiece call is in progress.
  private PowerManager.WakeLock proxLock;

  /**
   * Checks the app's own runtime grant; used for mic, camera and contacts.
   */
  private boolean pmGranted(String perm) {
    return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
  }

  // Apply the chosen call audio route: earpiece | speaker | bluetooth | wired.
  // `refresh` is true when call audio is started; a connected headset then
  // wins over the requested route (unless Bluetooth was already asked for).
  // On Android 12+ a route that cannot be set falls back to the earpiece.
  // Returns the route actually in use.
  private synchronized String applyCallAudio(String route, boolean refresh) {
    // audioMgr is set in onCreate; it is fetched again here only if it is still null.
    if (audioMgr == null) audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (audioMgr == null) return route;
    // Only the first call in a call session saves the old mode and speaker state and asks for
    // transient focus. Later route changes skip this, so the saved values stay the pre-call ones.
    // The focus listener ignores focus changes.
    if (!callAudioActive) {
      prevAudioMode = audioMgr.getMode();
      prevSpeaker = audioMgr.isSpeakerphoneOn();
      callAudioActive = true;
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
      focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(attrs).setWillPauseWhenDucked(false)
          .setOnAudioFocusChangeListener(f -> {}).build();
      try { audioMgr.requestAudioFocus(focusReq); } catch (Exception ignored) {}
    }
    // The mode is set again on every call, including mid-call route changes.
    audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
    if (route == null) route = "earpiece";
    // Example: startCallAudio(false) with a wired headset plugged in gives route "wired".
    // setAudioRoute("speaker") passes refresh=false, so the user's speaker choice stands. An
    // explicit "bluetooth" request skips the headset check.
    if (refresh && !"bluetooth".equals(route)) {
      String hs = headsetRoute();
      if (hs != null) route = hs;
    }
    boolean routed = false;
    if (Build.VERSION.SDK_INT >= 31) {
      // Android 12+ audio routing via the communication device.
      AudioDeviceInfo dev = findCommDevice(route);
      if (dev != null) { try { routed = audioMgr.setCommunicationDevice(dev); } catch (Exception ignored) {} }
      // Headset unplugged / wrong route: fall back to the built-in earpiece
      // rather than leaving the call dead-silent.
      if (!routed && !"earpiece".equals(route)) {
        AudioDeviceInfo es = findCommDevice("earpiece");
        if (es != null) { try { routed = audioMgr.setCommunicationDevice(es); } catch (Exception ignored) {} }
        if (routed) route = "earpiece";
      }
    } else {
      // Before Android 12 there is no device check. Bluetooth SCO and the speakerphone flag are
      // switched, and the requested route is returned unchanged; "wired" just turns SCO and the
      // speaker off.
      if ("bluetooth".equals(route)) {
        try { audioMgr.setBluetoothScoOn(true); audioMgr.startBluetoothSco(); } catch (Exception ignored) {}
      } else {
        try { audioMgr.stopBluetoothSco(); audioMgr.setBluetoothScoOn(false); } catch (Exception ignored) {}
      }
      audioMgr.setSpeakerphoneOn("speaker".equals(route));
    }
    audioRoute = route;
    // Keep the call loud enough to hear: at least 60% of the call volume.
    try {
      int max = audioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
      int cur = audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
      // Example: max 5 gives round(3.0)=3, and max 7 gives round(4.2)=4; Math.max keeps the target
      // at least 1. The volume is only raised, never lowered.
      int want = Math.max(1, (int) Math.round(max * 0.60));
      if (cur < want) audioMgr.setStreamVolume(AudioManager.STREAM_VOICE_CALL, want, 0);
    } catch (Exception ignored) {}
    // Re-apply the SAME route over a long window in case the system changes it
    // after the call starts. Each retry re-asserts the current route instead of
    // snapping back to the earpiece the user moved off.
    final String routeAtStart = route;
    // The retries run from 0.25 s to 60 s after this call. Each one is skipped once call audio has
    // stopped, or once a later applyCallAudio has stored a different route, so an older schedule
    // cannot undo a newer choice.
    long[] delays = {250, 900, 2000, 4000, 8000, 15000, 30000, 60000};
    for (long d : delays) {
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        // The bridge thread changes call audio too, so the check and the re-apply hold the lock.
        synchronized (MainActivity.this) {
          if (!callAudioActive || !routeAtStart.equals(audioRoute)) return;
          try {
            audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= 31) {
              AudioDeviceInfo cur = audioMgr.getCommunicationDevice();
              AudioDeviceInfo want = findCommDevice(routeAtStart);
              // Device IDs are compared, so setCommunicationDevice is called only when the active
              // device differs from the wanted one.
              if (want != null && (cur == null || cur.getId() != want.getId())) audioMgr.setCommunicationDevice(want);
            } else {
              audioMgr.setSpeakerphoneOn("speaker".equals(routeAtStart));
            }
          } catch (Exception ignored) {}
        }
      }, d);
    }
    // The proximity lock follows the final route, so falling back to the earpiece turns it on.
    updateProximity();
    return audioRoute;
  }

  // Which communication device matches a route (API 31+). Returns null if the
  // OS hasn't enumerated one.
  private AudioDeviceInfo findCommDevice(String route) {
    // Returns the first device in list order that matches the route. Bluetooth covers SCO and LE
    // audio headsets and speakers; wired covers analog headsets, USB headsets and wired
    // headphones. Unknown route names match nothing.
    if (Build.VERSION.SDK_INT < 31 || audioMgr == null) return null;
    try {
      for (AudioDeviceInfo d : audioMgr.getAvailableCommunicationDevices()) {
        int t = d.getType();
        if ("earpiece".equals(route) && t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return d;
        if ("speaker".equals(route) && t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return d;
        if ("bluetooth".equals(route) && (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_BLE_SPEAKER)) return d;
        if ("wired".equals(route) && (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)) return d;
      }
    } catch (Exception ignored) {}
    return null;
  }

  // The best available headset route to switch a call to from the earpiece:
  // a connected Bluetooth headset preferred over a wired one. null = none.
  private String headsetRoute() {
    // On Android 12+ this checks the listed communication devices. Older versions treat Bluetooth
    // as present when SCO is available and A2DP is on, and a wired headset when isWiredHeadsetOn
    // reports one.
    if (Build.VERSION.SDK_INT >= 31) {
      if (findCommDevice("bluetooth") != null) return "bluetooth";
      if (findCommDevice("wired") != null) return "wired";
      return null;
    }
    try {
      if (audioMgr.isBluetoothScoAvailableOffCall() && audioMgr.isBluetoothA2dpOn()) return "bluetooth";
      if (audioMgr.isWiredHeadsetOn()) return "wired";
    } catch (Exception ignored) {}
    return null;
  }

  // Proximity lock: while an earpiece call is live, the screen goes dark and
  // ignores touches when the phone is held to the ear (like a real dialer).
  // Speaker / Bluetooth / wired use the screen, so the lock is released.
  private void updateProximity() {
    try {
      // Example: an active call on "earpiece" takes the lock, and switching to "speaker" releases
      // it.
      boolean wantLock = callAudioActive && "earpiece".equals(audioRoute);
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (wantLock && pm != null
          && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        if (proxLock == null) {
          proxLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Orbitline:proximity");
          // Reference counting is off and acquire runs only when the lock is not held, so repeated
          // calls never stack holds and one release frees it. Devices without proximity support
          // never take the lock.
          proxLock.setReferenceCounted(false);
        }
        if (!proxLock.isHeld()) proxLock.acquire();
      } else if (proxLock != null && proxLock.isHeld()) {
        proxLock.release();
      }
    } catch (Exception ignored) {}
  }

  // Release audio focus + restore whatever route/mode the phone had, so the
  // earpiece route from a call never keeps the system muted afterwards.
  private synchronized void stopCallAudio() {
    // The guard makes the restore run once, even though onCallEnded, endCallAudio and onDestroy
    // may all call this.
    if (!callAudioActive) return;
    callAudioActive = false;
    // Release the proximity screen-off lock first so the screen comes back.
    try {
      if (proxLock != null && proxLock.isHeld()) proxLock.release();
    } catch (Exception ignored) {}
    if (audioMgr == null) return;
    try {
      // Restore order: drop the chosen device or SCO, then put back the saved speaker state and
      // mode, and last give up audio focus.
      if (Build.VERSION.SDK_INT >= 31) audioMgr.clearCommunicationDevice();
      else { audioMgr.stopBluetoothSco(); audioMgr.setBluetoothScoOn(false); }
    } catch (Exception ignored) {}
    try { audioMgr.setSpeakerphoneOn(prevSpeaker); } catch (Exception ignored) {}
    try { audioMgr.setMode(prevAudioMode); } catch (Exception ignored) {}
    try { if (focusReq != null) audioMgr.abandonAudioFocusRequest(focusReq); } catch (Exception ignored) {}
    focusReq = null;
  }

  /**
   * Restores the phone's audio if the activity is destroyed during a call.
   */
  @Override protected void onDestroy() {
    stopCallAudio();
    super.onDestroy();
  }

  /**
   * Decodes the text after the first comma as base64. Non-image input, bad base64 or bytes that do
   * not decode all give null, and the notification then has no photo.
   */
  private static Bitmap decodeDataUrl(String dataUrl) {
    try {
      // Safe against https avatar URLs: only decode data:image payloads.
      if (dataUrl == null || !dataUrl.startsWith("data:image")) return null;
      int comma = dataUrl.indexOf(',');
      byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    } catch (Exception e) { return null; }
  }

  /* ---------------- Bridge (page -> native) ---------------- */
  public class Bridge {

    @JavascriptInterface
    public int shellVersionCode() {
      return 17;
    }

    // The page tells us who this phone belongs to so the native service can
    // register + reconnect without a WebView.
    @JavascriptInterface
    public void setIdentity(String code, String ext, String name) {
      // Null code or ext is stored as "". changed is true only when code or ext differs from what
      // is stored, so a name-only update restarts the service without the reconnect action. The
      // service is started either way.
      try {
        SharedPreferences p = CallService.prefs(MainActivity.this);
        if (code == null) code = "";
        if (ext == null) ext = "";
        boolean changed = !(code.equals(p.getString("code", "")) && ext.equals(p.getString("ext", "")));
        p.edit().putString("code", code).putString("ext", ext).putString("name", name == null ? "" : name).apply();
        Intent i = new Intent(MainActivity.this, CallService.class);
        // Identity/extension change makes the service reconnect.
        if (changed) i.setAction("reconnect");
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
        else startService(i);
      } catch (Exception ignored) {}
    }

    // Force the native call service to reconnect.
    @JavascriptInterface
    public void forceReconnect() {
      // Same start path as startCallService, plus the reconnect action.
      try {
        Intent i = new Intent(MainActivity.this, CallService.class);
        i.setAction("reconnect");
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
        else startService(i);
      } catch (Exception ignored) {}
    }

    // Plain-English native connection state for the page's status chip.
    @JavascriptInterface
    public String wakeState() {
      // Reads a static flag that CallService keeps. Anything but connected is reported as
      // "connecting".
      return CallService.connected ? "connected" : "connecting";
    }

    // Native connection diagnostic for the page's "Connection check" panel.
    @JavascriptInterface
    public String connDiag() {
      // Returns a JSON snapshot. fullScreen counts as allowed below API 34 or when the manager is
      // missing, and notifications count as allowed below API 33, which has no runtime grant. Any
      // exception returns "{}".
      try {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean unrestricted = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        boolean fullScreen = true;
        if (Build.VERSION.SDK_INT >= 34) {
          NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          fullScreen = nm == null || nm.canUseFullScreenIntent();
        }
        boolean notif = Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        JSONObject o = new JSONObject();
        o.put("nativeConnected", CallService.connected);
        o.put("lastError", CallService.lastError == null ? "" : CallService.lastError);
        o.put("lastEventAt", CallService.lastEventAt);
        o.put("connectedSince", CallService.connectedSince);
        o.put("lastAttemptAt", CallService.lastAttemptAt);
        o.put("batteryUnrestricted", unrestricted);
        o.put("fullScreen", fullScreen);
        o.put("notifPerm", notif);
        return o.toString();
      } catch (Exception e) { return "{}"; }
    }

    // This build has no FCM token.
    @JavascriptInterface
    public String fcmToken() {
      return "";
    }

    // Ask the OS to exempt this app from battery optimizations (Doze).
    @JavascriptInterface
    public void requestBatteryExemption() {
      // The system exemption dialog opens only when the app is not already exempt.
      runOnUiThread(() -> {
        try {
          PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
          if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
            startActivity(i);
          }
        } catch (Exception ignored) {}
      });
    }

    // Request the missing runtime permissions: mic, camera, Bluetooth (12+)
    // and notifications (13+).
    @JavascriptInterface
    public void requestCallPermissions() {
      // Asks only for permissions not yet held, and skips the dialog when none are missing.
      // startCallService runs whether or not anything was asked.
      runOnUiThread(() -> {
        List<String> want = new ArrayList<>();
        for (String p : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}) {
          if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) want.add(p);
        }
        if (Build.VERSION.SDK_INT >= 31 &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
          want.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
          want.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!want.isEmpty()) requestPermissions(want.toArray(new String[0]), 7);
        // Keep the call service running once the user has engaged the app.
        startCallService();
      });
    }

    // "on" only when notifications are allowed AND, on Android 14+, once full-screen intents are
    // allowed. Exposed so the page can show the true lock-screen-call state.
    @JavascriptInterface
    public String lockScreenState() {
      // A missing NotificationManager counts as full-screen allowed, so the state then depends
      // only on the notification permission.
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      boolean post = Build.VERSION.SDK_INT < 33 ||
          checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
      boolean fs = true;
      if (Build.VERSION.SDK_INT >= 34 && nm != null) fs = nm.canUseFullScreenIntent();
      return (post && fs) ? "on" : "off";
    }

    // One tap from the profile: request every runtime permission and, on Android
    // 14+, open the Full-screen intents grant screen (which has no runtime
    // prompt) so incoming calls ring over the lock screen.
    @JavascriptInterface
    public void enableLockScreenCalls() {
      // requestCallPermissions runs immediately here, since this is already the UI thread. On API
      // 34+ without the grant, the settings screen opens and this returns. If that screen fails to
      // open, or the grant is not needed, the "on" toast is shown.
      runOnUiThread(() -> {
        requestCallPermissions();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 34 && nm != null && !nm.canUseFullScreenIntent()) {
          try {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + getPackageName()));
            startActivity(i);
            toast("Allow full-screen notifications for Orbitline, then come back.");
            return;
          } catch (Exception ignored) {}
        }
        toast("Lock-screen calls are on.");
      });
    }

    // Page says: there is an incoming call. Post a full-screen call notification
    // with Answer / Decline so it rings over the lock screen like a real phone.
    // `photoDataUrl` (optional) is the caller's contact photo as a data URL —
    // used as the notification's large icon.
    @JavascriptInterface
    public void onIncomingCall(String name, boolean video, String photoDataUrl) {
      runOnUiThread(() -> {
        // The ringing flag makes this run once per call until answer, decline or call end clears
        // it.
        if (ringing) return;
        ringing = true;
        // Start the native ringtone right away.
        CallService.startRinging(MainActivity.this, "");
        // Bring the screen on above the keyguard while ringing.
        showOverLockScreen(true);
        createChannels(MainActivity.this);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. The request codes 1, 2 and 3
        // keep the three intents apart: they differ only in extras, which would otherwise match
        // and share one set of extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent open = new Intent(MainActivity.this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("call_action", "open");
        // Tapping the body and the full-screen launch both use "open", which only wakes the screen
        // and leaves answering to the page.
        PendingIntent contentPi = PendingIntent.getActivity(MainActivity.this, 1, open, flags);

        Intent answer = new Intent(MainActivity.this, MainActivity.class);
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        answer.putExtra("call_action", "answer");
        PendingIntent answerPi = PendingIntent.getActivity(MainActivity.this, 2, answer, flags);

        Intent decline = new Intent(MainActivity.this, MainActivity.class);
        decline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        decline.putExtra("call_action", "decline");
        PendingIntent declinePi = PendingIntent.getActivity(MainActivity.this, 3, decline, flags);

        Notification.Builder b = new Notification.Builder(MainActivity.this, CH_CALLS);
        b.setSmallIcon(android.R.drawable.sym_call_incoming)
         .setContentTitle(name == null || name.isEmpty() ? "Incoming call" : name)
         .setContentText(video ? "Incoming video call — Orbitline" : "Incoming voice call — Orbitline")
         .setCategory(Notification.CATEGORY_CALL)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setOngoing(true).setAutoCancel(true)
         .setTimeoutAfter(50000)
         .setContentIntent(contentPi)
         // The defining bit: shows over the lock screen like the dialer.
         .setFullScreenIntent(contentPi, true)
         .addAction(new Notification.Action.Builder(android.R.drawable.sym_call_incoming, "Answer", answerPi).build())
         .addAction(new Notification.Action.Builder(android.R.drawable.sym_call_missed, "Decline", declinePi).build());
        // Show the caller's contact photo as large icon + big picture.
        Bitmap avatar = decodeDataUrl(photoDataUrl);
        if (avatar != null) {
          b.setLargeIcon(avatar);
          b.setStyle(new Notification.BigPictureStyle().bigPicture(avatar));
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting with the fixed ID replaces any earlier call notification still showing.
        if (nm != null) nm.notify(NOTIF_INCOMING, b.build());
      });
    }

    // Page says: a message arrived. Post a native notification for it.
    @JavascriptInterface
    public void onMessage(String title, String text) {
      // The fixed request code and NOTIF_MSG mean only the newest message notification is shown.
      // Its intent has no call_action extra, so tapping it just brings the activity forward.
      runOnUiThread(() -> {
        createChannels(MainActivity.this);
        Intent open = new Intent(MainActivity.this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentPi = PendingIntent.getActivity(MainActivity.this, 5, open, flags);

        Notification.Builder b = new Notification.Builder(MainActivity.this, CH_MSGS);
        b.setSmallIcon(android.R.drawable.sym_action_chat)
         .setContentTitle(title == null || title.isEmpty() ? "Orbitline" : title)
         .setContentText(text == null ? "" : text)
         .setStyle(new Notification.BigTextStyle().bigText(text == null ? "" : text))
         .setCategory(Notification.CATEGORY_MESSAGE)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setBadgeIconType(Notification.BADGE_ICON_SMALL)
         .setAutoCancel(true)
         .setContentIntent(contentPi);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_MSG, b.build());
      });
    }

    // Page says: call answered, stop ringing.
    @JavascriptInterface
    public void onCallAnswered() {
      // Stops the ringtone and removes the call notification; the call audio stays as it is.
      runOnUiThread(() -> cancelIncomingNotification());
    }

    // Page says: call ended. Clean up ringing + screen flags + the in-call
    // audio route we set in startCallAudio.
    @JavascriptInterface
    public void onCallEnded() {
      // Order: stop ringing, restore the pre-call audio, then drop the lock-screen and
      // keep-screen-on flags.
      runOnUiThread(() -> { cancelIncomingNotification(); stopCallAudio(); showOverLockScreen(false); });
    }

    // Page says: a call connected, so put audio on the call stream.
    // `speaker` = initial route (true starts on the loudspeaker, false on the
    // earpiece); a connected headset takes over either.
    // Returns the route we actually are on, so the page can label its button.
    @JavascriptInterface
    public String startCallAudio(boolean speaker) {
      // refresh=true lets a connected headset take over from the speaker or earpiece start.
      return applyCallAudio(speaker ? "speaker" : "earpiece", true);
    }

    // Change the audio route mid-call: "earpiece" | "speaker" | "bluetooth" | "wired".
    // Returns the ACTUAL route, so the page's button can follow it.
    @JavascriptInterface
    public String setAudioRoute(String route) {
      // refresh=false keeps the page's explicit choice. Android 12+ may still report "earpiece" if
      // the chosen device cannot be set.
      return applyCallAudio(route, false);
    }

    // Page says: call over — restore the audio route + release focus.
    @JavascriptInterface
    public void endCallAudio() {
      // Restores audio like onCallEnded, but leaves the notification and screen flags alone.
      stopCallAudio();
    }

    // Page asks us to import the address book. Runtime-grants READ_CONTACTS
    // (or reads directly if already granted) then hands the page every
    // contact's name + phone number.
    @JavascriptInterface
    public void importContacts() {
      runOnUiThread(() -> {
        // With the grant already held, contacts are read at once. Otherwise the result goes to
        // onRequestPermissionsResult under REQ_IMPORT_CONTACTS.
        if (pmGranted(Manifest.permission.READ_CONTACTS)) { importAllContacts(); return; }
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQ_IMPORT_CONTACTS);
      });
    }

    // Open the system contact picker. The chosen contact comes back to the
    // page via window.__contactPicked({name,phone,email}) so a rep can add someone
    // without typing the number.
    @JavascriptInterface
    public void pickContact() {
      runOnUiThread(() -> {
        try {
          // Picking from the phone-data table returns a phone-row URI, which onActivityResult
          // queries for name, number and contact ID.
          Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
          startActivityForResult(i, REQ_CONTACT);
        } catch (Exception e) {
          web.evaluateJavascript("window.__contactNone&&window.__contactNone()", null);
        }
      });
    }

    // Open the Android share sheet so a rep can send info.
    @JavascriptInterface
    public void shareText(String title, String text) {
      runOnUiThread(() -> {
        try {
          Intent i = new Intent(Intent.ACTION_SEND);
          i.setType("text/plain");
          i.putExtra(Intent.EXTRA_SUBJECT, title);
          i.putExtra(Intent.EXTRA_TEXT, text);
          // createChooser always shows the share sheet using the title as its heading; if no app
          // can share, a toast appears instead.
          startActivity(Intent.createChooser(i, title));
        } catch (Exception e) { toast("Nothing on the phone can share that."); }
      });
    }

  }
}
