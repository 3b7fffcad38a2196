/*
 * Exercises the module's push stream and conference methods against the RTC streaming manager,
 * checking the resulting views, profile, options and answers. Most tests first call
 * setStreamingProfile with PROFILE, which places the camera preview at 5, 6, 300 x 400 with two
 * remote windows, and then read the module's RTCMediaStreamingManager by reflection. Other room
 * users are made as extra RTCMediaStreamingManager objects that start a conference in the same
 * room, so joins, leaves and kickouts reach the module's listeners. Event answers appear only
 * after the matching listener call, such as addEventListener with streamStatus.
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

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.dorrobex.qiniuLive.streaming.StreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCAudioSource;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCMediaStreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCStartConferenceCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting.CAMERA_FACING_ID;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingProfile.ENCODING_ORIENTATION;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StreamTest extends ModuleTestBase {

    /**
     * The first remote window has only x and y; it is expected to get 240 x 320 pixels, a 120 x
     * 160 default doubled at xhdpi. The second gives every number, and they are doubled to 200,
     * 40, 120, 160.
     */
    static final String PROFILE = "{pushUrl:'rtmp://127.0.0.1/live/s', rect:{x:5, y:6, w:'300', h:'400'},"
            + " remoteWindowRect:[{x:10, y:20}, {x:100, y:20, w:60, h:80}]}";
    /**
     * startConference needs all three of user, room and token to answer true.
     */
    static final String JOIN = "{userId:'me', roomName:'room', roomToken:'token'}";

    RTCMediaStreamingManager rtc() throws Exception {
        // Null after destroyStream has run, as the destroy test checks.
        return (RTCMediaStreamingManager) get(StreamingManager.obtain(), "mRTCStreamingManager");
    }

    List<FrameLayout> windows() {
        return StreamingManager.obtain().getRemoteWindows();
    }

    /**
     * The shape of each stream status answer; for example, event(9) is
     * {'eventType':'CALLBACK_STREAM','streamStatus':9}.
     */
    static String event(int status) {
        return "{'eventType':'CALLBACK_STREAM','streamStatus':" + status + "}";
    }

    static String room(String eventType, String userId) {
        return "{'eventType':'" + eventType + "','userID':'" + userId + "'}";
    }

    /** Another user in the same room, with its own manager; its conference states go to states. */
    RTCMediaStreamingManager remoteUser(String userId, final List<RTCConferenceState> states) {
        // A separate manager with no preview view and software codecs, prepared with default
        // settings before it joins.
        RTCMediaStreamingManager user = new RTCMediaStreamingManager(activity, null,
                AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
        user.prepare(new CameraStreamingSetting(), null, null, new StreamingProfile());
        // Only the states are kept; the kickout test expects USER_KICKOUT_BY_HOST to be the only
        // one.
        user.setConferenceStateListener((state, extra) -> states.add(state));
        // Both start callbacks are empty, so this user's start result is not checked here.
        user.startConference(userId, "room", "token", new RTCStartConferenceCallback() {
            @Override
            public void onStartConferenceSuccess() {
            }

            @Override
            public void onStartConferenceFailed(int errorCode) {
            }
        });
        return user;
    }

    /** The module's user "me" with a profile in the room, and "bob" joined after it. */
    void meAndBobInTheRoom(List<RTCConferenceState> bobStates) throws Exception {
        // The module's user joins before bob, so bob arrives as a remote user and takes the first
        // remote window.
        call("setStreamingProfile", PROFILE);
        call("startConference", JOIN);
        remoteUser("bob", bobStates);
    }

    @Test
    public void initStreamingEnvAnswersTrue() throws Exception {
        assertEquals("{'status':true}", call("initStreamingEnv", "{}"));
    }

    @Test
    public void requestStreamJsonPostsAndTheBodyOutranksPushUrl() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> methods = new ArrayList<>();
        server.createContext("/stream", exchange -> {
            methods.add(exchange.getRequestMethod());
            byte[] body = "stream-config-7".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/long", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // A length of 0 makes the body chunked, so its size need not be known in advance; here
            // it is 20000 zero bytes.
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // /missing has no context, so the server answers 404 and the module answers false.
            assertEquals("{'status':false}", call("requestStreamJson", "{requestUrl:'" + base + "/missing'}"));
            // With no requestUrl, the module is expected to give no answer at all.
            assertEquals("", call("requestStreamJson", "{}"));
            assertEquals("{'streamJson':'stream-config-7'}", call("requestStreamJson", "{requestUrl:'" + base + "/stream'}"));
            // Only the /stream request reached a handler, and it came as a POST.
            assertEquals("[POST]", methods.toString());
            call("requestStreamJson", "{requestUrl:'" + base + "/long'}");
            // All 20000 characters are expected in the module's requestStreamJson field, so a long
            // body is read in full.
            assertEquals(20000, ((String) get(module, "requestStreamJson")).length());
        } finally {
            server.stop(0);
        }
        // With the server stopped, the request fails and answers false. setStreamingProfile then
        // shows the invalid url toast even though PROFILE's rtmp pushUrl is accepted elsewhere, so
        // the fetched stream json is expected to take precedence over pushUrl.
        assertEquals("{'status':false}", call("requestStreamJson", "{requestUrl:'" + base + "/stream'}"));
        call("setStreamingProfile", PROFILE);
        assertEquals("Invalid Publish Url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setStreamingProfileBuildsThePreviewAndTheProfile() throws Exception {
        // The full set of options is expected to build the preview and profile and answer true.
        assertEquals("{'status':true}", call("setStreamingProfile", "{pushUrl:'rtmp://127.0.0.1/live/s',"
                + " rect:{x:5, y:6, w:'300', h:'400'}, remoteWindowRect:[{x:10, y:20}, {x:100, y:20, w:60, h:80}],"
                + " videoStream:{videoQuality:'high1'}, videoEncodeHeight:'720', encodeOritation:'landscape',"
                + " previewSetting:{previewSizeLevel:'large'}, videoCapture:{cameraPosition:'back'}}"));
        View preview = (View) get(module, "streamPreView");
        assertSame(activity.getWebView(), preview.getParent());
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) preview.getLayoutParams();
        assertArrayEquals(new int[] {5, 6, 300, 400}, new int[] {params.x, params.y, params.width, params.height});
        assertEquals(2, windows().size());
        FrameLayout.LayoutParams first = (FrameLayout.LayoutParams) windows().get(0).getLayoutParams();
        FrameLayout.LayoutParams second = (FrameLayout.LayoutParams) windows().get(1).getLayoutParams();
        // The same remote window sizes as PROFILE gives, doubled from the numbers passed in.
        assertArrayEquals(new int[] {20, 40, 240, 320, 200, 40, 120, 160}, new int[] {first.leftMargin,
                first.topMargin, first.width, first.height, second.leftMargin, second.topMargin, second.width,
                second.height});
        StreamingProfile profile = rtc().getStreamingProfile();
        // 'high1' is expected to map to quality 20 and 'landscape' to LAND, with the back camera
        // taken from cameraPosition.
        assertEquals(20, profile.getVideoQuality());
        assertEquals(3, profile.getEncodingSizeLevel());
        assertEquals(ENCODING_ORIENTATION.LAND, profile.getEncodingOrientation());
        assertEquals(CAMERA_FACING_ID.CAMERA_FACING_BACK, rtc().getCameraFacingId());
        // A second profile while one exists is expected to give no answer.
        assertEquals("", call("setStreamingProfile", PROFILE));
    }

    @Test
    public void videoQualityNamesGiveTheirLevels() throws Exception {
        // Pairs of quality name and expected level. destroyStream between cases is needed because
        // a second profile gives no answer, as the test above shows.
        String[][] cases = {{"low2", "1"}, {"medium1", "10"}, {"high3", "22"}, {"best", "11"}};
        for (String[] quality : cases) {
            call("setStreamingProfile", "{pushUrl:'rtmp://127.0.0.1/s', videoStream:{videoQuality:'" + quality[0] + "'}}");
            assertEquals(quality[0], Integer.parseInt(quality[1]), rtc().getStreamingProfile().getVideoQuality());
            call("destroyStream", "{}");
        }
    }

    @Test
    public void streamStatusEventsFollowTheStream() throws Exception {
        call("addEventListener", "{name:'streamStatus'}");
        // Event 9 comes before the profile's own true answer; event 17 arrives only after 500 ms
        // of looper time, so it is posted with a delay.
        assertEquals(event(9) + " {'status':true}", call("setStreamingProfile", PROFILE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(event(17), answers.get(answers.size() - 1));
        // startStream is expected to report 1, 2 and 8 in that order before its true answer;
        // stopStream reports 7, and toggleCamera reports 11 with no answer of its own.
        assertEquals(event(1) + " " + event(2) + " " + event(8) + " {'status':true}", call("startStream", "{}"));
        assertEquals(event(7) + " {'status':true}", call("stopStream", "{}"));
        assertEquals(event(11), call("toggleCamera", "{}"));
    }

    @Test
    public void aPushUrlThatIsNoRtmpUrlShowsAToastAndCannotStream() throws Exception {
        call("addEventListener", "{name:'streamStatus'}");
        // A pushUrl that is not rtmp gets a toast, yet a stream can still be started; startStream
        // then reports event 14 and answers true.
        call("setStreamingProfile", "{pushUrl:'http://127.0.0.1/live'}");
        assertEquals("Invalid Publish Url", ShadowToast.getTextOfLatestToast());
        assertEquals(event(14) + " {'status':true}", call("startStream", "{}"));
    }

    @Test
    public void startStreamAnswersFalseBeforeAProfile() throws Exception {
        // With no profile set, startStream answers false.
        assertEquals("{'status':false}", call("startStream", "{}"));
    }

    @Test
    public void destroyStreamTakesThePreviewOutAndANewProfileBuildsAnother() throws Exception {
        // '120px' is expected to give a width of exactly 120, and the missing h to give
        // MATCH_PARENT.
        String back = "{pushUrl:'rtmp://127.0.0.1/s', rect:{w:'120px'}, videoCapture:{cameraPosition:'back'}}";
        call("setStreamingProfile", back);
        View first = (View) get(module, "streamPreView");
        assertEquals("{'status':true}", call("destroyStream", "{}"));
        // The preview leaves its parent only after 500 ms of looper time, so its removal is posted
        // with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(first.getParent());
        assertNull(rtc());
        assertEquals("{'status':true}", call("setStreamingProfile", back));
        View second = (View) get(module, "streamPreView");
        assertNotSame(first, second);
        assertSame(activity.getWebView(), second.getParent());
        // The rebuilt manager uses the back camera asked for in the new profile.
        assertEquals(CAMERA_FACING_ID.CAMERA_FACING_BACK, rtc().getCameraFacingId());
        ViewGroup.LayoutParams params = second.getLayoutParams();
        assertArrayEquals(new int[] {120, ViewGroup.LayoutParams.MATCH_PARENT}, new int[] {params.width, params.height});
    }

    @Test
    public void toggleCameraSwitchesEachWay() throws Exception {
        call("setStreamingProfile", PROFILE);
        // PROFILE names no camera, so the first toggle landing on back means the default is front.
        call("toggleCamera", "{}");
        assertEquals(CAMERA_FACING_ID.CAMERA_FACING_BACK, rtc().getCameraFacingId());
        call("toggleCamera", "{}");
        assertEquals(CAMERA_FACING_ID.CAMERA_FACING_FRONT, rtc().getCameraFacingId());
    }

    @Test
    public void theLightFollowsOnAndOff() throws Exception {
        call("setStreamingProfile", PROFILE);
        call("turnLightOn", "{}");
        assertTrue(rtc().isLightOn());
        call("turnLightOff", "{}");
        assertFalse(rtc().isLightOn());
    }

    @Test
    public void setVideoEncodeOrientationSetsTheProfile() throws Exception {
        call("setStreamingProfile", PROFILE);
        // 'land' and 'port' set the orientation; 'up' matches neither and leaves LAND in place.
        call("setVideoEncodeOrientation", "{orientation:'land'}");
        assertEquals(ENCODING_ORIENTATION.LAND, rtc().getStreamingProfile().getEncodingOrientation());
        call("setVideoEncodeOrientation", "{orientation:'up'}");
        assertEquals(ENCODING_ORIENTATION.LAND, rtc().getStreamingProfile().getEncodingOrientation());
        call("setVideoEncodeOrientation", "{orientation:'port'}");
        assertEquals(ENCODING_ORIENTATION.PORT, rtc().getStreamingProfile().getEncodingOrientation());
    }

    @Test
    public void configConferenceReachesTheManagerAndEachWindow() throws Exception {
        call("setStreamingProfile", PROFILE);
        // ratio16_9 with size 720 is expected to give RATIO_16_9 and size level 3, with the
        // bitrate range and fps passed through unchanged.
        assertEquals("{'status':true}", call("configConference", "{videoEncodingSizeRatio:'ratio16_9',"
                + " videoEncodingSize:720, videoBitrateRange:{from:200000, to:800000}, fps:25,"
                + " mixOverlayRectArray:[{x:1, y:2, w:3, h:4}], mixOverlayRatios:[{x:0.5, y:0.5, w:0.25, h:0.25}]}"));
        RTCConferenceOptions options = rtc().getConferenceOptions();
        assertEquals(RTCConferenceOptions.VIDEO_ENCODING_SIZE_RATIO.RATIO_16_9, options.videoEncodingSizeRatio);
        assertArrayEquals(new int[] {3, 200000, 800000, 25}, new int[] {options.videoEncodingSizeLevel,
                options.videoBitrateFrom, options.videoBitrateTo, options.videoEncodingFps});
        RTCVideoWindow window = (RTCVideoWindow) windows().get(0).getTag();
        // The rect x 1, y 2, w 3, h 4 becomes Rect(1, 2, 4, 6), with right = x + w and bottom = y
        // + h; the ratios 0.5, 0.5, 0.25, 0.25 give RectF(0.5, 0.5, 0.75, 0.75) the same way.
        assertEquals(new Rect(1, 2, 4, 6), window.getAbsoluteMixOverlayRect());
        assertEquals(new RectF(0.5f, 0.5f, 0.75f, 0.75f), window.getRelativeMixOverlayRect());

        // Three empty overlay rects for two windows are still accepted, and fps 10 is applied.
        assertEquals("{'status':true}", call("configConference", "{fps:10, mixOverlayRectArray:[{}, {}, {}]}"));
        assertEquals(10, rtc().getConferenceOptions().videoEncodingFps);

        // A call with only videoEncodingSize 600 is expected to leave ratio 4:3, level 0, bitrate
        // 100000 to 300000 and fps 20. Each call therefore builds the options anew instead of
        // updating the last ones.
        call("configConference", "{videoEncodingSize:600}");
        options = rtc().getConferenceOptions();
        assertEquals(RTCConferenceOptions.VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3, options.videoEncodingSizeRatio);
        assertArrayEquals(new int[] {0, 100000, 300000, 20}, new int[] {options.videoEncodingSizeLevel,
                options.videoBitrateFrom, options.videoBitrateTo, options.videoEncodingFps});
    }

    @Test
    public void startConferenceNeedsUserRoomAndToken() throws Exception {
        call("setStreamingProfile", PROFILE);
        // Without roomToken, startConference answers false.
        assertEquals("{'status':false}", call("startConference", "{userId:'me', roomName:'room'}"));
        assertEquals("{'status':true}", call("startConference", JOIN));
        remoteUser("bob", new ArrayList<>());
        // bob's join is expected to register bob in the window map.
        assertTrue(StreamingManager.obtain().getWindowInfoWrapper().containsKey("bob"));
    }

    @Test
    public void rtcStateListenerHearsStartAndStop() throws Exception {
        call("setStreamingProfile", PROFILE);
        call("addRtcStateDidChangeListener", "{}");
        // The state listener's answer comes before startConference's own true.
        assertEquals("{'state':'started'} {'status':true}", call("startConference", JOIN));
        assertEquals("{'state':'stopped'} {'status':true}", call("stopConference", "{}"));
    }

    @Test
    public void rtcDidFailListenerHearsARefusedStart() throws Exception {
        call("setStreamingProfile", PROFILE);
        // A user named me is already in the room, so the module's start as me fails with
        // ERROR_USER_ALREADY_EXIST; the fail listener reports it, and startConference still
        // answers true.
        remoteUser("me", new ArrayList<>());
        call("addRtcDidFailListener", "{}");
        assertEquals("{'code':" + RTCMediaStreamingManager.ERROR_USER_ALREADY_EXIST + "} {'status':true}",
                call("startConference", JOIN));
    }

    @Test
    public void roomListenerHearsJoinLeaveAndKickout() throws Exception {
        call("setStreamingProfile", PROFILE);
        call("addRoomOIListener", "{}");
        call("startConference", JOIN);
        int mark = answers.size();
        RTCMediaStreamingManager bob = remoteUser("bob", new ArrayList<>());
        // A remote join is reported as didJoin then didAttach, and a leave as didDetach then
        // didLeave.
        assertEquals(room("didJoin", "bob") + " " + room("didAttach", "bob"), answersSince(mark));
        mark = answers.size();
        bob.stopConference();
        assertEquals(room("didDetach", "bob") + " " + room("didLeave", "bob"), answersSince(mark));
        // When carol kicks out me, the kickout answer carries an empty userID.
        remoteUser("carol", new ArrayList<>()).kickoutUser("me");
        assertEquals(room("didKickout", ""), answers.get(answers.size() - 1));
    }

    @Test
    public void getRtcViewUserIdsFollowsWindowOrder() throws Exception {
        meAndBobInTheRoom(new ArrayList<>());
        // bob holds the first remote window; the second is still empty and shows as ''.
        assertEquals("{'userIds':['bob','']}", call("getRtcViewUserIds", "{}"));
    }

    @Test
    public void resetRemoteWindowRectMovesThatUsersWindow() throws Exception {
        meAndBobInTheRoom(new ArrayList<>());
        // x 30, y 40 and w 50 double to 60, 80 and 100, and 'auto' becomes MATCH_PARENT; an
        // unknown user id changes nothing.
        call("resetRemoteWindowRect", "{userId:'bob', rect:{x:30, y:40, w:'50', h:'auto'}}");
        call("resetRemoteWindowRect", "{userId:'nobody', rect:{x:1}}");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) windows().get(0).getLayoutParams();
        assertArrayEquals(new int[] {60, 80, 100, ViewGroup.LayoutParams.MATCH_PARENT},
                new int[] {params.leftMargin, params.topMargin, params.width, params.height});
    }

    @Test
    public void switchViewSwapsThePreviewWithARemoteView() throws Exception {
        call("setStreamingProfile", PROFILE);
        ViewGroup layout = (ViewGroup) get(module, "streamPreView");
        // The first child of the preview layout is the camera view, and the first child of each
        // remote window is its remote view.
        View preview = layout.getChildAt(0);
        FrameLayout first = windows().get(0);
        View remote = first.getChildAt(0);
        // With no userId, switchView swaps with the first window, and a second call swaps back.
        call("switchView", "{}");
        assertSame(preview, first.getChildAt(0));
        assertSame(remote, layout.getChildAt(0));
        call("switchView", "{}");
        assertSame(remote, first.getChildAt(0));

        call("startConference", JOIN);
        remoteUser("bob", new ArrayList<>());
        // bob holds the first window, so switching with bob's id swaps the preview into it again.
        call("switchView", "{userId:'bob'}");
        assertSame(preview, first.getChildAt(0));
    }

    @Test
    public void kickoutUserTakesThatUserOut() throws Exception {
        List<RTCConferenceState> bobStates = new ArrayList<>();
        meAndBobInTheRoom(bobStates);
        assertEquals("{'status':true}", call("kickoutUser", "{userId:'bob'}"));
        // bob's own manager sees only the kickout by the host, and the module drops bob from its
        // window map.
        assertEquals("[USER_KICKOUT_BY_HOST]", bobStates.toString());
        assertFalse(StreamingManager.obtain().getWindowInfoWrapper().containsKey("bob"));
    }

    @Test
    public void stopConferenceLeavesTheRoom() throws Exception {
        meAndBobInTheRoom(new ArrayList<>());
        assertEquals("{'status':true}", call("stopConference", "{}"));
        // Leaving empties the window map, and a new startConference is accepted afterwards.
        assertTrue(StreamingManager.obtain().getWindowInfoWrapper().isEmpty());
        assertEquals("{'status':true}", call("startConference", JOIN));
    }

    @Test
    public void muteMutesAndUnmutesTheSpeaker() throws Exception {
        call("setStreamingProfile", PROFILE);
        assertEquals("{'status':true}", call("mute", "{isMute:true}"));
        // isMute true mutes the SPEAKER source, and false unmutes it.
        assertTrue(rtc().isMuted(RTCAudioSource.SPEAKER));
        call("mute", "{isMute:false}");
        assertFalse(rtc().isMuted(RTCAudioSource.SPEAKER));
    }

    @Test
    public void addRemoteViewAddsAWindowToThePreview() throws Exception {
        call("setStreamingProfile", PROFILE);
        // The new window shares a parent with PROFILE's two. x 10 and y 20 double to 20 and 40, w
        // 30 to 60, and the missing h gives the 160 default doubled to 320.
        assertEquals("{'status':true}", call("addRemoteView", "{rect:{x:10, y:20, w:30}}"));
        assertEquals(3, windows().size());
        FrameLayout added = windows().get(2);
        assertSame(windows().get(0).getParent(), added.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) added.getLayoutParams();
        assertArrayEquals(new int[] {20, 40, 60, 320},
                new int[] {params.leftMargin, params.topMargin, params.width, params.height});
    }
}
