/*
 * Robolectric tests that drive VideoFullScreenActivity through an ActivityController and check
 * what it shows, plays, stores, starts and reports. setUp puts an empty file where VideoFileCache
 * looks for the ad's video and registers it with ShadowMediaPlayer, and png writes image files
 * that ImageLoaderHelper reads through file: URIs. The main looper is paused, so idle advances its
 * clock to run delayed work such as playback ticks, while await polls for results handed over from
 * worker threads. Reports are read back from the StatsReporter log lines, and native graphics mode
 * gives bitmaps real pixels so their colours can be compared.
 */
package com.duapps.ad.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.video.common.SharedPrefsHelper;
import com.duapps.ad.video.views.CountdownView;
import com.duapps.ad.video.views.DuVideoView;
import com.duapps.ad.video.views.VideoProgressBar;

import org.cocos2dx.cpp.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFullScreenActivityTest {
    /**
     * The video length in ms given to the shadow player; idling this long runs playback to its
     * end.
     */
    private static final int DURATION = 12000;
    private Application app;
    private Uri videoUri;
    private ActivityController<VideoFullScreenActivity> controller;
    private VideoFullScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same path VideoFileCache gives for the ad's videoUrl, whose last segment is
        // clip.mp4, so the activity finds the video cached.
        File video = new File(app.getCacheDir(), "video/clip.mp4");
        video.getParentFile().mkdirs();
        new FileOutputStream(video).close();
        videoUri = Uri.fromFile(video);
        // The shadow player learns a 12000 ms duration and a 100 ms preparation delay, which is
        // why tests idle 100 ms before expecting playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, videoUri), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
    }

    /**
     * A solid 160 × 90 PNG; the height check in assertEndCard relies on this aspect ratio.
     */
    private String png(String name, int color) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        solid(color, 160, 90).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file).toString();
    }

    private static Bitmap solid(int color, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private String ad(boolean withImage) throws Exception {
        // An empty imageUrl makes hasImage false, so the end card has to use a key frame from the
        // video instead.
        return new JSONObject().put("adType", 1).put("title", "Tower Quest").put("description", "Build your tower")
                .put("ctaText", "Install").put("iconUrl", png("icon.png", Color.BLUE))
                .put("imageUrl", withImage ? png("image.png", Color.RED) : "").put("keyFrameMillis", 5000)
                .put("videoUrl", "http://ads.invalid/v/clip.mp4").put("clickUrl", "market://details?id=com.tower.quest")
                .toString();
    }

    private VideoFullScreenActivity open(Intent intent) {
        controller = Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private VideoFullScreenActivity open(boolean withImage, boolean forceWatching) throws Exception {
        return open(new Intent(app, VideoFullScreenActivity.class).putExtra("adData", ad(withImage))
                .putExtra("FORCE_WATCHING", forceWatching));
    }

    /**
     * Advances the paused main looper's clock, running every post that falls due within that time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until background work has handed its result over. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s in all: each sleep lets worker threads finish, and
        // each idle runs what they posted to the main looper.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The reports so far, "EVENT" or, for data reports, "EVENT data". */
    private static List<String> reports() {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatsReporter")) {
            // A line reads "type event data"; splitting into at most three parts keeps data with
            // spaces whole. A PKP line whose data starts with {muted becomes "PKP {muted=…}",
            // while other lines keep only the event.
            String[] parts = item.msg.split(" ", 3);
            out.add(parts[2].startsWith("{muted") ? parts[1] + " " + parts[2] : parts[1]);
        }
        return out;
    }

    private static int count(String event) {
        int n = 0;
        for (String r : reports()) {
            // The trailing space stops count("RVC") from also counting RVCC reports.
            if (r.equals(event) || r.startsWith(event + " ")) n++;
        }
        return n;
    }

    private ViewGroup controls() {
        ViewGroup root = activity.findViewById(R.id.root_container);
        // The controls layer is taken to be the last child of root_container.
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    private <T extends View> T child(Class<T> type) {
        ViewGroup controls = controls();
        for (int i = 0; i < controls.getChildCount(); i++) {
            if (type.isInstance(controls.getChildAt(i))) return type.cast(controls.getChildAt(i));
        }
        return null;
    }

    private ShadowMediaPlayer player() {
        // Reads DuVideoView's private player field and returns its Robolectric shadow, which
        // exposes the player's state and volume.
        return Shadow.extract(ReflectionHelpers.getField(child(DuVideoView.class), "player"));
    }

    private int position() {
        return child(DuVideoView.class).getCurrentPosition();
    }

    private int volumeRes() {
        // The volume button is the third child of the controls; its background resource tells
        // muted (vol_close) from sound on (vol_open).
        return shadowOf(controls().getChildAt(2).getBackground()).getCreatedFromResId();
    }

    @Test
    public void opensWithControlsOverTheEndCardAndClosesWithoutAnAd() throws Exception {
        open(false, false);
        assertNotNull(child(DuVideoView.class));
        assertNotNull(child(CountdownView.class));
        // Playback starts muted: the muted icon shows and the player's volume is zero.
        assertEquals(R.drawable.vol_close, volumeRes());
        assertEquals(0F, player().getLeftVolume(), 0F);
        // The progress bar is 2 dp tall, rounded the way DisplayUtils.dipToPx rounds.
        assertEquals(Math.round(2 * app.getResources().getDisplayMetrics().density),
                child(VideoProgressBar.class).getLayoutParams().height);
        View cta = activity.findViewById(R.id.app_info);
        assertEquals("Tower Quest", ((TextView) cta.findViewById(R.id.title)).getText().toString());
        assertEquals("Build your tower", ((TextView) cta.findViewById(R.id.desc)).getText().toString());
        assertEquals("Install", ((TextView) cta.findViewById(R.id.button)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.replay).getVisibility());
        final ImageView icon = cta.findViewById(R.id.icon);
        // The icon loads on a worker thread; a blue corner pixel proves the decoded PNG is shown.
        await(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE);

        // Only create runs: malformed adData makes the activity finish during onCreate.
        controller = Robolectric.buildActivity(VideoFullScreenActivity.class,
                new Intent(app, VideoFullScreenActivity.class).putExtra("adData", "{not json")).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // No file named other.mp4 is in the video folder, so this ad's video is not cached and the
        // activity finishes.
        String uncached = ad(false).replace("clip.mp4", "other.mp4");
        assertTrue(open(new Intent(app, VideoFullScreenActivity.class).putExtra("adData", uncached)).isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void playbackReportsEachStepOnce() throws Exception {
        open(false, false);
        // Two RAC reports are logged during setup, before the 100 ms preparation has passed.
        assertEquals(2, count("RAC"));
        idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // A position under 100 ms shows playback has just begun, from the start.
        assertTrue(position() >= 1 && position() < 100);
        assertEquals(2, count("RVS"));
        idle(DURATION);
        List<String> pkp = new ArrayList<String>();
        for (String r : reports()) {
            // Keeps only the progress number from each PKP data report.
            if (r.startsWith("PKP ")) pkp.add(r.replaceAll(".*progress=([0-9.]+).*", "$1"));
        }
        // The quarter marks come once each, in order, and the end of the video gives no PKP
        // report.
        assertEquals(java.util.Arrays.asList("0.25", "0.5", "0.75"), pkp);
        assertEquals(2, count("RVE"));
        // After completion, the controls layer is hidden.
        assertEquals(View.GONE, controls().getVisibility());
        controller.pause().stop().destroy();
        // RAD is logged once, when the activity is destroyed.
        assertEquals(1, count("RAD"));
    }

    @Test
    public void countdownTurnsIntoSkip() throws Exception {
        open(false, false);
        CountdownView countdown = child(CountdownView.class);
        // 1.5 s after playback starts, the countdown shows 2 with about a third of its ring
        // filled.
        idle(100 + 1500);
        assertEquals("2", countdown.getText().toString());
        assertEquals(33, countdown.getPercent());
        // By 4.1 s on the clock, it has turned into Skip.
        idle(2500);
        assertEquals("Skip", countdown.getText().toString());
        countdown.performClick();
        // Skipping pauses the player rather than releasing it, and the controls are gone within
        // 300 ms.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(1, count("RVCC"));
        idle(300);
        assertEquals(View.GONE, controls().getVisibility());
    }

    @Test
    public void forcedWatchingHoldsBackUntilTheVideoIsShown() throws Exception {
        open(false, true);
        // Forced watching shows no progress bar and hides replay.
        assertNull(child(VideoProgressBar.class));
        assertEquals(View.GONE, activity.findViewById(R.id.replay).getVisibility());
        CountdownView countdown = child(CountdownView.class);
        idle(100 + 1500);
        // With watching forced, the countdown shows 10 at 1.5 s, against 2 when it is not forced.
        assertEquals("10", countdown.getText().toString());
        assertEquals(12, countdown.getPercent());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The clock is now at 12.2 s, past the video's end at 12.1 s, yet back is still ignored;
        // 400 ms later it closes the activity.
        idle(DURATION - 1500 + 100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idle(400);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeButtonTogglesAndStoresMute() throws Exception {
        open(false, false);
        idle(100);
        View volume = controls().getChildAt(2);
        volume.performClick();
        assertEquals(1F, player().getLeftVolume(), 0F);
        assertEquals(R.drawable.vol_open, volumeRes());
        // The getBoolean defaults are the opposite of the expected values, so each assertion
        // proves MUTE_DEFAULT was written.
        SharedPreferences prefs = app.getSharedPreferences(SharedPrefsHelper.PREFS_NAME, 0);
        assertFalse(prefs.getBoolean("MUTE_DEFAULT", true));
        volume.performClick();
        assertEquals(0F, player().getLeftVolume(), 0F);
        assertEquals(R.drawable.vol_close, volumeRes());
        assertTrue(prefs.getBoolean("MUTE_DEFAULT", false));
    }

    private void assertEndCard(int color) throws Exception {
        final View corner = activity.findViewById(R.id.ad_corner_image);
        // Waits for the end card's corner image to become visible, since its images are loaded off
        // the main thread.
        await(() -> corner.getVisibility() == View.VISIBLE);
        ImageView main = activity.findViewById(R.id.image);
        Bitmap shown = ((BitmapDrawable) main.getDrawable()).getBitmap();
        // The corner pixel's colour tells which source the end card used, the image or the key
        // frame.
        assertEquals(color, shown.getPixel(0, 0));
        Bitmap blurred = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.blur_bg)).getDrawable()).getBitmap();
        // The blurred background must be a new bitmap, as BlurUtils returns one, not the bitmap
        // that is shown.
        assertNotSame(shown, blurred);
        assertEquals(shown.getWidth(), blurred.getWidth());
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The main image spans the screen width and keeps the 160 × 90 ratio: a 320 px wide screen
        // gives a height of 180 px.
        assertEquals(width, main.getLayoutParams().width);
        assertEquals((int) (width / 160F * 90), main.getLayoutParams().height);
        // The palette works on colours cut to 5 bits a channel.
        await(() -> (buttonColor() & 0xF8F8F8) == (color & 0xF8F8F8));
    }

    private int buttonColor() {
        // getCurrent resolves a drawable container to its active child, which is expected to be a
        // GradientDrawable whose first colour is the button's.
        Drawable background = activity.findViewById(R.id.button).getBackground().getCurrent();
        return ((GradientDrawable) background).getColors()[0];
    }

    @Test
    public void endCardShowsTheImageOrAKeyFrameAndOpensTheTarget() throws Exception {
        open(true, false);
        assertEndCard(Color.RED);
        // A click on the end card's container reports RVC once and starts the ad's target.
        activity.findViewById(R.id.container).performClick();
        assertEquals(1, count("RVC"));
        Intent target = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("market://details?id=com.tower.quest", target.getDataString());

        // No image: the key frame at 5000 ms is missing, so the second try at 4000 ms is used.
        ShadowMediaMetadataRetriever.addFrame(app, videoUri, 4000 * 1000L, solid(0xFF1E88E5, 160, 90));
        // A second open replaces activity and controller; the earlier activity is not destroyed.
        open(false, false);
        idle(100);
        assertEndCard(0xFF1E88E5);
    }

    /** Holds the key frame capture at its first frame until the test lets it go on. */
    @Implements(MediaMetadataRetriever.class)
    public static class HeldRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Counted down when a capture begins, so the test knows the worker has reached it.
         */
        static final CountDownLatch asked = new CountDownLatch(1);
        /**
         * Blocks the capture until the test counts it down; both latches are static and
         * single-use, shared by the whole test class.
         */
        static final CountDownLatch go = new CountDownLatch(1);

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            asked.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, because the shadowed method declares no
                // checked exception.
                throw new RuntimeException(e);
            }
            return super.getFrameAtTime(timeUs, option);
        }
    }

    @Test
    @Config(shadows = HeldRetriever.class)
    public void closingDuringTheKeyFrameCaptureLetsItEnd() throws Exception {
        open(false, false);
        idle(100);
        // Five seconds bounds the wait for the capture to start after preparation.
        assertTrue(HeldRetriever.asked.await(5, TimeUnit.SECONDS));
        // The activity is torn down while the capture is still blocked on go.
        controller.pause().stop().destroy();
        HeldRetriever.go.countDown();
        // Once the capture is let go, its finally step still logs, even though the activity is
        // gone.
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoFullScreenActivity")) {
                if (item.msg.startsWith("frameBitmap finally ok?")) return true;
            }
            return false;
        });
    }

    @Test
    public void replayShowsTheControlsAgainAndBackHidesThem() throws Exception {
        open(false, false);
        // Playback has run to its end, where replay is offered.
        idle(100 + DURATION);
        activity.findViewById(R.id.replay).performClick();
        assertEquals(View.VISIBLE, controls().getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // A position under 100 ms shows that replay starts from the beginning.
        assertTrue(position() < 100);
        assertEquals(1, count("RVR"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Back during replay pauses the player and hides the controls instead of closing.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        idle(300);
        assertEquals(View.GONE, controls().getVisibility());
    }

    @Test
    public void backClosesOnlyWhenSkipIsAllowedAndCloseFinishes() throws Exception {
        open(false, false);
        // At 1.1 s the countdown has not reached Skip, so back is ignored; the close button still
        // finishes the activity.
        idle(100 + 1000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());

        open(false, false);
        idle(100 + 4000);
        // By 4.1 s the countdown shows Skip; clicking it ends the video, so back can close.
        child(CountdownView.class).performClick();
        idle(300);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private int ctaViews() {
        ViewGroup container = activity.findViewById(R.id.container);
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Counts CTA views, so a rotation that adds one without removing the old one would
            // show as two.
            if (container.getChildAt(i).getId() == R.id.app_info) n++;
        }
        return n;
    }

    @Test
    public void rotationSwapsTheCta() throws Exception {
        open(false, false);
        View port = activity.findViewById(R.id.app_info);
        Drawable portButton = port.findViewById(R.id.button).getBackground();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        View land = activity.findViewById(R.id.app_info);
        assertNotSame(port, land);
        // The landscape CTA is a different view with the landscape content height, and only one is
        // attached.
        assertEquals(1, ctaViews());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.v_screen_land_content_height),
                land.getLayoutParams().height);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait the original CTA view returns, with a new button background drawable.
        assertSame(port, activity.findViewById(R.id.app_info));
        assertEquals(1, ctaViews());
        assertNotSame(portButton, port.findViewById(R.id.button).getBackground());
    }

    @Test
    public void recreationKeepsItsState() throws Exception {
        open(false, false);
        idle(100 + 6100);
        // At 6.2 s, past the halfway mark, the sound is turned on before recreation.
        controls().getChildAt(2).performClick();
        controller.recreate();
        activity = controller.get();
        idle(100);
        assertEquals(R.drawable.vol_open, volumeRes());
        assertEquals(1F, player().getLeftVolume(), 0F);
        // Recreation resumes from where playback was, not from the start.
        assertTrue(position() >= 6100);
        idle(DURATION);
        // 0.25 and 0.5 were reported before recreation and 0.75 after; three in all means no mark
        // repeats.
        assertEquals(3, count("PKP"));
        assertEquals(2, count("RVE"));
        controller.recreate();
        activity = controller.get();
        // After the video has ended, a recreated activity closes on back at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        idle(100 + DURATION);
        // No further RVE: the recreated activity does not play the video again.
        assertEquals(2, count("RVE"));
    }
}
