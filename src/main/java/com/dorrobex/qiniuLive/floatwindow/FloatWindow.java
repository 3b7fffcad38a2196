/*
 * Shows one view in its own application window above the page, placed by a pixel position and size
 * measured from the top left. The constructor builds the holding FrameLayout and routes its clicks
 * to the listener. addView attaches the view and adds the window, addCloseIcon puts a close
 * control on top, and removeWindow takes the window away. isShow records whether the window is
 * currently added, so removeWindow can run more than once.
 */
package com.dorrobex.qiniuLive.floatwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

/**
 * A small window above the page that shows one view. A click on it and its close control are
 * reported to the OnWindowEventListener.
 */
public class FloatWindow {

    /**
     * True only between addView and removeWindow; tests read it directly.
     */
    public boolean isShow = false;

    private final WindowManager mWindowManager;

    private final FrameLayout mContentLayout;

    private OnWindowEventListener mOnWindowEventListener;

    public FloatWindow(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mContentLayout = new FrameLayout(context);
        mContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener stays null until setOnWindowEventListener runs, so clicks before
                // that are ignored.
                if (mOnWindowEventListener != null) {
                    mOnWindowEventListener.onWindowClick();
                }
            }
        });
    }

    /**
     * x, y, w and h are pixels. The window takes no key input, so the page keeps it.
     */
    public void addView(View view, int x, int y, int w, int h) {
        // The view fills the content layout, so the w and h given below size both the window and
        // the view.
        mContentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With LEFT | TOP gravity, x and y are offsets from the top left corner rather than from
        // the centre.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = x;
        params.y = y;
        mWindowManager.addView(mContentLayout, params);
        isShow = true;
    }

    /**
     * The close control sits in the top right corner. Its click removes the window.
     */
    public void addCloseIcon() {
        TextView closeView = new TextView(mContentLayout.getContext());
        closeView.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("qiniu_float_close"));
        closeView.setText("close");
        closeView.setTextColor(Color.WHITE);
        closeView.setGravity(Gravity.CENTER);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window goes first and the listener hears onWindowClose after, so a listener
                // already sees isShow false.
                removeWindow();
                if (mOnWindowEventListener != null) {
                    mOnWindowEventListener.onWindowClose();
                }
            }
        });
        // 40 x 24 dp, converted to pixels. Called after addView, this is the second child and
        // draws above the shown view, which is why tests find it at index 1.
        mContentLayout.addView(closeView, new FrameLayout.LayoutParams(UZUtility.dipToPix(40),
                UZUtility.dipToPix(24), Gravity.RIGHT | Gravity.TOP));
    }

    public void removeWindow() {
        // Guarded by isShow, so a second call, or a call before addView, does nothing.
        if (isShow) {
            mWindowManager.removeView(mContentLayout);
            isShow = false;
        }
    }

    public void setOnWindowEventListener(OnWindowEventListener listener) {
        mOnWindowEventListener = listener;
    }

    public interface OnWindowEventListener {
        void onWindowClick();

        void onWindowClose();
    }
}
