package com.brivora.shoto.lib.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.models.Video;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads hidden (encrypted) assets through Glide: the registered map gives each asset id its
 * encrypted file, which is decrypted while it is read. Decrypted images are never cached on disk.
 */
public class GlideUtils {
    private static final int THUMB_SIZE = 300;
    private static GlideUtils instance;

    private Map<String, AssetInterface> assetIdToPath = new HashMap<>();
    private boolean moduleRegistered = false;

    public static synchronized GlideUtils getInstance() {
        if (instance == null) {
            instance = new GlideUtils();
        }
        return instance;
    }

    /**
     * The map (asset id to an asset whose name is its encrypted file) is kept as given.
     */
    public void register(Context context, Map<String, AssetInterface> assetIdToPath) {
        this.assetIdToPath = assetIdToPath;
    }

    /**
     * The encrypted file of the asset: the registered one, else its place in the hidden folder.
     */
    public String getEncryptedPath(AssetInterface asset) {
        AssetInterface registered = assetIdToPath != null ? assetIdToPath.get(asset.getAssetId()) : null;
        if (registered != null && registered.getName() != null) {
            return registered.getName();
        }
        return HideUtil.getEncryptedPath(asset.getAssetId() + (asset instanceof Video ? ".bin2" : ".bin"));
    }

    /**
     * The decrypted image of the asset; for a video, its encrypted thumbnail.
     */
    public InputStream loadDataFromInputStream(AssetInterface asset, Context context) {
        String path = asset instanceof Video
                ? HideUtil.getEncryptedThumbPath(asset.getAssetId() + ".bin2")
                : getEncryptedPath(asset);
        return HideUtil.getDecryptedFileStream(context, path);
    }

    public ModelLoaderFactory<AssetInterface, InputStream> getModelLoaderFactory(Context context) {
        final Context appContext = context.getApplicationContext();
        return new ModelLoaderFactory<AssetInterface, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<AssetInterface, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new AssetModelLoader(appContext);
            }

            @Override
            public void teardown() {
            }
        };
    }

    public void loadGlideImage(Context context, AssetInterface asset, ImageLoadedCallback callback, ImageView imageView) {
        request(context, asset, callback).into(imageView);
    }

    public void loadGlideThumb(Context context, AssetInterface asset, ImageLoadedCallback callback, ImageView imageView) {
        request(context, asset, callback).override(THUMB_SIZE).centerCrop().into(imageView);
    }

    private RequestBuilder<Drawable> request(Context context, AssetInterface asset, ImageLoadedCallback callback) {
        registerModule(context);
        return Glide.with(context)
                .load(asset)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onError();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onLoaded();
                            callback.onFullyLoaded();
                        }
                        return false;
                    }
                });
    }

    /**
     * ShotoGlideModule carries no @GlideModule annotation, so Glide never runs it: its loader is
     * added here before the first load.
     */
    private synchronized void registerModule(Context context) {
        if (!moduleRegistered) {
            Glide glide = Glide.get(context);
            new ShotoGlideModule().registerComponents(context.getApplicationContext(), glide, glide.getRegistry());
            moduleRegistered = true;
        }
    }

    private class AssetModelLoader implements ModelLoader<AssetInterface, InputStream> {
        private final Context context;

        AssetModelLoader(Context context) {
            this.context = context;
        }

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull AssetInterface asset, int width, int height, @NonNull Options options) {
            return new LoadData<>(new ObjectKey(getEncryptedPath(asset)), new DataFetcher<InputStream>() {
                private InputStream stream;

                @Override
                public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
                    stream = loadDataFromInputStream(asset, context);
                    if (stream != null) {
                        callback.onDataReady(stream);
                    } else {
                        callback.onLoadFailed(new IOException("Cannot read " + getEncryptedPath(asset)));
                    }
                }

                @Override
                public void cleanup() {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException ignored) {
                    }
                }

                @Override
                public void cancel() {
                }

                @NonNull
                @Override
                public Class<InputStream> getDataClass() {
                    return InputStream.class;
                }

                @NonNull
                @Override
                public DataSource getDataSource() {
                    return DataSource.LOCAL;
                }
            });
        }

        @Override
        public boolean handles(@NonNull AssetInterface asset) {
            return true;
        }
    }
}
