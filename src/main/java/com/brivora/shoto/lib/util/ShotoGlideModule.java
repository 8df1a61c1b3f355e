package com.brivora.shoto.lib.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.brivora.shoto.interfaces.AssetInterface;

import java.io.InputStream;

/**
 * Registers the loader that lets Glide load {@link AssetInterface} models as input streams.
 */
public class ShotoGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // prepend puts this loader ahead of any other loader already registered for AssetInterface
        // to InputStream, so Glide tries it first.
        registry.prepend(AssetInterface.class, InputStream.class,
                GlideUtils.getInstance().getModelLoaderFactory(context));
    }
}
