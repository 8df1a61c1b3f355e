/*
 * Configures a bitmap cache on top of Cache: a heap-based size cap, keys made of an image id plus
 * a BaseImageView.size, a synchronized set of soft references to reusable bitmaps, and lazily
 * decoded spinner bitmaps for loading placeholders. getReusableBitmaps returns null until
 * setupCache has created the set.
 */
package com.brivora.shoto.lib.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.views.images.BaseImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MainCache extends Cache<String, BaseImageView.size>
{

	private static MainCache instance;

	final int MAX_CACHE_SIZE = 50000;
	final String BLANK_IMAGE_ID = "BLANK_IMAGE_ID";

	Set<SoftReference<Bitmap>> reusableBitmaps;

	Bitmap loadingSpinner = null;
	Bitmap scaledLoadingSpinner;

	public static MainCache getInstance()
	{
		if (instance == null)
			instance = new MainCache();
		return instance;
	}

	@Override
	protected int getCacheSize()
	{
		// Maximum heap of this device in kilobytes, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// A fifth of the max heap in kilobytes, capped: a 128 MB heap gives 131072 / 5 = 26214,
		// while a 256 MB heap gives 52428, which is cut to 50000.
		return Math.min(MAX_CACHE_SIZE, memClass / 5);
	}

	public synchronized Set<SoftReference<Bitmap>> getReusableBitmaps()
	{
		return reusableBitmaps;
	}

	@Override
	protected void setupCache()
	{
		super.setupCache();
		reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
	}

	public Bitmap getLoadingSpinner()
	{
		if (loadingSpinner == null)
			loadingSpinner = BitmapFactory.decodeResource(CustomApplication.getContext().getResources(), R.drawable.spinner);

		return loadingSpinner;
	}

	public Bitmap getScaledLoadingSpinner(float size)
	{
		if (scaledLoadingSpinner == null)
		{
			Bitmap bitmap = BitmapFactory.decodeResource(CustomApplication.getContext().getResources(), R.drawable.spinner);
			// Built once, so the size passed on the first call fixes the result for every later
			// call; size 0.5 turns a 100x100 spinner into 50x50, with fractions truncated.
			scaledLoadingSpinner = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * size), (int) (bitmap.getHeight() * size), false);

			// createScaledBitmap may hand back the source itself when no scaling is needed
			if (scaledLoadingSpinner != bitmap)
				bitmap.recycle();
		}

		return scaledLoadingSpinner;
	}

	@Override
	protected String makeKey(String id, BaseImageView.size size)
	{
		// Each size of one id gets its own key: the suffix "full" for full size, otherwise the
		// suffix from value().
		if (size == BaseImageView.size.full)
			return id + "full";
		else
			return id + size.value();
	}

	public void addSoftReference(final Bitmap b)
	{
	}
}
