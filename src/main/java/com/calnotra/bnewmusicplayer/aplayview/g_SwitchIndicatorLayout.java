package com.calnotra.bnewmusicplayer.aplayview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * ViewPager 页面指示器：一页一个小圆点，当前页的点颜色不同。
 */
public class g_SwitchIndicatorLayout extends LinearLayout {
    private static final int COLOR_CURRENT = 0xFFFFFFFF;
    private static final int COLOR_NORMAL = 0xFF666666;

    public g_SwitchIndicatorLayout(Context context) {
        this(context, null);
    }

    public g_SwitchIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** 创建 count 个指示点，第 0 个为当前 */
    public void create(int count) {
        removeAllViews();
        int size = Math.round(6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        setCurrent(0);
    }

    /** 标记第 position 个指示点 */
    public void setCurrent(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            dot.setSelected(i == position);
            dot.setBackgroundColor(i == position ? COLOR_CURRENT : COLOR_NORMAL);
        }
    }
}
