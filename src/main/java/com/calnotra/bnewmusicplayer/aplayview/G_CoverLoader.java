package com.calnotra.bnewmusicplayer.aplayview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calnotra.bnewmusicplayer.R;
import com.calnotra.bnewmusicplayer.model.Music;

import java.io.File;

/**
 * 专辑封面加载：圆形封面与模糊背景。在线歌曲的网络封面由 Glide 在后台加载，结果交给监听者。
 */
public class G_CoverLoader {

    /** 网络封面加载完成（主线程回调） */
    public interface loadCoverListener {
        void loadCoverFromUrl(Bitmap cover);
    }

    private static final G_CoverLoader INSTANCE = new G_CoverLoader();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private loadCoverListener listener;
    /** Only the latest requested url is delivered, so a slow image of an older song is dropped. */
    private String pendingUrl;

    public static G_CoverLoader getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLoadCoverListener(loadCoverListener listener) {
        this.listener = listener;
    }

    /** 圆形封面；在线歌曲同时开始加载网络封面 */
    public Bitmap loadRound(Music music) {
        pendingUrl = null;
        if (music.getType() == Music.Type.ONLINE && !TextUtils.isEmpty(music.getImageUrl())) {
            loadFromUrl(music.getImageUrl());
        }
        return createCover(loadSource(music));
    }

    /** 模糊背景 */
    public Bitmap loadBlur(Music music) {
        return creteBlurBg(loadSource(music));
    }

    /** Crops the centre square of the bitmap into a circle. */
    public Bitmap createCover(Bitmap src) {
        if (src == null) {
            return null;
        }
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    /** Blurs by scaling down to a tiny bitmap and back up with filtering. */
    public Bitmap creteBlurBg(Bitmap src) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, w / 16), Math.max(1, h / 16), true);
        return Bitmap.createScaledBitmap(small, w, h, true);
    }

    /** 本地专辑图，没有则用默认封面 */
    private Bitmap loadSource(Music music) {
        String path = music.getAlbumLocalPath();
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.g_ic_music_default_cover);
    }

    /** Glide requests must start on the main thread; its callback also arrives there. */
    private void loadFromUrl(final String url) {
        pendingUrl = url;
        Runnable request = new Runnable() {
            @Override
            public void run() {
                Glide.with(context).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (url.equals(pendingUrl) && listener != null) {
                            listener.loadCoverFromUrl(resource);
                        }
                    }
                });
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            request.run();
        } else {
            mainHandler.post(request);
        }
    }
}
