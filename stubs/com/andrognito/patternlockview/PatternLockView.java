// Stand-in for the PatternLockView library (com.andrognito.patternlockview), which no registry serves.
// A 3x3 dot grid: a finger drawn across the dots builds the pattern, reported to the listeners.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /** View modes: the colour the drawn pattern is shown in. */
    public static class PatternViewMode {
        public static final int CORRECT = 0;
        public static final int WRONG = 2;
    }

    /** One dot of the grid; equal dots are the same instance. */
    public static class Dot {
        private final int row, column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    static final int DOT_COUNT = 3;

    private final Dot[][] dots = new Dot[DOT_COUNT][DOT_COUNT];
    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewMode = PatternViewMode.CORRECT;
    private float touchX = -1, touchY = -1;
    private boolean drawing;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int r = 0; r < DOT_COUNT; r++)
            for (int c = 0; c < DOT_COUNT; c++)
                dots[r][c] = new Dot(r, c);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public List<Dot> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        viewMode = PatternViewMode.CORRECT;
        drawing = false;
        invalidate();
        for (PatternLockViewListener l : listeners) l.onCleared();
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        invalidate();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOT_COUNT;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) DOT_COUNT;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The dot whose hit circle (70% of a cell) holds the point, or null. */
    private Dot dotAt(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int r = 0; r < DOT_COUNT; r++)
            for (int c = 0; c < DOT_COUNT; c++) {
                float dx = x - centerX(c), dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) return dots[r][c];
            }
        return null;
    }

    private boolean addDot(Dot dot) {
        if (dot == null || pattern.contains(dot)) return false;
        pattern.add(dot);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = PatternViewMode.CORRECT;
                drawing = true;
                for (PatternLockViewListener l : listeners) l.onStarted();
                if (addDot(dotAt(touchX, touchY)))
                    for (PatternLockViewListener l : listeners) l.onProgress(getPattern());
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing && addDot(dotAt(touchX, touchY)))
                    for (PatternLockViewListener l : listeners) l.onProgress(getPattern());
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (pattern.isEmpty()) {
                    for (PatternLockViewListener l : listeners) l.onCleared();
                } else {
                    for (PatternLockViewListener l : listeners) l.onComplete(getPattern());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = viewMode == PatternViewMode.WRONG ? Color.rgb(0xF4, 0x43, 0x36) : Color.WHITE;
        pathPaint.setColor(color);
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), pathPaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, pathPaint);
        }
        float small = Math.min(cellWidth(), cellHeight()) * 0.08f;
        for (int r = 0; r < DOT_COUNT; r++)
            for (int c = 0; c < DOT_COUNT; c++) {
                boolean on = pattern.contains(dots[r][c]);
                dotPaint.setColor(on ? color : Color.argb(0xB0, 0xFF, 0xFF, 0xFF));
                canvas.drawCircle(centerX(c), centerY(r), on ? small * 1.6f : small, dotPaint);
            }
    }
}
