// Stand-in for Qiniu's RTC streaming SDK (camera, encoder and room server are not rebuilt here).
package com.qiniu.pili.droid.rtcstreaming;

public class RTCConferenceOptions {

    public enum VIDEO_ENCODING_SIZE_RATIO { RATIO_4_3, RATIO_16_9 }

    public VIDEO_ENCODING_SIZE_RATIO videoEncodingSizeRatio = VIDEO_ENCODING_SIZE_RATIO.RATIO_16_9;
    public int videoEncodingSizeLevel;
    public int videoBitrateFrom;
    public int videoBitrateTo;
    public int videoEncodingFps;

    public void setVideoEncodingSizeRatio(VIDEO_ENCODING_SIZE_RATIO ratio) {
        videoEncodingSizeRatio = ratio;
    }

    public void setVideoEncodingSizeLevel(int level) {
        videoEncodingSizeLevel = level;
    }

    public void setVideoBitrateRange(int from, int to) {
        videoBitrateFrom = from;
        videoBitrateTo = to;
    }

    public void setVideoEncodingFps(int fps) {
        videoEncodingFps = fps;
    }
}
