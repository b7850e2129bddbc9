/*
 * Pager adapter over a fixed list of ready-made page views: the count is the list size, each
 * position adds its view to the pager and returns that same view as the page key, and destroying
 * removes it again, so pages are matched by identity.
 */
package com.calnotra.bnewmusicplayer.aplayview;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class G_NowPlayingPagerAdapter extends PagerAdapter {
    private List<View> mViews;

    /** 自定义adapter */
    public G_NowPlayingPagerAdapter(List<View> views) {
        mViews = views;
    }

    /** 获得view的数量 */
    @Override
    public int getCount() {
        return mViews.size();
    }

    /** 返回view对象 */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(mViews.get(position));
        return mViews.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(mViews.get(position));
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
