package com.tornero.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.tornero.ai.IKanApplication;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Asynchronous image loading manager with worker threads.

 * Workers run ImageLoadTasks, loading the bitmap or GIF from
 * cache or file, then the result is posted to the UI handler for display.

 * Results for an ImageView whose latest requested URL differs
 * from the loaded one are marked cancelled.

 */
public class ImageLoader 
{
	/** Main-thread handler for posting results back to UI */
	private static Handler uiHandler = null;
	/** Singleton instance */
	private static ImageLoader instance = null;
	/** Mapping from ImageView to its latest requested URL, used for cancel-stale logic */
	private static HashMap<ImageView, String> pendingViews = new HashMap<ImageView, String>();

    /** Worker chosen for a task when all workers are busy */
    private JobWorker lastWorker = null;
    private int workerCount = 1;
    private List<JobWorker> workers = new ArrayList<JobWorker>();

	
	private ImageLoader ()
	{        
        for(int i = 0;i < workerCount; i++)
        {
            lastWorker = new JobWorker(i, this);
            lastWorker.start();
            workers.add(lastWorker);
        }
	}
	
	/**
	 * 设置主线程Handler
	 * @param handler Main-thread Handler for UI updates
	 */
	public static void setHandler(Handler handler)
	{
		uiHandler = handler;
	}

	/**
	 * 将加载好的图片信息返回到主线程
	 * Posts image loading result to main thread.
	 * Checks if the ImageView's latest URL matches the loaded URL:
	 * - If match: remove from pending (display it)
	 * - If mismatch: mark cancelled (stale request, don't display)
	 *
	 * @param request Contains loaded image data and target ImageView
	 */
	public void postResult(IKanApplication.ImageRequest request)
	{
		if(uiHandler != null && request != null)
		{
			Message msg = new Message();
			msg.what = 0;
			// The map holds the URL last requested for each view. A result for any other URL, or
			// for a view already cleared by a cache hit, is marked cancelled but still posted.
			synchronized (pendingViews)
			{
				String url = pendingViews.get(request.imageView);
				
				if(url != null && url.equals(request.url))
				{
					pendingViews.remove(request.imageView);				
				}
				else
				{
					request.setCancelled(true);
				}
			}
			
			msg.obj =  request;
			uiHandler.sendMessage(msg);
		}
	}
	
	/** Returns single-instance ImageLoader */
	public static ImageLoader getInstance()
	{
		if(instance == null)
		{
			instance = new ImageLoader();
			
		}
		
		return instance;
	}
    /**
     * Moves queued work from another busy worker to the given worker.
     *
     * @param worker The worker receiving the work
     */
    public void transferTask(JobWorker worker)
    {
        // With the fixed workerCount of 1, this never moves anything.
        if(workerCount > 1 && workers != null && workers.size() > 1)
        {
            for(JobWorker worker2:workers)
            {
                // Work is taken from the first other worker in state 1 that has at least one
                // queued job.
                if(worker2 != worker && worker2.getWorkerState() == 1 && worker2.getQueueSize() >= 1)
                {
                    worker2.transferJobTo(worker);
                    break;
                }
            }
        }
    }
	
	/**
	 * 显示缓存中的图片，缓存中没有时异步加载
	 *
	 * @param url Resource URL or file path
	 * @param iv Target ImageView
	 * @param defaultBitmap Placeholder shown while loading
	 * @param cache ImageCache to check
	 */
	public void displayImage(String url, ImageView iv, final Bitmap defaultBitmap, ImageCache cache)
	{
		GifDrawable gifDrawable = null;
		Bitmap bitmap = null;
		
		// The GIF path is used only for a GifImageView. GIF URLs for other views go through the
		// bitmap path.
		if(CommonUtils.isGifFile(url) && iv instanceof GifImageView)
		{
			if(cache != null)
			{
				gifDrawable = cache.getLatestGif(url);
			}
			
			if(gifDrawable == null)
			{
				// This is a local-first load: diskFirst is true and allowNetwork is false.
				getInstance().submitImage(url, iv, defaultBitmap, cache, true, false);
			}
			else
			{
				// A cache hit clears the view's pending URL, so a load still running for this view
				// is marked cancelled when it posts.
				synchronized (pendingViews) { pendingViews.remove(iv); }
				if(iv instanceof GifImageView)
                {
                    ((GifImageView)iv).setImageDrawable(gifDrawable);
                    gifDrawable.start();
                }
			}
		}
		else
		{
			if(cache != null)
			{
				bitmap = cache.getLatestBitmap(url);
			}
			
			if(bitmap == null)
			{
				getInstance().submitImage(url, iv, defaultBitmap, cache, true, false);
			}
			else
			{
				synchronized (pendingViews) { pendingViews.remove(iv); }
				iv.setImageBitmap(bitmap);
			}
		}
		
	}

	public void displayImageNetwork(String url, ImageView iv, final Bitmap defaultBitmap, ImageCache cache)
	{
		GifDrawable gifDrawable = null;
		Bitmap bitmap = null;
		
		if(CommonUtils.isGifFile(url) && iv instanceof GifImageView)
		{
			if(cache != null)
			{
				gifDrawable = cache.getCachedGif(url);
			}
			
			if(gifDrawable == null)
			{
				// This is the network variant: diskFirst is false and allowNetwork is true.
				getInstance().submitImage(url, iv, defaultBitmap, cache, false, true);
			}
			else
			{
				synchronized (pendingViews) { pendingViews.remove(iv); }
				if(iv instanceof GifImageView)
                {
                    ((GifImageView)iv).setImageDrawable(gifDrawable);
                    gifDrawable.start();
                }
				else
				{
				    iv.setImageDrawable(gifDrawable);
				}
			}
		}
		else
		{
			if(cache != null)
			{
				bitmap = cache.getCachedBitmap(url);
			}
			
			if(bitmap == null)
			{
				getInstance().submitImage(url, iv, defaultBitmap, cache, false, true);
			}
			else
			{
				synchronized (pendingViews) { pendingViews.remove(iv); }
				iv.setImageBitmap(bitmap);
			}
		}
	}

	
	/**
	 * 异步获取图片
	 * Submit image loading request to worker queue.
	 * Shows defaultBitmap immediately, then queues the async load.
	 *
	 * @param url Resource URL or file path
	 * @param iv Target ImageView
	 * @param defaultBitmap Placeholder to show while loading
	 * @param cache ImageCache for storage
	 * @param diskFirst Passed on to ImageLoadTask
	 * @param allowNetwork Passed on to ImageLoadTask
	 */
	private void submitImage(String url, ImageView iv, final Bitmap defaultBitmap, ImageCache cache, boolean diskFirst, boolean allowNetwork)
	{
        // The placeholder is shown even when the URL is empty and nothing is loaded.
        if (defaultBitmap != null)
        {
            iv.setImageBitmap(defaultBitmap);
        }
		
		if (url == null || url.equals("")) 
		{
			return;
		}
		
		// The URL is recorded before the task is queued, so postResult can match it when the
		// result arrives.
		synchronized (pendingViews) { pendingViews.put(iv, url); }
		
		ImageLoadTask task = new ImageLoadTask(url, iv, defaultBitmap, cache, diskFirst, allowNetwork);
		
		enqueueTask(task);
		Log.d("imgdev", "addImageMission  url = " + url);
	}
	
	/**
	 * 添加图片分发任务
	 */
	private void enqueueTask(Job task)
	{
        if(workerCount == 1)
        {
            JobWorker aWorker = workers.get(0);
            aWorker.enqueue(task);      
        }
        else
        {
            // Otherwise the task goes to the first worker in state 2, or else to the one with the
            // shortest queue. If every queue holds 1024 or more, lastWorker keeps its previous
            // value.
            int min = 1024;
            boolean flag = false;
            for(JobWorker worker:workers)
            {
                if(worker.getWorkerState() == 2)
                {
                    worker.enqueue(task);
                    flag = true;
                    break;
                }
                
                int count = worker.getQueueSize();
                if(count < min)
                {
                    min = count;
                    lastWorker = worker;
                }
            }
            
            if(!flag)
            {//如果所有worker都挺忙，将任务分给任务最少的那个
                lastWorker.enqueue(task);
            }
        }
	}

	/** 关闭图片加载器 */
	public void shutdown() {
        for(JobWorker worker : workers)
        {
            worker.stopAfterDrain();
        }
		
	}
}
