/*
 * Wraps one PLVideoView player behind a single shared instance. obtain creates it on first use,
 * and initMediaPlayer builds a fresh view with timeout, live and codec options and starts loading
 * the url. start, pause, resume and stop act on that view while it exists. The manager registers
 * itself as the view's prepared, info, error and completion listener and turns each player code
 * into one named method of OnMediaPlayerEventListener, with onPrepared also going to the separate
 * prepare listener. release drops the view, so control calls do nothing until initMediaPlayer runs
 * again.
 */
package com.dorrobex.qiniuLive.player;

import android.content.Context;
import android.view.View;

import com.dorrobex.qiniuLive.common.OnMediaPlayerEventListener;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLVideoView;

/**
 * One shared player. initMediaPlayer makes its view; the player's events go to the prepare
 * listener and to the OnMediaPlayerEventListener.
 */
public class MediaPlayerManager implements PLOnPreparedListener, PLOnInfoListener, PLOnErrorListener,
        PLOnCompletionListener {

    /**
     * Created on the first obtain and kept from then on; the tests clear it by reflection so each
     * test starts without one.
     */
    private static MediaPlayerManager playerManager;

    /**
     * Null before initMediaPlayer and after release; every control method checks it before use.
     */
    private PLVideoView mVideoView;

    /** The url of the last initMediaPlayer; release keeps it, so the same source can be played again. */
    private String mVideoPath;

    private OnMediaPlayerEventListener mOnMPEventListener;

    private OnMediaPlayerPrepareListener mOnPrepareListener;

    public static MediaPlayerManager obtain() {
        if (playerManager == null) {
            playerManager = new MediaPlayerManager();
        }
        return playerManager;
    }

    private MediaPlayerManager() {
    }

    /**
     * Both timeouts are in milliseconds. codec is the player's decoder choice, 0 for software.
     */
    public View initMediaPlayer(Context context, int prepareTimeout, int readTimeout,
                                boolean liveStreaming, String url, int codec) {
        AVOptions options = new AVOptions();
        // For example, a prepareTimeout of 3000 is stored here as KEY_PREPARE_TIMEOUT 3000, which
        // PlayerTest reads back from the view's options.
        options.setInteger(AVOptions.KEY_PREPARE_TIMEOUT, prepareTimeout);
        options.setInteger(AVOptions.KEY_GET_AV_FRAME_TIMEOUT, readTimeout);
        // The option takes an int, so the flag becomes 1 or 0.
        options.setInteger(AVOptions.KEY_LIVE_STREAMING, liveStreaming ? 1 : 0);
        options.setInteger(AVOptions.KEY_MEDIACODEC, codec);

        // Each call makes a new view and replaces the reference in mVideoView; nothing here stops
        // or detaches the previous one.
        mVideoView = new PLVideoView(context);
        mVideoView.setAVOptions(options);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoPath = url;
        // onPreparing is sent before setVideoPath, so listeners get it ahead of any prepared or
        // error callback the load produces.
        if (mOnMPEventListener != null) {
            mOnMPEventListener.onPreparing();
        }
        mVideoView.setVideoPath(url);
        return mVideoView;
    }

    public void start() {
        if (mVideoView != null) {
            mVideoView.start();
            // onPlaying is reported as soon as start is asked for, not when the player confirms
            // playback.
            if (mOnMPEventListener != null) {
                mOnMPEventListener.onPlaying();
            }
        }
    }

    public void pause() {
        if (mVideoView != null) {
            mVideoView.pause();
            if (mOnMPEventListener != null) {
                mOnMPEventListener.onPause();
            }
        }
    }

    /** Playing again is start's work, which follows this. */
    public void resume() {
        if (mVideoView != null) {
            // Unlike start, resume sends no onPlaying event.
            mVideoView.start();
        }
    }

    public void stop() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            if (mOnMPEventListener != null) {
                mOnMPEventListener.onStop();
            }
        }
    }

    public void release() {
        // stop runs while the view still exists, so listeners get onStop before the reference is
        // dropped.
        stop();
        mVideoView = null;
    }

    public PLVideoView getMediaPlayer() {
        return mVideoView;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setOnMediaPlayerEventListener(OnMediaPlayerEventListener listener) {
        mOnMPEventListener = listener;
    }

    public void setOnMediaPlayerPrepareListener(OnMediaPlayerPrepareListener listener) {
        mOnPrepareListener = listener;
    }

    @Override
    public void onPrepared(int preparedTime) {
        // The prepare listener is told first, then the event listener gets onReady.
        if (mOnPrepareListener != null) {
            mOnPrepareListener.onPrepared();
        }
        if (mOnMPEventListener != null) {
            mOnMPEventListener.onReady();
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        // With no listener set, info codes are ignored entirely.
        if (mOnMPEventListener == null) {
            return;
        }
        switch (what) {
            case MEDIA_INFO_BUFFERING_START:
                mOnMPEventListener.onStartBuffering();
                break;
            case MEDIA_INFO_BUFFERING_END:
                mOnMPEventListener.onStopBuffering();
                break;
            case MEDIA_INFO_VIDEO_RENDERING_START:
                mOnMPEventListener.onFirstVideoFrameRendered();
                break;
            case MEDIA_INFO_AUDIO_RENDERING_START:
                mOnMPEventListener.onFirstAudioFramePlayed();
                break;
            case MEDIA_INFO_UNKNOWN:
                mOnMPEventListener.unknown();
                break;
            // Other codes, such as the 999 that PlayerTest sends, are dropped without any
            // callback.
            default:
                break;
        }
    }

    @Override
    public boolean onError(int errorCode) {
        // Returns false only when no listener is set. Once a listener has been told about the
        // error, the method returns true.
        if (mOnMPEventListener == null) {
            return false;
        }
        switch (errorCode) {
            case ERROR_CODE_UNKNOWN:
                mOnMPEventListener.onUnknownError();
                break;
            case ERROR_CODE_OPEN_FAILED:
                mOnMPEventListener.onResNotFind();
                break;
            case ERROR_CODE_IO_ERROR:
                mOnMPEventListener.onIoError();
                break;
            case ERROR_CODE_UNAUTHORIZED:
                mOnMPEventListener.onUnAuth();
                break;
            case ERROR_CODE_PREPARE_TIMEOUT:
                mOnMPEventListener.onPrepareTimeout();
                break;
            case ERROR_CODE_READ_FRAME_TIMEOUT:
                mOnMPEventListener.onReadTimeout();
                break;
            case ERROR_CODE_INVALID_URL:
                mOnMPEventListener.onInvalidateUrl();
                break;
            case ERROR_CODE_HW_DECODE_FAILURE:
                mOnMPEventListener.onHwEncodeFailed();
                break;
            case ERROR_CODE_CONNECT_TIMEOUT:
                mOnMPEventListener.onConnectTimeout();
                break;
            case ERROR_CODE_STREAM_DISCONNECTED:
                mOnMPEventListener.onDisconnected();
                break;
            // A code with no method of its own, such as -42 in PlayerTest, reaches onError
            // unchanged.
            default:
                mOnMPEventListener.onError(errorCode);
                break;
        }
        return true;
    }

    /** The stream has ended and nothing is left to play. */
    @Override
    public void onCompletion() {
        if (mOnMPEventListener != null) {
            mOnMPEventListener.onBufferEmpty();
        }
    }

    public interface OnMediaPlayerPrepareListener {
        void onPrepared();
    }
}
