/*
 * Keeps decoded bitmaps and GIFs in memory behind soft references, loads them from cache files on
 * disk, and tracks the newest "time=" value seen for each image key. A static map from base key
 * (the text before "time=") to its newest time is filled at class load by scanning a directory of
 * cache files, and it is updated whenever an image is saved or put into a cache. Every ImageCache
 * registers in a shared static list; each lookup first searches the other instances' maps, adopts
 * a live reference found there into its own map, and only then checks its own map. latestKey
 * rewrites a URL to the newest known time before lookup. release and finalize recycle images
 * unless another instance still holds the same reference.
 */
package com.smart.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class ImageCache {
	/**
	 * Base key to the newest time; the key is the text before "time=", after known URL prefixes
	 * are stripped.
	 */
	private static Map<String, Long> timestamps = new HashMap<String, Long>();
	/**
	 * New instances are inserted at index 0, so lookups in other instances search the newest ones
	 * first.
	 */
	public static List<ImageCache> instances = Collections.synchronizedList(new LinkedList<ImageCache>());
	
	static{
		// Static initializers run in textual order, so timestamps and instances already exist when
		// this scan runs and when the shared instance's constructor below adds itself to
		// instances.
		loadTimestamps(AppConstants.IMAGE_VERSION_DIR);
	}
	public static ImageCache instance = new ImageCache();

	private Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	private Map<String, SoftReference<GifDrawable>> gifCache = new HashMap<String, SoftReference<GifDrawable>>();
	public ImageCache() {
		instances.add(0, this);
	}

	private static void loadTimestamps(String folderPath) {
		scanTimestamps(folderPath);
	}
	public static boolean isTimestamped(String url) {
		// True for any URL containing "time=", wherever it appears.
		if (url != null && url.contains("time=")) {
			return true;
		}
		return false;
	}
	/**
	 * Walks the tree recursively and reads only file names: a file named "imgtime=42.woniu" yields
	 * key "img" and time 42. Names with no "time=" or with more than one are skipped, a
	 * non-numeric tail is printed and skipped, and for a key found several times the largest time
	 * is kept.
	 */
	private static void scanTimestamps(String folderPath) {
		if (folderPath != null && !folderPath.equals("")) {
			File file = new File(folderPath);
			if (file.exists()) {
				if (!file.isDirectory()) {
					String filename = file.getName();
					try {
						String[] tmp = filename.split("time=");
						if (tmp != null && tmp.length == 2) {
							long time = Long.parseLong(tmp[1].replace(".woniu", ""));
							Long timestamp = timestamps.get(tmp[0]);
							if (timestamp == null || timestamp < time) {
								timestamps.put(tmp[0], time);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					String[] filelist = file.list();
					// An empty directory ends this branch; a separator is added between path and
					// child name only when the path does not already end with one.
					if (filelist.length == 0) return;
					for (int i = 0; i < filelist.length; i++) {
						if (folderPath.endsWith(File.separator)) {
							scanTimestamps(folderPath + filelist[i]);
						} else{
							scanTimestamps(folderPath + File.separator + filelist[i]);
						}
					}
				}
			}
		}
	}
	/**
	 * Writes the bitmap as PNG (quality is ignored for this lossless format) to the local path for
	 * url, then records its timestamp; on an IOException the error is printed and no timestamp is
	 * recorded.
	 */
	public static void saveBitmap(String url, Bitmap bitmap) {
		if (bitmap != null && url != null) {
			try {
				File file = new File(CommonUtils.toRelativeLinkPath(url));
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
				} finally {
					fOut.close();
				}
				recordTimestamp(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads the time from the URL itself, without stripping prefixes: "p?time=5" gives 5, while no
	 * "time=", more than one, or a non-numeric tail such as "5&w=2" gives 0.
	 */
	private static long parseTimestamp(String url) {
		long time = 0;
		try {
			if (url != null) {
				String[] tmp = url.split("time=");
				if (tmp != null && tmp.length == 2) {
					time = Long.parseLong(tmp[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	/**
	 * Unlike the directory scan, this overwrites the stored time even with an older value;
	 * prefixes are stripped first so the key matches getCachedTimestamp.
	 */
	public static void recordTimestamp(String url) {
		try {
			String[] tmp = CommonUtils.stripKnownUrlPrefixes(url).split("time=");
			if (tmp != null && tmp.length == 2) {
				long time = Long.parseLong(tmp[1]);
				timestamps.put(tmp[0], time);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Without "time=", tmp[0] is the whole stripped URL, so a plain URL is looked up under itself;
	 * unknown keys give 0.
	 */
	private static long getCachedTimestamp(String url) {
		long time = 0;
		try {
			if (url != null) {
				String[] tmp = CommonUtils.stripKnownUrlPrefixes(url).split("time=");
				if (tmp != null && tmp.length >= 1) {
					try {
						Long timestamp = timestamps.get(tmp[0]);
						time = timestamp == null ? 0 : timestamp;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	/**
	 * Keeps the text before the first "time=" and appends the new time, dropping everything after
	 * it: "a?time=1&w=2" with 9 becomes "a?time=9". A URL without "time=" simply gets "time=9"
	 * appended.
	 */
	private static String withTimestamp(String url, long time) {
		String newUrl = "";
		try {
			String[] tmp = url.split("time=");
			if (tmp != null && tmp.length >= 1) {
				newUrl = tmp[0] + "time=" + time;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newUrl;
	}
	/**
	 * Upgrades only when the stored time is newer: "p?time=5" with a stored 9 becomes "p?time=9",
	 * and with a stored 5 or less it stays unchanged. A URL whose own time parses as 0 is upgraded
	 * to any stored time.
	 */
	private String latestKey(String url) {
		long time = parseTimestamp(url);
		long cachedTime = getCachedTimestamp(url);
		if (cachedTime > time) {
			url = withTimestamp(url, cachedTime);
		}
		return url;
	}
	/**
	 * Takes a local file path; a missing file, a decoding exception or an OutOfMemoryError all
	 * give null.
	 */
	public static Bitmap loadBitmap(String urlOrPath) {
		Bitmap bitmap = null;
		if (urlOrPath != null && !urlOrPath.equals("")) {
			File file = new File(urlOrPath);
			if (file.exists()) {
				try {
					bitmap = decodeSampled(file);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				    Log.d("devuser", "OutOfMemoryError");
				}
			}
		}
		return bitmap;
	}
	/**
	 * First pass reads only the dimensions; second pass decodes with a power-of-two sample size.
	 * Any Exception or Error gives null without logging.
	 */
	static Bitmap decodeSampled(File file){
		try {
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(file)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			int width = options.outWidth;
			int height = options.outHeight;
			int max = 768, size = 1;
			// Halves while both halves stay at least 768: 4000x3000 stops at 2000x1500 with size
			// 2, because 1500/2 = 750 is below 768.
			while (width / 2 >= max && height / 2 >= max) {
				width /= 2;
				height /= 2;
				size *= 2;
			}
			
			options = new BitmapFactory.Options();
			options.inSampleSize = size;
			try (FileInputStream in = new FileInputStream(file)) {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			}
			return bitmap;
		} catch (Exception | Error e) {}
		return null;
	}
	/**
	 * A missing file, an empty or null path, or a failed GIF decode all give null.
	 */
	public static GifDrawable loadGif(String urlOrPath) {
		if (urlOrPath != null && !urlOrPath.equals("")) {
			try {
				File file = new File(urlOrPath);
				if (file.exists()) {
					return new GifDrawable(file);
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Thumbnails are cached under the stripped path plus "!thumb", but the file is read from the
	 * unstripped filePath.
	 */
	public Bitmap getThumbnail(String filePath){
		String url = CommonUtils.stripKnownUrlPrefixes(filePath) + "!thumb";
		Bitmap thumbBitmap = null;
		SoftReference<Bitmap> ref = bitmapCache.get(url);
		if (ref != null && ref.get() != null) {
			thumbBitmap = ref.get();
		} else {
			File file = new File(filePath);
			if(file.exists()){
				BitmapFactory.Options options = new BitmapFactory.Options();  
	            options.inJustDecodeBounds = true;  
	            BitmapFactory.decodeFile(filePath, options);  
	            // The sample size is chosen for a 100x100 target from the bounds read just above,
	            // then the file is decoded a second time at that size.
	            options.inSampleSize = CommonUtils.calculateSampleSizeByArea(options, 100, 100);  
	            // 按计算出的采样率读取位图，结果加入缓存  
	            options.inJustDecodeBounds = false;  
	            thumbBitmap = BitmapFactory.decodeFile(filePath, options);
			}
			// putBitmap ignores null, so a missing file is not cached and is looked up again next
			// time.
			putBitmap(url, thumbBitmap);
		}
		return thumbBitmap;
	}
	
	/**
	 * Checks the disk cache file for the stripped URL; it does not look at the memory maps.
	 */
	public static boolean fileExists(String url) {
		String filePath = CommonUtils.buildCacheDataPath(CommonUtils.stripKnownUrlPrefixes(url));
		if (filePath != null && !filePath.equals("")) {
			File file = new File(filePath);
			return file.exists();
		}
		return false;
	}
	/**
	 * Disk-only helpers with no memory caching: the path variants map a stripped path to its cache
	 * file, and the ByUrl variants strip known prefixes first.
	 */
	public static Bitmap getBitmap(String filePath) {
		return loadBitmap(CommonUtils.buildCacheDataPath(filePath));
	}
	public static GifDrawable getGif(String filePath) {
		return loadGif(CommonUtils.buildCacheDataPath(filePath));
	}
	public static Bitmap getBitmapByUrl(String url) {
		return getBitmap(CommonUtils.stripKnownUrlPrefixes(url));
	}
	public static GifDrawable getGifByUrl(String url) {
		return getGif(CommonUtils.stripKnownUrlPrefixes(url));
	}
	/**
	 * Memory only; it never reads disk. A live reference found in another instance is copied into
	 * this instance's map, so later calls hit locally.
	 */
	public Bitmap getCachedBitmap(String url) {
		Bitmap bitmap = null;
		if (url != null && !url.equals("")) {
			url = CommonUtils.stripKnownUrlPrefixes(url);
			
			// try old
			SoftReference<Bitmap> ref = findBitmapInOthers(url);
			if (ref == null) {
				// try new
				ref = bitmapCache.get(url);
				if (ref != null && ref.get() != null) {
					bitmap = ref.get();
				}
			} else {
				bitmap = ref.get();
				bitmapCache.put(url, ref);
			}
		}
		return bitmap;
	}
	public GifDrawable getCachedGif(String url) {
		GifDrawable gif = null;
		if (url != null && !url.equals("")) {
			url = CommonUtils.stripKnownUrlPrefixes(url);
			
			// try old
			SoftReference<GifDrawable> ref = findGifInOthers(url);
			if (ref == null) {
				// try new
				ref = gifCache.get(url);
				if (ref != null && ref.get() != null) {
					gif = ref.get();
				}
			} else {
				gif = ref.get();
				gifCache.put(url, ref);
			}
		}
		return gif;
	}
	/**
	 * Looks up the newest known version of url. Unlike getCachedBitmap, a local hit checks only
	 * that the reference exists, so a cleared soft reference returns null.
	 */
	public Bitmap getLatestBitmap(String url) {
		Bitmap bitmap = null;
		if (url != null && !url.equals("")) {
			url = CommonUtils.stripKnownUrlPrefixes(latestKey(url));
			
			// try old
			SoftReference<Bitmap> ref = findBitmapInOthers(url);
			if (ref == null) {
				// try new
				ref = bitmapCache.get(url);
				if (ref != null) {
					bitmap = ref.get();
				}
			} else {
				bitmap = ref.get();
				bitmapCache.put(url, ref);
			}
		}
		return bitmap;
	}
	/**
	 * Same lookup as getLatestBitmap, but a miss or a cleared local reference loads the newest
	 * version from disk and caches it.
	 */
	public Bitmap getOrLoadBitmap(String url) {
		Bitmap bitmap = null;
			if (url != null && !url.equals("")) {
				String latestUrl = latestKey(url);
				url = CommonUtils.stripKnownUrlPrefixes(latestUrl);
				
				// try old
				SoftReference<Bitmap> ref = findBitmapInOthers(url);
				if (ref == null) {
					// try new
					ref = bitmapCache.get(url);
					if (ref != null && ref.get() != null) {
						bitmap = ref.get();
					} else {
						// Loads using the rewritten URL, so the file for the newest known time is
						// read, not the one requested.
						bitmap = getBitmapByUrl(latestUrl);
						// save to cache
						putBitmap(latestUrl, bitmap);
					}
				} else {
					bitmap = ref.get();
					bitmapCache.put(url, ref);
				}
			}
		return bitmap;
	}
	/**
	 * Caches drawable resources under the resource id written as a decimal string, shared with
	 * other instances like URL entries.
	 */
	public Bitmap getResourceBitmap(Context context, int id) {
		Bitmap bitmap = null;
		
		String key = "" + id;
		
		// try old
		SoftReference<Bitmap> ref = findBitmapInOthers(key);
		if (ref == null) {
			// try new
			ref = bitmapCache.get(key);
			if (ref != null && ref.get() != null) {
				bitmap = ref.get();
			} else {
				Bitmap original = BitmapFactory.decodeResource(context.getResources(), id);
				if (original != null) {
					// Scales to two thirds of the decoded size, for example 90x60 to 60x40, then
					// recycles the full-size original.
					bitmap = Bitmap.createScaledBitmap(original, (int)(original.getWidth() * 0.6666667f), (int)(original.getHeight() * 0.6666667f), true);
					original.recycle();
				}
				
				// A null result is stored too; because its get() is null, the next call decodes
				// the resource again.
				ref = new SoftReference<Bitmap>(bitmap);
				// save to cache
				bitmapCache.put(key, ref);
			}
		} else {
			bitmap = ref.get();
			bitmapCache.put(key, ref);
		}
		
		return bitmap;
	}
	public GifDrawable getLatestGif(String url) {
		GifDrawable gif = null;
		if (url != null && !url.equals("")) {
			url = CommonUtils.stripKnownUrlPrefixes(latestKey(url));
			
			// try old
			SoftReference<GifDrawable> ref = findGifInOthers(url);
			if (ref == null) {
				// try new
				ref = gifCache.get(url);
				if (ref != null) {
					gif = ref.get();
				}
			} else {
				gif = ref.get();
				gifCache.put(url, ref);
			}
		}
		return gif;
	}
	public GifDrawable getOrLoadGif(String url) {
		GifDrawable gif = null;
			if (url != null && !url.equals("")) {
				String latestUrl = latestKey(url);
				url = CommonUtils.stripKnownUrlPrefixes(latestUrl);
				
				// try old
				SoftReference<GifDrawable> ref = findGifInOthers(url);
				if (ref == null) {
					// try new
					ref = gifCache.get(url);
					if (ref != null && ref.get() != null) {
						gif = ref.get();
					} else {
						gif = getGifByUrl(latestUrl);
						// save to cache
						putGif(latestUrl, gif);
					}
				} else {
					gif = ref.get();
					gifCache.put(url, ref);
				}
			}
		return gif;
	}
	/**
	 * Returns the first live reference found in another instance, newest instance first;
	 * exceptions during the search are printed and treated as a miss.
	 */
	private SoftReference<Bitmap> findBitmapInOthers(String url) {
		try {
			for (ImageCache instance : instances) {
				// get from old
				if (instance != ImageCache.this) {
					SoftReference<Bitmap> ref = instance.bitmapCache.get(url);
					if (ref != null && ref.get() != null) {
						System.out.println("getBitmapFromOldCache");
						return ref;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private SoftReference<GifDrawable> findGifInOthers(String url) {
		try {
			for (ImageCache instance : instances) {
				// get from old
				if (instance != ImageCache.this) {
					SoftReference<GifDrawable> ref = instance.gifCache.get(url);
					if (ref != null && ref.get() != null) {
						System.out.println("getGifFromOldCache");
						return ref;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Null url or bitmap is ignored; the entry is keyed by the stripped URL and the URL's time is
	 * recorded.
	 */
	public void putBitmap(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			String key = CommonUtils.stripKnownUrlPrefixes(url);
			
			SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap);
			bitmapCache.put(key, ref);
			recordTimestamp(url);
		}
	}
	public void putGif(String url, GifDrawable gif) {
		if (url != null && gif != null) {
			String key = CommonUtils.stripKnownUrlPrefixes(url);
			
			SoftReference<GifDrawable> ref = new SoftReference<GifDrawable>(gif);
			gifCache.put(key, ref);
			recordTimestamp(url);
		}
	}
	
	/**
	 * Recycles the main entry only when no other instance holds the same reference object, then
	 * drops both the main and "!thumb" entries from this instance's maps.
	 */
	public void release(String url) {
		url = CommonUtils.stripKnownUrlPrefixes(url);
		
		SoftReference<Bitmap> ref = bitmapCache.get(url);
		if (ref != null) {
			Bitmap bitmap = ref.get();
			if (bitmap != null && !isSharedBitmap(ref)) {
				bitmap.recycle();
			}
		}
		bitmapCache.remove(url);
		bitmapCache.remove(url + "!thumb");
		
		SoftReference<GifDrawable> gifRef = gifCache.get(url);
		if (gifRef != null) {
			GifDrawable gif = gifRef.get();
			if (gif != null && !isSharedGif(gifRef)) {
				gif.recycle();
			}
		}
		gifCache.remove(url);
		gifCache.remove(url + "!thumb");
	}
	/**
	 * containsValue uses SoftReference's identity equals, so an image counts as shared only when
	 * another map holds the very reference object, which happens after adoption in the lookup
	 * methods.
	 */
	private boolean isSharedBitmap(SoftReference<Bitmap> ref) {
		// check old
		for (ImageCache instance : instances) {
			if (instance != ImageCache.this) {
				if (instance.bitmapCache.containsValue(ref)) {
					return true;
				}
			}
		}

		return false;
	}
	private boolean isSharedGif(SoftReference<GifDrawable> ref) {
		// check old
		for (ImageCache instance : instances) {
			if (instance != ImageCache.this) {
				if (instance.gifCache.containsValue(ref)) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Deregisters this instance from the shared list, then recycles every live image that no other
	 * instance still references.
	 */
	@Override
	public void finalize() {
		instances.remove(ImageCache.this);
		for (Map.Entry<String, SoftReference<Bitmap>> entry : bitmapCache.entrySet()) {
			SoftReference<Bitmap> ref = entry.getValue();
			if (ref != null && ref.get() != null && !isSharedBitmap(ref)) {
				ref.get().recycle();
			}
		}
		bitmapCache.clear();
		for (Map.Entry<String, SoftReference<GifDrawable>> entry : gifCache.entrySet()) {
			SoftReference<GifDrawable> ref = entry.getValue();
			if (ref != null && ref.get() != null && !isSharedGif(ref)) {
				ref.get().recycle();
			}
		}
		gifCache.clear();
	}
}
