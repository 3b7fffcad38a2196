/*
 * Exposes push streaming, RTC conferences and video playback to the script side of a UZWebView.
 * Each jsmethod_ method reads its arguments from the UZModuleContext and hands the work to the
 * StreamingManager or MediaPlayerManager obtained at that call. It then replies with a small JSON
 * object built by one of the callback helpers. Streaming runs initStreamingEnv, then optionally
 * requestStreamJson, then setStreamingProfile to build and insert the preview, then start and
 * stop, and finally destroyStream. Playback runs initPMediaPlayer, then start, pause, resume or
 * seek, and ends with release, which also removes the view and a showing float window. The preview
 * view, player view and stream string are kept in fields, and the two view fields decide whether a
 * second profile or player init builds anything.
 */
package com.dorrobex.qiniuLive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dorrobex.qiniuLive.common.OnMediaPlayerEventListener;
import com.dorrobex.qiniuLive.common.OnMediaStreamEventListener;
import com.dorrobex.qiniuLive.floatwindow.FloatWindow;
import com.dorrobex.qiniuLive.player.MediaPlayerManager;
import com.dorrobex.qiniuLive.streaming.StreamingManager;
import com.pili.pldroid.player.PLOnImageCapturedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.RTCMediaStreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QiniuLiveModule extends UZModule {

    public static String TAG = QiniuLiveModule.class.getSimpleName();

    /**
     * Stream configuration string handed to initStream. It is set from the body fetched by
     * requestStreamJson, or from pushUrl when it is still empty at setStreamingProfile. Nothing in
     * this class clears it, so after destroyStream a new setStreamingProfile reuses it and ignores
     * a new pushUrl.
     */
    private String requestStreamJson;

    /**
     * Preview view returned by initStream. While it is non-null setStreamingProfile does nothing;
     * destroyStream detaches it and sets it back to null.
     */
    private View streamPreView;

    /**
     * Player view from initPMediaPlayer, and while it is set a second init is skipped. release
     * detaches and clears it. removePlayView only detaches it, so insertPlayView can put the same
     * view back.
     */
    private View mPlayerView;

    /**
     * Float window built by addFloatWindow, with a new object made on each call. release removes
     * it only when its isShow flag is set.
     */
    private FloatWindow mFloatWindow = null;

    /**
     * Placement arguments saved by initPMediaPlayer. setStreamingProfile and insertPlayView read
     * their own local values instead of these.
     */
    private String fixedOn;

    private boolean fixed;

    /**
     * Last brightness set, on the 0–255 window scale. The starting 30 is only what getBrightness
     * reports, round(30*100/255) = 12, until setBrightness runs; it is never applied to the window
     * by itself.
     */
    private float brightness = 30;

    public QiniuLiveModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Initialises RTCMediaStreamingManager with the application context, not the activity, and
     * answers status true whatever the init does.
     */
    public void jsmethod_initStreamingEnv(UZModuleContext uzContext) {
        RTCMediaStreamingManager.init(context().getApplicationContext(), 0);
        callback(uzContext, true);
    }

    /**
     * POSTs to requestUrl with a 5 s connect and a 10 s read timeout, and stores the whole
     * response body as requestStreamJson for setStreamingProfile. An empty or missing requestUrl
     * sends no answer at all.
     */
    public void jsmethod_requestStreamJson(UZModuleContext uzContext) {
        String requestUrl = uzContext.optString("requestUrl");
        if (!TextUtils.isEmpty(requestUrl)) {
            HttpURLConnection httpConn = null;
            try {
                httpConn = (HttpURLConnection) new URL(requestUrl).openConnection();
                httpConn.setRequestMethod("POST");
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(10000);
                // Only a 200 response with a body answers streamJson. Any other status, an empty
                // body or an exception answers status false.
                if (httpConn.getResponseCode() == 200) {
                    int length = httpConn.getContentLength();
                    if (length <= 0) {
                        // getContentLength returns -1 when the length is unknown. Both that and 0
                        // read the body in 16 KB pieces.
                        length = 16 * 1024;
                    }
                    InputStream is = httpConn.getInputStream();
                    // The buffer is sized to Content-Length when that is known, so a short body is
                    // usually read in one pass. The loop still copies any number of partial reads
                    // into body.
                    byte[] data = new byte[length];
                    ByteArrayOutputStream body = new ByteArrayOutputStream();

                    int read;
                    while ((read = is.read(data)) != -1) {
                        body.write(data, 0, read);
                    }

                    is.close();
                    if (body.size() > 0) {
                        requestStreamJson = body.toString();
                        callback(uzContext, requestStreamJson);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
            // Reached on a non-200 status, an empty body or an exception. requestStreamJson keeps
            // its previous value in each of these cases, because it is only assigned when the body
            // is non-empty.
            callback(uzContext, false);
        }
    }

    /**
     * Builds the push stream and its preview view once. The whole body is skipped, with no answer,
     * while a preview exists, or when neither a stored stream string nor a pushUrl is available.
     */
    public void jsmethod_setStreamingProfile(UZModuleContext uzContext) {

        if (streamPreView == null) {
            if (TextUtils.isEmpty(requestStreamJson)) {
                requestStreamJson = uzContext.optString("pushUrl");
            }
            if (!TextUtils.isEmpty(requestStreamJson)) {

                // Defaults are a 320x480 video size and a null videoQuality. When videoStream is
                // given but lacks videoQuality, optString turns the missing key into "" rather
                // than null.
                JSONObject videoStream = uzContext.optJSONObject("videoStream");
                int videoWidth = 320;
                int videoHeight = 480;
                String videoQuality = null;
                if (videoStream != null) {
                    JSONObject videoSize = videoStream.optJSONObject("videoSize");
                    if (videoSize != null) {
                        videoWidth = videoSize.optInt("width", 320);
                        videoHeight = videoSize.optInt("height", 480);
                    }
                    videoQuality = videoStream.optString("videoQuality");
                }

                // Beauty stays off with every level at 0.0 unless face is given. The levels are
                // cast to float as they are, with no range check here.
                JSONObject faceObj = uzContext.optJSONObject("face");
                StreamingManager.FaceBeauty beauty = new StreamingManager.FaceBeauty();
                if (faceObj != null) {
                    beauty.enable = faceObj.optBoolean("beautify", false);
                    beauty.beautyLevel = (float) faceObj.optDouble("setBeautify", 0.0);
                    beauty.redden = (float) faceObj.optDouble("setRedden", 0.0);
                    beauty.whiten = (float) faceObj.optDouble("setWhiten", 0.0);
                }

                String previewSizeLevel = "medium";
                String previewSizeRatio = "ratio_16_9";
                JSONObject previewSetting = uzContext.optJSONObject("previewSetting");
                if (previewSetting != null) {
                    previewSizeLevel = previewSetting.optString("previewSizeLevel", "medium");
                    previewSizeRatio = previewSetting.optString("previewSizeRatio", "ratio_16_9");
                }

                // x and y go straight into the layout margins here, with no dipToPix step, unlike
                // resetPlayerRect and resetRemoteWindowRect, which convert them.
                int x = 0;
                int y = 0;
                // With no rect the preview fills its parent.
                String w = String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT);
                String h = String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT);
                JSONObject rectObj = uzContext.optJSONObject("rect");
                if (rectObj != null) {
                    x = rectObj.optInt("x");
                    y = rectObj.optInt("y");
                    w = rectObj.optString("w");
                    h = rectObj.optString("h");
                }

                // videoEncodeHeight, remoteWindowRect, encodeOritation and localWinPosition are
                // passed to initStream unparsed. When absent, a string arrives as "" and an object
                // or array as null.
                String videoEncodeHeight = uzContext.optString("videoEncodeHeight");
                JSONArray rectArray = uzContext.optJSONArray("remoteWindowRect");

                StreamingManager streamManager = StreamingManager.obtain();
                JSONObject videoCaptureObj = uzContext.optJSONObject("videoCapture");
                String cameraPosition = "front";
                if (videoCaptureObj != null) {
                    cameraPosition = videoCaptureObj.optString("cameraPosition", "front");
                }

                String encodeOritation = uzContext.optString("encodeOritation");

                JSONObject localWinPosition = uzContext.optJSONObject("localWinPosition");

                // initStream receives requestStreamJson, which is either a fetched body or the
                // plain pushUrl, depending on how the field was filled.
                streamPreView = streamManager.initStream(context(), beauty, requestStreamJson, rectArray,
                        previewSizeLevel, previewSizeRatio, videoQuality,
                        videoEncodeHeight, cameraPosition, videoWidth, videoHeight, encodeOritation, localWinPosition);

                // w and h go through parseCssPixel, as in the other rect-taking calls, so "auto",
                // "120px" and a missing w or h give a size too.
                int realWidth = UZUtility.parseCssPixel(w);
                int realHeight = UZUtility.parseCssPixel(h);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realWidth, realHeight);
                params.leftMargin = x;
                params.topMargin = y;

                // These locals shadow the fields of the same names, so a stream profile leaves the
                // placement values saved by initPMediaPlayer untouched.
                String fixedOn = uzContext.optString("fixedOn");
                boolean fixed = uzContext.optBoolean("fixed");
                insertViewToCurWindow(streamPreView, params, fixedOn, fixed);

                callback(uzContext, true);
            }
        }
    }

    public void jsmethod_toggleCamera(UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.toggleCamera();
    }

    /**
     * Answers status with the boolean returned by startStreaming, so false means the manager
     * refused to start. stopStream below answers true without any result.
     */
    public void jsmethod_startStream(UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        if (streamManager.startStreaming()) {
            callback(uzContext, true);
        } else {
            callback(uzContext, false);
        }
    }

    public void jsmethod_stopStream(UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.stopStreaming();
        callback(uzContext, true);
    }

    /**
     * Tears down in order. The manager's stream is destroyed first. Then the preview is detached
     * and the field cleared so a later setStreamingProfile can build again. clearData runs last.
     * requestStreamJson is left as it is.
     */
    public void jsmethod_destroyStream(UZModuleContext uzContext) {

        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.destroyStream();

        removeViewFromCurWindow(streamPreView);
        streamPreView = null;

        streamManager.clearData();

        callback(uzContext, true);
    }


    /**
     * Applies the conference encoding settings. Before that, it sets mix-overlay rectangles only
     * on the remote windows that exist at this moment; windows added later by addRemoteView get
     * nothing from this call.
     */
    public void jsmethod_configConference(UZModuleContext uzContext) {

        String videoEncodingSizeRatio = uzContext.optString("videoEncodingSizeRatio");
        RTCConferenceOptions.VIDEO_ENCODING_SIZE_RATIO encodeSizeRatio;
        // Only the exact string "ratio16_9" selects 16:9. Anything else, including a missing
        // value, gives 4:3.
        if ("ratio16_9".equals(videoEncodingSizeRatio)) {
            encodeSizeRatio = RTCConferenceOptions.VIDEO_ENCODING_SIZE_RATIO.RATIO_16_9;
        } else {
            encodeSizeRatio = RTCConferenceOptions.VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3;
        }

        // map the encoding height to the SDK's size level index
        int videoEncodingSize = uzContext.optInt("videoEncodingSize");
        int realEncodeSize;
        // Example: 720 gives index 3. An unlisted height such as 360, or a missing one, which
        // optInt reads as 0, falls back to index 0, the same as 240.
        switch (videoEncodingSize) {
            case 240:
                realEncodeSize = 0;
                break;
            case 480:
                realEncodeSize = 1;
                break;
            case 544:
                realEncodeSize = 2;
                break;
            case 720:
                realEncodeSize = 3;
                break;
            case 1088:
                realEncodeSize = 4;
                break;
            default:
                realEncodeSize = 0;
                break;
        }

        // The 100000 to 300000 range is used only when videoBitrateRange is absent. If the object
        // is present, a missing from or to reads as 0. fps defaults to 20.
        int fromRate = 100000;
        int toRate = 300000;
        JSONObject videoBitrateRangeObj = uzContext.optJSONObject("videoBitrateRange");
        if (videoBitrateRangeObj != null) {
            fromRate = videoBitrateRangeObj.optInt("from");
            toRate = videoBitrateRangeObj.optInt("to");
        }
        int fps = uzContext.optInt("fps", 20);

        StreamingManager streamManager = StreamingManager.obtain();
        ArrayList<FrameLayout> remoteWindowList = streamManager.getRemoteWindows();

        // Entry i of the array is applied to the i-th window from getRemoteWindows, so list order
        // decides which remote window gets which rectangle. Null entries are skipped and leave
        // that window unchanged. Each FrameLayout's tag is cast to RTCVideoWindow.
        JSONArray mixOverlayRectArray = uzContext.optJSONArray("mixOverlayRectArray");
        if (mixOverlayRectArray != null) {
            for (int i = 0; i < mixOverlayRectArray.length(); i++) {
                // Rects beyond the remote windows are passed over, and configConference is still
                // applied and answered. The ratio loop below behaves the same way.
                if (i >= remoteWindowList.size()) {
                    break;
                }
                JSONObject tmpObj = mixOverlayRectArray.optJSONObject(i);
                if (tmpObj != null) {
                    int x = tmpObj.optInt("x");
                    int y = tmpObj.optInt("y");
                    int w = tmpObj.optInt("w");
                    int h = tmpObj.optInt("h");
                    RTCVideoWindow remoteWindow = (RTCVideoWindow) remoteWindowList.get(i).getTag();
                    remoteWindow.setAbsoluteMixOverlayRect(x, y, w, h);
                }
            }
        }

        // Relative variant with the same index pairing, its values cast from double to float. A
        // missing key reads as NaN from optDouble.
        JSONArray ratioArray = uzContext.optJSONArray("mixOverlayRatios");
        if (ratioArray != null) {
            for (int i = 0; i < ratioArray.length(); i++) {
                if (i >= remoteWindowList.size()) {
                    break;
                }
                JSONObject ratioObj = ratioArray.optJSONObject(i);
                RTCVideoWindow remoteWindow = (RTCVideoWindow) remoteWindowList.get(i).getTag();

                double x = ratioObj.optDouble("x");
                double y = ratioObj.optDouble("y");
                double w = ratioObj.optDouble("w");
                double h = ratioObj.optDouble("h");
                remoteWindow.setRelativeMixOverlayRect((float) x, (float) y, (float) w, (float) h);
            }
        }

        // Runs after the overlays have been set on the windows, and answers status true without a
        // result from the manager.
        streamManager.configConference(encodeSizeRatio, realEncodeSize, fromRate, toRate, fps);
        callback(uzContext, true);
    }


    /**
     * Needs all three of userId, roomName and roomToken. If any of them is empty it answers false
     * and never calls the manager. true means only that the start was requested; state changes
     * come through addRtcStateDidChangeListener.
     */
    public void jsmethod_startConference(UZModuleContext uzContext) {

        String userId = uzContext.optString("userId");
        String roomName = uzContext.optString("roomName");
        String roomToken = uzContext.optString("roomToken");

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(roomName)
                || TextUtils.isEmpty(roomToken)) {
            callback(uzContext, false);
        } else {
            StreamingManager streamManager = StreamingManager.obtain();
            streamManager.startConference(userId, roomName, roomToken);
            callback(uzContext, true);
        }
    }

    public void jsmethod_stopConference(UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.stopConference();
        callback(uzContext, true);
    }

    /**
     * Passes userId through even when it is empty, and answers true without a result.
     */
    public void jsmethod_kickoutUser(UZModuleContext uzContext) {
        String userId = uzContext.optString("userId");
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.kickoutUser(userId);
        callback(uzContext, true);
    }

    public void jsmethod_mute(UZModuleContext uzContext) {
        boolean isMute = uzContext.optBoolean("isMute");
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.mute(isMute);
        callback(uzContext, true);
    }

    public void jsmethod_addRemoteView(UZModuleContext uzContext) {
        // rect is in dp, with the same defaults as the windows from setStreamingProfile.
        JSONObject rectObj = uzContext.optJSONObject("rect");
        // A missing rect becomes an empty object, so addRTCVideoWindow is never handed null.
        if (rectObj == null) {
            rectObj = new JSONObject();
        }
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.addRTCVideoWindow(context(), rectObj);
        callback(uzContext, true);
    }

    public void jsmethod_removeRemoteView() {
    }

    /**
     * Builds the player view and inserts it once; while mPlayerView is set, the call does nothing.
     * No answer is sent here, and player events reach scripts only through addEventListener with
     * name "status".
     */
    public void jsmethod_initPMediaPlayer(UZModuleContext uzContext) {
        if (mPlayerView == null) {
            int x = 0;
            int y = 0;
            // Defaults are a 300x300 rect at 0,0, 10 s prepare and read timeouts, and codec 0. A
            // rect object that lacks w or h hands "" to parseCssPixel.
            String w = "300";
            String h = "300";

            int prepareTimeout = uzContext.optInt("prepareTimeout", 10 * 1000);
            int readTimeout = uzContext.optInt("readTimeout", 10 * 1000);
            JSONObject rectObj = uzContext.optJSONObject("rect");
            if (rectObj != null) {
                x = rectObj.optInt("x");
                y = rectObj.optInt("y");
                w = rectObj.optString("w");
                h = rectObj.optString("h");
            }
            String dataUrl = uzContext.optString("dataUrl");
            int codec = uzContext.optInt("codec");

            fixedOn = uzContext.optString("fixedOn");
            fixed = uzContext.optBoolean("fixed");

            int realWidth = UZUtility.parseCssPixel(w);
            int realHeight = UZUtility.parseCssPixel(h);

            MediaPlayerManager playerManager = MediaPlayerManager.obtain();
            mPlayerView = playerManager.initMediaPlayer(context(), prepareTimeout,
                    readTimeout, true, dataUrl, codec);
            // x and y become margins as given, without the dipToPix step that resetPlayerRect
            // applies to them later.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realWidth, realHeight);
            params.leftMargin = x;
            params.topMargin = y;
            insertViewToCurWindow(mPlayerView, params, fixedOn, fixed);
        }

    }

    /**
     * Moves and resizes the existing player view, and does nothing while it is null. Sizes below
     * zero from parseCssPixel are kept as layout constants such as MATCH_PARENT (-1). Values of
     * zero or more go through dipToPix, as do x and y. No answer is sent.
     */
    public void jsmethod_resetPlayerRect(UZModuleContext uzContext) {
        JSONObject rectObj = uzContext.optJSONObject("rect");
        int x = 0;
        int y = 0;
        String w = "auto";
        String h = "auto";
        if (rectObj != null) {
            x = rectObj.optInt("x");
            y = rectObj.optInt("y");
            w = rectObj.optString("w", "auto");
            h = rectObj.optString("h", "auto");
        }
        int realWidth = UZUtility.parseCssPixel(w);
        int realHeight = UZUtility.parseCssPixel(h);
        if (mPlayerView != null) {
            // The params type depends on the parent the view was inserted into. An AbsoluteLayout
            // parent takes x and y; any other parent's params are cast to MarginLayoutParams and
            // take margins.
            if (mPlayerView.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)
                        mPlayerView.getLayoutParams();
                if (realWidth < 0) {
                    params.width = realWidth;
                } else {
                    params.width = UZUtility.dipToPix(realWidth);
                }
                if (realHeight < 0) {
                    params.height = realHeight;
                } else {
                    params.height = UZUtility.dipToPix(realHeight);
                }
                params.x = UZUtility.dipToPix(x);
                params.y = UZUtility.dipToPix(y);
                mPlayerView.setLayoutParams(params);
            } else {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                        mPlayerView.getLayoutParams();
                if (realWidth < 0) {
                    params.width = realWidth;
                } else {
                    params.width = UZUtility.dipToPix(realWidth);
                }
                if (realHeight < 0) {
                    params.height = realHeight;
                } else {
                    params.height = UZUtility.dipToPix(realHeight);
                }
                params.leftMargin = UZUtility.dipToPix(x);
                params.topMargin = UZUtility.dipToPix(y);
                mPlayerView.setLayoutParams(params);
            }
        }
    }

    public void jsmethod_start(final UZModuleContext uzContext) {
        // start and its answer run on a newly created thread, so the answer can arrive after this
        // method returns and is sent from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayerManager playerManager = MediaPlayerManager.obtain();
                playerManager.start();
                callback(uzContext, true);
            }
        }).start();
    }

    /**
     * Stops the player without sending any answer.
     */
    public void jsmethod_stop(UZModuleContext uzContext) {
        MediaPlayerManager playerManager = MediaPlayerManager.obtain();
        playerManager.stop();
    }

    public void jsmethod_pause(UZModuleContext uzContext) {
        MediaPlayerManager playerManager = MediaPlayerManager.obtain();
        playerManager.pause();
        callback(uzContext, true);
    }

    public void jsmethod_resume(UZModuleContext uzContext) {
        MediaPlayerManager playerManager = MediaPlayerManager.obtain();
        // Issues resume and then start, in that order, before answering true.
        playerManager.resume();

        playerManager.start();
        callback(uzContext, true);
    }

    /**
     * Full player teardown. It releases the player, gives up audio focus with a null listener, and
     * detaches the view. It clears mPlayerView so initPMediaPlayer can build again, and closes the
     * float window only if it is showing. No answer is sent.
     */
    public void jsmethod_release(UZModuleContext uzContext) {
        MediaPlayerManager playerManager = MediaPlayerManager.obtain();
        playerManager.release();
        AudioManager audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);

        removeViewFromCurWindow(mPlayerView);
        mPlayerView = null;

        if (mFloatWindow != null && mFloatWindow.isShow) {
            mFloatWindow.removeWindow();
        }
    }

    /**
     * Moves playback into a floating window. The rect values are converted with dipToPix, with
     * defaults of 90x120 at 0,0. The player is released first and rebuilt with the path from
     * getVideoPath, 10 s timeouts and codec 0. The "show" event is sent before the rebuild.
     */
    public void jsmethod_addFloatWindow(final UZModuleContext uzContext) {
        int x = 0;
        int y = 0;
        int w = UZUtility.dipToPix(90);
        int h = UZUtility.dipToPix(120);

        JSONObject rectObj = uzContext.optJSONObject("rect");
        if (rectObj != null) {
            x = UZUtility.dipToPix(rectObj.optInt("x", 0));
            y = UZUtility.dipToPix(rectObj.optInt("y", 0));
            w = UZUtility.dipToPix(rectObj.optInt("w", 90));
            h = UZUtility.dipToPix(rectObj.optInt("h", 120));
        }
        mFloatWindow = new FloatWindow(context());
        final MediaPlayerManager manager = MediaPlayerManager.obtain();
        manager.release();
        // Once the rebuilt player is prepared, playback starts and the close icon is added.
        manager.setOnMediaPlayerPrepareListener(new MediaPlayerManager.OnMediaPlayerPrepareListener() {
            @Override
            public void onPrepared() {
                manager.start();
                mFloatWindow.addCloseIcon();
            }
        });
        callbackForFloatWindow(uzContext, "show");

        View displayView = manager.initMediaPlayer(context(), 10 * 1000, 10 * 1000,
                true, manager.getVideoPath(), 0);

        mFloatWindow.addView(displayView, x, y, w, h);
        // Close releases the player but leaves mPlayerView and mFloatWindow set; click only
        // reports the event. Both reuse the same context, so one addFloatWindow call can answer
        // several times.
        mFloatWindow.setOnWindowEventListener(new FloatWindow.OnWindowEventListener() {
            @Override
            public void onWindowClose() {
                manager.release();
                callbackForFloatWindow(uzContext, "close");
            }

            @Override
            public void onWindowClick() {
                callbackForFloatWindow(uzContext, "click");
            }
        });
    }

    /**
     * Answers {eventType} for float window events, which are show, close or click.
     */
    public void callbackForFloatWindow(UZModuleContext uzContext, String eventType) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("eventType", eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * Start and stop events answer this same context with state "started" or "stopped", through
     * callbackForConferenceState.
     */
    public void jsmethod_addRtcStateDidChangeListener(final UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.setOnRtcStateDidChangeListener(new StreamingManager.OnRtcStateDidChangeListener() {
            @Override
            public void onStop() {
                callbackForConferenceState(uzContext, "stopped");
            }

            @Override
            public void onStart() {
                callbackForConferenceState(uzContext, "started");
            }
        });
    }

    /**
     * RTC failures answer {code: errCode} through the int overload of callback.
     */
    public void jsmethod_addRtcDidFailListener(final UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.setOnRtcDidFailListener(new StreamingManager.OnRtcDidFailListener() {
            @Override
            public void onError(int errCode) {
                callback(uzContext, errCode);
            }
        });
    }

    /**
     * Resizes the remote window that getWindowInfoWrapper holds for userId; an unknown id changes
     * nothing, and no answer is sent. Without a rect the size is "auto", but a rect lacking w or h
     * gives "100". Sizes below zero stay layout constants; others, and x and y, go through
     * dipToPix.
     */
    public void jsmethod_resetRemoteWindowRect(UZModuleContext uzContext) {
        String remoteUserId = uzContext.optString("userId");
        JSONObject rectObj = uzContext.optJSONObject("rect");
        int x = 0;
        int y = 0;
        String w = "auto";
        String h = "auto";

        if (rectObj != null) {
            x = rectObj.optInt("x");
            y = rectObj.optInt("y");
            w = rectObj.optString("w", "100");
            h = rectObj.optString("h", "100");
        }

        StreamingManager streamManager = StreamingManager.obtain();
        View remoteWinView = streamManager.getWindowInfoWrapper().get(remoteUserId);

        int realWidth = UZUtility.parseCssPixel(w);
        int realHeight = UZUtility.parseCssPixel(h);
        if (remoteWinView != null) {
            // The cast needs the window's parent to supply margin-capable layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    remoteWinView.getLayoutParams();
            if (realWidth < 0) {
                params.width = realWidth;
            } else {
                params.width = UZUtility.dipToPix(realWidth);
            }
            if (realHeight < 0) {
                params.height = realHeight;
            } else {
                params.height = UZUtility.dipToPix(realHeight);
            }
            params.leftMargin = UZUtility.dipToPix(x);
            params.topMargin = UZUtility.dipToPix(y);
            remoteWinView.setLayoutParams(params);
        }

    }

    /**
     * Passes userId to switchView unchecked and sends no answer.
     */
    public void jsmethod_switchView(UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        String userId = uzContext.optString("userId");
        streamManager.switchView(userId);
    }

    /**
     * Only "port" and "land" act, and both pass the context along. Any other orientation is
     * ignored, and no answer is sent in either case.
     */
    public void jsmethod_setVideoEncodeOrientation(UZModuleContext uzContext) {
        String orientation = uzContext.optString("orientation");
        if ("port".equals(orientation)) {
            StreamingManager streamManager = StreamingManager.obtain();
            streamManager.setEncodeOriention(StreamingManager.ENCODE_ORIENTATION_PORT, context());
        }

        if ("land".equals(orientation)) {
            StreamingManager streamManager = StreamingManager.obtain();
            streamManager.setEncodeOriention(StreamingManager.ENCODE_ORIENTATION_LAND, context());
        }
    }

    /**
     * Copies the manager's user ids, in its order, into {userIds: [...]}. With no users the answer
     * holds an empty array.
     */
    public void jsmethod_getRtcViewUserIds(UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        String[] userIdList = streamManager.getUserIdList();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < userIdList.length; i++) {
            jsonArray.put(userIdList[i]);
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("userIds", jsonArray);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Room events answer {eventType, userID}: didAttach and didDetach for windows, didJoin and
     * didLeave for users, and didKickout with an empty userID.
     */
    public void jsmethod_addRoomOIListener(final UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.setOnRoomOIListener(new StreamingManager.OnRoomOIListener() {
            @Override
            public void onWindowDetach(String remoteUserId) {
                callbackForConferenceRoom(uzContext, "didDetach", remoteUserId);
            }

            @Override
            public void onWindowAttach(String remoteUserId) {
                callbackForConferenceRoom(uzContext, "didAttach", remoteUserId);
            }

            @Override
            public void onUserLeave(String userId) {
                callbackForConferenceRoom(uzContext, "didLeave", userId);
            }

            @Override
            public void onUserJoin(String userId) {
                callbackForConferenceRoom(uzContext, "didJoin", userId);
            }

            @Override
            public void onKickout() {
                callbackForConferenceRoom(uzContext, "didKickout", "");
            }
        });
    }

    public void callbackForConferenceRoom(UZModuleContext uzContext, String eventType, String userId) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("eventType", eventType);
            ret.put("userID", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * Chosen by overload resolution for an int argument; answers {code}. The RTC failure listener
     * uses it.
     */
    public void callback(UZModuleContext uzContext, int errCode) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", errCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * Answers {state} for the conference start and stop listener.
     */
    public void callbackForConferenceState(UZModuleContext uzContext, String state) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * Registers one of two listeners by name. "streamStatus" maps each streaming event to a fixed
     * code sent as {eventType: CALLBACK_STREAM, streamStatus}. "status" maps player events to
     * {eventType: CALLBACK_PLAYER, status}. Any other name registers nothing and answers nothing.
     */
    public void jsmethod_addEventListener(final UZModuleContext uzContext) {
        String name = uzContext.optString("name");

        if ("streamStatus".equals(name)) {
            StreamingManager streamManager = StreamingManager.obtain();
            streamManager.setOnMediaStreamEventListener(new OnMediaStreamEventListener() {
                // These code numbers are the values scripts see and compare against, so changing
                // one changes the script-visible contract.
                @Override
                public void onUnknown() {
                    callback(uzContext, 0, true);
                }

                @Override
                public void onUnAuthPushUrl() {
                    callback(uzContext, 15, true);
                }

                @Override
                public void onStreaming() {
                    callback(uzContext, 8, true);
                }

                @Override
                public void onShutdown() {
                    callback(uzContext, 7, true);
                }

                @Override
                public void onRestartStream() {
                    callback(uzContext, 16, true);
                }

                @Override
                public void onReady() {
                    callback(uzContext, 17, true);
                }

                @Override
                public void onPreparing() {
                    callback(uzContext, 9, true);
                }

                @Override
                public void onIoError() {
                    callback(uzContext, 10, true);
                }

                @Override
                public void onInvalidatePushUrl() {
                    callback(uzContext, 14, true);
                }

                @Override
                public void onDisconnected() {
                    callback(uzContext, 4, true);
                }

                @Override
                public void onConnecting() {
                    callback(uzContext, 1, true);
                }

                @Override
                public void onConnected() {
                    callback(uzContext, 2, true);
                }

                @Override
                public void onCameraSwitch() {
                    callback(uzContext, 11, true);
                }

                @Override
                public void onCameraOpenFailed() {
                    callback(uzContext, 13, true);
                }

                @Override
                public void onAudioRecordFailed() {
                    callback(uzContext, 12, true);
                }
            });
        }

        if ("status".equals(name)) {
            MediaPlayerManager mediaPlayerManager = MediaPlayerManager.obtain();
            mediaPlayerManager.setOnMediaPlayerEventListener(new OnMediaPlayerEventListener() {
                @Override
                public void onError(int type) {
                    // onError passes the player's own type value through unchanged as status, next
                    // to the fixed codes of the other events.
                    callback(uzContext, type, false);
                }

                @Override
                public void unknown() {
                    callback(uzContext, 0, false);
                }

                @Override
                public void onUnknownError() {

                }

                @Override
                public void onUnAuth() {
                    callback(uzContext, 13, false);
                }

                @Override
                public void onStopBuffering() {
                    callback(uzContext, 19, false);
                }

                @Override
                public void onStop() {

                }

                @Override
                public void onStartBuffering() {
                    callback(uzContext, 18, false);
                }

                @Override
                public void onResNotFind() {
                    callback(uzContext, 11, false);
                }

                @Override
                public void onReady() {
                    callback(uzContext, 2, false);
                }

                @Override
                public void onReadTimeout() {
                    callback(uzContext, 15, false);
                }

                @Override
                public void onPreparing() {

                }

                @Override
                public void onPrepareTimeout() {
                    callback(uzContext, 14, false);
                }

                @Override
                public void onPlaying() {
                    callback(uzContext, 4, false);
                }

                @Override
                public void onPause() {
                    callback(uzContext, 5, false);
                }

                @Override
                public void onIoError() {
                    callback(uzContext, 6, false);
                }

                @Override
                public void onInvalidateUrl() {
                    callback(uzContext, 17, false);
                }

                @Override
                public void onHwEncodeFailed() {
                    callback(uzContext, 16, false);
                }

                @Override
                public void onFirstVideoFrameRendered() {
                    callback(uzContext, 20, false);
                }

                @Override
                public void onFirstAudioFramePlayed() {
                    callback(uzContext, 21, false);
                }

                @Override
                public void onDisconnected() {
                    callback(uzContext, 10, false);
                }

                @Override
                public void onConnectTimeout() {
                    callback(uzContext, 12, false);
                }

                @Override
                public void onBufferEmpty() {

                }
            });
        }
    }

    /**
     * Detaches the view but keeps mPlayerView, so the player still counts as initialised and
     * insertPlayView can reattach it.
     */
    public void jsmethod_removePlayView(UZModuleContext uzContext) {
        if (mPlayerView != null) {
            removeViewFromCurWindow(mPlayerView);
        }
    }

    public void jsmethod_insertPlayView(UZModuleContext uzContext) {
        if (mPlayerView != null) {
            // Reinserts the view with its existing layout params. frameName defaults to "root" and
            // fixed defaults to true.
            String frameName = uzContext.optString("frameName", "root");
            boolean fixed = uzContext.optBoolean("fixed", true);
            insertViewToCurWindow(mPlayerView, mPlayerView.getLayoutParams(), frameName, fixed);
        }
    }


    public void jsmethod_startMainApp(UZModuleContext uzContext) {
        // Starts EntranceActivity from the module context with a plain intent and no added flags.
        Intent intent = new Intent(context(), EntranceActivity.class);
        context().startActivity(intent);
    }


    public void jsmethod_turnLightOn(UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.turnLightOn();
    }

    public void jsmethod_turnLightOff(UZModuleContext uzContext) {
        StreamingManager streamManager = StreamingManager.obtain();
        streamManager.turnLightOff();
    }

    public void jsmethod_inputgainEnable(UZModuleContext uzContext) {
        StreamingManager.obtain();
    }

    public void jsmethod_getScreenShot(final UZModuleContext uzContext) {
        // Registers the capture listener first, then calls captureImage(0). The listener writes
        // the bytes to the external cache under qiniuLive, named by the current milliseconds with
        // .jpg, creating the folder first. It answers {destPath}, and a write failure answers an
        // empty destPath.
        MediaPlayerManager.obtain().getMediaPlayer()
                .setOnImageCapturedListener(new PLOnImageCapturedListener() {
                    @Override
                    public void onImageCaptured(byte[] imageData) {
                        String cachePath = context().getExternalCacheDir().getAbsolutePath() +
                                "/qiniuLive/" +
                                System.currentTimeMillis() + ".jpg";
                        File cacheFilePath = new File(cachePath);
                        if (!cacheFilePath.getParentFile().exists()) {
                            cacheFilePath.getParentFile().mkdirs();
                        }
                        try (FileOutputStream outStream = new FileOutputStream(cacheFilePath)) {
                            outStream.write(imageData, 0, imageData.length);
                            outStream.close();
                            callbackForScreenShot(uzContext, cachePath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            callbackForScreenShot(uzContext, "");
                        } catch (IOException e) {
                            e.printStackTrace();
                            callbackForScreenShot(uzContext, "");
                        }
                    }
                });
        MediaPlayerManager.obtain().getMediaPlayer().captureImage(0);
    }

    public void callbackForScreenShot(UZModuleContext uzContext, String path) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("destPath", path);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onClean() {
    }

    /**
     * Builds a CALLBACK_CONFERENCE answer carrying the given conferenceStatus.
     */
    public void callbackForConference(UZModuleContext uzContext, int state) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("eventType", "CALLBACK_CONFERENCE");
            ret.put("conferenceStatus", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * Shared by both event listeners. isStream picks the key pair, so stream code 2 and player
     * code 2 are told apart by eventType.
     */
    public void callback(UZModuleContext uzContext, int state, boolean isStream) {
        JSONObject ret = new JSONObject();
        try {
            if (isStream) {
                ret.put("eventType", "CALLBACK_STREAM");
                ret.put("streamStatus", state);
            } else {
                ret.put("status", state);
                ret.put("eventType", "CALLBACK_PLAYER");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * String overload: answers {streamJson} with the body fetched by requestStreamJson.
     */
    public void callback(UZModuleContext uzContext, String result) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("streamJson", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * Boolean overload behind most plain acknowledgements in this class: {status}.
     */
    public void callback(UZModuleContext uzContext, boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }


    public void jsmethod_seekTo(UZModuleContext uzContext) {
        // seconds is converted to milliseconds, so 12 becomes 12000. A missing value reads as 0.
        int second = uzContext.optInt("seconds");
        MediaPlayerManager.obtain().getMediaPlayer().seekTo(second * 1000);
    }

    public void jsmethod_setVolume(UZModuleContext uzContext) {
        // volume is a fraction of the music stream's maximum, truncated: with a max of 15, 0.5
        // gives (int)7.5 = 7. Flags are 0, so no volume UI is shown.
        double vol = uzContext.optDouble("volume");
        AudioManager audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * vol), 0);
    }

    public void jsmethod_getVolume(UZModuleContext uzContext) {
        AudioManager audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        JSONObject ret = new JSONObject();
        try {
            // Reports cur/max as a string with one decimal: 7 of 15 gives 0.4667, sent as "0.5".
            ret.put("volume", String.format("%.1f", (double) cur / max));
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_setBrightness(UZModuleContext uzContext) {
        // Takes a 0–100 percentage, default 80, and stores it on the 0–255 scale, truncated. 50
        // gives (int)127.5 = 127, and 80 gives 204. The value is applied only to this activity's
        // window.
        brightness = (int) (uzContext.optInt("brightness", 80) * 255f / 100);
        Log.i("xDebug", "set brightness : " + brightness);
        changeAppBrightness(brightness);
    }

    public void jsmethod_getBrightness(UZModuleContext uzContext) {
        JSONObject ret = new JSONObject();
        try {
            // Converts back with rounding: 127 gives round(49.8) = 50, and 204 gives 80, so those
            // percentages survive a set-then-get round trip.
            ret.put("brightness", Math.round(brightness * 100 / 255));
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_getDuration(UZModuleContext uzContext) {
        // The player's duration in milliseconds, rounded to whole seconds: 90500 gives 91.
        long duration = MediaPlayerManager.obtain().getMediaPlayer().getDuration();
        JSONObject ret = new JSONObject();
        try {
            ret.put("duration", Math.round(duration / 1000f));
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_getCurrentPosition(UZModuleContext uzContext) {
        // Position in milliseconds, rounded to whole seconds the same way: 1499 gives 1.
        long position = MediaPlayerManager.obtain().getMediaPlayer().getCurrentPosition();
        JSONObject ret = new JSONObject();
        try {
            ret.put("currentPosition", Math.round(position / 1000f));
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_setSpeed(UZModuleContext uzContext) {
        // speed defaults to 1.0 and is passed as a float without a range check here.
        double speed = uzContext.optDouble("speed", 1.0);
        MediaPlayerManager.obtain().getMediaPlayer().setPlaySpeed((float) speed);
    }

    /**
     * Reads the system brightness setting, returning 0 when the setting cannot be found.
     */
    private int getSystemBrightness() {
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(context().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;

    }

    /**
     * Sets this window's brightness override from a 0–255 value. -1 restores the system setting.
     * Any other value at or below 0 becomes 1, so the override is never 0, and 127 gives 127/255 ≈
     * 0.498. context() must be an Activity. setBrightness with -1 stores -2, so it takes the clamp
     * branch.
     */
    public void changeAppBrightness(float brightness) {
        Window window = ((Activity) context()).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            if (brightness <= 0) {
                brightness = 1;
            }
            lp.screenBrightness = brightness / 255f;
        }
        window.setAttributes(lp);
    }
}
