package com.tornero.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.tornero.ai.IKanApplication;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Job implementation for loading an image from URL or cache.
 * The prepare() phase looks the image up in the cache and, if needed,
 * loads it from a file in the cache data path.
 * execute() hands the loaded bitmap/GIF to the ImageLoader for display.
 */
public final class ImageLoadTask extends BaseJob
{

    /** Resource URL or local file path to load */
    private String url = null;
    /** Loaded bitmap result (null for GIF) */
    private Bitmap bitmap = null;
    /** Loaded GIF drawable result (null for static image) */
    private GifDrawable gifDrawable = null;
    /** Target ImageView for result display */
    private ImageView imageView = null;
    /** Placeholder bitmap to show while loading */
    private Bitmap defaultBitmap = null;
    /** Cache to check/store results */
    private ImageCache cache = null;
    
    /** Whether to fall back to a file in the cache data path when the cache has no image */
    private boolean diskFirst = true;
    
    /** Selects ImageCache.getThumbnail over ImageCache.loadBitmap when the cache has no bitmap */
    private boolean allowNetwork = false;
    
    public ImageLoadTask(String url, ImageView iv, Bitmap defaultBitmap, ImageCache cache, boolean diskFirst, boolean allowNetwork)
    {
        this.url = url;
        this.imageView = iv;
        this.defaultBitmap = defaultBitmap;
        // The view's tag holds the URL of the latest request, and a later request for the same
        // view overwrites it.
        this.imageView.setTag(this.url);
        this.cache = cache;
        this.diskFirst = diskFirst;
        this.allowNetwork = allowNetwork;
    }

    /**
     * Hands the loaded image to the ImageLoader for display on the ImageView.
     */
    @Override
    public void execute()
    {
        // Only one of bitmap and gifDrawable is set by loadImage. For an empty URL both stay null,
        // and the request is still posted.
        IKanApplication.ImageRequest request = new IKanApplication.ImageRequest(url, imageView, bitmap, gifDrawable, defaultBitmap, cache);
        ImageLoader.getInstance().postResult(request);
    }

    /**
     * Loads the image from the cache, falling back to a file as configured.
     */
	private void loadImage()
    {
        // A null or empty URL loads nothing, so execute posts a request with no image.
        if (url == null || url.equals(""))
        {
            return;
        }
        
        if(CommonUtils.isGifFile(url))//加载gif图片
        {
        	if(diskFirst)//先查本地cache,cache查不到的话，再查磁盘
        	{
        		if (cache != null)
                {
                	gifDrawable = cache.getOrLoadGif(url);
                }
                else
                {
                	gifDrawable = ImageCache.getGifByUrl(url);
                }
        		
        		// On a cache miss, the URL with known prefixes stripped names a file under the
        		// cache data path. The GIF is decoded from that file only if downloadToFile
        		// returns true.
        		if (gifDrawable == null)
                {//cache中查不到的话，去查下disk里面是否有这个gif
    				String displayName = CommonUtils.stripKnownUrlPrefixes(url);
                    File file = new File(CommonUtils.buildCacheDataPath(displayName));
                    if (CommonUtils.downloadToFile(url, file))
                    {
                    	gifDrawable = CommonUtils.loadGifDrawable(file);
                    }
                } 
        	}
        	else
        	{
        		// Without diskFirst there is no file fallback. The static ImageCache.loadGif
        		// covers both a cache miss and a missing cache.
        		if (cache != null)
                {
                	gifDrawable = cache.getOrLoadGif(url);
                	
                	if(gifDrawable == null)
                	{
                		gifDrawable = ImageCache.loadGif(url);
                	}
                }
                else
                {
                	gifDrawable = ImageCache.loadGif(url);
                }
        	}
        }
        else
        {
	        if (diskFirst)
	        {
	            if (cache != null)
	            {
	                bitmap = cache.getOrLoadBitmap(url);
	            }
	            else
	            {
	                bitmap = ImageCache.getBitmapByUrl(url);
	            }
	
	            // This is the same file fallback as for GIFs, decoded as a static bitmap.
	            if (bitmap == null)
	            {
	                String displayName = CommonUtils.stripKnownUrlPrefixes(url);
	                File file = new File(CommonUtils.buildCacheDataPath(displayName));
	                if (CommonUtils.downloadToFile(url, file))
	                {
	                    bitmap = CommonUtils.decodeBitmapFile(file);
	                }
	            }
	        }
	        else
	        {
	            if (cache != null)
	            {
	                bitmap = cache.getOrLoadBitmap(url);
	                if (bitmap == null)
	                {
	                	// allowNetwork only selects which cache method fills a cache miss.
	                	if(allowNetwork)
	                	{
	                		bitmap = cache.getThumbnail(url);
	                	}
	                	else
	                	{
	                		bitmap = ImageCache.loadBitmap(url);
	                	}
	                }
	            }
	            else if(!allowNetwork)
	            {
	            	bitmap = ImageCache.loadBitmap(url);
	            }
	        }
        }
    }
    
    @Override
    public void prepare()
    {
        // All loading happens in prepare; execute only hands the result on.
        loadImage();
    }
}
