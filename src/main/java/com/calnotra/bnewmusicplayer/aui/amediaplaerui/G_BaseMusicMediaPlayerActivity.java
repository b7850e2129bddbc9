/*
 * Base activity for the app's screens that share a bottom playback bar. It starts and binds a
 * background play service. Once bound, it registers itself as a playback listener, fills the bar
 * from the service's current song, progress and state, and then calls the subclass hook. Service
 * callbacks update the bar, and they are forwarded to the now-playing fragment when one exists.
 * Button clicks read the service's current state and send commands back through the binder.
 * Subclasses must call setContentView(int) with a layout that holds the bar's view ids, because
 * the views are looked up right after inflation.
 */
package com.calnotra.bnewmusicplayer.aui.amediaplaerui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotra.bnewmusicplayer.G_MainActivity;
import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService;
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService.PlayStateEnum;
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService.SimplePlayBinder;
import com.calnotra.bnewmusicplayer.GlideApp;
import com.calnotra.bnewmusicplayer.R;
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode;
import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.G_MediaPlayerPlayBack;
import com.calnotra.bnewmusicplayer.aplayview.G_NowPlayingFragment;
import com.calnotra.bnewmusicplayer.autil.G_LogHelper;
import com.calnotra.bnewmusicplayer.autil.G_StatusBarUtil;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;

/**
 * The activity implements G_MediaPlayerPlayBack so the service can call play, pause, onChange,
 * updateProgress and onBufferingUpdate on it after the connection registers it as a listener.
 */
public abstract class G_BaseMusicMediaPlayerActivity extends AppCompatActivity implements G_MediaPlayerPlayBack {

	private static final String TAG = G_LogHelper.makeLogTag(G_BaseMusicMediaPlayerActivity.class);
	protected ImageView mAlbumArt;
	/**
	 * This flag tracks whether the now-playing fragment is visible. onCreate sets it from a
	 * restored fragment, show and hide flip it, and onBackPressed and showPlayingFragment read it.
	 */
	protected boolean isPlayingFragmentShowed = false;
	private TextView mTitle;
	private TextView mSubtitle;
	private ProgressBar mProgressBar;
	private ImageButton mPlayPause;
	private ImageButton mNext;
	private ImageButton mPlayMode;
	private ImageButton mDownload;
	/**
	 * The binder stays null until onServiceConnected runs. pausePlayer, resumePlayer,
	 * skipNextMusic, startPlayMusicAndListLoop, showPlayingFragment and onChange use it without a
	 * null check, so they belong after the connection.
	 */
	private SimplePlayBinder simplePlayBinder;
	private boolean isConnectPlayService;
	private G_NowPlayingFragment playingFragment;
	private ConstraintLayout mControlsBarContainer;
	/**
	 * The album art source is chosen in setMediaMetadata, from either the online image URL or the
	 * local album path.
	 */
	private String mArtUrl;
	/**
	 * This holds the last song whose metadata was shown. setMusicProgress takes the progress bar
	 * maximum from its duration.
	 */
	private Music music;

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	/**
	 * The order matters here. The listener and the connected flag are set first, then onConnected
	 * fills the bar from the service, and only then does the subclass hook run, so the hook sees a
	 * populated bar.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			simplePlayBinder = (SimplePlayBinder) service;
			simplePlayBinder.getService().addMediaPlayBackListener(G_BaseMusicMediaPlayerActivity.this);
			isConnectPlayService = true;
			G_BaseMusicMediaPlayerActivity.this.onConnected();
			G_BaseMusicMediaPlayerActivity.this.onMediaControllerConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		G_LogHelper.d(TAG, "Activity onCreate");
		// A now-playing fragment restored by the system (e.g. after rotation) is taken up again.
		playingFragment = (G_NowPlayingFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		isPlayingFragmentShowed = playingFragment != null && !playingFragment.isHidden();
		// The service is started as well as bound, so it keeps running after onDestroy unbinds
		// this activity.
		if (simplePlayBinder == null) {
			startSimpleBackgroundPlayService();
		}
		G_StatusBarUtil.transparencyBar(this);
	}

	//重写setContentView,在此处设置ControlBarView便于各子Activity的调用
	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		// The bar views can only be found after the layout is inflated, which is why the lookup
		// follows super.
		super.setContentView(layoutResID);
		setControlsBarView();
	}

	//各子类将播放底栏拼接至主布局
	public void setControlsBarView() {
		mControlsBarContainer = findViewById(R.id.play_controls_bar_container);
		mControlsBarContainer.setOnClickListener(mButtonListener);
		mPlayPause = findViewById(R.id.play_pause);
		mPlayPause.setEnabled(true);
		mPlayPause.setOnClickListener(mButtonListener);
		mNext = findViewById(R.id.skip_next);
		mNext.setEnabled(true);
		mNext.setOnClickListener(mButtonListener);
		mTitle = findViewById(R.id.song_name);
		mSubtitle = findViewById(R.id.artist);
		mAlbumArt = findViewById(R.id.album_art);
		mProgressBar = findViewById(R.id.progressBar);
		mPlayMode = findViewById(R.id.ib_play_mode);
		mPlayMode.setEnabled(true);
		mPlayMode.setOnClickListener(mButtonListener);
		//设置下载按钮可用本地播放界面不可用
		mDownload = findViewById(R.id.ib_download);
		mDownload.setEnabled(true);
		mDownload.setOnClickListener(mButtonListener);
		// The download button is hidden in every subclass except G_MainActivity.
		if (!(this instanceof G_MainActivity)) {
			mDownload.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		G_LogHelper.d(TAG, "Activity onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		G_LogHelper.d(TAG, "Activity onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		G_LogHelper.d(TAG, "Activity onDestroy");
		// The listener is removed before unbinding so the service stops calling into this
		// destroyed activity. unbindService relies on the bind made in onCreate.
		if (simplePlayBinder != null) {
			simplePlayBinder.getService().removePlayBackListener(this);
			isConnectPlayService = false;
		}
		unbindService(playServiceConnection);
	}

	/**
	 * 开启播放服务
	 */
	private void startSimpleBackgroundPlayService() {
		Intent intent = new Intent(this, G_SimpleBackgroundPlayService.class);
		startService(intent);
		bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 播放指定位置并进行列表循环
	 */
	private void startPlayMusicAndListLoop(int position) {
		// The position is an index into the service's play list, and playback continues through
		// the list from there.
		simplePlayBinder.getService().playMusicList(position);
	}

	/**
	 * 在主线程更新底栏的歌曲信息，暂停状态下同步进度
	 */
	public void onPlay(Music music) {
		if (music == null) {
			return;
		}
		// The update is posted to the main looper so the views are changed on the UI thread
		// whichever thread the callback came from. The progress is set here only while paused.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				G_BaseMusicMediaPlayerActivity.this.setMediaMetadata(music);
				if (simplePlayBinder != null && simplePlayBinder.getService().getPlayState().equals(PlayStateEnum.STATE_PAUSED)) {
					G_BaseMusicMediaPlayerActivity.this.setMusicProgress(simplePlayBinder.getService().getPlayingProgress());
				}
			}
		});
	}

	public void pausePlayer() {
		simplePlayBinder.getService().pausePlayer();
	}

	public void resumePlayer() {
		simplePlayBinder.getService().resumePlayer();
	}

	public void skipNextMusic(G_PlayMode playMode) {
		simplePlayBinder.getService().skipNextMusic(playMode);
	}

	public SimplePlayBinder getSimplePlayServiceBinder() {
		return simplePlayBinder;
	}

	/**
	 * 显示下拉界面
	 */
	protected void showPlayingFragment() {
		// The fragment opens only when the service has a current song and it is not already shown.
		// While it is visible, the screen is kept on.
		if (simplePlayBinder.getService().getCurrentPlayingMusic() != null && !isPlayingFragmentShowed) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.g_fragment_slide_up, 0);
			// The fragment is created once over android.R.id.content (or restored with the
			// activity); later calls just show the hidden instance.
			if (playingFragment == null) {
				playingFragment = new G_NowPlayingFragment();
				fragmentTransaction.replace(android.R.id.content, playingFragment);
			} else
				fragmentTransaction.show(playingFragment);
			fragmentTransaction.commitAllowingStateLoss();
			isPlayingFragmentShowed = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * 隐藏下拉播放界面
	 */
	protected void hidePlayingFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(0, R.anim.g_fragment_slide_down);
		// This requires playingFragment to be non-null. onBackPressed checks that before it calls
		// this method.
		fragmentTransaction.hide(playingFragment);
		fragmentTransaction.commitAllowingStateLoss();
		isPlayingFragmentShowed = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * UI处理播放状态变化，播放按钮
	 */
	public void onPlaybackStateChanged(PlayStateEnum playState) {
		G_LogHelper.d(TAG, "onPlaybackStateChanged ", playState);
		// Null input leaves the icon unchanged. For example, PAUSED or STOPPED shows the play icon
		// and PLAYING or PREPARING shows the pause icon. ERROR shows a toast and leaves enablePlay
		// false, so the pause icon is shown.
		if (playState != null && playState != PlayStateEnum.STATE_NONE) {
			boolean enablePlay = false;
			switch (playState) {
				case STATE_PAUSED:
				case STATE_STOPPED:
				case STATE_NONE:
					enablePlay = true;
					break;
				case STATE_PLAYING:
				case STATE_PREPARING:
					enablePlay = false;
					break;
				case STATE_ERROR:
					G_LogHelper.e(TAG, "error playbackstate: ", "ERROR_STATE");
					Toast.makeText(this, "Play error,please restart app", Toast.LENGTH_LONG).show();
					break;
			}
			if (enablePlay) {
				this.mPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.g_ic_controls_play));
			} else {
				this.mPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.g_ic_controls_pause));
			}
		}
	}

	/**
	 * 设置播放媒体信息
	 */
	public void setMediaMetadata(Music music) {
		if (music == null) {
			return;
		}
		mTitle.setText(music.getSongName());
		mSubtitle.setText(music.getSingerName());
		// A song with no type is treated as local, and the type is written back into the Music
		// object.
		if (music.getType() == null) {
			music.setType(Music.Type.LOCAL);
		}
		switch (music.getType()) {
			case ONLINE:
				mArtUrl = music.getImageUrl();
				break;
			case LOCAL:
				mArtUrl = music.getAlbumLocalPath();
				break;
		}
		// Any exception from setting up the Glide request is rethrown as a NullPointerException.
		// In that case this.music keeps the previous song.
		try {
			GlideApp.with(getApplicationContext())
					.load(mArtUrl)
					.placeholder(R.drawable.g_ic_music_default_cover)
					.into(mAlbumArt);
			this.music = music;
		} catch (Exception e) {
			throw new NullPointerException("Glide Error Because： " + getClass().getSimpleName() + " is Destroyed");
		}
	}

	public void setMusicProgress(int currentDuration) {
		if (music != null) {
			//更新进度条
			mProgressBar.setMax(music.getDuration() * 1000);
			mProgressBar.setProgress(currentDuration);
		}
	}

	/**
	 * 设置播放底部控制器Bar进度图片并更新进度情况
	 */
	public void onConnected() {
		if (simplePlayBinder != null) {
			setMediaMetadata(simplePlayBinder.getService().getCurrentPlayingMusic());
			setMusicProgress(simplePlayBinder.getService().getPlayingProgress());
			Log.e(TAG, "onConnected" + this);
			onPlaybackStateChanged(simplePlayBinder.getService().getPlayState());
			// Besides refreshing the bar, this publishes the service instance on
			// G_MyApplication.Companion so code outside this activity can reach it.
			G_MyApplication.Companion.setSimpleBackgroundPlayService(simplePlayBinder.getService());
		}
	}

	//底部播放条与播放服务连接的通用回调
	protected void onMediaControllerConnected() {

	}

	/**
	 * 判断是否已连接播放服务
	 */
	public boolean isConnected() {
		return isConnectPlayService;
	}

	/**
	 * With no current song, a toast is shown instead of starting playback. Either way the icon
	 * switches to pause. An IllegalStateException from the service is logged and swallowed.
	 */
	public void start(Music currentMusic, int currentIndex) {
		try {
			if (currentMusic != null) {
				startPlayMusicAndListLoop(currentIndex);
			} else {
				G_ToastUtils.playingSongError(this);
			}
			onPlaybackStateChanged(PlayStateEnum.STATE_PLAYING);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			G_LogHelper.e(TAG, e);
		}
	}

	@Override
	public void play() {
		// The bar icon is updated first, and then the now-playing fragment is told that the player
		// resumed, if the fragment exists.
		onPlaybackStateChanged(PlayStateEnum.STATE_PLAYING);
		if (playingFragment != null) {
			playingFragment.onPlayerResume();
		}
	}

	@Override
	public void pause() {
		// This mirrors play, except it shows the play icon and tells the fragment that the player
		// paused.
		onPlaybackStateChanged(PlayStateEnum.STATE_PAUSED);
		if (playingFragment != null) {
			playingFragment.onPlayerPause();
		}
	}

	@Override
	public void onChange(Music music) {
		this.onPlay(music);
		if (playingFragment != null) {
			playingFragment.onChange(music);
		}
		// onPlay posts its metadata update, but the play state is read from the service at once,
		// so the icon can change before the title does.
		onPlaybackStateChanged(simplePlayBinder.getService().getPlayState());
	}

	@Override
	public void updateProgress(int progress) {
		// mProgressBar is null until setContentView has run setControlsBarView, so early progress
		// callbacks only reach the fragment.
		if (mProgressBar != null) {
			setMusicProgress(progress);
		}

		if (playingFragment != null) {
			playingFragment.updateProgress(progress);
		}
	}


	@Override
	public void onBufferingUpdate(int progress) {
		if (playingFragment != null) {
			playingFragment.onBufferingUpdate(progress);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the now-playing fragment. Otherwise only non-main activities pass back
		// to super, so in G_MainActivity back does nothing once the fragment is hidden.
		if (playingFragment != null && isPlayingFragmentShowed) {
			hidePlayingFragment();
		} else {
			if (!(this instanceof G_MainActivity))
				super.onBackPressed();
		}
	}

	/**
	 * 实现各子activity的播放按钮点击事件
	 */
	private final View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Before the service is connected, every click only shows a toast.
			if (!isConnected() || getSimplePlayServiceBinder() == null) {
				G_ToastUtils.commonToast(v.getContext(), "Encountered some problems，please change song or feedback");
				return;
			}
			PlayStateEnum stateEnum = getSimplePlayServiceBinder().getService().getPlayState();
			G_LogHelper.d(TAG, "Button pressed, in state " + stateEnum);
			switch (v.getId()) {
				case R.id.play_pause:
					G_LogHelper.d(TAG, "Play button pressed, in state " + stateEnum);
					// The toggle follows the service's state rather than the icon. ERROR matches
					// neither branch, so the button does nothing in that state.
					if (stateEnum == PlayStateEnum.STATE_PAUSED ||
							stateEnum == PlayStateEnum.STATE_STOPPED ||
							stateEnum == PlayStateEnum.STATE_NONE) {
						G_BaseMusicMediaPlayerActivity.this.resumePlayer();
					} else if (stateEnum == PlayStateEnum.STATE_PLAYING ||
							stateEnum == PlayStateEnum.STATE_PREPARING) {
						G_BaseMusicMediaPlayerActivity.this.pausePlayer();
					}
					break;
				case R.id.skip_next:
					// The play mode is read from G_MyApplication, so it is the mode the play-mode
					// button last stored.
					G_BaseMusicMediaPlayerActivity.this.skipNextMusic(G_MyApplication.Companion.getPlayMode());
					break;
				case R.id.play_controls_bar_container:
					G_BaseMusicMediaPlayerActivity.this.showPlayingFragment();
					break;
				case R.id.ib_play_mode:
					G_PlayMode mode = G_MyApplication.Companion.getPlayMode();
					// The mode cycles QUEUE to SINGLE to RANDOM and back to QUEUE, and the icon
					// shows the new mode. Any other value resets to QUEUE. The bar's icon is only
					// changed here, so it does not show the stored mode before the first click.
					switch (mode) {
						case QUEUE:
							mPlayMode.setImageResource(R.drawable.g_ic_control_bar_play_mode_single);
							G_MyApplication.Companion.setPlayMode(G_PlayMode.SINGLE);
							break;
						case SINGLE:
							mPlayMode.setImageResource(R.drawable.g_ic_control_bar_play_mode_random);
							G_MyApplication.Companion.setPlayMode(G_PlayMode.RANDOM);
							break;
						case RANDOM:
							mPlayMode.setImageResource(R.drawable.g_ic_control_bar_play_mode_queue);
							G_MyApplication.Companion.setPlayMode(G_PlayMode.QUEUE);
							break;
						default:
							mPlayMode.setImageResource(R.drawable.g_ic_control_bar_play_mode_queue);
							G_MyApplication.Companion.setPlayMode(G_PlayMode.QUEUE);
							break;
					}
					break;
				case R.id.ib_download:
					// Downloading needs a current song in the service. Otherwise a toast is shown
					// and the download hook is not called.
					if (G_BaseMusicMediaPlayerActivity.this.getSimplePlayServiceBinder().getService().getCurrentPlayingMusic() == null) {
						G_ToastUtils.commonToast(G_BaseMusicMediaPlayerActivity.this, "No songs are playing");
						return;
					}
					G_BaseMusicMediaPlayerActivity.this.downloadCurrentMusic();
					break;
			}
		}
	};

	//下载按钮在本地播放界面不可用
	protected void downloadCurrentMusic() {

	}

}
