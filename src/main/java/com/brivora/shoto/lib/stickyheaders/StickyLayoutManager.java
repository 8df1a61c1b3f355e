package com.brivora.shoto.lib.stickyheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeader;
import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeaderHandler;

import java.util.List;

/**
 * Vertical list that keeps the header of the section at the top pinned over the items, until the
 * next header pushes it out.
 */
public class StickyLayoutManager extends LinearLayoutManager {
    private final StickyHeaderHandler headerHandler;
    private final StickyHeaderDecoration decoration = new StickyHeaderDecoration();
    private int headerElevation = 0;

    public StickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        super(context);
        this.headerHandler = headerHandler;
    }

    /**
     * Casts a shadow of this many dp under the pinned header.
     */
    public void elevateHeaders(int dp) {
        headerElevation = dp;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(decoration);
    }

    /**
     * Where the pinned header sits: below the list's top padding.
     */
    protected int getHeaderTop(RecyclerView parent) {
        return parent.getPaddingTop();
    }

    private class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
        private final Paint shadowPaint = new Paint();
        private RecyclerView.ViewHolder holder;

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            List<?> data = headerHandler.getAdapterData();
            RecyclerView.Adapter adapter = parent.getAdapter();
            int first = findFirstVisibleItemPosition();
            if (data == null || adapter == null || first == RecyclerView.NO_POSITION) {
                return;
            }
            int headerPosition = -1;
            for (int i = Math.min(first, data.size() - 1); i >= 0; i--) {
                if (data.get(i) instanceof StickyHeader) {
                    headerPosition = i;
                    break;
                }
            }
            int headerTop = getHeaderTop(parent);
            View inList = headerPosition >= 0 ? findViewByPosition(headerPosition) : null;
            if (headerPosition < 0 || (inList != null && getDecoratedTop(inList) >= headerTop)) {
                return;
            }

            View header = bindHeader(parent, adapter, headerPosition);
            int top = headerTop;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int position = getPosition(child);
                if (position > headerPosition && position < data.size() && data.get(position) instanceof StickyHeader) {
                    top = Math.min(top, getDecoratedTop(child) - header.getHeight());
                    break;
                }
            }

            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            if (headerElevation > 0) {
                float shadow = headerElevation * parent.getResources().getDisplayMetrics().density;
                shadowPaint.setShader(new LinearGradient(0, header.getHeight(), 0, header.getHeight() + shadow,
                        0x33000000, 0x00000000, Shader.TileMode.CLAMP));
                canvas.drawRect(0, header.getHeight(), header.getWidth(), header.getHeight() + shadow, shadowPaint);
            }
            canvas.restore();
        }

        @SuppressWarnings("unchecked")
        private View bindHeader(RecyclerView parent, RecyclerView.Adapter adapter, int position) {
            int viewType = adapter.getItemViewType(position);
            if (holder == null || holder.getItemViewType() != viewType) {
                holder = adapter.createViewHolder(parent, viewType);
            }
            adapter.bindViewHolder(holder, position);

            View view = holder.itemView;
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int heightSpec = params != null && params.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            return view;
        }
    }
}
