// Stand-in for Qiniu's RTC streaming SDK (camera, encoder and room server are not rebuilt here).
package com.qiniu.pili.droid.rtcstreaming;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/** A place for one remote user's video, and where it goes in the mixed stream. */
public class RTCVideoWindow {

    private final RTCSurfaceView surfaceView;
    private Rect absoluteMixOverlayRect;
    private RectF relativeMixOverlayRect;

    public RTCVideoWindow(View parent, RTCSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public RTCSurfaceView getRTCSurfaceView() {
        return surfaceView;
    }

    public void setAbsoluteMixOverlayRect(int x, int y, int w, int h) {
        absoluteMixOverlayRect = new Rect(x, y, x + w, y + h);
    }

    public Rect getAbsoluteMixOverlayRect() {
        return absoluteMixOverlayRect;
    }

    public void setRelativeMixOverlayRect(float x, float y, float w, float h) {
        relativeMixOverlayRect = new RectF(x, y, x + w, y + h);
    }

    public RectF getRelativeMixOverlayRect() {
        return relativeMixOverlayRect;
    }
}
