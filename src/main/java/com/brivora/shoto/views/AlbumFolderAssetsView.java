/*
 * Renders an album folder preview as five rounded thumbnail slots, one large and four small,
 * filled from the head of an asset list. Construction inflates the layout, sizes this view and
 * clears every slot. setAssets then loads up to five assets in list order and marks videos with an
 * icon. When the total is above five it calls setRemainingPhotosView on the last slot, and slots
 * without an asset get a placeholder drawable.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TextVideoView;

import java.util.List;

public class AlbumFolderAssetsView extends RelativeLayout {

    /**
     * Slot order matches list order: bigImage takes index 0, and image1 to image4 take indexes 1
     * to 4.
     */
    TextVideoView  bigImage,image1,image2,image3,image4;

    ViewGroup rootLayout;

    /**
     * The list and total come from the last setAssets call; totalAssets is passed separately from
     * the list, and only the first five list entries are drawn.
     */
    List<AssetInterface> assets;

    int totalAssets;

    public AlbumFolderAssetsView(Context context) {
        super(context);
        init(context);
    }

    public AlbumFolderAssetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context){
        // With attachToRoot true, inflate returns the root passed in, so rootLayout is this view
        // itself and setupPhotosView sizes the whole folder tile.
        rootLayout = (ViewGroup) LayoutInflater.from(context).inflate(getLayout(), this, true);

        bigImage = findViewById(R.id.bigImage);

        image1 = findViewById(R.id.image1);
        image2 = findViewById(R.id.image2);
        image3 = findViewById(R.id.image3);
        image4 = findViewById(R.id.image4);

        // Must follow the findViewById calls, because setupPhotosView sets corner radii on every
        // slot.
        setupPhotosView();

        resetElement();
    }

    public void setupPhotosView(){
        int sidePadding = Util.dpToPx(45);
        // Integer math: with a screen width of 1080, dpToPx(45)=135 and dpToPx(10)=30, this gives
        // 945/2 = 472, then 472/2 = 236, then 236 - 30 = 206.
        int itemSize = (Util.deviceDimensions().x - sidePadding)/2/2 - Util.dpToPx(10);

        LayoutParams params = (LayoutParams) rootLayout.getLayoutParams();
        // A new MATCH_PARENT by itemSize params object is made only when none are attached; the
        // height is forced to itemSize in both cases.
        if (params == null){
            params = new LayoutParams(LayoutParams.MATCH_PARENT,itemSize);
        }
        params.height = itemSize;
        rootLayout.setLayoutParams(params);
        bigImage.setCornerRadius(2.5f);
        image1.setCornerRadius(2.5f);
        image2.setCornerRadius(2.5f);
        image3.setCornerRadius(2.5f);
        image4.setCornerRadius(2.5f);
    }

    /**
     * Clears each slot's image and video icon; always returns true.
     */
    public Boolean resetElement() {
        bigImage.clearView();
        bigImage.hideVideoIcon();
        image1.clearView();
        image1.hideVideoIcon();
        image2.clearView();
        image2.hideVideoIcon();
        image3.clearView();
        image3.hideVideoIcon();
        image4.clearView();
        image4.hideVideoIcon();
        return true;
    }

    public void setAssets(List<AssetInterface> assets, int totalAssets){
        AssetInterface asset;
        this.assets = assets;
        this.totalAssets = totalAssets;

        // Icons are hidden first so a slot that showed a video and now gets a photo or placeholder
        // loses its icon; images are not cleared here, and each slot is overwritten below.
        bigImage.hideVideoIcon();
        image1.hideVideoIcon();
        image2.hideVideoIcon();
        image3.hideVideoIcon();
        image4.hideVideoIcon();

        // A null or empty list shows the placeholder drawable in every slot.
        if (assets!=null && !assets.isEmpty()){
            if (assets.size() > 0){
                asset = assets.get(0);
                bigImage.loadAsset(asset, BaseImageView.size.thumbnail);
                if (asset instanceof Video){
                    bigImage.showVideoIcon();
                }
            }else{
                bigImage.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            }

            // Each later slot needs a list longer than its index, so a three-item list fills
            // bigImage, image1 and image2 and puts placeholders in image3 and image4.
            if (assets.size() > 1){
                asset = assets.get(1);
                image1.loadAsset(asset, BaseImageView.size.thumbnail);
                if (asset instanceof Video){
                    image1.showVideoIcon();
                }
            }else{
                image1.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            }

            if (assets.size() > 2){
                asset = assets.get(2);
                image2.loadAsset(asset, BaseImageView.size.thumbnail);
                if (asset instanceof Video){
                    image2.showVideoIcon();
                }
            }else{
                image2.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            }

            if (assets.size() > 3){
                asset = assets.get(3);
                image3.loadAsset(asset, BaseImageView.size.thumbnail);
                if (asset instanceof Video){
                    image3.showVideoIcon();
                }
            }else{
                image3.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            }

            if (assets.size() > 4){
                asset = assets.get(4);
                image4.loadAsset(asset, BaseImageView.size.thumbnail);
                if (asset instanceof Video){
                    image4.showVideoIcon();
                }
            }else{
                image4.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            }

            // The remaining count is totalAssets - 4, so 10 total assets shows 6 on image4.
            if (totalAssets>5){
                image4.setTextSize(12);
                image4.setRemainingPhotosView(totalAssets-4);
            }
        }else{
            bigImage.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            image1.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            image2.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            image3.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
            image4.loadPhotoFromResource(R.drawable.shoto_gallery_image_placeholder);
        }
    }

    /**
     * Subclasses can override this to inflate another layout; init calls it during construction,
     * so an override must not depend on subclass fields.
     */
    protected int getLayout() {
        return R.layout.view_album_folder_assets;
    }
}
