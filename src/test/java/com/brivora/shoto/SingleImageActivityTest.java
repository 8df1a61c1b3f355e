package com.brivora.shoto;

import android.content.Intent;
import android.os.Looper;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.models.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SingleImageActivityTest {

    private static void storePhoto(String photoId, String startedAt) {
        Photo photo = new Photo();
        photo.photoId = photoId;
        photo.startedAt = startedAt;
        photo.save();
    }

    @Test
    public void opensAtTheTappedPhotoInTheGridsOrder() throws Exception {
        storePhoto("p1", "2024-01-01T10:00:00.000Z");
        storePhoto("p2", "2024-01-03T10:00:00.000Z");
        storePhoto("p3", "2024-01-02T10:00:00.000Z");
        // A section opened before left its list where callers hand lists to the viewer.
        GlobalCache.getInstance().setSingleImageViewAssets(Collections.singletonList(Photo.searchById("p3")));

        // The intent a photo grid (PhotosGridAdapter) builds when its third cell is tapped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.currentPosition.value(), 2)
                .putExtra(States.extras.photoIds.value(), new String[]{"p2", "p3", "p1"})
                .putExtra(States.extras.videoIds.value(), new String[]{})
                .putExtra(States.extras.currentPhotoId.value(), "p1")
                .putExtra(States.extras.reverse.value(), true);
        SingleImageActivity activity = Robolectric.buildActivity(SingleImageActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && activity.adapter.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, activity.adapter.getCount());
        assertEquals("p2", activity.assets.get(0).getAssetId());
        assertEquals("p1", activity.getCurrentAsset().getAssetId());
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void leavesAnotherScreensListWhereItIs() throws Exception {
        storePhoto("p1", "2024-01-01T10:00:00.000Z");
        storePhoto("p2", "2024-01-02T10:00:00.000Z");
        // A section's full view keeps its list where callers hand lists to the viewer, and reads it again when rebuilt.
        List<AssetInterface> section = Collections.singletonList(Photo.searchById("p2"));
        GlobalCache.getInstance().setSingleImageViewAssets(section);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.photoIds.value(), new String[]{"p1"})
                .putExtra(States.extras.currentPhotoId.value(), "p1");
        SingleImageActivity activity = Robolectric.buildActivity(SingleImageActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && activity.adapter.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("p1", activity.getCurrentAsset().getAssetId());
        assertSame(section, GlobalCache.getInstance().getSingleImageViewAssets());
    }
}
