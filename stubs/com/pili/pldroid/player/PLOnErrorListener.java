// Stand-in for Qiniu's player SDK (the decoder and renderer are not rebuilt here).
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    int ERROR_CODE_UNKNOWN = -1;
    int ERROR_CODE_OPEN_FAILED = -2;
    int ERROR_CODE_IO_ERROR = -3;
    int ERROR_CODE_UNAUTHORIZED = -4;
    int ERROR_CODE_PREPARE_TIMEOUT = -5;
    int ERROR_CODE_READ_FRAME_TIMEOUT = -6;
    int ERROR_CODE_INVALID_URL = -7;
    int ERROR_CODE_HW_DECODE_FAILURE = -8;
    int ERROR_CODE_CONNECT_TIMEOUT = -9;
    int ERROR_CODE_STREAM_DISCONNECTED = -10;

    boolean onError(int errorCode);
}
