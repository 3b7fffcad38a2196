// Stand-in for the host engine's module base class: it places a module's views on the page or in
// the window around it.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public abstract class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    /** The activity that holds the page. */
    public Context context() {
        return mWebView.getContext();
    }

    /**
     * A fixed view goes into the window's layout with the given params; any other scrolls with the
     * page, at the params' margins. This engine has one frame, so fixedOn names no other.
     */
    public void insertViewToCurWindow(View view, ViewGroup.LayoutParams params, String fixedOn, boolean fixed) {
        if (fixed) {
            ((ViewGroup) mWebView.getParent()).addView(view, params);
        } else if (params instanceof AbsoluteLayout.LayoutParams) {
            mWebView.addView(view, params);
        } else {
            int x = 0;
            int y = 0;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                x = ((ViewGroup.MarginLayoutParams) params).leftMargin;
                y = ((ViewGroup.MarginLayoutParams) params).topMargin;
            }
            mWebView.addView(view, new AbsoluteLayout.LayoutParams(params.width, params.height, x, y));
        }
    }

    public void removeViewFromCurWindow(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    protected abstract void onClean();
}
