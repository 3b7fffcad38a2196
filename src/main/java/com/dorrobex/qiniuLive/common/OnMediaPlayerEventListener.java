package com.dorrobex.qiniuLive.common;

/**
 * Player states and errors, one method each, as MediaPlayerManager reports them. Errors with no
 * method of their own arrive through onError with the player's code.
 */
public interface OnMediaPlayerEventListener {

    void onPreparing();

    void onReady();

    void onPlaying();

    void onPause();

    void onStop();

    void onStartBuffering();

    void onStopBuffering();

    void onBufferEmpty();

    void onFirstVideoFrameRendered();

    void onFirstAudioFramePlayed();

    void unknown();

    void onError(int type);

    void onUnknownError();

    void onResNotFind();

    void onIoError();

    void onUnAuth();

    void onPrepareTimeout();

    void onReadTimeout();

    void onInvalidateUrl();

    void onHwEncodeFailed();

    void onConnectTimeout();

    void onDisconnected();
}
