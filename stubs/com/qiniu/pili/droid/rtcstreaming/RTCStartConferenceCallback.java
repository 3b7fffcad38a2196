// Stand-in for Qiniu's RTC streaming SDK (camera, encoder and room server are not rebuilt here).
package com.qiniu.pili.droid.rtcstreaming;

public interface RTCStartConferenceCallback {
    void onStartConferenceSuccess();

    void onStartConferenceFailed(int errorCode);
}
