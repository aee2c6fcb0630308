/*
 * Chooses a root directory for data kept under a tag path. findSuitableTagPath first reuses any
 * candidate root where the tag directory already exists. Otherwise getAvailableStorage picks the
 * candidate with the most free space that still meets restSize, falling back to the app's private
 * mobilelbs directory and finally to /. Candidates come from getAllPossibleStorage: the external
 * storage directory plus the fixed /mnt/sdcard paths that exist, in that order and without
 * duplicates.
 */
package com.norbelix.mobile.lbs.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Vector;

/**
 * @Description  存储相关的工具类
 */
public class QHStorageUtil
{       
	
	/**
	 * 确保存在存储目录，可新增
	 * @param _dir
	 * @return 
	 */
	public static boolean ensureExistsDir(String _dir)
	{
		// Returns true if the path is already a directory or mkdirs created it; an existing
		// regular file gives false.
		File dirFile = new File(_dir);
		if (!dirFile.exists())
		{
			return dirFile.mkdirs();
		}
		return dirFile.isDirectory();
	}
	
	/**
	 *  @function
	 *     查找存储数据的tag对应的路径
	 *  @param context
	 *  @param tagPath 对应的目录名称，例如：/qihu/track/，不可包含root_path，/qihu/track/就是一个标志，就会在可用路径下建立这个目录([/mnt/]sdcard[0-2]/qihu/track/)
	 *  @param restSize 剩余的存储空间
	 */
	public static String findSuitableTagPath(Context context, String tagPath, long restSize)
	{
		Vector<String> allExtStorage = getAllPossibleStorage(context);
		String targetPath = "";
		for(String rootPath : allExtStorage)
		{
			String curPath = rootPath 
					       + "/" 
					       + tagPath;
			File dirFile = new File(curPath);
			//已经存在的路径
			if (dirFile.exists())
			{
				targetPath = rootPath;
				break;
			}
		}
		
		// An empty result means no candidate root has the tag directory yet.
		if(targetPath.length() == 0)
		{
			//在所有空间没有找到，进入可用挑选。
			targetPath = getAvailableStorage(context, restSize);
		}
		
		if((targetPath == null) || (targetPath.length() == 0))
		{
			targetPath = "/";
		}		
		// The returned path always ends with a slash; mkdirs creates any missing parents, and its
		// result is ignored, so the path is returned either way.
		targetPath = targetPath + "/" + tagPath + "/";
		File tagetPathFile = new File(targetPath);
		if (!tagetPathFile.exists())
		{
			tagetPathFile.mkdirs();
		}
		
		return targetPath;
	}
	
	
	/**
	 * @function 
	 *   获取所有的存储空间，不一定判断好准确不准确
	 *   可能内置的/mnt/sdcard[0-2]，外置卡地址不同的设备可能不一样
	 *   这个地方多保存一些(只要存在即保存)
	 */
	private static Vector<String> getAllPossibleStorage(Context context)
	{
		Vector<String> arrayMount = new Vector<String>();		
		String storagePath = "";
		File fileStorage = null;
		
		storagePath = Environment.getExternalStorageDirectory().getPath();
		fileStorage = new File(storagePath);
		if(fileStorage.exists())
		{
			arrayMount.add(storagePath);
		}
						
		storagePath = "/mnt/sdcard";
		fileStorage = new File(storagePath);
		// contains stops the same path being added twice when external storage already resolves to
		// it.
		if(fileStorage.exists() && !arrayMount.contains(storagePath))
		{
			arrayMount.add(storagePath);
		}
		
		storagePath = "/mnt/sdcard0";
		fileStorage = new File(storagePath);
		if(fileStorage.exists() && !arrayMount.contains(storagePath))
		{
			arrayMount.add(storagePath);
		}
		
		storagePath = "/mnt/sdcard1";
		fileStorage = new File(storagePath);
		if(fileStorage.exists() && !arrayMount.contains(storagePath))
		{
			arrayMount.add(storagePath);
		}
		storagePath = "/mnt/sdcard2";
		fileStorage = new File(storagePath);
		if(fileStorage.exists() && !arrayMount.contains(storagePath))
		{
			arrayMount.add(storagePath);
		}
		return arrayMount;
	}
    
	@SuppressLint("NewApi")
	private static long getAvailablePathSize(String path)
	{
		long nAvailableCount = 0;
		try
		{
			File base = new File(path);
			StatFs stat = new StatFs(base.getPath());
			// Before API 18, the size is block size times free blocks, both widened to long first
			// so a large card cannot overflow int.
			if (Build.VERSION.SDK_INT >= 18)
				nAvailableCount = stat.getAvailableBytes();
			else
				nAvailableCount = (long) stat.getBlockSize()
						* (long) stat.getAvailableBlocks();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any failure leaves 0, which getAvailableStorage never selects, since it needs a size
		// above the current best and that starts at 0.
		return nAvailableCount;
	}
	
    /**
     * @function
     *    找可用存储大小最大的存储，获取可用目录
     *    如果都没有找到，使用应用私有目录。
     * @param context
     * @return
     */
    public static String getAvailableStorage(Context context, long restSize)
	{
    	Vector<String> allExtStorage = getAllPossibleStorage(context);
    	
		long availableSelectedSize = 0;
		String availableSelectedCard = "";
		
		for(String rootPath : allExtStorage)
		{
			long availableSize = getAvailablePathSize(rootPath);
			//如果这个空间大于前一个
			if ((availableSize > availableSelectedSize) && (availableSize >= restSize))
			{
				availableSelectedSize = availableSize;
				availableSelectedCard = rootPath;
			}
		}
		
		//父目录没找到合适的目录，找私有的目录
		if(availableSelectedCard.length() == 0)
		{
			if (context != null)
			{					
				File filePrivatePath = context.getDir(
						"mobilelbs", Context.MODE_PRIVATE);					
				if (filePrivatePath != null)
				{
					availableSelectedCard = filePrivatePath.getAbsolutePath();
				}
			}
			else
			{
				// Without a context this returns null rather than empty; findSuitableTagPath
				// treats both as /.
				availableSelectedCard = null;
			}
		}
		return availableSelectedCard;
	}
    
    
}
