/*
 * Hosts a shared search box and a tabbed pager of music search child fragments, choosing between a
 * single search tab and a set of engine tabs according to isShowJmd and the tube download flag.
 * The child fragment fields are restored in onCreate, created when missing and ordered into
 * fragmentList by PagerAdapter, and saved again in onSaveInstanceState under matching keys. The
 * search key on the keyboard sends each query to the child fragments that match the current mode.
 */
package com.calnotra.bnewmusicplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.searchfragment.G_JmdSearchFragment;
import com.calnotra.bnewmusicplayer.youtube.YTFragment;

import java.util.ArrayList;
import java.util.List;

public class G_MainFragment extends Fragment {

    G_MainActivity activity;
    public ImageButton menu_btn, download_btn;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private EditText editText;
    private ImageView searchBtn;

    /**
     * Filled only by the PagerAdapter constructor, so the order in which fragments are added there
     * fixes their tab positions and titles.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    /**
     * These stay null until onCreate restores them or the PagerAdapter constructor creates them;
     * the search action relies on them being non-null.
     */
    private G_SearchMusicFragment vkfragment = null;
    private G_KGSearchFragment kgfragment = null;
    private G_KWSearchFragment kwfragment = null;
    private YTFragment ytfragment = null;
    private G_JmdSearchFragment jmdSearchFragment = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the child fragments saved under these keys so the adapter reuses them.
        if (savedInstanceState != null) {
            kgfragment = (G_KGSearchFragment) getChildFragmentManager().getFragment(savedInstanceState, "KG");
            vkfragment = (G_SearchMusicFragment) getChildFragmentManager().getFragment(savedInstanceState, "VK");
            kwfragment = (G_KWSearchFragment) getChildFragmentManager().getFragment(savedInstanceState, "KW");
            jmdSearchFragment = (G_JmdSearchFragment) getChildFragmentManager().getFragment(savedInstanceState, "JMD");
            ytfragment = (YTFragment) getChildFragmentManager().getFragment(savedInstanceState, "YT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.g_fragment_main, container, false);
        menu_btn = rootView.findViewById(com.nisutaa.freemusicplayer.R.id.iv_lf_icon);
        download_btn = rootView.findViewById(R.id.iv_download);
        searchBtn = rootView.findViewById(R.id.search_btn);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.pager);
        editText = rootView.findViewById(com.nisutaa.freemusicplayer.R.id.et_search_qq);
        // The same EditText is handed to each companion, so those children read the query from
        // this field. YTFragment is not given it and gets the text passed to startSearch instead.
        G_KGSearchFragment.Companion.setEditText(editText);
        G_SearchMusicFragment.Companion.setEditText(editText);
        G_KWSearchFragment.Companion.setEditText(editText);
        G_JmdSearchFragment.Companion.setEditText(editText);

        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openMenu();
            }
        });

        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openDownload();
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    searchBtn.setVisibility(View.GONE);
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. Returning true consumes it, and
                // any other action returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (isShowJmd()) {
                        jmdSearchFragment.startSearch();
                    } else {
                        // YTFragment is searched only under the same flag that adds it as a tab.
                        // The other three engines are always searched in this mode.
                        if (G_MyApplication.Companion.getMFreeMusic().getTubeDownload())
                            ytfragment.startSearch(editText.getText().toString());
                        vkfragment.startSearch();
                        kgfragment.startSearch();
                        kwfragment.startSearch();
                    }
                    return true;
                }
                return false;
            }
        });

        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        // This must follow the adapter construction, because that is what fills fragmentList. With
        // four tabs the limit is 3, and with three tabs or fewer it equals the count, so every
        // page in the list stays within the limit.
        viewPager.setOffscreenPageLimit(fragmentList.size() > 3 ? fragmentList.size() - 1 : fragmentList.size());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        // In this mode there is a single page, so the tab strip is hidden. INVISIBLE still
        // reserves its layout space, unlike GONE.
        if (isShowJmd()) {
            tabLayout.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    /**
     * This is evaluated anew on every call. The search action depends on it giving the same answer
     * as when the adapter built fragmentList.
     */
    boolean isShowJmd(){
        return Constants.isCNorIN(getContext()) || Constants.isDebug(getContext()) || G_MyApplication.Companion.getMFreeMusic().isJMD();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be G_MainActivity. The menu and download click listeners
        // use this reference.
        activity = (G_MainActivity) getActivity();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only fragments currently added to the child manager are stored, under the same keys that
        // onCreate reads back. putFragment expects a fragment that the manager holds.
        if (kgfragment!= null && kgfragment.isAdded()) {
            getChildFragmentManager().putFragment(outState, "KG", kgfragment);
        }
        if (vkfragment!= null && vkfragment.isAdded()) {
            getChildFragmentManager().putFragment(outState, "VK", vkfragment);
        }
        if (kwfragment!= null && kwfragment.isAdded()) {
            getChildFragmentManager().putFragment(outState, "KW", kwfragment);
        }
        if (jmdSearchFragment!= null && jmdSearchFragment.isAdded()) {
            getChildFragmentManager().putFragment(outState, "JMD", jmdSearchFragment);
        }
        if (ytfragment!= null && ytfragment.isAdded()) {
            getChildFragmentManager().putFragment(outState, "YT", ytfragment);
        }
        super.onSaveInstanceState(outState);
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            // Only missing fragments are created, so instances restored in onCreate are reused.
            // All five exist even when they are not shown as tabs.
            if (kgfragment == null) {
                kgfragment = new G_KGSearchFragment();
            }
            if (kwfragment == null) {
                kwfragment = new G_KWSearchFragment();
            }
            if (vkfragment == null) {
                vkfragment = new G_SearchMusicFragment();
            }

            if (jmdSearchFragment == null) {
                jmdSearchFragment = new G_JmdSearchFragment();
            }

            if (ytfragment == null) {
                ytfragment = new YTFragment();
            }
            // fragmentList is a field that outlives the view, and a new adapter is built on each
            // onCreateView, so it is cleared to avoid duplicate pages.
            fragmentList.clear();

            if (isShowJmd()) {
                fragmentList.add(jmdSearchFragment);
            } else {
                if (G_MyApplication.Companion.getMFreeMusic().getTubeDownload())
                    fragmentList.add(ytfragment);
                fragmentList.add(kgfragment);
                fragmentList.add(kwfragment);
                fragmentList.add(vkfragment);
            }
        }

        @Override
        public Fragment getItem(int pos) {
            // FragmentPagerAdapter calls this only for positions that have no fragment attached
            // yet, and it returns the shared instance from the list.
            return fragmentList.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles depend only on position, not on which fragment is there, and any position
            // past 3 gets an empty title.
            switch (position) {
                case 0:
                    return "engine1";
                case 1:
                    return "engine2";
                case 2:
                    return "engine3";
                case 3:
                    return "engine4";
            }
            return "";
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

}
