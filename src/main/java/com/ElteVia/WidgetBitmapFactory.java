package com.ElteVia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to optimise Bitmap creation.
 * Caches the bitmaps loaded from the cache directory.
 */

public class WidgetBitmapFactory {

	/**
	 * Keyed by file name under the cache directory and never evicted. Only decoded bitmaps are
	 * stored, so a missing file is decoded again on a later call.
	 */
	Map<String,Bitmap> bitmaps;
	
	public WidgetBitmapFactory ()
	{
		bitmaps = new HashMap<String,Bitmap>();
	}
	
	private Bitmap getBitmap ( Context context, String imageFile )
	{
		if ( bitmaps.containsKey(imageFile) == false )
		{
			Bitmap bitmap = null;
			
			String filePath = context.getCacheDir().getAbsolutePath() + "/" + imageFile;
			
			bitmap = BitmapFactory.decodeFile( filePath );
	    		    	
			if ( bitmap != null )
			{
	    		// ARGB_4444 uses two bytes per pixel instead of four. If the copy fails, the
	    		// decoded original is cached instead.
	    		Bitmap bitmapToDraw = bitmap.copy(Bitmap.Config.ARGB_4444, false);
	    	
	    		if ( bitmapToDraw != null )
	        		bitmaps.put(imageFile, bitmapToDraw);
	    		else
	        		bitmaps.put(imageFile, bitmap);
	    	}
		}
		
		return bitmaps.get(imageFile);
	}
	
	public void setImageViewBitmap ( Context context, RemoteViews views, int resourceId, String imageFile )
	{
		Bitmap bitmapToDraw = getBitmap ( context, imageFile );
		 
		// A missing or undecodable image hides the view rather than leaving its previous bitmap
		// showing.
		if ( bitmapToDraw != null )
		{
			views.setImageViewBitmap( resourceId, bitmapToDraw );
			views.setViewVisibility ( resourceId, View.VISIBLE );
		}
		else
			views.setViewVisibility ( resourceId, View.GONE );		
	}
	
}
