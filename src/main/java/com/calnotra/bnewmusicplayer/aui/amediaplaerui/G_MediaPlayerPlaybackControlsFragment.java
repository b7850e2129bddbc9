/*
 * Shows a playback control bar inside its host G_BaseMusicMediaPlayerActivity and keeps it in step
 * with the play service that the activity binds. onAttach stores the host activity, and every
 * click and every refresh reaches the service through that activity's binder. Play/pause and
 * skip-next share one click listener, which picks an action from the service's current play state.
 * onStart calls onConnected, which caches the current Music, pushes its progress into the bar and
 * sets the play/pause icon through onPlaybackStateChanged. Play and pause go to the activity's
 * player methods first and then, if the activity has a MediaControllerCompat, to its transport
 * controls.
 */
package com.calnotra.bnewmusicplayer.aui.amediaplaerui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService.PlayStateEnum;
import com.calnotra.bnewmusicplayer.R;
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode;
import com.calnotra.bnewmusicplayer.autil.G_LogHelper;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;

public class G_MediaPlayerPlaybackControlsFragment extends Fragment {

    private static final String TAG = G_LogHelper.makeLogTag(G_MediaPlayerPlaybackControlsFragment.class);

    private ImageButton mPlayPause;
    private TextView mTitle;
    private TextView mSubtitle;

    private ProgressBar mProgressBar;
    private ImageView mAlbumArt;

    private ImageButton mNext;
    /**
     * Set in onAttach by casting the host context, so a host of any other type makes onAttach
     * throw ClassCastException.
     */
    private G_BaseMusicMediaPlayerActivity baseMusicMediaPlayerActivity;

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // 判断是否已连接播放服务
            if (!baseMusicMediaPlayerActivity.isConnected() || baseMusicMediaPlayerActivity.getSimplePlayServiceBinder() == null) {

                // Returns before the state is read, so no play, pause or skip runs until the
                // activity reports a connection and holds a binder.
                G_ToastUtils.commonToast(v.getContext(),"Encountered some problems，please change song or feedback");
                return;
            }

            // Read fresh on every click, so the chosen action follows the service's state rather
            // than the icon currently shown.
            PlayStateEnum playState = baseMusicMediaPlayerActivity.getSimplePlayServiceBinder().getService().getPlayState();
            G_LogHelper.d(TAG, "Button pressed, in state " + playState);
            switch (v.getId()) {
                case R.id.play_pause:
                    G_LogHelper.d(TAG, "Play button pressed, in state " + playState);
                    // Paused, stopped or none start playback, and playing or preparing pause it;
                    // any other state, such as an error, makes the click do nothing.
                    if (playState == PlayStateEnum.STATE_PAUSED ||
                            playState == PlayStateEnum.STATE_STOPPED ||
                            playState == PlayStateEnum.STATE_NONE) {
                        playMedia();
                        G_ToastUtils.commonToast(v.getContext(),"点击了播放");
                    } else if (playState == PlayStateEnum.STATE_PLAYING ||
                            playState == PlayStateEnum.STATE_PREPARING) {
                        pauseMedia();
                        G_ToastUtils.commonToast(v.getContext(),"点击了暂停");
                    }
                    break;

                case R.id.skip_next:
                    // Always advances in queue order, whatever play mode is set elsewhere.
                    skipNextMedia();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.g_fragment_mediaplayer_playback_controls, container, false);

        mPlayPause = rootView.findViewById(R.id.play_pause);
        mPlayPause.setEnabled(true);
        mPlayPause.setOnClickListener(mButtonListener);

        mNext = rootView.findViewById(R.id.skip_next);
        mNext.setEnabled(true);
        mNext.setOnClickListener(mButtonListener);

        mTitle = rootView.findViewById(R.id.song_name);
        mSubtitle = rootView.findViewById(R.id.artist);
        mAlbumArt = rootView.findViewById(R.id.album_art);
        mProgressBar = rootView.findViewById(R.id.progressBar);

        // 拦截点击，不做任何处理
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        G_LogHelper.d(TAG, "fragment.onStart");
        Log.d(TAG,"fragment.onStart");

        // Runs on every start, so the bar catches up with the service after the fragment has been
        // hidden; before the service is bound this changes nothing.
        onConnected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        G_LogHelper.d(TAG, "fragment.onAttach");
        Log.d(TAG,"fragment.onAttach");

        baseMusicMediaPlayerActivity = (G_BaseMusicMediaPlayerActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        G_LogHelper.d(TAG, "fragment.onDetach");
        Log.d(TAG,"fragment.onDetach");
    }

    @Override
    public void onStop() {
        super.onStop();
        G_LogHelper.d(TAG, "fragment.onStop");
        Log.d(TAG,"fragment.onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        G_LogHelper.d(TAG, "fragment.onDestroy");
        Log.d(TAG,"fragment.onDestroy");
    }

    public void onPlaybackStateChanged(PlayStateEnum state) {
        G_LogHelper.d(TAG, "onPlaybackStateChanged ",state);

        // The icon cannot be loaded without an activity context, so late callbacks are dropped.
        if (getActivity() == null) {
            G_LogHelper.w(TAG, "onPlaybackStateChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        // A null state leaves the icon as it is.
        if (state == null) {
            return;
        }
        // True means the play icon is shown. Only paused and stopped set it, so playing, none and
        // preparing all show pause.
        boolean enablePlay = false;
        switch (state) {
            case STATE_PAUSED:
            case STATE_STOPPED:
                enablePlay = true;
                break;
            // With no break, the error case falls through to the default after the long toast, so
            // an error also shows the pause icon.
            case STATE_ERROR:
                G_LogHelper.e(TAG,"error playbackstate: ","ERROR_STATE");
                Toast.makeText(getActivity(), "Play error,please restart app", Toast.LENGTH_LONG).show();
            case STATE_PREPARING:
            default:
                enablePlay = false;
        }

        if (enablePlay) {
            mPlayPause.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.g_ic_controls_play));
        } else {
            mPlayPause.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.g_ic_controls_pause));
        }
    }

    // 使用transportControls 方法来(初始化播放、暂停播放、停止播放)
    private void playMedia(){
        // The activity's own player is resumed before the session controller receives play. If no
        // controller has been set on the activity, only the first call takes effect.
        baseMusicMediaPlayerActivity.resumePlayer();

        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null){
            // 每个Media Controller 有了transportControls 就可以对Media播放状态进行控制
            mediaController.getTransportControls().play();
        }

    }

    private void pauseMedia(){
        // Same two-step order as playMedia: the activity's player first, then the session
        // controller if one exists.
        baseMusicMediaPlayerActivity.pausePlayer();

        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null){
            // 每个Media Controller 有了transportControls 就可以对Media播放状态进行控制
            mediaController.getTransportControls().pause();
        }

    }

    private void skipNextMedia(){
        baseMusicMediaPlayerActivity.skipNextMusic(G_PlayMode.QUEUE);
    }

    /**
     * Does nothing until onConnected has cached a song. The duration is multiplied by 1000, so
     * time is in thousandths of the duration's unit. For example, a duration of 200 gives a max of
     * 200000, and a time of 50000 fills a quarter of the bar.
     */
    public void setMusicProgress(int time){
        if (music != null) {
            mProgressBar.setMax(music.getDuration()*1000);
            mProgressBar.setProgress(time);
        }
    }

    public void onConnected() {
        // Safe to call before the service is bound; it simply does nothing until a binder exists.
        // It pushes the current song's progress and state into the views.
        if (baseMusicMediaPlayerActivity.getSimplePlayServiceBinder() != null) {
            // The song must be cached before setMusicProgress runs, because that method skips when
            // music is null.
            music = baseMusicMediaPlayerActivity.getSimplePlayServiceBinder().getService().getCurrentPlayingMusic();
            setMusicProgress(baseMusicMediaPlayerActivity.getSimplePlayServiceBinder().getService().getPlayingProgress());
            onPlaybackStateChanged(baseMusicMediaPlayerActivity.getSimplePlayServiceBinder().getService().getPlayState());
        }
    }
    /**
     * Null until onConnected finds a binder; only setMusicProgress reads it.
     */
    private Music music;
}
