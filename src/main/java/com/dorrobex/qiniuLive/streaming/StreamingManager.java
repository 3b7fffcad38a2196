/*
 * Builds and drives a camera live-streaming and video-conference session on top of an RTC media
 * streaming library, as one shared instance. initStream must run first: it inflates the layout,
 * creates the manager, registers the callbacks, prepares the camera and encoding profile, posts a
 * delayed startCapture and adds the remote windows. Many of the other methods check the manager
 * for null and do nothing without it. Library callbacks for streaming state, conference state,
 * user join or leave and window attach or detach are forwarded to listener interfaces that the
 * host sets. Remote window containers are kept in mWindows in creation order, and mWrappers maps
 * userIds to them as the library attaches them; switchView, findParentView and getUserIdList read
 * both.
 */
package com.dorrobex.qiniuLive.streaming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorrobex.qiniuLive.common.OnMediaStreamEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCAudioSource;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceOptions.VIDEO_ENCODING_SIZE_RATIO;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCMediaStreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCRemoteWindowEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCStartConferenceCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCSurfaceView;
import com.qiniu.pili.droid.rtcstreaming.RTCUserEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.AudioSourceCallback;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting.CAMERA_FACING_ID;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting.PREVIEW_SIZE_LEVEL;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting.PREVIEW_SIZE_RATIO;
import com.qiniu.pili.droid.streaming.StreamStatusCallback;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingProfile.ENCODING_ORIENTATION;
import com.qiniu.pili.droid.streaming.StreamingProfile.StreamStatus;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamingManager {

	/**
	 * Set by obtain on first use and never reset, so the same instance serves every session.
	 */
	private static StreamingManager streamManager;
	public static final String TAG = "=StreamingManager=";
	public static final String TEST_TAG = "qiniuLive";

	/**
	 * Created by initStream and set to null by destroyStream; the null checks in the public
	 * methods depend on this field.
	 */
	private RTCMediaStreamingManager mRTCStreamingManager;
	private StreamingProfile mStreamingProfile;
	private CameraPreviewFrameView mCameraPreviewFrameView;
	/**
	 * Holds "front" or "back" as tracked here, not as read from the device; toggleCamera picks the
	 * opposite facing from it, and the two setters skip the switch when it already matches.
	 */
	private String curCamera = "front";
	/**
	 * Each container made by addRTCVideoWindow, in the order it was added; getUserIdList returns
	 * userIds in this same order.
	 */
	private ArrayList<FrameLayout> mWindows =  new ArrayList<>();
	/**
	 * Filled when the library attaches a remote window and emptied per user on detach; switchView
	 * and getUserIdList read it.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<String, View> mWrappers = new HashMap<>();
	/**
	 * The first window from initStream's rectArray; switchView clicks it when no userId is given.
	 */
	private FrameLayout mFirstRTCWindow;
	private OnRtcDidFailListener mOnRtcDidFailListener;
	private OnRtcStateDidChangeListener mOnRtcStateChangerListener;
	private OnRoomOIListener mOnRoomListener;
	private CAMERA_FACING_ID currentFacingId = CAMERA_FACING_ID.CAMERA_FACING_FRONT;
	private View streamingLayout = null;
	/**
	 * Resolved in initStream; a window's click handler compares its first child's id with this
	 * one.
	 */
	private int cameraPreview_surfaceView_id;
	
	private OnMediaStreamEventListener mOnMSEventListener;//视频直播事件监听
	
	/**
	 * Empties only the two collections; the views stay in the layout, the manager is untouched and
	 * mFirstRTCWindow is kept.
	 */
	public void clearData() {
		mWindows.clear();
		mWrappers.clear();
	}
	
	/**
	 * Reads the width in pixels of the default display through the deprecated getWidth call.
	 */
	public static int getScreenWidth(Context context){
		WindowManager wm = (WindowManager) context
        	  .getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int width = wm.getDefaultDisplay().getWidth();
		return width;
    }

	/***
	 * 静态初始化入口
	 * @return
	 */
	public static StreamingManager obtain(){
		// One shared instance, created lazily on first call. Its fields (the window list, the
		// userId map, the listeners) carry over from one initStream call to the next until
		// clearData or destroyStream resets them.
		if(streamManager==null){
			streamManager = new StreamingManager();
		}
		return streamManager;
	}

	/**
	 * 切换到后置摄像头
	 */
	public void setBackCamera() {
		// Compares the tracked string, so after a switch that the library fails to make, this call
		// is still skipped.
		if(mRTCStreamingManager != null && !"back".equals(curCamera)){
			Log.i("camera", "switch camera back");
			curCamera = "back";
			mRTCStreamingManager.switchCamera(CAMERA_FACING_ID.CAMERA_FACING_BACK);
		}
	}

	/**
	 * Passes through to the manager and does nothing before initStream or after destroyStream.
	 */
	public void turnLightOn() {
		if(mRTCStreamingManager != null)
			mRTCStreamingManager.turnLightOn();
	}

	public void turnLightOff() {
		if(mRTCStreamingManager != null)
			mRTCStreamingManager.turnLightOff();
	}

	/**
	 * 切换到前置摄像头
	 */
	public void setFaceFrontCamera() {
		if(mRTCStreamingManager != null && !"front".equals(curCamera)){
			Log.i("camera", "switch camera front");
			curCamera = "front";
			mRTCStreamingManager.switchCamera(CAMERA_FACING_ID.CAMERA_FACING_FRONT);
		}
	}
	
    private CameraStreamingSetting cameraStreamingSetting;
    public static final int ENCODE_ORIENTATION_LAND = 0x01;
    public static final int ENCODE_ORIENTATION_PORT = 0x02;
	
	/**
	 * 构建直播流
	 * @param publishUrlFromServer 推流的 url
	 *        rectArray 模块嵌入位置与宽高
	 *        previewSizeLevel 预览尺寸级别
	 *        previewSizeRatio 预览画面比例
	 *        videoQuailty 视频编码质量
	 *        encodeSize 视频 编码 尺寸
	 * @return 直播的布局文件对象View
	 */
	public View initStream(
			Context mContext,
			FaceBeauty FB,
			String publishUrlFromServer,
			JSONArray rectArray,
			String previewSizeLevel,
			String previewSizeRatio,
			String videoQuailty,
			String encodeSize,
			String cameraPosition,
			int vW,
			int vH,
			String encodeOritation,
			JSONObject localWinPosition
			) {
		// Layout and view ids are resolved by resource name at run time; the preview view found
		// here is the surface the manager renders the camera into.
		int streamingLayoutId = UZResourcesIDFinder.getResLayoutID("qiniu_streaming_layout");
		streamingLayout = View.inflate(mContext, streamingLayoutId, null);
		cameraPreview_surfaceView_id = UZResourcesIDFinder.getResIdID("cameraPreview_surfaceView");
		mCameraPreviewFrameView = streamingLayout.findViewById(cameraPreview_surfaceView_id);
		// A null or unrecognised level stays MEDIUM; for example "huge" gives MEDIUM, and the
		// "medium" branch only restates the default.
		PREVIEW_SIZE_LEVEL prvLevel = PREVIEW_SIZE_LEVEL.MEDIUM;
		if ("small".equals(previewSizeLevel)) {
			prvLevel = PREVIEW_SIZE_LEVEL.SMALL;
		}
		if ("medium".equals(previewSizeLevel)) {
			prvLevel = PREVIEW_SIZE_LEVEL.MEDIUM;
		}
		if ("large".equals(previewSizeLevel)) {
			prvLevel = PREVIEW_SIZE_LEVEL.LARGE;
		}
		// A null or unrecognised ratio stays 16:9.
		PREVIEW_SIZE_RATIO prvRatio = PREVIEW_SIZE_RATIO.RATIO_16_9;
		if ("ratio_4_3".equals(previewSizeRatio)) {
			prvRatio = PREVIEW_SIZE_RATIO.RATIO_4_3;
		}
		if ("ratio_16_9".equals(previewSizeRatio)) {
			prvRatio = PREVIEW_SIZE_RATIO.RATIO_16_9;
		}

		// The setting always opens the front camera, whatever cameraPosition says. FB must not be
		// null, since its three values are read directly into the beauty setting.
		cameraStreamingSetting = new CameraStreamingSetting();
		cameraStreamingSetting.setCameraFacingId(CAMERA_FACING_ID.CAMERA_FACING_FRONT)
				.setContinuousFocusModeEnabled(true)
				.setRecordingHint(false)
				.setResetTouchFocusDelayInMs(3000)
				.setFocusMode("continuous-picture")
				.setCameraPrvSizeLevel(prvLevel)
				.setCameraPrvSizeRatio(prvRatio)
				.setBuiltInFaceBeautyEnabled(true)
				.setFaceBeautySetting(new CameraStreamingSetting.FaceBeautySetting(
						FB.beautyLevel,
						FB.redden,
						FB.whiten))
				.setVideoFilter(CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY);

		// The manager renders the local preview into mCameraPreviewFrameView and uses software
		// codecs for both video and audio.
		mRTCStreamingManager = new RTCMediaStreamingManager(mContext, mCameraPreviewFrameView, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
		mRTCStreamingManager.setRemoteWindowEventListener(mRTCRemoteWindowEventListener);
		mRTCStreamingManager.setUserEventListener(mRTCUserEventListener);
		mRTCStreamingManager.setDebugLoggingEnabled(false);
		mRTCStreamingManager.setStreamStatusCallback(mStreamStatusCallback);
		
		//推流状态的回调
        mRTCStreamingManager.setStreamingStateListener(new StreamingStateChangedListener() {
			
			// Maps each library state to one listener method; states not listed reach default and
			// are dropped, extra is ignored, and nothing happens while no listener is set.
			@Override
			public void onStateChanged(final StreamingState state, Object extra) {				
				if(mOnMSEventListener!=null){					
					switch(state){
					case UNKNOWN:
						mOnMSEventListener.onUnknown();
						break;
					case PREPARING:
						mOnMSEventListener.onPreparing();
						break;
					case READY:
						mOnMSEventListener.onReady();
						break;
					case CONNECTING:
						mOnMSEventListener.onConnecting();
						break;
					case STREAMING:
						mOnMSEventListener.onStreaming();
						break;
					case SHUTDOWN:
						mOnMSEventListener.onShutdown();
						break;
					case IOERROR:
						mOnMSEventListener.onIoError();
						break;
					case CAMERA_SWITCHED:
						mOnMSEventListener.onCameraSwitch();
						break;	
					case DISCONNECTED:
						mOnMSEventListener.onDisconnected();
						break;
					case AUDIO_RECORDING_FAIL:
						mOnMSEventListener.onAudioRecordFailed();
						break;
					case OPEN_CAMERA_FAIL:
						mOnMSEventListener.onCameraOpenFailed();
						break;
					case INVALID_STREAMING_URL:
						mOnMSEventListener.onInvalidatePushUrl();
						break;
					case CONNECTED:
						mOnMSEventListener.onConnected();
						break;	
					case UNAUTHORIZED_STREAMING_URL:
						mOnMSEventListener.onUnAuthPushUrl();
						break;		
					default:
						break;
					}
				}
			}
		});
		
		mRTCStreamingManager.setStreamingSessionListener(mStreamingSessionListener);
		mStreamingProfile = new StreamingProfile();
		
		// encodeSize is a key of mEncodingSizeMap, so "720" gives level 3; a null or unknown key
		// leaves the profile's own level.
		Integer videoEncodeSize =  mEncodingSizeMap.get(encodeSize);
		if(videoEncodeSize!=null){
			mStreamingProfile.setEncodingSizeLevel(videoEncodeSize);
		}
		
        // These values go in as given, without the dp conversion that remote rects receive; a
        // missing key reads as 0.
        if(localWinPosition!=null){
        	mRTCStreamingManager.setLocalWindowPosition(localWinPosition.optInt("x"),localWinPosition.optInt("y"), localWinPosition.optInt("w"), localWinPosition.optInt("h"));
        }
        
		// Only "landscape" selects LAND; null or any other text gives portrait.
		mStreamingProfile.setPreferredVideoEncodingSize(vW, vH);
		if("landscape".equals(encodeOritation)){
			mStreamingProfile.setEncodingOrientation(ENCODING_ORIENTATION.LAND);
		}else{
			mStreamingProfile.setEncodingOrientation(ENCODING_ORIENTATION.PORT);
		}
		
		// A key such as "high2" gives 21; a null or unknown key falls back to 11, the same code
		// that "medium2" maps to.
		Integer videoQuality = mVideoQualityMap.get(videoQuailty);
		if(videoQuality!=null){
			mStreamingProfile.setVideoQuality(videoQuality);
		}else{
			mStreamingProfile.setVideoQuality(11);
		}
		
		mStreamingProfile
				.setAudioQuality(10)
				.setEncoderRCMode(StreamingProfile.EncoderRCModes.QUALITY_PRIORITY)
				.setAdaptiveBitrateEnable(true)
				.setFpsControllerEnable(true)
				.setSendingBufferProfile(new StreamingProfile.SendingBufferProfile(0.2f, 0.8f, 3.0f, 20 * 1000));

		mStreamingProfile.setAdaptiveBitrateAdjustThreshold(3,10);
		// An invalid URL is only logged and shown in a toast; initStream goes on and still
		// prepares the manager.
		try {
			mStreamingProfile.setPublishUrl(publishUrlFromServer);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Invalid Publish Url", Toast.LENGTH_LONG).show();
		}

		// Registered with an empty body, so the audio buffers it is handed are ignored.
		mRTCStreamingManager.setAudioSourceCallback(new AudioSourceCallback() {
			@Override
			public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long timestamp, boolean eof) {

			}
		});
		// prepare takes the camera setting and profile built above, so both must be complete
		// first; later profile changes go through setStreamingProfile, as setEncodeOriention does.
		mRTCStreamingManager.prepare(cameraStreamingSetting, null, null, mStreamingProfile);

		//视频会议回调
		mRTCStreamingManager.setConferenceStateListener(new RTCConferenceStateChangedListener() {
			@Override
			public void onConferenceStateChanged(RTCConferenceState state, int ext) {
				// Every state goes to the listener set by setRTCConferenceStateChangedListener.
				// Only a kick-out by the host is forwarded to the room listener.
				if (mRTCConferenceStateChangedListener != null) {
					mRTCConferenceStateChangedListener.onConferenceStateChanged(state, ext);
				}
				// Only the kick-out state is acted on here; every other state only reaches the
				// listener above.
				switch (state) {
					case USER_KICKOUT_BY_HOST:
						if (mOnRoomListener != null) {
							mOnRoomListener.onKickout();
						}
						break;
					default:
						break;
				}
			}
		});

		// The setting above always opens the front camera, so curCamera starts there whatever an
		// earlier session left in it, and "back" switches once from it.
		curCamera = "front";
		// This switch happens right after prepare, before the delayed capture start below.
		if("back".equals(cameraPosition)){
			toggleCamera();
		}

		// Capture starts 500 ms later on the main thread, after initStream has already returned
		// the layout, unless destroyStream has cleared the manager by then.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
			@Override
			public void run() {
				startCapture();
			}}, 500);
		
		// The first window is kept so switchView can target it without a userId.
		if(rectArray!=null){
			// Entries are read with optJSONObject, so each one must be an object holding a dp
			// rect.
			for (int i = 0; i < rectArray.length(); i++) {
				FrameLayout rtcWindow = addRTCVideoWindow(mContext, rectArray.optJSONObject(i));
				if(i==0){
					mFirstRTCWindow =  rtcWindow;
				}
			}
		}
		// The caller attaches this view; the preview and every remote window live inside it.
		return streamingLayout;
	}

	/**
	 * 设置视频流的出图方向 local
	 * 
	 * @param oriention (1-横屏;2-竖屏)
	 */
	public void setEncodeOriention(int oriention,Context context) {
		if(mStreamingProfile!=null&&mRTCStreamingManager!=null){
			switch (oriention) {
	            case ENCODE_ORIENTATION_LAND:
	                mStreamingProfile.setEncodingOrientation(ENCODING_ORIENTATION.LAND);
	                break;
	            case ENCODE_ORIENTATION_PORT:
	                mStreamingProfile.setEncodingOrientation(ENCODING_ORIENTATION.PORT);
	                break;
	            default:
	                break;
	        }
			mRTCStreamingManager.setStreamingProfile(mStreamingProfile);
			mRTCStreamingManager.notifyActivityOrientationChanged();
		}

	}


	/**
	 * 停止推流
	 */
	public void stopStream() {
		// Stops capture and then streaming but keeps the manager, so startCapture and
		// startStreaming can run again.
		if (mRTCStreamingManager != null) {
			mRTCStreamingManager.stopCapture();
			mRTCStreamingManager.stopStreaming();
		}
	}
	
	/**
	 * 销毁推流器
	 */
	public void destroyStream() {
		// The order is stop capture, stop streaming, destroy, then the library-wide deinit;
		// clearing the field afterwards turns the guarded methods into no-ops and makes the
		// delayed startCapture from initStream skip. mWindows and mWrappers are left for
		// clearData.
		if (mRTCStreamingManager != null) {
			mCameraPreviewFrameView = null;
			mRTCStreamingManager.stopCapture();
			mRTCStreamingManager.stopStreaming();
			mRTCStreamingManager.destroy();
			RTCMediaStreamingManager.deinit();
			mRTCStreamingManager = null;
		}
	}

	/**
	 * 默认初始化方法
	 */
	private StreamingManager() {
	}

    /**
     * Beauty values passed to the camera setting by initStream; each defaults to 1.
     */
    public static class FaceBeauty {
    	public boolean enable = false;
        public float beautyLevel ,redden, whiten;
        public FaceBeauty(){
        	beautyLevel = 1;
        	redden = 1;
        	whiten = 1;
        }
    }

	/**
	 * Translate the text keys of initStream into library codes; the static blocks below fill them
	 * and nothing else in the shown code writes to them.
	 */
	private static Map<String, Integer> mVideoQualityMap = new HashMap<String,Integer>(0);
	private static Map<String, Integer> mEncodingSizeMap = new HashMap<String,Integer>(0);

	//视频编码质量
    static {
    	mVideoQualityMap.put("low1", 0);
    	mVideoQualityMap.put("low2", 1);
    	mVideoQualityMap.put("low3", 2);
    	mVideoQualityMap.put("medium1", 10);
    	mVideoQualityMap.put("medium2", 11);
    	mVideoQualityMap.put("medium3", 12);
    	mVideoQualityMap.put("high1", 20);
    	mVideoQualityMap.put("high2", 21);
    	mVideoQualityMap.put("high3", 22);
    }
    
    static {
    	// Keys are frame heights as text; the levels go from 4 for "1088" down to 0 for "240".
    	mEncodingSizeMap.put("1088", 4);
    	mEncodingSizeMap.put("720", 3);
    	mEncodingSizeMap.put("544", 2);
    	mEncodingSizeMap.put("480", 1);
    	mEncodingSizeMap.put("240", 0);
    }

	/**
	 * 切换摄像头
	 */
	public void toggleCamera(){
		// Needs initStream first, since, unlike the two camera setters, it does not check the
		// manager for null.
		if("front".equals(curCamera)){
			mRTCStreamingManager.switchCamera(CAMERA_FACING_ID.CAMERA_FACING_BACK);
			curCamera = "back";
		}else{
			mRTCStreamingManager.switchCamera(CAMERA_FACING_ID.CAMERA_FACING_FRONT);
			curCamera = "front";
		}
	}
	
	/**
	 * 获取当前摄像头位置
	 * @return
	 */
	public String getCurCamera(){
		// Returns the tracked string; the device is not queried.
		return curCamera;
	}
	
	/**
	 * 获取远程小窗口列表，不包括本地窗口
	 * @return
	 */
	public ArrayList<FrameLayout> getRemoteWindows(){
		// Returns the live list itself, so changes made by the caller also reach findParentView
		// and getUserIdList.
		return mWindows;
	}
	
	/**
	 * 配置 Conference
	 */
	public void configConference(VIDEO_ENCODING_SIZE_RATIO videoEncodeRatio,int sizeLevel,int bitrateFrom, int bitrateTo, int fps){
        // The options are always built, but they are applied only when a manager exists; the
        // bitrate range and fps are passed as given.
        RTCConferenceOptions options = new RTCConferenceOptions();
        options.setVideoEncodingSizeRatio(videoEncodeRatio);
        options.setVideoEncodingSizeLevel(sizeLevel);
        options.setVideoBitrateRange(bitrateFrom, bitrateTo);
        options.setVideoEncodingFps(fps);
        if(mRTCStreamingManager!=null)
        	mRTCStreamingManager.setConferenceOptions(options);
    }
	
	/**
	 * The result comes back asynchronously: success calls onStart and failure calls onError with
	 * the library's code; without a manager nothing is started and no listener is called.
	 */
	public void startConference(String userId,String roomName,String roomToken){
        if(mRTCStreamingManager != null)
        	mRTCStreamingManager.startConference(userId, roomName, roomToken, new RTCStartConferenceCallback() {

				@Override
				public void onStartConferenceSuccess() {
					if(mOnRtcStateChangerListener!=null)
						mOnRtcStateChangerListener.onStart();
				}
				@Override
				public void onStartConferenceFailed(int errorCode) {
					if(mOnRtcDidFailListener!=null)
						mOnRtcDidFailListener.onError(errorCode);
				}
        	});
	}

	public void startCapture() {
		if(mRTCStreamingManager != null)
			mRTCStreamingManager.startCapture();
	}

	public void stopCapture() {
		if(mRTCStreamingManager != null)
			mRTCStreamingManager.stopCapture();
	}

	/**
	 * The same two calls as stopStream, in the reverse order: streaming first, then capture.
	 */
	public void stopStreaming(){
		if(mRTCStreamingManager != null) {
			mRTCStreamingManager.stopStreaming();
			mRTCStreamingManager.stopCapture();
		}
	}

	/**
	 * Unlike destroyStream, the field and the preview view are kept, and deinit runs even when no
	 * manager exists.
	 */
	public void destory(){
		if(mRTCStreamingManager != null)
			mRTCStreamingManager.destroy();
		RTCMediaStreamingManager.deinit();
		
	}

	/**
	 * Returns true once the start call has been made, not once streaming has begun; it returns
	 * false only when there is no manager.
	 */
	public boolean startStreaming(){
		boolean state = false;
		if(mRTCStreamingManager != null) {
			mRTCStreamingManager.startStreaming();
			state = true;
		}
		return state;
	}
	
	/**
	 * onStop fires right after the stop request, without waiting for a library callback; without a
	 * manager neither happens.
	 */
	public void stopConference(){
        if(mRTCStreamingManager != null){
        	mRTCStreamingManager.stopConference();
        	if(mOnRtcStateChangerListener!=null)
        		mOnRtcStateChangerListener.onStop();
        }
    }

	public void kickoutUser(String userId) {
		if(mRTCStreamingManager != null)
			mRTCStreamingManager.kickoutUser(userId);
	}

	/**
	 * Mutes or unmutes only RTCAudioSource.SPEAKER; nothing happens without a manager.
	 */
	public void mute(boolean isMute) {
		if(mRTCStreamingManager!=null){
			if(isMute){
				mRTCStreamingManager.mute(RTCAudioSource.SPEAKER);
			}else{
				mRTCStreamingManager.unMute(RTCAudioSource.SPEAKER);
			}
		}
	}

	/**
	 * Reads "orientation" with a default of "port"; only "land" selects LAND. Unlike
	 * setEncodeOriention, it does not call notifyActivityOrientationChanged.
	 */
	public void jsmethod_setVideoEncodeOrientation(UZModuleContext uzContext) {
		String orientation = uzContext.optString("orientation", "port");
		if(mStreamingProfile!=null&&mRTCStreamingManager!=null){
			if("land".equals(orientation)){
				mStreamingProfile.setEncodingOrientation(ENCODING_ORIENTATION.LAND);
			}else{
				mStreamingProfile.setEncodingOrientation(ENCODING_ORIENTATION.PORT);
			}
			
            mRTCStreamingManager.setStreamingProfile(mStreamingProfile);
		}
		
	}

	/**
	 * Rect values are in dp and are converted to pixels. w and h default to 120 and 160 dp.
	 */
	public FrameLayout addRTCVideoWindow(Context ctx, JSONObject rect) {
		return addRTCVideoWindow(ctx, UZUtility.dipToPix(rect.optInt("x")), UZUtility.dipToPix(rect.optInt("y")),
				UZUtility.dipToPix(rect.optInt("w", 120)), UZUtility.dipToPix(rect.optInt("h", 160)));
	}

	/**
	 * 增加远程视频小窗口
	 * @param ctx
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return
	 */
	public FrameLayout addRTCVideoWindow(Context ctx, int x, int y, int w, int h) {
		// The container is looked up in streamingLayout, so initStream must already have inflated
		// it; every call adds a new container holding a new surface.
		int remoteWindowLayoutId = UZResourcesIDFinder.getResIdID("remoteWindowLayout"); 
		final FrameLayout remoteWindowLayout = streamingLayout.findViewById(remoteWindowLayoutId);
		final FrameLayout remoteWindow = new FrameLayout(ctx);
		RTCSurfaceView surfaceView  = new RTCSurfaceView(ctx);
		// Margins and size are in pixels. The overload above converts a rect from dp.
		final FrameLayout.LayoutParams remoteWindowLayoutParams = new FrameLayout.LayoutParams(w, h);
		remoteWindowLayoutParams.leftMargin = x;
		remoteWindowLayoutParams.topMargin = y;
		remoteWindow.addView(surfaceView);
		remoteWindow.setLayoutParams(remoteWindowLayoutParams);
		remoteWindowLayout.addView(remoteWindow);
		// The surface starts invisible.
		surfaceView.setVisibility(View.INVISIBLE);
		final RTCVideoWindow rtcWindow = new RTCVideoWindow(remoteWindow, surfaceView);
		// The tag carries the RTCVideoWindow so that findParentView can map a library window back
		// to its container by identity.
		remoteWindow.setTag(rtcWindow);
		remoteWindow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The argument order of the swap depends on whether the camera preview is
				// currently the container's first child. The manager is read when the click
				// happens, so it must still exist then.
				View childView = ((FrameLayout)view).getChildAt(0);
				if(childView.getId() == cameraPreview_surfaceView_id){
					mRTCStreamingManager.switchRenderView(mCameraPreviewFrameView, rtcWindow.getRTCSurfaceView());
				}else{
					mRTCStreamingManager.switchRenderView(rtcWindow.getRTCSurfaceView(), mCameraPreviewFrameView);
				}
			}
		});
		// Listed before the library gets the window, so an attach callback can already find the
		// container through findParentView.
		mWindows.add(remoteWindow);
		// The mix overlay is always 120 by 160 dp at the origin, whatever w and h were given.
		rtcWindow.setAbsoluteMixOverlayRect(0, 0, UZUtility.dipToPix(120), UZUtility.dipToPix(160));
		// Without a manager, the container is still created and listed but never registered with
		// the library.
		if (mRTCStreamingManager != null) {
			mRTCStreamingManager.addRemoteWindow(rtcWindow);
		}
		return remoteWindow;
	}
	
	public void switchView(String userId) {
		// An empty or null userId clicks the first window when there is one; otherwise the userId
		// is looked up, and an unknown one does nothing.
		if(mFirstRTCWindow!=null&& TextUtils.isEmpty(userId)){
			mFirstRTCWindow.performClick();
		}else{
			View rtcView = mWrappers.get(userId);
			if(rtcView!=null){
				rtcView.performClick();
			}
		}
	}

	/** 远程用户事件监听 */
    private RTCUserEventListener mRTCUserEventListener = new RTCUserEventListener() {
        @Override
        public void onUserJoinConference(String userId) {
        	// Join and leave are only forwarded; mWindows and mWrappers change through the window
        	// callbacks below.
        	if(mOnRoomListener!=null)
        		mOnRoomListener.onUserJoin(userId);
        }

        @Override
        public void onUserLeaveConference(String userId) {
        	if(mOnRoomListener!=null)
        		mOnRoomListener.onUserLeave(userId);
        }
    };

    /** 用于给其他用户播放本地推流以及显示远程视频的窗口 */
    private RTCRemoteWindowEventListener mRTCRemoteWindowEventListener = new RTCRemoteWindowEventListener() {
        @Override
        public void onRemoteWindowAttached(RTCVideoWindow rtcVideoWindow, String userId) {
			Log.i(TEST_TAG, "readered windowId : "+rtcVideoWindow.hashCode());
			// The userId is recorded only when the window's container is in mWindows, but the
			// listener is told either way; an existing userId is replaced by the new container.
			View parentView = findParentView(rtcVideoWindow);
			if(parentView!=null)
				mWrappers.put(userId, parentView);
			if(mOnRoomListener!=null)
				mOnRoomListener.onWindowAttach(userId);
        }

        @Override
        public void onRemoteWindowDetached(RTCVideoWindow rtcVideoWindow, String userId) {
			// Only the mapping goes; the container stays in mWindows and in the layout.
			mWrappers.remove(userId);
			if(mOnRoomListener!=null)
				mOnRoomListener.onWindowDetach(userId);
        }

        @Override
        public void onFirstRemoteFrameArrived(String userId) {
        }
    };


    /** 选择合适的摄像头ID */
    public CAMERA_FACING_ID chooseCameraFacingId() {
        // Prefers the third facing, then front, then back; curCamera is updated for the last two
        // but not for the first. initStream does not call this method.
        if (CameraStreamingSetting.hasCameraFacing(CAMERA_FACING_ID.CAMERA_FACING_3RD)) {
            return CAMERA_FACING_ID.CAMERA_FACING_3RD;
        }else if (CameraStreamingSetting.hasCameraFacing(CAMERA_FACING_ID.CAMERA_FACING_FRONT)) {
        	curCamera = "front";
            return CAMERA_FACING_ID.CAMERA_FACING_FRONT;
        }else{
        	curCamera = "back";
        	return CAMERA_FACING_ID.CAMERA_FACING_BACK;
        }
    }

    /** 连麦状态变化回调 */
    private RTCConferenceStateChangedListener mRTCConferenceStateChangedListener;
    
    /**
     * Read on every conference state change, so it can be set or replaced at any time; null stops
     * the forwarding.
     */
    public void setRTCConferenceStateChangedListener(RTCConferenceStateChangedListener mListener){
    	mRTCConferenceStateChangedListener = mListener;
    }
    
    /**
     * 查找某个 RTCWindow所在的父容器
     * @param rtcWindow
     */
    public View findParentView(RTCVideoWindow rtcWindow) {
    	// Compares tags by identity in list order and returns null for a window that
    	// addRTCVideoWindow did not create.
    	for(int i=0,l=mWindows.size();i<l;i++){
    		if(rtcWindow==mWindows.get(i).getTag()){
				return mWindows.get(i);
    		}
    	}
    	return null;
    }
    
    /**
     * 获取所有userId 列表，不包括本地用户
     * @return
     */
    public String[] getUserIdList(){
    	// Slots follow mWindows order; each one gets the userId mapped to that window, or "" after
    	// every key that does not match. With windows A, B, C and mWrappers {u1→B}, the result is
    	// ["", "u1", ""]. When mWrappers is empty, the inner loop never runs and every slot stays
    	// null.
    	String[] userIdList = new String[mWindows.size()];
    	for(int i=0,l=mWindows.size();i<l;i++){
    		for(String userId:mWrappers.keySet()){
    			if(mWindows.get(i)==mWrappers.get(userId)){
    				userIdList[i] = userId;
    				break;
    			}
    			userIdList[i] = "";
    		}
    		
    	}
    	return userIdList;
    }
    
    /**
     * 获取 userId 与窗口的映射关系列表
     * @return
     */
    public Map<String, View> getWindowInfoWrapper(){
    	// Returns the live map, so it changes as windows attach and detach.
    	return mWrappers;
    }
    
    /**
     * Each setter replaces the previous listener, and null turns forwarding off for that kind of
     * event.
     */
    public void setOnRtcStateDidChangeListener(OnRtcStateDidChangeListener listener){
    	this.mOnRtcStateChangerListener = listener;
    }
    
    public void setOnRtcDidFailListener(OnRtcDidFailListener listener){
    	this.mOnRtcDidFailListener = listener;
    }
    
    public void setOnRoomOIListener(OnRoomOIListener listener){
    	this.mOnRoomListener = listener;
    }

    public void setOnMediaStreamEventListener(OnMediaStreamEventListener l){
    	this.mOnMSEventListener = l;
    }
    
    public interface OnRtcStateDidChangeListener{
    	public void onStart();
    	public void onStop();
    }
    
    public interface OnRtcDidFailListener{
    	public void onError(int errorCode);
    }
    
    /**
     * Gets the join and leave, kick-out, and window attach and detach events forwarded by the
     * callbacks above.
     */
    public interface OnRoomOIListener{
    	public void onUserJoin(String userId);
    	public void onUserLeave(String userId);
    	public void onKickout();
    	public void onWindowAttach(String userId);
    	public void onWindowDetach(String userId);
    }
    
    /**
     * Registered with the manager in initStream with an empty body, so status updates are ignored.
     */
    private StreamStatusCallback mStreamStatusCallback = new StreamStatusCallback() {
		
		@Override
		public void notifyStreamStatusChanged(StreamStatus streamStatus) {
		}
	};

	/** 推流会话事件回调 */
	private StreamingSessionListener mStreamingSessionListener = new StreamingSessionListener() {
		// 推流会话预览尺寸回调
		@Override
		public Camera.Size onPreviewSizeSelected(List<Camera.Size> sizeList) {
			// Returns null here, 0 for the fps, and false for the audio failure, without making
			// any choice of its own.
			return null;
		}

		// 推流会话预览帧率回调
		@Override
		public int onPreviewFpsSelected(List<int[]> fpsList) {
			return 0;
		}

		// 录音失败
		@Override
		public boolean onRecordAudioFailedHandled(int code) {
			return false;
		}

		// 重连推流
		@Override
		public boolean onRestartStreamingHandled(int code) {
			// Tells the listener first, then restarts streaming and returns whatever
			// startStreaming reports; this depends on the manager still existing when the library
			// calls back.
			if(mOnMSEventListener!=null){
				mOnMSEventListener.onRestartStream();
			}
			return mRTCStreamingManager.startStreaming();
		}
	};

}
