/*
 * Callbacks for push stream and camera states, one method per state, so a listener can turn each
 * into its own event without reading a numeric code.
 */
package com.dorrobex.qiniuLive.common;

/**
 * Push stream states, one method each, as StreamingManager reports them.
 */
public interface OnMediaStreamEventListener {

    void onUnknown();

    void onPreparing();

    void onReady();

    void onConnecting();

    void onConnected();

    void onStreaming();

    void onShutdown();

    void onIoError();

    void onDisconnected();

    void onCameraSwitch();

    void onCameraOpenFailed();

    void onAudioRecordFailed();

    void onInvalidatePushUrl();

    void onUnAuthPushUrl();

    void onRestartStream();
}
