// Stand-in for Qiniu's player SDK (the decoder and renderer are not rebuilt here).
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}
