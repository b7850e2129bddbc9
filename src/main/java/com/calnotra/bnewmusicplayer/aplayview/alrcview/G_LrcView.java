package com.calnotra.bnewmusicplayer.aplayview.alrcview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词视图：读取 .lrc 文件，按播放时间高亮并居中当前行。没有歌词时显示提示文字（label）。
 * The content description always equals the main line shown: the current lyric line (empty
 * before the first one), or the label when there are no lyrics.
 */
public class G_LrcView extends View {
    /** [mm:ss], [mm:ss.xx] or [mm:ss.xxx] */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d{1,3}))?]");

    private static class Line {
        final long time;
        final String text;

        Line(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    private final List<Line> lines = new ArrayList<>();
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineHeight;
    private String label = "No lyrics";
    /** 当前行下标，-1 表示还没到第一行 */
    private int current = -1;

    public G_LrcView(Context context) {
        this(context, null);
    }

    public G_LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        normalPaint.setTextSize(textSize);
        normalPaint.setTextAlign(Paint.Align.CENTER);
        normalPaint.setColor(0xB3FFFFFF);
        currentPaint.setTextSize(textSize);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setColor(0xFF4FC3F7);
        lineHeight = textSize * 1.8f;
        setContentDescription(label);
    }

    /** 读取歌词文件；文件不存在或为空即没有歌词 */
    public void loadLrc(File file) {
        lines.clear();
        current = -1;
        if (file.isFile()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    parseLine(line.replace("\uFEFF", ""));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stable sort: lines with the same time keep their file order.
        Collections.sort(lines, new Comparator<Line>() {
            @Override
            public int compare(Line a, Line b) {
                return Long.compare(a.time, b.time);
            }
        });
        showMainLine();
    }

    /** One entry per leading time tag; lines with only other tags ([ar:...]) give none. */
    private void parseLine(String line) {
        Matcher m = TIME_TAG.matcher(line);
        List<Long> times = new ArrayList<>();
        int end = 0;
        while (m.find() && m.start() == end) {
            long millis = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
            String fraction = m.group(3);
            if (fraction != null) {
                // ".5" is 500 ms, ".50" is 500 ms, ".500" is 500 ms
                millis += Long.parseLong(fraction) * (long) Math.pow(10, 3 - fraction.length());
            }
            times.add(millis);
            end = m.end();
        }
        String text = line.substring(end).trim();
        for (long time : times) {
            lines.add(new Line(time, text));
        }
    }

    public boolean hasLrc() {
        return !lines.isEmpty();
    }

    /** 选中最后一个时间 <= millis 的行 */
    public void updateTime(long millis) {
        int index = -1;
        while (index + 1 < lines.size() && lines.get(index + 1).time <= millis) {
            index++;
        }
        if (index != current) {
            current = index;
            showMainLine();
        }
    }

    /** 没有歌词时显示的文字，如 "Searching lyrics"、"No lyrics" */
    public void setLabel(String label) {
        this.label = label;
        showMainLine();
    }

    private void showMainLine() {
        if (!hasLrc()) {
            setContentDescription(label);
        } else {
            setContentDescription(current >= 0 ? lines.get(current).text : "");
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        Paint.FontMetrics fm = normalPaint.getFontMetrics();
        float centerBaseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2;
        if (!hasLrc()) {
            canvas.drawText(label == null ? "" : label, cx, centerBaseline, normalPaint);
            return;
        }
        // 当前行在中间，其余行上下排开；还没到第一行时第一行在中间但不高亮
        int center = Math.max(current, 0);
        for (int i = 0; i < lines.size(); i++) {
            float y = centerBaseline + (i - center) * lineHeight;
            if (y < -lineHeight || y > getHeight() + lineHeight) {
                continue;
            }
            canvas.drawText(lines.get(i).text, cx, y, i == current ? currentPaint : normalPaint);
        }
    }
}
