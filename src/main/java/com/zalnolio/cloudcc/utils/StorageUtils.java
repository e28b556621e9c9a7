/*
 * Measures storage space in bytes with StatFs, either for the data directory or for each
 * non-emulated storage volume. Volumes come from calling StorageManager's getVolumeList by
 * reflection, and StorageVolume's getPath and isEmulated are also looked up by name.
 * getStorageSizes chains getVolumeList, isVolumeEmulated, getVolumePath and StatFs for each
 * volume. Failures are printed or logged and become 0, an empty array, an empty path or false
 * instead of exceptions.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储状态工具类
 */
public class StorageUtils {
	
	/**
	 * 获取内置存储默认储存空间内剩余大小(单位: byte)
	 * 
	 * @param context
	 *            上下文
	 * @return 数据为0，无法判断
	 */
	@SuppressLint("NewApi")
	public static long getInternalStorageSize(Context context) {

		
		File path = Environment.getDataDirectory();
		// The context is only checked for null and is not otherwise used.
		if (path == null ||  context == null) {
			return 0;
		}
		long size = 0;
		Log.d("zalnolio", "getInternalTotalSizeLong " + path.getPath());
		StatFs stat;
		try {
			stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();

			long totalBlocks = stat.getAvailableBlocks();
			// Block size times available blocks gives free bytes despite the local name; e.g. 4096
			// * 1000000 = 4096000000. Both operands are long, so the product does not overflow
			// int.
			size = blockSize * totalBlocks;

		} catch (Exception e) {
			Log.e("zalnolio", "getInternalTotalSizeLong error:" + e.getMessage());
		}

		return size;
	}

	/**
	 * 获取存储卷列表
	 * 
	 * @param context
	 *            上下文
	 * @return StorageVolume对象数组
	 */
	public static Object[] getVolumeList(Context context) {

		// An empty array is the default, so callers can test length instead of null.
		Object[] volumes = new String[0];
		if (context != null) {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

			Method method;
			try {

				// The method is resolved by name at run time, so an absent method ends in the
				// NoSuchMethodException branch and the empty array is returned.
				method = sm.getClass().getMethod("getVolumeList");
				if (method != null) {
					volumes = (Object[]) method.invoke(sm);
				}
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}
		return volumes;
	}

	/**
	 * 获取Volume依赖的方法
	 * 
	 * @param methodName
	 *            要获取的名称（方法获取的属性）
	 * @return 获取的目标方法或空
	 */
	public static Method getVolumeMethod(String methodName) {

		Method method = null;
		try {

			// The class and method are looked up on every call, once per getVolumePath or
			// isVolumeEmulated invocation.
			Class volume = Class.forName("android.os.storage.StorageVolume");
			if (volume != null) {
				method = volume.getMethod(methodName);
			}
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		return method;
	}

	/**
	 * 获取存储路径
	 * 
	 * @param volume
	 *            volume对象
	 * @return 对象存储的实际路径
	 */
	public static String getVolumePath(Object volume) {

		if (volume != null) {
			Method getPath = getVolumeMethod("getPath");
			if (getPath != null) {
				try {
					String path = (String) getPath.invoke(volume);
					return path;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Returns the volume's isEmulated result through reflection, or false for a null volume, a
	 * missing method or a failed invocation.
	 */
	public static boolean isVolumeEmulated(Object volume) {

		if (volume != null) {
			Method isEmulated = getVolumeMethod("isEmulated");
			if (isEmulated != null) {
				try {
					Boolean isemulated = (Boolean) isEmulated.invoke(volume);
					return isemulated;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * 获取非模拟存储卷的大小，每个卷依次为总大小和剩余大小（单位：byte）
	 */
	public static long[] getStorageSizes(Context context) {

		// The result holds pairs in volume order, [total0, free0, total1, free1, ...]; two usable
		// volumes give length 4, and none gives length 0.
		long[] sizes = new long[0];
		Object[] volumes = getVolumeList(context);
		if (volumes == null || volumes.length <= 0) {
			return sizes;
		}
		List<Long> totalList = new ArrayList<Long>();
		for (Object volume : volumes) {

			if (volume == null) {
				continue;
			}
			if (isVolumeEmulated(volume)) {
				continue;
			}

			String path = getVolumePath(volume);
			Log.d("zalnolio", "storage volume path is " + path);

			StatFs stat;
			try {
				// A path that StatFs cannot read, including the empty path returned on failure,
				// throws here and that volume is skipped.
				stat = new StatFs(path);
			} catch (Exception e) {
				Log.e("zalnolio", "" +e.getMessage());
				continue;
			}

			long total = stat.getBlockCount();
			// Volumes reporting zero blocks are skipped, so no 0,0 pair appears in the output.
			if (total == 0) {
				continue;
			}
			long blocksize = stat.getBlockSize();
			long totalsize = total * blocksize;
			totalList.add(totalsize);

			long available = stat.getAvailableBlocks();
			long size = available * stat.getBlockSize();
			totalList.add(size);
		}
		// The boxed list is copied into a primitive long[] by unboxing each element in order.
		Long[] totallong = new Long[totalList.size()];
		totalList.toArray(totallong);
		sizes = new long[totallong.length];
		int count = 0;
		for (Long total : totallong) {
			sizes[count++] = total;
		}

		return sizes;
	}

	/**
	 * 获取内置存储data目录的剩余空间（单位：byte）
	 * 
	 * @param context
	 *            上下文
	 * @return 数据为0，无法判断
	 */
	@SuppressLint("NewApi")
	public static long getDataStorageSize(Context context) {

		// Same computation as getInternalStorageSize: available blocks of the data directory times
		// block size.
		File path = Environment.getDataDirectory();
		if (path == null ||  context == null) {
			return 0;
		}
		long size = 0;
		Log.d("zalnolio", "longsize data directory is " + path.getPath());
		StatFs stat;
		try {
			stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();

			long totalBlocks = stat.getAvailableBlocks();
			size = blockSize * totalBlocks;

		} catch (Exception e) {
			Log.e("zalnolio", "get data direcotory long size error:" + e.getMessage());
		}

		return size;
	}

}
