// Stand-in for the host engine's web view (not the engine itself): the page a module is placed on.
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class UZWebView extends AbsoluteLayout {

    public UZWebView(Context context) {
        super(context);
        UZResourcesIDFinder.context = context.getApplicationContext();
    }
}
