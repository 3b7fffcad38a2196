// Stand-in for Qiniu's streaming SDK (camera, encoder and RTMP pusher are not rebuilt here).
package com.qiniu.pili.droid.streaming;

public interface StreamStatusCallback {
    void notifyStreamStatusChanged(StreamingProfile.StreamStatus status);
}
