// Stand-in for Qiniu's RTC streaming SDK (camera, encoder and room server are not rebuilt here).
package com.qiniu.pili.droid.rtcstreaming;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.AudioSourceCallback;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting.CAMERA_FACING_ID;
import com.qiniu.pili.droid.streaming.StreamStatusCallback;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pushes the camera to an RTMP URL and takes part in rooms. Each manager is one user; the room
 * server is a registry in this process, and everything is reported at once on the caller's thread.
 */
public class RTCMediaStreamingManager {

    /** startConference's failure codes. */
    public static final int ERROR_NOT_PREPARED = 1;
    public static final int ERROR_USER_ALREADY_EXIST = 2;

    private static final Map<String, Map<String, RTCMediaStreamingManager>> rooms = new HashMap<>();

    private StreamingStateChangedListener stateListener;
    private RTCRemoteWindowEventListener windowListener;
    private RTCUserEventListener userListener;
    private RTCConferenceStateChangedListener conferenceListener;
    private StreamingProfile profile;
    private RTCConferenceOptions conferenceOptions;
    private CAMERA_FACING_ID cameraFacingId;
    private boolean lightOn;
    private boolean streaming;
    private final EnumSet<RTCAudioSource> muted = EnumSet.noneOf(RTCAudioSource.class);
    private final List<RTCVideoWindow> windows = new ArrayList<>();
    private final Map<String, RTCVideoWindow> attached = new HashMap<>();
    private String userId;
    private Map<String, RTCMediaStreamingManager> room;

    // There is no native library to load or unload.
    public static void init(Context context, int serverRegion) {
    }

    public static void deinit() {
    }

    /**
     * The context, preview view and codec type are ignored, so no camera preview appears, unlike
     * the SDK, which draws the camera into the preview view.
     */
    public RTCMediaStreamingManager(Context context, View localPreview, AVCodecType codecType) {
    }

    public void setStreamingStateListener(StreamingStateChangedListener listener) {
        stateListener = listener;
    }

    public void setRemoteWindowEventListener(RTCRemoteWindowEventListener listener) {
        windowListener = listener;
    }

    public void setUserEventListener(RTCUserEventListener listener) {
        userListener = listener;
    }

    public void setConferenceStateListener(RTCConferenceStateChangedListener listener) {
        conferenceListener = listener;
    }

    // Logging, stream status, session, audio frames and the local window's place in the mix only
    // concern the real encoder and server.
    public void setDebugLoggingEnabled(boolean enabled) {
    }

    public void setStreamStatusCallback(StreamStatusCallback callback) {
    }

    public void setStreamingSessionListener(StreamingSessionListener listener) {
    }

    public void setAudioSourceCallback(AudioSourceCallback callback) {
    }

    public void setLocalWindowPosition(int x, int y, int w, int h) {
    }

    public void notifyActivityOrientationChanged() {
    }

    public void prepare(CameraStreamingSetting setting, Object microphoneSetting, Object watermarkSetting,
                        StreamingProfile profile) {
        cameraFacingId = setting.getCameraFacingId();
        this.profile = profile;
        report(StreamingState.PREPARING);
    }

    public void startCapture() {
        report(StreamingState.READY);
    }

    public void stopCapture() {
    }

    /**
     * Only a missing profile or publish URL fails; no connection is made, and CONNECTING,
     * CONNECTED and STREAMING are reported at once, whereas the SDK connects to the RTMP server
     * and can fail on the network.
     */
    public boolean startStreaming() {
        if (profile == null || profile.getPublishUrl() == null) {
            report(StreamingState.INVALID_STREAMING_URL);
            return false;
        }
        report(StreamingState.CONNECTING);
        report(StreamingState.CONNECTED);
        streaming = true;
        report(StreamingState.STREAMING);
        return true;
    }

    public void stopStreaming() {
        if (streaming) {
            streaming = false;
            report(StreamingState.SHUTDOWN);
        }
    }

    public void destroy() {
        stopStreaming();
        stopConference();
    }

    private void report(StreamingState state) {
        if (stateListener != null) {
            stateListener.onStateChanged(state, null);
        }
    }

    public void switchCamera(CAMERA_FACING_ID id) {
        cameraFacingId = id;
        report(StreamingState.CAMERA_SWITCHED);
    }

    public CAMERA_FACING_ID getCameraFacingId() {
        return cameraFacingId;
    }

    /**
     * Only a flag is set here; no camera flash is lit as in the SDK.
     */
    public void turnLightOn() {
        lightOn = true;
    }

    public void turnLightOff() {
        lightOn = false;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public void setStreamingProfile(StreamingProfile profile) {
        this.profile = profile;
    }

    public StreamingProfile getStreamingProfile() {
        return profile;
    }

    public void setConferenceOptions(RTCConferenceOptions options) {
        conferenceOptions = options;
    }

    public RTCConferenceOptions getConferenceOptions() {
        return conferenceOptions;
    }

    public void mute(RTCAudioSource source) {
        muted.add(source);
    }

    public void unMute(RTCAudioSource source) {
        muted.remove(source);
    }

    public boolean isMuted(RTCAudioSource source) {
        return muted.contains(source);
    }

    public void addRemoteWindow(RTCVideoWindow window) {
        windows.add(window);
    }

    /** Each of the two views takes the other's place in its parent. */
    public void switchRenderView(View a, View b) {
        ViewGroup parentA = (ViewGroup) a.getParent();
        ViewGroup parentB = (ViewGroup) b.getParent();
        int indexA = parentA.indexOfChild(a);
        int indexB = parentB.indexOfChild(b);
        ViewGroup.LayoutParams paramsA = a.getLayoutParams();
        ViewGroup.LayoutParams paramsB = b.getLayoutParams();
        parentA.removeView(a);
        parentB.removeView(b);
        if (parentA == parentB && indexA > indexB) {
            parentB.addView(a, indexB, paramsB);
            parentA.addView(b, indexA, paramsA);
        } else {
            parentA.addView(b, indexA, paramsA);
            parentB.addView(a, indexB, paramsB);
        }
    }

    /**
     * The room token is never checked in this stub, whereas the SDK presents it to the room server
     * to join the room.
     */
    public void startConference(String userId, String roomName, String roomToken,
                                RTCStartConferenceCallback callback) {
        Map<String, RTCMediaStreamingManager> members = rooms.get(roomName);
        if (members == null) {
            members = new LinkedHashMap<>();
            rooms.put(roomName, members);
        }
        if (profile == null || room != null) {
            callback.onStartConferenceFailed(ERROR_NOT_PREPARED);
            return;
        }
        if (members.containsKey(userId)) {
            callback.onStartConferenceFailed(ERROR_USER_ALREADY_EXIST);
            return;
        }
        this.userId = userId;
        room = members;
        callback.onStartConferenceSuccess();
        for (RTCMediaStreamingManager member : new ArrayList<>(members.values())) {
            member.onJoin(userId);
            onJoin(member.userId);
        }
        members.put(userId, this);
    }

    public void stopConference() {
        if (room != null) {
            room.remove(userId);
            for (RTCMediaStreamingManager member : new ArrayList<>(room.values())) {
                member.onLeave(userId);
                onLeave(member.userId);
            }
            room = null;
        }
    }

    public void kickoutUser(String userId) {
        RTCMediaStreamingManager member = room == null ? null : room.get(userId);
        if (member != null) {
            member.stopConference();
            if (member.conferenceListener != null) {
                member.conferenceListener.onConferenceStateChanged(RTCConferenceState.USER_KICKOUT_BY_HOST, 0);
            }
        }
    }

    /** A remote user joined: it gets the first window that shows nobody. */
    private void onJoin(String remoteUserId) {
        if (userListener != null) {
            userListener.onUserJoinConference(remoteUserId);
        }
        for (RTCVideoWindow window : windows) {
            if (!attached.containsValue(window)) {
                attached.put(remoteUserId, window);
                window.getRTCSurfaceView().setVisibility(View.VISIBLE);
                if (windowListener != null) {
                    windowListener.onRemoteWindowAttached(window, remoteUserId);
                }
                return;
            }
        }
    }

    private void onLeave(String remoteUserId) {
        RTCVideoWindow window = attached.remove(remoteUserId);
        if (window != null) {
            window.getRTCSurfaceView().setVisibility(View.INVISIBLE);
            if (windowListener != null) {
                windowListener.onRemoteWindowDetached(window, remoteUserId);
            }
        }
        if (userListener != null) {
            userListener.onUserLeaveConference(remoteUserId);
        }
    }
}
