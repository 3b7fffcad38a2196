// Stand-in for the host app's entry activity: it holds the page, a web view in the window's layout.
package com.uzmap.pkg;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class EntranceActivity extends Activity {

    private UZWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        mWebView = new UZWebView(this);
        layout.addView(mWebView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }

    public UZWebView getWebView() {
        return mWebView;
    }
}
