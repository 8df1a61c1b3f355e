package com.brivora.shoto.views.listElements;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical grid of square-ish cells (width / cellAspectRatio high) in which each item covers the
 * columns and rows its SpanInfo asks for. Items go in adapter order into the first free place,
 * scanning rows from the top and columns from the left, so smaller items fill the holes beside
 * bigger ones.
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

    public interface GridSpanLookup {
        SpanInfo getSpanInfo(int position);
    }

    public static class SpanInfo {
        public final int columnSpan;
        public final int rowSpan;

        public SpanInfo(int columnSpan, int rowSpan) {
            this.columnSpan = columnSpan;
            this.rowSpan = rowSpan;
        }
    }

    private final GridSpanLookup spanLookup;
    private final int columns;
    private final float cellAspectRatio;
    private final Rect decorInsets = new Rect();
    /**
     * Place of each item in cells: left column, top row, right column and bottom row (exclusive).
     */
    private List<Rect> cellRects;
    private int rowCount;
    private int cellWidth;
    private int cellHeight;
    private int scrollOffset;

    public SpannedGridLayoutManager(GridSpanLookup spanLookup, int columns, float cellAspectRatio) {
        this.spanLookup = spanLookup;
        this.columns = columns;
        this.cellAspectRatio = cellAspectRatio;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            cellRects = null;
            return;
        }
        cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
        cellHeight = (int) (cellWidth / cellAspectRatio);
        if (cellRects == null || cellRects.size() != itemCount) {
            placeItems(itemCount);
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
        fill(recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (cellRects == null) {
            return 0;
        }
        int newOffset = Math.max(0, Math.min(scrollOffset + dy, maxScroll()));
        int consumed = newOffset - scrollOffset;
        scrollOffset = newOffset;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (cellRects != null && position >= 0 && position < cellRects.size()) {
            scrollOffset = cellRects.get(position).top * cellHeight;
            requestLayout();
        }
    }

    /**
     * A new adapter or new data: the places are worked out again from the top.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        cellRects = null;
        scrollOffset = 0;
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        cellRects = null;
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        cellRects = null;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        cellRects = null;
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        cellRects = null;
    }

    private void placeItems(int itemCount) {
        cellRects = new ArrayList<>(itemCount);
        List<boolean[]> taken = new ArrayList<>();
        for (int position = 0; position < itemCount; position++) {
            SpanInfo span = spanLookup.getSpanInfo(position);
            int columnSpan = Math.max(1, Math.min(span.columnSpan, columns));
            int rowSpan = Math.max(1, span.rowSpan);
            Rect place = null;
            for (int row = 0; place == null; row++) {
                for (int column = 0; column + columnSpan <= columns && place == null; column++) {
                    if (isFree(taken, row, column, rowSpan, columnSpan)) {
                        place = new Rect(column, row, column + columnSpan, row + rowSpan);
                    }
                }
            }
            for (int row = place.top; row < place.bottom; row++) {
                while (taken.size() <= row) {
                    taken.add(new boolean[columns]);
                }
                for (int column = place.left; column < place.right; column++) {
                    taken.get(row)[column] = true;
                }
            }
            cellRects.add(place);
        }
        rowCount = taken.size();
    }

    private static boolean isFree(List<boolean[]> taken, int row, int column, int rowSpan, int columnSpan) {
        for (int r = row; r < row + rowSpan && r < taken.size(); r++) {
            for (int c = column; c < column + columnSpan; c++) {
                if (taken.get(r)[c]) {
                    return false;
                }
            }
        }
        return true;
    }

    private int maxScroll() {
        return Math.max(0, rowCount * cellHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    /**
     * Lays out the items that are at least partly inside the visible part of the grid.
     */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int visibleTop = scrollOffset;
        int visibleBottom = scrollOffset + getHeight() - getPaddingTop() - getPaddingBottom();
        for (int position = 0; position < cellRects.size(); position++) {
            Rect place = cellRects.get(position);
            int top = place.top * cellHeight;
            int bottom = place.bottom * cellHeight;
            if (bottom <= visibleTop || top >= visibleBottom) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            calculateItemDecorationsForChild(view, decorInsets);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int width = place.width() * cellWidth - decorInsets.left - decorInsets.right - params.leftMargin - params.rightMargin;
            int height = place.height() * cellHeight - decorInsets.top - decorInsets.bottom - params.topMargin - params.bottomMargin;
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, height), View.MeasureSpec.EXACTLY));
            int left = getPaddingLeft() + place.left * cellWidth;
            int layoutTop = getPaddingTop() + top - scrollOffset;
            layoutDecoratedWithMargins(view, left, layoutTop, left + place.width() * cellWidth, layoutTop + place.height() * cellHeight);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}
