// Stand-in for Qiniu's streaming SDK (camera, encoder and RTMP pusher are not rebuilt here).
package com.qiniu.pili.droid.streaming;

public enum AVCodecType {
    SW_VIDEO_WITH_SW_AUDIO_CODEC
}
