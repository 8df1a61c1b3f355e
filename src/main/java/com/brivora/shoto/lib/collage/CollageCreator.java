/*
 * Builds a collage for a layout id: the layout's regions are filled in order from the given image
 * files, and the filled data is rendered through CollagePreviewCreatorLoaderNC, whose result
 * string is returned.
 */
package com.brivora.shoto.lib.collage;

import android.content.Context;

import com.brivora.shoto.lib.collage.data.Collage;
import com.brivora.shoto.lib.collage.data.CollageFillData;
import com.brivora.shoto.lib.collage.utils.CollageRegion;
import com.brivora.shoto.lib.collage.utils.collagegenerators.CollageFactory;
import com.brivora.shoto.lib.collage.utils.collagegenerators.SimpleCollageGenerator;
import com.brivora.shoto.lib.util.ExceptionHandler;

import java.io.File;
import java.util.List;

public class CollageCreator
{
	private final String TAG = getClass().getSimpleName();
	private static final CollageFactory COLLAGE_FACTORY = new SimpleCollageGenerator();

	public String createCollage(final List<File> imageFiles, int collageId, final Context context)
	{
		try
		{
			Collage collage = COLLAGE_FACTORY.getCollage(collageId);
			CollageFillData fillData = new CollageFillData(collage);

			CollageRegion region;
			String imagePath;
			for (int i = 0; i < fillData.getCollageRegions().size(); i++)
			{
				region = fillData.getCollageRegions().get(i);
				// Region i takes file i, so there must be at least as many files as regions; extra
				// files are ignored, and too few throw, which ends in null.
				imagePath = imageFiles.get(i).getAbsolutePath();
				fillData.setRegionData(region, new CollageBigImageLoaderNC(region, imagePath).performLoad());
			}

			return new CollagePreviewCreatorLoaderNC(context, fillData).performLoad();
		}
		catch (Exception e)
		{
			ExceptionHandler.sendException(e);
		}

		return null;
	}

}
