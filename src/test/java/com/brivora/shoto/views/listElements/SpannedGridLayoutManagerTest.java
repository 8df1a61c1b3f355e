package com.brivora.shoto.views.listElements;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpannedGridLayoutManagerTest {

    @Test
    public void placesItemsByTheirSpans() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        // as the album folder card: a 2x2 cover, then 1x1 cells, 4 columns of square cells
        list.setLayoutManager(new SpannedGridLayoutManager(position -> position == 0
                ? new SpannedGridLayoutManager.SpanInfo(2, 2)
                : new SpannedGridLayoutManager.SpanInfo(1, 1), 4, 1f));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });

        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);

        int[][] expected = {{0, 0, 200, 200}, {200, 0, 100, 100}, {300, 0, 100, 100},
                {200, 100, 100, 100}, {300, 100, 100, 100}, {0, 200, 100, 100}};
        assertEquals(expected.length, list.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            View child = list.getLayoutManager().findViewByPosition(i);
            assertEquals("left of " + i, expected[i][0], child.getLeft());
            assertEquals("top of " + i, expected[i][1], child.getTop());
            assertEquals("width of " + i, expected[i][2], child.getWidth());
            assertEquals("height of " + i, expected[i][3], child.getHeight());
        }
    }
}
