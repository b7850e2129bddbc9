/*
 * Searches YouTube for songs, shows them in a paged list, and lets the user play or download a
 * song from it. startSearch makes a fresh NewPipeVideoBySearch and runs a GetYoutubeMusic task on
 * it; onLoadMore runs another task on the same search object for the next page, and each task
 * posts its filtered page to the adapter on the UI thread. Tapping a row or its download icon
 * first resolves a stream URL with GetVideoStreamTask. The song then goes either to the main
 * activity's player, along with the whole list, or to the download service. That service is
 * started and bound in onCreate, and its binder arrives later through serviceConnection.
 */
package com.calnotra.bnewmusicplayer.youtube;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ajguan.library.EasyRefreshLayout;
import com.ajguan.library.LoadModel;
import com.calnotra.bnewmusicplayer.G_MainActivity;
import com.calnotra.bnewmusicplayer.R;
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService;
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter;
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YTFragment extends Fragment implements EasyRefreshLayout.EasyEvent, G_MyMusicRecyclerViewAdapter.OnItemClickListener, G_OnMusicListItemSubItemClickListener {
    /**
     * The latest query; background tasks read it to decide whether any result of a page is kept.
     */
    private String searchKey = "";

    private EasyRefreshLayout easyRefreshLayout;
    private ArrayList<Music> musicList = new ArrayList<>();
    private G_MyMusicRecyclerViewAdapter mAdapter;
    private RecyclerView recyclerView;
    private EditText searchEditText;
    private FrameLayout ivRvPlaceholder;
    G_MainActivity mainActivity;
    private TextView tvLoadTips;
    private ProgressBar searchLoading;
    /**
     * The current search, replaced by each startSearch; tasks compare their own search object with
     * it to tell whether their results are still wanted.
     */
    private GetYouTubeVideos getYouTubeVideos;
    /**
     * Stays null until onServiceConnected delivers the binder; startDownloadMusic calls it, so a
     * download needs the service to have connected first.
     */
    private G_DownloadMusicService.DownloadMusicBinder downloadMusicBinder;
    /**
     * Set by each download click to the tapped song and its names; the download callback itself
     * uses its own final copy instead.
     */
    private Music musicInfo;
    private String artistName;
    private String songName;
    private String downloadUrl;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadMusicBinder = (G_DownloadMusicService.DownloadMusicBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * One dialog shared by play and download clicks; the stream callbacks dismiss it on success
     * and on error.
     */
    ProgressDialog dialog;

    private ImageView noResult;
    /**
     * True after onLoadMore, reset by startSearch; each task copies it when built, and the copy
     * picks append or replace.
     */
    private boolean isLoadMore = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is available here because onAttach runs before onCreate.
        startDownloadMusicService();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.g_fragment_qq_list, container, false);

        recyclerView = view.findViewById(R.id.list);
        searchEditText = view.findViewById(com.nisutaa.freemusicplayer.R.id.et_search_qq);
        ivRvPlaceholder = view.findViewById(com.nisutaa.freemusicplayer.R.id.rv_placeholder);
        noResult = view.findViewById(com.nisutaa.freemusicplayer.R.id.bg_norusult);
        tvLoadTips = view.findViewById(com.nisutaa.freemusicplayer.R.id.tv_tip);
        searchLoading = view.findViewById(com.nisutaa.freemusicplayer.R.id.pb_search_loading);
        searchLoading.setVisibility(View.GONE);
        easyRefreshLayout = view.findViewById(com.nisutaa.freemusicplayer.R.id.easyLayout);
        // With pull-to-refresh off, only the load-more gesture at the list's end reaches this
        // fragment, through onLoadMore.
        easyRefreshLayout.setEnablePullToRefresh(false);
        easyRefreshLayout.setLoadMoreModel(LoadModel.COMMON_MODEL);
        easyRefreshLayout.addEasyEvent(this);

        // The adapter is built on musicList, the same list that startSearch clears.
        mAdapter = new G_MyMusicRecyclerViewAdapter(musicList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnSubIconClickListener(this);

        dialog = new ProgressDialog(getContext());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a G_MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (G_MainActivity) context;
    }

    /**
     * 启动下载音乐服务
     */
    private void startDownloadMusicService() {
        Intent intent = new Intent(getContext(), G_DownloadMusicService.class);
        getContext().startService(intent);
        // Starting as well as binding keeps the service running after the unbind in onDestroy,
        // until it is stopped.
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service's dialog is closed only when the binder exists and the service reports it
        // showing.
        if (downloadMusicBinder != null && downloadMusicBinder.getService().isDialogShowing()) {
            downloadMusicBinder.getService().dismissDialogWhenActivityDestroy();
        }
        // onCreate always binds, so the binding is released here even if the service never
        // connected.
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Puts the screen into its loading state, drops the old results and starts the first page of a
     * new query.
     */
    public void startSearch(final String searchKey) {
        this.searchKey = searchKey;
        isLoadMore = false;

        ivRvPlaceholder.setVisibility(View.GONE);
        searchLoading.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        if (noResult.getVisibility() == View.VISIBLE) {
            noResult.setVisibility(View.GONE);
        }
        // Old results are dropped now; the new ones reach the adapter only when the task posts
        // them.
        musicList.clear();

        try {
            // A new search object per query is what marks tasks of earlier queries as stale.
            getYouTubeVideos = new NewPipeVideoBySearch();
            getYouTubeVideos.init();
            // A null key leaves the query unset on the new search object.
            if (searchKey != null) {
                getYouTubeVideos.setQuery(searchKey);
            }
            new GetYoutubeMusic(getYouTubeVideos).executeInParallel();
        } catch (final IOException e) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchLoading.setVisibility(View.GONE);
                        noResult.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Each run fetches one page through getNextVideos, so runs on the same search object step
     * through its pages.
     */
    public class GetYoutubeMusic extends AsyncTaskParallel<Void, Void, List<Music>> {

        private GetYouTubeVideos getYouTubeVideo;
        // Taken when the task is made, so a new search started meanwhile does not change it.
        private final boolean loadMore = isLoadMore;

        public GetYoutubeMusic(GetYouTubeVideos getYouTubeVideo) {
            this.getYouTubeVideo = getYouTubeVideo;
        }

        @Override
        protected List<Music> doInBackground(final Void... params) {
            if (isCancelled()) {
                return null;
            }

            // Advances the search object to its next page.
            List<Music> results = getYouTubeVideo.getNextVideos();
            final List<Music> songs = new ArrayList<>();
            // A page is filtered only when the query itself passes Constants.isMatch; otherwise no
            // song is kept and, for the current search, the no-result image is shown.
            if (Constants.isMatch(searchKey)) {
                for (int i = 0; i < results.size(); i++) {
                    Music music = results.get(i);
                    // Every result is marked as an online YouTube song before filtering, so kept
                    // songs carry these values.
                    music.setPlatform(Music.Platform.YT);
                    music.setType(Music.Type.ONLINE);

                    // A song is kept only when both its name and its singer pass the checks.
                    if (Constants.isMatch(music.getSongName()) && Constants.isMatchSinger(music.getSingerName()))
                        songs.add(music);
                }
            } else {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getYouTubeVideo == getYouTubeVideos) noResult.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception ex) {

                }
            }
            // This post runs whether or not songs were kept, so the spinner is hidden and the list
            // shown even for an empty page.
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A task of an earlier search (startSearch replaced getYouTubeVideos)
                        // leaves the list to the new search; a load-more still ends its load view.
                        if (getYouTubeVideo != getYouTubeVideos) {
                            if (loadMore) easyRefreshLayout.closeLoadView();
                            return;
                        }
                        searchLoading.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // A load-more appends its page with addPage; a new search fills the list
                        // with addAll and scrolls back to the top.
                        if (loadMore) {
                            easyRefreshLayout.closeLoadView();
                            mAdapter.addPage(songs);
                        } else {
                            mAdapter.addAll(songs);
                            recyclerView.scrollToPosition(0);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception ex) {
            }

            return results;
        }
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        // Set before the task is built, because the task copies the flag in its field initializer.
        isLoadMore = true;
        // Reuses the current search object, so the next page of the same query is fetched.
        new GetYoutubeMusic(getYouTubeVideos).executeInParallel();
    }

    /**
     * 刷新
     */
    @Override
    public void onRefreshing() {

    }

    /**
     * 单项点击事件
     */
    @Override
    public void onItemClick(final Music music) {
        Constants.showAd();

        dialog.setMessage("Loading ...");
        dialog.setCancelable(true);
        dialog.show();

        // A tap counted as a fast double click requests no stream.
        if (!G_ClickDurationUtil.INSTANCE.isFastDoubleClick()) {
            if (music != null) {
                // The song's songmid is the id passed to GetVideoStreamTask.
                new GetVideoStreamTask(music.getSongmid(), new GetDesiredStreamListener() {
                    @Override
                    public void onGetDesiredStream(StreamMetaData streamMetaData) {
                        dialog.dismiss();
                        music.setPlayUrl(streamMetaData.getUri().toString());
                        // The player gets the whole list before the song starts; indexOf gives the
                        // song's position there, or -1 if the list no longer holds it.
                        setMusicListToPlayerService();
                        mainActivity.start(music, mAdapter.getDataList().indexOf(music));
                    }

                    @Override
                    public void onGetDesiredStreamError(String message) {
                        dialog.dismiss();
                        G_ToastUtils.commonToast(getContext(), "Fail, please try again");
                    }
                }, false).executeInParallel();
            }
        }

    }

    /**
     * 下载
     */
    @Override
    public void onDownIconClick(View view, int position) {
        Constants.showAd();
        dialog.setMessage("Loading ...");
        dialog.setCancelable(true);
        dialog.show();

        // The position indexes the adapter's current data list.
        musicInfo = mAdapter.getDataList().get(position);
        artistName = musicInfo.getSingerName();
        songName = musicInfo.getSongName();

        // The callback keeps its own song, so a second download click made before the first
        // stream is resolved does not change what the first callback downloads.
        final Music music = musicInfo;
        new GetVideoStreamTask(music.getSongmid(), new GetDesiredStreamListener() {
            @Override
            public void onGetDesiredStream(StreamMetaData streamMetaData) {
                dialog.dismiss();
                // The screen was left while the stream was resolved: no activity to download in.
                if (getActivity() == null) return;
                downloadUrl = streamMetaData.getUri().toString();
                music.setPlayUrl(downloadUrl);
                // The resolved stream URL becomes the song's play URL, which startDownloadMusic
                // hands to the service with the ".mp3" format.
                startDownloadMusic(music, ".mp3");
                showDownloadStartedToast();
            }

            @Override
            public void onGetDesiredStreamError(String message) {
                dialog.dismiss();
                G_ToastUtils.commonToast(getContext(), "Fail, please try again");
            }
        }, false).executeInParallel();
    }

    /**
     * 打播放按钮点击
     */
    @Override
    public void onPlayIconClick(View view, int position) {

    }

    private void showDownloadStartedToast(){
        // runOnUiThread runs the toast at once when already on the UI thread, and posts it to that
        // thread otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                G_ToastUtils.commonToast(getContext(),"Start download");
            }
        });

    }

    /**
     *  开始下载音乐
     * @param musicInfo 音乐信息实体类
     */
    private void startDownloadMusic(Music musicInfo, String format) {
        // Only a song with a play URL is handed to the download service.
        if(musicInfo.getPlayUrl()!=null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            downloadMusicBinder.startDownload(musicInfo.getPlayUrl(), musicInfo.getSingerName(), musicInfo.getSongName(),format,activity,null);
        }
    }

    /**
     * 将当前的音乐List传入服务
     */
    private void setMusicListToPlayerService() {
        // The list goes to the player only when the activity and its player binder exist and the
        // list is not empty; otherwise the player keeps its previous list.
        if (mainActivity != null && mainActivity.getSimplePlayServiceBinder() != null && !mAdapter.getDataList().isEmpty()) {
            mainActivity.getSimplePlayServiceBinder().getService().setPlayList(mAdapter.getDataList());
        }
    }

}
