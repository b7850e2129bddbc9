// Stand-in for the ImmersionBar library: per-activity status bar helper; holds no state to release.
package com.gyf.barlibrary;

import android.app.Activity;

public class ImmersionBar {
    private ImmersionBar() {
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar();
    }

    public void destroy() {
    }
}
