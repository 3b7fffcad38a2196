// Stand-in for Qiniu's RTC streaming SDK (camera, encoder and room server are not rebuilt here).
package com.qiniu.pili.droid.rtcstreaming;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** A remote user's video. */
public class RTCSurfaceView extends GLSurfaceView {

    public RTCSurfaceView(Context context) {
        super(context);
    }
}
