package com.espressif.iot.esptouch.util;

import android.os.Environment;

import com.galrenex.MainApplication;

import java.io.File;
import java.io.InvalidObjectException;

public class PathUtil {
	private static final String TAG = PathUtil.class.getSimpleName();

	/**
	 * 判断SD卡是否准备好了
	 */
	public static boolean isStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获得 sdcard 基础路径
	 * 
	 * @return null 表示 sdcard 未就绪，不为 null 表示基础路径
	 */
	public static String getExStorageBaseDir() {
		// Returns null when storage is not mounted, so callers must check before using the path.
		return isStorageMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
	}

	/**
	 * 获得 sdcard 的指定公有目录
	 * 
	 * @param type
	 *            指定目录的类型
	 */
	public static String getExStoragePublicDir(final String type) {
		// Unlike the private-directory methods below, this does not check the mount state first.
		return Environment.getExternalStoragePublicDirectory(type).toString();
	}

	/**
	 * 获得 sdcard 的私有 File 目录
	 * 
	 * @param type
	 *            目录类型，如 Environment 的 DIRECTORY_PICTURES 等常量
	 * @throws InvalidObjectException
	 *             sdcard 未就绪
	 */
	public static String getExStoragePrivateFilesDir(final String type) throws InvalidObjectException {
		// The mount check comes first, so unmounted storage surfaces as InvalidObjectException.
		if (!isStorageMounted()) {
			throw new InvalidObjectException("sdcard 未就绪");
		}
		return MainApplication.getInstance().getExternalFilesDir(type).getAbsolutePath();
	}

	/**
	 * 获得 sdcard 的私有缓存目录
	 * 
	 * @throws InvalidObjectException
	 *             sdcard 未就绪
	 */
	public static String getExStoragePrivateCacheDir() throws InvalidObjectException {
		if (!isStorageMounted()) {
			throw new InvalidObjectException("sdcard 未就绪");
		}
		return MainApplication.getInstance().getExternalCacheDir().getAbsolutePath();
	}
	
	/**
	 * 文件是否存在
	 */
	public static boolean isFileExist(String path) {
		File file = new File(path);
		// isFile is false both for a missing path and for a directory.
		return file.isFile();
	}

	/**
	 * 去除某个文件
	 */
	public static boolean removeFileFromExStorage(String strFileName) {
		// A missing file returns false. Otherwise the result is delete()'s own, false when the file
		// could not be removed.
		boolean ret = false;
		File file = new File(strFileName);
		if (!file.exists()) {
			return false;
		}
		try {
			ret = file.delete();
		} catch (Exception e) {
		}
		return ret;
	}
}
