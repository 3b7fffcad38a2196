// Stand-in for Qiniu's streaming SDK (camera, encoder and RTMP pusher are not rebuilt here).
package com.qiniu.pili.droid.streaming;

import java.nio.ByteBuffer;

public interface AudioSourceCallback {
    void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long timestamp, boolean eof);
}
