/*
 * Builds and drives the now-playing screen: it inflates the layout and fills a two-page pager.
 * Page 0 holds the rotating cover and a one-line lyric view, and page 1 holds the full lyric view
 * and a volume bar. The screen mirrors the background play service, which is fetched from the
 * application on every call. Public update methods take track changes, progress, buffering and
 * pause/resume, while button clicks and seek-bar releases call back into the service. The pager's
 * tag holds the shown Music, so covers or lyric searches that finish after the track has changed
 * are dropped.
 */
package com.calnotra.bnewmusicplayer.aplayview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService;
import com.calnotra.bnewmusicplayer.R;
import com.calnotra.bnewmusicplayer.aplayview.alrcview.G_LrcView;
import com.calnotra.bnewmusicplayer.autil.G_FileUtils;
import com.calnotra.bnewmusicplayer.autil.G_LogHelper;
import com.calnotra.bnewmusicplayer.autil.G_LrcUtils;
import com.calnotra.bnewmusicplayer.autil.G_ScreenUtils;
import com.calnotra.bnewmusicplayer.model.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放界面布局实现
 */

public class G_NowPlayingFragment extends Fragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, G_CoverLoader.loadCoverListener {

    /*** 音量调节 */
    private AudioManager mAudioManager;
    /**
     * Bound to the main looper so the delayed re-enable of the hide button runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isNext = false;
    private String TAG = G_LogHelper.makeLogTag(G_NowPlayingFragment.class);


    private LinearLayout llPlayPage;
    private ImageView ivPlayingBg;
    private ImageButton ibHide;
    private TextView tvSongName;
    private TextView tvSingerName;
    private ViewPager vpPlaying;
    private g_SwitchIndicatorLayout switchIndicatorLayout;
    private SeekBar sbMusic;
    private TextView tvCurrentDuration;
    private TextView tvTotalDuration;
    private ImageButton ibControlsPre;
    private ImageButton ibControlsPlayAndPause;
    private ImageButton ibControlsNext;
    /**
     * Album page at index 0 and lyric page at index 1; the indicator is sized from this list.
     */
    private List<View> mViewPagerContent;

    private G_RotateAlbumCoverView rotateAlbumCoverView;
    private G_LrcView mLrcViewSingle;
    private G_LrcView mLrcViewFull;
    private SeekBar sbVolume;

    /**
     * Track last passed to onChange, kept even when the view is not added; loadCoverFromUrl
     * compares it by reference with the pager's tag.
     */
    private Music music;
    /**
     * Shared loader; this fragment becomes its listener in onResume and is removed in onDestroy.
     */
    private G_CoverLoader coverLoader = G_CoverLoader.getInstance();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.g_fragment_now_playing, container, false);
        llPlayPage = view.findViewById(R.id.ll_play_page);
        ivPlayingBg = view.findViewById(R.id.iv_fragment_now_playing_bg);
        ibHide = view.findViewById(R.id.ib_fragment_now_playing_hide);
        tvSongName = view.findViewById(com.nisutaa.freemusicplayer.R.id.tv_song_name);
        tvSingerName = view.findViewById(com.nisutaa.freemusicplayer.R.id.tv_singer_name);
        vpPlaying = view.findViewById(R.id.vp_fragment_now_playing);
        switchIndicatorLayout = view.findViewById(R.id.view_switch_indicator);
        sbMusic = view.findViewById(R.id.sb_music);
        tvCurrentDuration = view.findViewById(R.id.tv_current_duration);
        tvTotalDuration = view.findViewById(R.id.tv_total_duration);
        ibControlsPre = view.findViewById(R.id.ib_controls_pre);
        ibControlsPlayAndPause = view.findViewById(R.id.ib_controls_play_pause);
        ibControlsNext = view.findViewById(R.id.ib_controls_next);

        // init must run after every view above is found and before setListener, because
        // initViewPager is what finds sbVolume, which setListener then uses.
        init();
        setListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so covers fetched later reach this fragment; it is cleared only in
        // onDestroy, not in onPause.
        coverLoader.setLoadCoverListener(this);
        IntentFilter filter = new IntentFilter("com.ddgames.newmusicplayer.VOLUME_CHANGE_ACTION");
        if (getContext() != null) {
            // Paired with the unregister in onPause, so the receiver is registered only while the
            // fragment is resumed.
            getContext().registerReceiver(mVolumeReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getContext() != null) {
            getContext().unregisterReceiver(mVolumeReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the loader's reference to this fragment so no cover callback arrives after
        // destruction.
        coverLoader.setLoadCoverListener(null);
    }

    /**
     * 初始化数据
     */
    private void init() {
        setStatusBar();
        initViewPager();
        // One indicator entry per pager page, so the list must already be filled by initViewPager.
        switchIndicatorLayout.create(mViewPagerContent.size());
        // getPlayService throws if the service is missing, so view creation fails rather than
        // showing an empty screen.
        onChange(getPlayService().getCurrentPlayingMusic());
        updateProgress(getPlayService().getPlayingProgress());
    }

    /**
     * 给控件添加监听事件
     */
    private void setListener() {
        /*返回按钮*/
        ibHide.setOnClickListener(this);
        ibControlsPlayAndPause.setOnClickListener(this);
        ibControlsPre.setOnClickListener(this);
        ibControlsNext.setOnClickListener(this);
        sbMusic.setOnSeekBarChangeListener(this);
        sbVolume.setOnSeekBarChangeListener(this);
        vpPlaying.addOnPageChangeListener(this);
    }

    /**
     * 设置状态栏
     */
    private void setStatusBar() {
        // Below KitKat no padding is added; from KitKat on, the page is pushed down by the status
        // bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = G_ScreenUtils.getStatusBarHeight();
            llPlayPage.setPadding(0, statusBarHeight, 0, 0);
        }

    }

    private void initViewPager() {
        // Inflated without a parent because the pager adapter adds these views to the pager
        // itself.
        View albumPage = LayoutInflater.from(getContext()).inflate(R.layout.g_fragment_now_playing_album_page, null);
        View lrcPage = LayoutInflater.from(getContext()).inflate(R.layout.g_fragment_now_playing_lrc_page, null);
        //专辑页面的控件
        rotateAlbumCoverView = albumPage.findViewById(R.id.rotate_album_cover_view);
        mLrcViewSingle = albumPage.findViewById(R.id.lrc_view_single);
        //歌词页面的控件
        mLrcViewFull = lrcPage.findViewById(R.id.lrc_view_full);
        sbVolume = lrcPage.findViewById(R.id.sb_lrc_view_page_volume);

        // Passes true only when the service reports STATE_PLAYING; preparing counts as not playing
        // here.
        rotateAlbumCoverView.initNeedle(getPlayService().getPlayState().equals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING));
        //音量调整
        initVolume();

        //viewpager
        mViewPagerContent = new ArrayList<>(2);
        // Insertion order fixes page positions, which onPageSelected mirrors into the indicator.
        mViewPagerContent.add(albumPage);
        mViewPagerContent.add(lrcPage);
        vpPlaying.setAdapter(new G_NowPlayingPagerAdapter(mViewPagerContent));
    }


    /**
     * 初始化音量SeekBar
     */
    private void initVolume() {
        if (getContext() != null) {
            mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                // The bar range equals the music stream's own volume steps, so progress maps one
                // to one to a volume index, e.g. max 15 and progress 7 is index 7.
                sbVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                sbVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    /********************************************************************/
    /****************************MusicPlayer*****************************/
    /********************************************************************/

    private int mLastProgress;

    /**
     * Progress is in milliseconds, the same unit as the bar max set in onPlay; any exception is
     * printed instead of reaching the caller.
     */
    public void updateProgress(int progress) {
        try {
            if (isAdded()) {
                sbMusic.setProgress(progress);
                // Both lyric views get the time only when the single-line view has lyrics; loadLrc
                // gives both the same file.
                if (mLrcViewSingle.hasLrc()) {
                    mLrcViewSingle.updateTime(progress);
                    mLrcViewFull.updateTime(progress);
                }
                // The label changes at most once per second of progress: from mark 0, a call at
                // 999 changes nothing and one at 1000 shows the time and moves the mark. A
                // backward jump gives a negative difference, so onPlay and onStopTrackingTouch
                // reset the mark directly.
                if (progress - mLastProgress >= 1000) {
                    tvCurrentDuration.setText(formatTime(progress));
                    mLastProgress = progress;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBufferingUpdate(int percent) {
        if (isAdded()) {
            // Buffer percent is scaled to the bar max before dividing, e.g. max 215000 and 40
            // percent gives 215000 * 40 / 100 = 86000.
            sbMusic.setSecondaryProgress(sbMusic.getMax() * percent / 100);
        }
    }

    public void onChange(Music music) {
        if (music == null) {
            return;
        }
        // Null tracks were rejected above; the track is stored before the isAdded check so a
        // detached fragment still knows it.
        try {
            this.music = music;
            if (isAdded()) {
                onPlay(music);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPlayerPause() {
        if (isAdded()) {
            // The button's selected flag is false while paused and true while playing.
            ibControlsPlayAndPause.setSelected(false);
            rotateAlbumCoverView.pause();
        }
    }

    public void onPlayerResume() {
        if (isAdded()) {
            ibControlsPlayAndPause.setSelected(true);
            rotateAlbumCoverView.start();
        }
    }

    /***
     *
     * implements ViewPager.OnPageChangeListener
     * */
    /*****start********/
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the indicator on the same index as the visible page.
     */
    @Override
    public void onPageSelected(int position) {
        /*滑动viewpager切换指示器*/
        switchIndicatorLayout.setCurrent(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    /*****end********/

    /***
     *
     * implements View.OnClickListener
     * */
    /*****start********/
    @Override
    public void onClick(View v) {
        // Dispatches by view id to the four buttons registered in setListener.
        switch (v.getId()) {
            case R.id.ib_controls_next:
                next();
                break;
            case R.id.ib_controls_play_pause:
                play();
                break;
            case R.id.ib_controls_pre:
                pre();
                break;
            case R.id.ib_fragment_now_playing_hide:
                onBackPressed();
                break;
            default:
                break;
        }
    }
    /*****end********/

    /***
     *
     * implements SeekBar.OnSeekBarChangeListener
     * */

    /*****start********/
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    //开始手动改变 seekbar 触发
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    //结束手动改变 seekbar 触发
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeking and volume are applied only on release, since onProgressChanged does nothing
        // during a drag.
        if (seekBar == sbMusic) {
            // When the player is neither playing nor paused there is nothing to seek, so the thumb
            // goes back to 0.
            if (!getPlayService().isSimplePlayerPlaying() && !getPlayService().getPlayState().equals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED)) {
                seekBar.setProgress(0);
            } else {
                int progress = seekBar.getProgress();
                getPlayService().seekTo(progress);
                // Lyrics, time label and mark are set right away, so a backward seek does not wait
                // for the one-second step in updateProgress.
                mLrcViewSingle.updateTime(progress);
                mLrcViewFull.updateTime(progress);
                tvCurrentDuration.setText(formatTime(progress));
                mLastProgress = progress;
            }
        } else if (seekBar == sbVolume) {
            // The flag removes the sound and vibration the system could otherwise play while the
            // volume changes.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }
    /*****end********/

    /**
     * 更新界面
     */
    private void onPlay(Music music) {
        if (music == null) {
            return;
        }
        tvSongName.setText(music.getSongName());
        // A singer name equal to this literal is shown as "Unknown"; any other name is shown as
        // is.
        tvSingerName.setText("未知".equals(music.getSingerName()) ? "Unknown" : music.getSingerName());
        sbMusic.setProgress(0);
        sbMusic.setSecondaryProgress(0);
        // Duration is in seconds while progress is in milliseconds: 215 s gives max 215000 and a
        // total of 03:35.
        int duration = music.getDuration() * 1000;
        sbMusic.setMax(duration);
        mLastProgress = 0;
        tvCurrentDuration.setText("00:00");
        tvTotalDuration.setText(formatTime(duration));
        // Preparing counts as playing, so the cover turns and the button shows playing while the
        // track loads.
        if (getPlayService().getPlayState().equals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING) || getPlayService().getPlayState().equals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PREPARING)) {
            onPlayerResume();
        } else {
            onPlayerPause();
        }
        // setCoverAndBg sets the pager tag first, which the lyric search and the late cover
        // callback both check.
        setCoverAndBg(music);
        setLrc(music);
    }

    /**
     * 暂停，播放
     */
    private void play() {
        G_SimpleBackgroundPlayService.PlayStateEnum playbackState = getPlayService().getPlayState();
        // Paused, stopped and none resume; playing and preparing pause; any other state is
        // ignored. The UI is updated right away without waiting for the service.
        if (playbackState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED || playbackState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_STOPPED || playbackState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_NONE) {
            getPlayService().resumePlayer();
            onPlayerResume();
        } else if (playbackState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING || playbackState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PREPARING) {
            getPlayService().pausePlayer();
            onPlayerPause();
        }
    }

    /**
     * 上一首
     */
    private void pre() {
        getPlayService().skipPreviousMusic();

    }

    /**
     * 下一首
     */
    private void next() {
        getPlayService().skipNextMusic(false);

    }

    /**
     * 设置专辑封面以及模糊背景
     */
    private void setCoverAndBg(Music music) {
        // Tag marks which track the screen shows; comparisons against it are by reference.
        vpPlaying.setTag(music);
        rotateAlbumCoverView.setCoverBitmap(G_CoverLoader.getInstance().loadRound(music));
        ivPlayingBg.setImageBitmap(G_CoverLoader.getInstance().loadBlur(music));
    }

    /**
     * 加载歌词
     */
    private void setLrc(Music music) {
        // Online tracks use a lyric file already on disk, otherwise search in the background;
        // other tracks load their lyric path directly.
        if (music.getType() == Music.Type.ONLINE) {
            //网络歌词
            final String lrcPath = G_FileUtils.getLrcFilePath(music);
            if (new File(lrcPath).exists()) {
                //本地找到歌词
                loadLrc(lrcPath);
            } else {
                //将歌曲搜索到本地
                new AsyncTask<Music, Integer, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        //异步加载歌词的时候设置标志位，防止歌词错位
                        vpPlaying.setTag(music);
                        // An empty path clears both lyric views before the search label is shown.
                        loadLrc("");
                        setLrcLabel("Searching lyrics");
                    }

                    @Override
                    protected Boolean doInBackground(Music... params) {
                        try {
                            // Runs on a worker thread; any exception counts as failure and false
                            // is returned.
                            getPlayService().getSearchedMusic(params[0]);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            G_LogHelper.e(TAG, "getLrc Error:" + e.getMessage());
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The result is dropped if the screen now shows another track, compared by
                        // reference.
                        if (vpPlaying.getTag() != music) {
                            return;
                        }
                        // The tag stays on the song, so its cover, which may arrive later, is still
                        // shown.
                        if (result) {
                            // The file at the path worked out before the search is loaded.
                            loadLrc(lrcPath);
                            setLrcLabel("No lyrics");
                        } else {
                            setLrcLabel("No lyrics");
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();

                    }
                }.execute(music);
            }
        } else {
            loadLrc(G_FileUtils.getLrcFilePath(music));
        }
    }

    private void loadLrc(String path) {
        File file = new File(path);
        mLrcViewSingle.loadLrc(file);
        mLrcViewFull.loadLrc(file);
    }

    private void setLrcLabel(String label) {
        mLrcViewSingle.setLabel(label);
        mLrcViewFull.setLabel(label);
    }

    /**
     * 关闭碎片
     */
    private void onBackPressed() {
        if (getActivity() != null) {

            // The hide button is disabled for 300 ms after the back press, so repeated taps in
            // that window do nothing.
            getActivity().onBackPressed();
            ibHide.setEnabled(false);
            //防止点击太快
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ibHide.setEnabled(true);

                }
            }, 300);
        } else {
            // Without an activity there is nothing to go back from, so the fragment's destroy hook
            // is called directly.
            onDestroy();
        }
    }

    /**
     * 毫秒转 分/秒
     */
    private String formatTime(long time) {
        // Pattern mm:ss; with the millisecond input used here, 215000 becomes 03:35.
        return G_LrcUtils.formatTime("mm:ss", time);

    }


    private G_SimpleBackgroundPlayService getPlayService() {

        // Looked up on every call rather than cached; a missing service throws with a message, so
        // callers use the result without null checks.
        G_SimpleBackgroundPlayService playService = G_MyApplication.Companion.getSimpleBackgroundPlayService();
        if (playService == null) {
            throw new NullPointerException("play service is null");
        }

        return playService;
    }

    @Override
    public void loadCoverFromUrl(Bitmap cover) {
        // Callbacks that arrive after the fragment has left its activity are ignored.
        if (getActivity() == null) {
            return;
        }
        // The cover is applied only if the pager still tags the track last given to onChange.
        if (vpPlaying.getTag() == music) {
            rotateAlbumCoverView.setCoverBitmap(coverLoader.createCover(cover));
            ivPlayingBg.setImageBitmap(coverLoader.creteBlurBg(cover));
        }
    }

    private BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the real stream volume rather than any intent extra, so the bar matches the
            // system after the change.
            sbVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    };

}
