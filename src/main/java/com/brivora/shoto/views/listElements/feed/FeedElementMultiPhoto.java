/*
 * Adds one loading progress bar to the photo card for covers of up to three images. After the
 * parent binds the cover view, each non-null cover image gets a listener that reports its loading
 * level. updateProgressBar stores the latest level per image in prog1 to prog3 and recomputes the
 * bar, which starts visible and is hidden when the computed value reaches 100. Layouts without a
 * progressBar skip all of this.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.loadingProgress.CustomProgressBar;
import com.brivora.shoto.views.images.BaseImageView;

public class FeedElementMultiPhoto extends FeedElementPhoto {

    ProgressBar progressBar;
    BaseImageView[] images;
    /**
     * Latest level reported by the first, second and third cover image; each report overwrites the
     * value rather than adding to it.
     */
    int prog1, prog2, prog3;

    protected FeedElementMultiPhoto(View view) {
        super(view);
    }

    public static FeedElementMultiPhoto init(Context context) {
        int resLayout = shouldLoadDemo() ? R.layout.list_item_feed_multi_photo_demo : R.layout.list_item_feed_multi_photo;
        return new FeedElementMultiPhoto(LayoutInflater.from(context).inflate(resLayout, null));
    }

    @Override
    protected void setupElements(View itemView) {
        // Must run first: getCoverView() returns the coverView bound by the parent, which
        // setImageLoadingListener needs.
        super.setupElements(itemView);
        progressBar = itemView.findViewById(R.id.progressBar);
        setImageLoadingListener();
    }



    public void setImageLoadingListener(){
        if(progressBar == null) return;
        progressBar.setVisibility(View.VISIBLE);
        BaseImageView image1 = getCoverView().getCoverViewImage1(), image2 = getCoverView().getCoverViewImage2(), image3 = getCoverView().getCoverViewImage3();
        // Kept so updateProgressBar can tell by reference which image reported. Entries are null
        // when the cover lacks that image.
        images = new BaseImageView[]{image1, image2,image3};
        if (null != image1) {
            image1.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int level) {
                    updateProgressBar(image1, level);
                }
            });
            image1.setImageLoaderProgress(true);
        }

        if (null != image2) {
            image2.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int level) {
                    updateProgressBar(image2, level);
                }
            });
            image2.setImageLoaderProgress(true);
        }

        if (null != image3) {
            image3.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int level) {
                    updateProgressBar(image3, level);
                }
            });
            image3.setImageLoaderProgress(true);
        }
    }

    private void updateProgressBar(BaseImageView image, int level){
        // Matches by reference; any image that is neither the first nor the second entry updates
        // prog3.
        if(image == images[0]){
            prog1 = level;
        }else if(image == images[1])
            prog2 = level;
        else
            prog3 = level;
        // Allows 100 per expected image. With an image count of 0 it uses all three array slots
        // (300); otherwise it uses the count capped at three, e.g. 2 images give 200 and 7 give
        // 300. This writes the totalProgress field declared in FeedElementPhoto.
        totalProgress = (getCoverView().getImageCount() == 0 ? images.length : Math.min(3, getCoverView().getImageCount())) * 100;
        int progress = (prog1+prog2+prog3)/totalProgress;
        progressBar.setProgress(progress);
        if(progress == 100) progressBar.setVisibility(View.GONE);
    }

}
