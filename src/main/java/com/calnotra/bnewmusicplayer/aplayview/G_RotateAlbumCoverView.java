package com.calnotra.bnewmusicplayer.aplayview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 唱片视图：唱盘中间是专辑封面，播放时旋转；唱针在播放时压在唱盘上，暂停时抬起。
 */
public class G_RotateAlbumCoverView extends View {
    private static final float NEEDLE_PLAYING = 0f;
    private static final float NEEDLE_RESTING = -45f;

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final ValueAnimator coverAnimator = ValueAnimator.ofFloat(0f, 360f);

    private Bitmap cover;
    private float coverDegree;
    private float needleDegree = NEEDLE_RESTING;

    public G_RotateAlbumCoverView(Context context) {
        this(context, null);
    }

    public G_RotateAlbumCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        discPaint.setColor(0xFF1A1A1A);
        needlePaint.setColor(0xFF9E9E9E);
        // One turn every 20 s, forever; pause() and start() continue from the current angle.
        coverAnimator.setDuration(20000);
        coverAnimator.setRepeatCount(ValueAnimator.INFINITE);
        coverAnimator.setInterpolator(new LinearInterpolator());
        coverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverDegree = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /** 唱针立即放到播放或停止的位置 */
    public void initNeedle(boolean playing) {
        needleDegree = playing ? NEEDLE_PLAYING : NEEDLE_RESTING;
        invalidate();
    }

    public void setCoverBitmap(Bitmap bitmap) {
        cover = bitmap;
        invalidate();
    }

    /** 开始旋转 */
    public void start() {
        if (coverAnimator.isPaused()) {
            coverAnimator.resume();
        } else if (!coverAnimator.isStarted()) {
            coverAnimator.start();
        }
        initNeedle(true);
    }

    /** 停在当前角度 */
    public void pause() {
        coverAnimator.pause();
        initNeedle(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f + size * 0.08f;
        float discRadius = size * 0.38f;
        // 唱盘与封面一起旋转
        canvas.save();
        canvas.rotate(coverDegree, cx, cy);
        canvas.drawCircle(cx, cy, discRadius, discPaint);
        if (cover != null) {
            float r = discRadius * 0.65f;
            rect.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawBitmap(cover, null, rect, coverPaint);
        }
        canvas.restore();
        // 唱针：绕上方支点转动的竖条
        float px = cx + discRadius * 0.35f;
        float py = cy - discRadius - size * 0.06f;
        float half = size * 0.015f;
        canvas.save();
        canvas.rotate(needleDegree, px, py);
        canvas.drawRect(px - half, py, px + half, py + size * 0.3f, needlePaint);
        canvas.drawCircle(px, py, half * 2, needlePaint);
        canvas.restore();
    }
}
