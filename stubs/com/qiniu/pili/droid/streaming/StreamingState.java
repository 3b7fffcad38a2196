// Stand-in for Qiniu's streaming SDK (camera, encoder and RTMP pusher are not rebuilt here).
package com.qiniu.pili.droid.streaming;

public enum StreamingState {
    UNKNOWN, PREPARING, READY, CONNECTING, CONNECTED, STREAMING, SHUTDOWN, IOERROR, CAMERA_SWITCHED,
    DISCONNECTED, AUDIO_RECORDING_FAIL, OPEN_CAMERA_FAIL, INVALID_STREAMING_URL, UNAUTHORIZED_STREAMING_URL
}
