/*
 * Drives the module's player methods as the script would and checks the player view, its layout,
 * the event answers and the device state. Most tests open a player on a small temporary file at
 * 10, 20, 300 x 200, then call further methods and compare the single-quoted answers recorded by
 * the base class. Status events only arrive after addEventListener with name status, and each
 * carries the number the module gives a player state. The float window, volume, brightness and app
 * start tests read Robolectric shadows to see what the module did.
 */
package com.dorrobex.qiniuLive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dorrobex.qiniuLive.floatwindow.FloatWindow;
import com.dorrobex.qiniuLive.player.MediaPlayerManager;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLVideoView;
import com.uzmap.pkg.EntranceActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PlayerTest extends ModuleTestBase {

    /**
     * Path of the temporary clip from the last openPlayer; the metadata test registers its
     * duration under this path.
     */
    String video;

    /** A player on a local file that exists, in the page at x 10, y 20, 300 x 200. */
    View openPlayer(String more) throws Exception {
        // The file only has to exist; its three bytes are not a playable video.
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        video = file.getPath();
        // w and h are passed as strings here, while other calls pass numbers.
        call("initPMediaPlayer", "{dataUrl:'" + video + "', rect:{x:10, y:20, w:'300', h:'200'}" + more + "}");
        return player();
    }

    PLVideoView player() {
        return MediaPlayerManager.obtain().getMediaPlayer();
    }

    /**
     * The shape of each player status answer; for example, status(2) is
     * {'status':2,'eventType':'CALLBACK_PLAYER'}.
     */
    static String status(int status) {
        return "{'status':" + status + ",'eventType':'CALLBACK_PLAYER'}";
    }

    @Test
    public void initPMediaPlayerPutsThePlayerAtTheRectOnce() throws Exception {
        View view = openPlayer(", prepareTimeout:3000");
        assertSame(activity.getWebView(), view.getParent());
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // initPMediaPlayer is expected to use the rect numbers as pixels unchanged, while
        // resetPlayerRect below doubles them.
        assertArrayEquals(new int[] {10, 20, 300, 200}, new int[] {params.x, params.y, params.width, params.height});
        assertEquals(3000, (int) player().getAVOptions().getInteger(AVOptions.KEY_PREPARE_TIMEOUT));
        // A second initPMediaPlayer while a player exists is expected to keep the same view.
        call("initPMediaPlayer", "{dataUrl:'" + video + "'}");
        assertSame(view, player());
    }

    @Test
    public void aFixedPlayerGoesIntoTheWindowsLayout() throws Exception {
        View view = openPlayer(", fixed:true");
        // fixed:true puts the player in the web view's parent and positions it with margins
        // instead of AbsoluteLayout x and y.
        assertSame(activity.getWebView().getParent(), view.getParent());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 300, 200},
                new int[] {params.leftMargin, params.topMargin, params.width, params.height});
    }

    @Test
    public void statusEventsFollowThePlayer() throws Exception {
        call("addEventListener", "{name:'status'}");
        openPlayer("");
        // Opening is expected to end with status 2 as the last answer.
        assertEquals(status(2), answers.get(answers.size() - 1));
        // pause answers twice: first the status 5 event, then its own status answer.
        assertEquals(status(5) + " {'status':true}", call("pause", "{}"));
        call("release", "{}");
        // After release, a path that does not exist is expected to end with status 11, the same
        // number ERROR_CODE_OPEN_FAILED maps to below.
        call("initPMediaPlayer", "{dataUrl:'/no/such/clip.mp4'}");
        assertEquals(status(11), answers.get(answers.size() - 1));
    }

    @Test
    public void playerEventsMapToTheModulesNumbers() throws Exception {
        call("addEventListener", "{name:'status'}");
        // No player is opened; the manager's callbacks are called directly, and the listener the
        // module set still turns them into answers.
        MediaPlayerManager manager = MediaPlayerManager.obtain();
        int mark = answers.size();
        int[] infos = {PLOnInfoListener.MEDIA_INFO_BUFFERING_START, PLOnInfoListener.MEDIA_INFO_BUFFERING_END,
                PLOnInfoListener.MEDIA_INFO_VIDEO_RENDERING_START, PLOnInfoListener.MEDIA_INFO_AUDIO_RENDERING_START,
                PLOnInfoListener.MEDIA_INFO_UNKNOWN, 999};
        for (int info : infos) {
            manager.onInfo(info, 0);
        }
        // Six info codes give five answers, because 999 matches no case and is dropped.
        assertEquals(status(18) + " " + status(19) + " " + status(20) + " " + status(21) + " " + status(0),
                answersSince(mark));
        mark = answers.size();
        int[] errors = {PLOnErrorListener.ERROR_CODE_OPEN_FAILED, PLOnErrorListener.ERROR_CODE_IO_ERROR,
                PLOnErrorListener.ERROR_CODE_UNAUTHORIZED, PLOnErrorListener.ERROR_CODE_PREPARE_TIMEOUT,
                PLOnErrorListener.ERROR_CODE_READ_FRAME_TIMEOUT, PLOnErrorListener.ERROR_CODE_INVALID_URL,
                PLOnErrorListener.ERROR_CODE_HW_DECODE_FAILURE, PLOnErrorListener.ERROR_CODE_CONNECT_TIMEOUT,
                PLOnErrorListener.ERROR_CODE_STREAM_DISCONNECTED, PLOnErrorListener.ERROR_CODE_UNKNOWN, -42};
        for (int error : errors) {
            manager.onError(error);
        }
        manager.onCompletion();
        // Twelve calls give ten answers: ERROR_CODE_UNKNOWN and onCompletion are expected to
        // produce no status answer, and -42 comes back as it is.
        assertEquals(status(11) + " " + status(6) + " " + status(13) + " " + status(14) + " " + status(15) + " "
                + status(17) + " " + status(16) + " " + status(12) + " " + status(10) + " " + status(-42),
                answersSince(mark));
    }

    @Test
    public void startPauseResumeAndStopDriveThePlayer() throws Exception {
        openPlayer("");
        int mark = answers.size();
        call("start", "{}");
        // start's answer may come from another thread, so the test polls up to 200 times at 10 ms,
        // two seconds in all, before reading it.
        for (int i = 0; i < 200 && answers.size() == mark; i++) {
            Thread.sleep(10);
        }
        assertEquals("{'status':true}", answersSince(mark));
        assertTrue(player().isPlaying());
        assertEquals("{'status':true}", call("pause", "{}"));
        assertFalse(player().isPlaying());
        assertEquals("{'status':true}", call("resume", "{}"));
        assertTrue(player().isPlaying());
        call("stop", "{}");
        assertFalse(player().isPlaying());
    }

    @Test
    public void seekPositionDurationAndSpeedGoThroughThePlayer() throws Exception {
        openPlayer("");
        // With a duration of 61500 ms registered, getDuration is expected to answer 62, so 61.5
        // seconds rounds up.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
        call("resume", "{}");
        call("seekTo", "{seconds:90}");
        // Seeking to 90 s and then letting 2.4 s of looper time pass gives 92.4 s, which is
        // expected to be answered as 92.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals("{'currentPosition':92}", call("getCurrentPosition", "{}"));
        assertEquals("{'duration':62}", call("getDuration", "{}"));
        call("setSpeed", "{speed:1.5}");
        assertEquals(1.5f, player().getPlaySpeed(), 0f);
    }

    @Test
    public void getScreenShotWritesAJpeg() throws Exception {
        openPlayer("");
        String answer = call("getScreenShot", "{}");
        // The answer is {'destPath':'…'}; the prefix and the closing '} are cut off, and JSON's
        // escaped slashes are turned back into /.
        String path = answer.substring("{'destPath':'".length(), answer.length() - 2).replace("\\/", "/");
        // The file is expected to sit in a qiniuLive folder with a name of digits and a .jpg
        // ending.
        assertTrue(path, path.matches(".*/qiniuLive/\\d+\\.jpg"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void resetPlayerRectWorksInBothKindsOfParent() throws Exception {
        View view = openPlayer("");
        // At xhdpi, x 1, y 2 and w 30 are expected to double to 2, 4 and 60, and h 'auto' to
        // become MATCH_PARENT.
        call("resetPlayerRect", "{rect:{x:1, y:2, w:'30', h:'auto'}}");
        AbsoluteLayout.LayoutParams page = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {2, 4, 60, ViewGroup.LayoutParams.MATCH_PARENT},
                new int[] {page.x, page.y, page.width, page.height});
        call("release", "{}");
        view = openPlayer(", fixed:true");
        // '30px' is expected to scale just as '30' does, to 60.
        call("resetPlayerRect", "{rect:{x:1, y:2, w:'30px', h:'40'}}");
        ViewGroup.MarginLayoutParams window = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {2, 4, 60, 80},
                new int[] {window.leftMargin, window.topMargin, window.width, window.height});
    }

    @Test
    public void removeAndInsertPlayViewKeepTheParams() throws Exception {
        View view = openPlayer(", fixed:true");
        ViewGroup.LayoutParams params = view.getLayoutParams();
        call("removePlayView", "{}");
        assertNull(view.getParent());
        call("insertPlayView", "{}");
        assertSame(activity.getWebView().getParent(), view.getParent());
        // The same LayoutParams object is expected back, so re-inserting keeps the fixed player's
        // margins and size.
        assertSame(params, view.getLayoutParams());
    }

    @Test
    public void addFloatWindowShowsClicksAndCloses() throws Exception {
        View page = openPlayer("");
        // A rect with only x and y is expected to give the 180 x 240 window checked below.
        assertEquals("{'eventType':'show'}", call("addFloatWindow", "{rect:{x:5, y:6}}"));
        FloatWindow floatWindow = (FloatWindow) get(module, "mFloatWindow");
        FrameLayout content = (FrameLayout) get(floatWindow, "mContentLayout");
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(floatWindow.isShow && windows.getViews().contains(content));
        assertSame(player(), content.getChildAt(0));
        // The float window holds a new player view, not the page's, and that view is already
        // playing.
        assertNotSame(page, player());
        assertTrue(player().isPlaying());
        int[] size = {content.getLayoutParams().width, content.getLayoutParams().height};
        assertArrayEquals(new int[] {180, 240}, size);

        content.performClick();
        assertEquals("{'eventType':'click'}", answers.get(answers.size() - 1));
        // Child 1 is the close control; its click removes the window, and the module is then
        // expected to release the player.
        content.getChildAt(1).performClick();
        assertEquals("{'eventType':'close'}", answers.get(answers.size() - 1));
        assertFalse(floatWindow.isShow || windows.getViews().contains(content));
        assertNull(player());
    }

    @Test
    public void releaseClosesEverythingAndAllowsANewPlayer() throws Exception {
        View view = openPlayer("");
        // release is expected to close the float window as well as the page's player view.
        call("addFloatWindow", "{}");
        FloatWindow floatWindow = (FloatWindow) get(module, "mFloatWindow");
        call("release", "{}");
        assertNull(player());
        assertNull(view.getParent());
        assertFalse(floatWindow.isShow);
        assertNotSame(view, openPlayer(""));
        assertSame(activity.getWebView(), player().getParent());
    }

    @Test
    public void volumeIsAFractionOfTheMaximum() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        call("setVolume", "{volume:0.5}");
        // The level is half of the maximum, rounded down by int division, and getVolume answers
        // level over maximum to one decimal; for example, a maximum of 15 gives level 7, and 7/15
        // is answered as '0.5'.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("{'volume':'" + String.format("%.1f", (double) (max / 2) / max) + "'}", call("getVolume", "{}"));
    }

    @Test
    public void brightnessIsAPercentOfTheWindows() throws Exception {
        assertEquals("{'brightness':12}", call("getBrightness", "{}"));
        call("setBrightness", "{brightness:80}");
        // 80 percent is stored as 0.8 in the window's screenBrightness and read back as 80.
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("{'brightness':80}", call("getBrightness", "{}"));
    }

    @Test
    public void startMainAppStartsTheEntranceActivity() throws Exception {
        call("startMainApp", "{}");
        // startMainApp is expected to start EntranceActivity itself, read from the next started
        // activity's component.
        assertEquals(EntranceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
