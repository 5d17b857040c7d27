/*
 * Drives the banner, floating sticker, dialog interstitial and in-page interstitial views through
 * load, show, click and close under Robolectric, then checks both the views and the request log
 * the ad server writes. setUp records how many log lines already exist, so count and logged search
 * only lines written during the current test. Asynchronous work is waited on with await, which
 * idles the main looper until a condition holds. Listener callbacks are recorded as short strings
 * in events, which hasEvent polls. clickAndGetStarted drops intents started earlier, so the intent
 * it returns belongs to the click.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.sellato.jprecite.MainActivity;
import com.sellato.jprecite.MainSettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Jobs 10-13 against the ad server's stand-in (stubs/adserver, run through with-server.sh), whose
 * request log shows what the SDK sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    /**
     * The path is relative to the working directory; the server writes this file and the tests
     * only read it.
     */
    private static final Path LOG = Paths.get("target/adserver/requests.log");
    /**
     * Filled by the listeners' callbacks on the main thread. JUnit makes a new instance per test,
     * so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();
    /** Lines already in the log when the test began (earlier tests' requests): not searched. */
    private int mark;

    @Before
    public void setUp() throws IOException {
        // With no log yet the mark is 0; with a 40-line log, searches start at index 40.
        mark = Files.exists(LOG) ? Files.readAllLines(LOG, StandardCharsets.UTF_8).size() : 0;
    }

    @After
    public void tearDown() {
        // Cancels toasts left showing, so the next test does not see them.
        SuperToast.cancelAllSuperToasts();
        SuperActivityToast.cancelAllSuperActivityToasts();
    }

    /** Idles the main looper (where AsyncTask results land) until cond holds, for at most 20 s. */
    static void await(String what, Callable<Boolean> cond) throws Exception {
        // The deadline is 20 s from now. cond is checked before any idling, so a condition that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            // fail throws, which ends the loop; the time is only checked after cond was false.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling runs the queued main-looper tasks, such as AsyncTask results whose background
            // work has ended. The 20 ms sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Plain substring match against any line written since mark.
     */
    boolean logged(String part) throws IOException {
        return count(part) > 0;
    }

    int count(String part) throws IOException {
        // A missing log counts as no matches rather than throwing.
        if (!Files.exists(LOG)) {
            return 0;
        }
        int n = 0;
        List<String> lines = Files.readAllLines(LOG, StandardCharsets.UTF_8);
        // Math.min keeps subList valid if the log now has fewer lines than mark, giving an empty
        // range instead of an exception.
        for (String line : lines.subList(Math.min(mark, lines.size()), lines.size())) {
            // String.contains, so "/3rd/imp?z=9005" would also match a line for zone 90051.
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    /** Background tasks run one after another: this returns once those queued before it ended. */
    static void awaitQueuedTasks() throws Exception {
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        final boolean[] done = { false };
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this marker runs
        // only after the tasks queued on it before.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        await("queued background tasks", () -> done[0]);
    }

    /**
     * Polls the log through await, so a missing request fails after 20 s.
     */
    void awaitLogged(final String part) throws Exception {
        await(part + " in the request log", () -> logged(part));
    }

    static Intent clickAndGetStarted(View v) {
        // getNextStartedActivity removes the intent it returns, so this empty loop drains the
        // queue.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what the screen started before
        }
        // performClick returns true only when an OnClickListener is set, so this also asserts the
        // view handles clicks.
        assertTrue(v.performClick());
        // Returns the first intent started by the click, or null if it started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Callable<Boolean> hasEvent(final String e) {
        return () -> events.contains(e);
    }

    /**
     * Each callback is recorded under the same short name the other views' listeners use, so
     * hasEvent works for every view.
     */
    private AdInterstitialView newInterstitial(Activity activity) {
        AdInterstitialView ad = new AdInterstitialView(activity);
        ad.init(activity);
        ad.setOnAdInterstitialListener(new Listener.AdInterstitialListener() {
            public void onSuccessToFullAd() { events.add("success"); }
            public void onFailToFullAd() { events.add("fail"); }
            public void onClickToFullAd() { events.add("click"); }
            public void onCloseFullAd() { events.add("close"); }
        });
        return ad;
    }

    /**
     * Only "success" ends the wait; a load that fails instead times out after 20 s.
     */
    private AdInterstitialView loadInterstitial(Activity activity, int zone) throws Exception {
        AdInterstitialView ad = newInterstitial(activity);
        ad.getFullScreenAd(zone);
        await("load success", hasEvent("success"));
        return ad;
    }

    private Listener.AdInnerInterstitalViewListener recordingInnerListener() {
        return new Listener.AdInnerInterstitalViewListener() {
            public void onSuccessToInnerFullAd() { events.add("success"); }
            public void onFailToInnerFullAd() { events.add("fail"); }
            public void onClickToInnerFullAd() { events.add("click"); }
        };
    }

    private Listener.AdViewListener recordingBannerListener() {
        return new Listener.AdViewListener() {
            public void OnAdViewLoadSuccess() { events.add("success"); }
            public void OnAdViewLoadFail() { events.add("fail"); }
            public void OnAdViewClickToAd() { events.add("click"); }
        };
    }

    /** Job 10: the main screen's banner loads, shows at 300x250 dp, and a click opens its link. */
    @Test
    public void mainScreenBannerLoadsShowsAndOpensItsLink() throws Exception {
        // setup runs create, start and resume, so the fragments are attached when the list is
        // read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainSettingFragment fragment = null;
        // The last MainSettingFragment found is kept; with none, fragment stays null and the next
        // line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainSettingFragment) {
                fragment = (MainSettingFragment) f;
            }
        }
        final AdView banner = fragment.mAdView;
        // The banner stays hidden until its ad has loaded.
        assertEquals(View.GONE, banner.getVisibility());

        await("banner shown", () -> banner.getVisibility() == View.VISIBLE);
        assertTrue(banner.isAttachedToWindow());
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = banner.getChildAt(0).getLayoutParams();
        // dp to pixels with truncation: at density 1.5, 300 gives 450 and 250 gives 375.
        assertEquals((int) (300 * density), lp.width);
        assertEquals((int) (250 * density), lp.height);
        // Checked without waiting, since a visible banner means the ad request was already sent.
        assertTrue(logged("GET ad.adserver.example /adserver/app.json?z=0&adid=0&lat=&lng=&net="));
        awaitLogged("GET t.adserver.example /imp?p=0:1001&d=2");
        awaitLogged("/3rd/imp?z=0");

        // Child 0 holds the ad image and its click listener.
        Intent intent = clickAndGetStarted(banner.getChildAt(0));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ad.adserver.example/landing?z=0", intent.getDataString());
        awaitLogged("GET t.adtrack.example /3rd/click?z=0");
    }

    /** AdView's GIF path: the bytes come through GifDataDownloader and show in a GifImageView. */
    @Test
    public void gifBannerShowsItsBytesAtItsSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        final AdView banner = new AdView(activity);
        container.addView(banner);
        // The listener is set after getAd; the result arrives only when await idles the main
        // looper, so the callback is not missed.
        banner.getAd(10379, AdSize.MA320X50, true);
        banner.setOnAdViewLoaded(recordingBannerListener());

        await("load success", hasEvent("success"));
        assertTrue(logged("GET ad.adserver.example /img/banner.gif"));
        // Here show is called explicitly; the banner stays hidden until then.
        banner.show();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The cast throws if the view did not take the GIF path.
        GifView.GifImageView gif = (GifView.GifImageView) banner.getChildAt(0);
        assertNotNull(gif.getDrawable());
        float density = activity.getResources().getDisplayMetrics().density;
        // 320x50 dp comes from AdSize.MA320X50, converted as in the main-screen test.
        assertEquals((int) (320 * density), gif.getLayoutParams().width);
        assertEquals((int) (50 * density), gif.getLayoutParams().height);
        assertEquals("https://ad.adserver.example/landing?z=10379", clickAndGetStarted(gif).getDataString());
        assertTrue(events.contains("click"));
    }

    /** A zone the server has no ad for (result "0") ends in the failure callback, nothing shown. */
    @Test
    public void unknownZoneEndsInLoadFail() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView banner = new AdView(activity);
        // Zone 4242 has no ad on the server.
        banner.getAd(4242, AdSize.MA320X50, true);
        banner.setOnAdViewLoaded(recordingBannerListener());

        await("load fail", hasEvent("fail"));
        assertFalse(events.contains("success"));
        assertEquals(View.GONE, banner.getVisibility());
        // A failed load adds no child view.
        assertEquals(0, banner.getChildCount());
    }

    private AdMaglev newMaglev(Activity activity) {
        AdMaglev maglev = new AdMaglev(activity);
        maglev.init(activity);
        maglev.setOnAdMaglevListener(new Listener.AdMaglevListener() {
            public void onSuccessToAdMaglev() { events.add("success"); }
            public void onFailToAdMaglev() { events.add("fail"); }
            public void onClickToAdMaglev() { events.add("click"); }
            public void onCloseToAdMaglev() { events.add("close"); }
        });
        return maglev;
    }

    /** Job 11: the floating sticker loads, floats in a popup, opens its link, and closes. */
    @Test
    public void maglevLoadsFloatsOpensItsLinkAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AdMaglev maglev = newMaglev(activity);
        // Zone 9018 serves a sticker that loads.
        maglev.getAdMaglev(9018);

        await("load success", hasEvent("success"));
        maglev.show();
        // Runs the posted work that attaches the popup before its window state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(maglev.isAttachedToWindow());
        awaitLogged("GET t.adnet.example /imp?p=9018:1018&d=2");
        awaitLogged("/3rd/imp?z=9018");

        // The sticker view itself takes the click.
        Intent intent = clickAndGetStarted(maglev);
        assertEquals("https://ad.adnet.example/landing?z=9018", intent.getDataString());
        assertTrue(events.contains("click"));
        awaitLogged("/3rd/click?z=9018");
        awaitLogged("GET cft.adnet.example /dmp/sdk?track_type=click");

        // the close button is the last child of the sticker's content
        ViewGroup content = (ViewGroup) maglev.getChildAt(0);
        // Closing calls onCloseToAdMaglev, empties the sticker and detaches it from the window.
        content.getChildAt(content.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("close"));
        assertEquals(0, maglev.getChildCount());
        assertFalse(maglev.isAttachedToWindow());
    }

    /**
     * Job 12: a type 5 interstitial in its dialog opens its link on a click (which dismisses it),
     * a second show is closed by its close button; of the measurement host's impression URLs
     * only the two accepted prefixes are sent, with device parameters.
     */
    @Test
    public void interstitialShowsInDialogOpensItsLinkAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInterstitialView ad = loadInterstitial(activity, 9005);
        ad.show();
        // The newest dialog is the one show opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        awaitLogged("GET t.adserver.example /imp?p=9005:1005&d=2");
        awaitLogged("secure-gl.imrworldwide.com /cgi-bin/m?ci=ad9005&am=2&c7=osgrp,ANDROID");
        // Checked without waiting once the am=2 URL has arrived, so the test expects am=1 to be
        // sent no later.
        assertTrue(logged("secure-cert.imrworldwide.com /cgi-bin/m?ci=ad9005&am=1&c7=osgrp,ANDROID"));

        // View id 1 in the dialog is the ad image.
        Intent intent = clickAndGetStarted(dialog.findViewById(1));
        assertEquals("https://ad.adserver.example/landing?z=9005", intent.getDataString());
        assertTrue(events.contains("click"));
        // The click dismisses the dialog, as well as opening the link.
        assertFalse(dialog.isShowing());
        awaitLogged("/3rd/click?z=9005");
        assertTrue(logged("GET dmp.eland-tech.com /dmpreceiver/clickreceiver"));
        // The impression URL with a prefix outside the two accepted ones is never sent.
        assertFalse(logged("secure-other.imrworldwide.com"));

        // The same loaded ad is shown again without a new request.
        ad.show();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        // The box is the parent of the ad image, and its last child is the close button.
        ViewGroup box = (ViewGroup) second.findViewById(1).getParent();
        box.getChildAt(box.getChildCount() - 1).performClick();
        assertTrue(events.contains("close"));
        assertFalse(second.isShowing());
        // Closing detaches the box from the dialog as well as dismissing it.
        assertNull(box.getParent());
    }

    /**
     * Job 12, type 6: the video interstitial's dialog plays the ad's video beside its side images,
     * its mute control silences and restores the player, and the video's end sends vTrack.
     */
    @Test
    public void videoInterstitialPlaysMutesAndTracksItsEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInterstitialView ad = loadInterstitial(activity, 9006);
        ad.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        awaitLogged("GET t.adserver.example /imp?p=9006:1006&d=2");
        // View id 3 is a side image, already decoded when the dialog shows.
        assertNotNull(((ImageView) dialog.findViewById(3)).getDrawable());
        // the dialog's box holds the banner, then the video, then the mute control
        ViewGroup box = (ViewGroup) dialog.findViewById(1).getParent();
        // Child 1 of the box is the VideoView.
        ShadowVideoView video = shadowOf((VideoView) box.getChildAt(1));
        assertEquals("https://ad.adserver.example/img/video.mp4", video.getVideoURIString());
        // The shadow records the volume set on this player, which stands in for the one a real
        // VideoView would prepare.
        MediaPlayer player = new MediaPlayer();
        // Firing onPrepared hands the player to the view, which the mute control then acts on.
        video.getOnPreparedListener().onPrepared(player);
        box.getChildAt(2).performClick();
        // The first click sets the volume to 0 and the second restores 1, so the control toggles.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        box.getChildAt(2).performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        // Simulated end of playback, which sends the vTrack request.
        video.getOnCompletionListener().onCompletion(player);
        awaitLogged("GET t.adserver.example /vtrack?p=9006:1006");
    }

    /**
     * Job 13: a type 6 inner interstitial inside a scrolling page shows its video frame, and its
     * left button opens the left link (lBtnUrl).
     */
    @Test
    public void innerVideoShowsInPageAndLeftButtonOpensLeftLink() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A ScrollView takes one child, so the column holds the ad.
        ScrollView page = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        page.addView(column);
        activity.setContentView(page);
        final AdInnerInterstitalView ad = new AdInnerInterstitalView(activity);
        column.addView(ad);
        // init runs after the view is in the page's hierarchy.
        ad.init(activity);
        ad.setOnAdInnerInterstitalViewListener(recordingInnerListener());
        ad.getInnerFullScreenAd(9106);

        await("load success", hasEvent("success"));
        // The left button's image is fetched during loading, before success is reported.
        assertTrue(logged("GET ad.adserver.example /img/left.png"));
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        // show adds exactly one child, the video frame.
        assertEquals(1, ad.getChildCount());
        assertTrue(ad.isAttachedToWindow());
        assertNotNull(ad.findViewById(1));
        awaitLogged("GET t.adserver.example /imp?p=9106:1106&d=2");
        awaitLogged("/3rd/imp?z=9106");

        // View id 2 is the left button, whose link carries btn=left.
        Intent intent = clickAndGetStarted(ad.findViewById(2));
        assertEquals("https://ad.adserver.example/landing?z=9106&btn=left", intent.getDataString());
        assertTrue(events.contains("click"));
        awaitLogged("/3rd/click?z=9106");
    }

    /**
     * Type 6 whose left image is missing (zone 9007) fails to load in both interstitial views,
     * as they show a banner and two side images; a sticker whose image is missing (zone 9019)
     * fails too, also with no advertising ID (none here).
     */
    @Test
    public void adsWithAMissingImageFailToLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Zone 9007 is type 6 with its left image missing.
        newInterstitial(activity).getFullScreenAd(9007);
        await("interstitial load failure", hasEvent("fail"));

        // Clearing stops the earlier "fail" from satisfying the next wait.
        events.clear();
        AdInnerInterstitalView inner = new AdInnerInterstitalView(activity);
        inner.init(activity);
        inner.setOnAdInnerInterstitalViewListener(recordingInnerListener());
        inner.getInnerFullScreenAd(9007);
        await("inner load failure", hasEvent("fail"));

        events.clear();
        // Zone 9019 is a sticker whose image is missing.
        newMaglev(activity).getAdMaglev(9019);
        await("sticker load failure", hasEvent("fail"));
        assertFalse(events.contains("success"));
    }

    /** A second ad loaded and shown in the same view fires its click trackers once. */
    @Test
    public void secondAdInTheSameViewFiresEachClickTrackerOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInterstitialView full = newInterstitial(activity);
        for (int load = 1; load <= 2; load++) {
            // remove drops only one occurrence; after each load just one "success" is present, so
            // the next await waits for the new load.
            events.remove("success");
            full.getFullScreenAd(9005);
            await("load " + load, hasEvent("success"));
            full.show();
            final int n = load;
            // Each show fires the impression list once, so the count is 1 after the first load and
            // 2 after the second.
            await("third-party list " + n, () -> count("/3rd/imp?z=9005") == n);
        }
        clickAndGetStarted(ShadowDialog.getLatestDialog().findViewById(1));
        // The click trackers run as queued background tasks, so they finish before counting. One
        // line means the first load's trackers did not fire again.
        awaitQueuedTasks();
        assertEquals(1, count("/3rd/click?z=9005"));

        AdMaglev maglev = newMaglev(activity);
        for (int load = 1; load <= 2; load++) {
            events.remove("success");
            maglev.getAdMaglev(9018);
            await("sticker load " + load, hasEvent("success"));
            maglev.show();
            final int n = load;
            await("sticker third-party list " + n, () -> count("/3rd/imp?z=9018") == n);
            if (load == 1) {
                // Only the first sticker is released before the second load into the same view.
                maglev.releaseAd();
            }
        }
        clickAndGetStarted(maglev);
        awaitQueuedTasks();
        assertEquals(1, count("/3rd/click?z=9018"));
    }

    /**
     * A request that cannot complete (here the server's certificate is not trusted) ends in the
     * inner view's failure callback, before any ad was parsed.
     */
    @Test
    public void innerRequestThatFailsEndsInFailureCallback() throws Exception {
        // Kept so finally can restore it; otherwise later tests in the same JVM would fail their
        // TLS handshakes.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty keystore with no trusted certificates.
        empty.load(null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A trust manager with no anchors rejects every server certificate.
        tmf.init(empty);
        SSLContext untrusting = SSLContext.getInstance("TLS");
        untrusting.init(null, tmf.getTrustManagers(), null);
        // HTTPS connections opened after this use the untrusting factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdInnerInterstitalView ad = new AdInnerInterstitalView(activity);
            ad.init(activity);
            ad.setOnAdInnerInterstitalViewListener(recordingInnerListener());
            ad.getInnerFullScreenAd(9106);
            await("load failure", hasEvent("fail"));
            assertFalse(events.contains("success"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }
}
