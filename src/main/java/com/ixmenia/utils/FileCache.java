/*
 * Reads and writes files under one base directory. The constructor picks external storage when it
 * is mounted and the download cache directory otherwise. The base path always ends with a slash,
 * so every method builds a full path by appending a file name. saveStream and saveBitmap create
 * the directory first and return null when writing fails, and loadBitmap returns null for a
 * missing or undecodable file.
 */
package com.ixmenia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {
	private String basePath = null;
	public FileCache() {
		// 判断SD卡是否存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			basePath = Environment.getExternalStorageDirectory() + "/";
		} else {
			basePath = Environment.getDownloadCacheDirectory() + "/";
		}
	}

	public void setBasePath(String path) {
		// The slash is added here, so pass the path without one; "/data/x" becomes "/data/x/".
		basePath = path  + "/";
	}

	public String getBasePath() {
		return basePath;
	}

	public File createFile(String fileName) throws IOException {
		File file = new File(basePath + fileName);
		// An existing file is kept rather than causing a failure; the FileOutputStream opened by
		// the save methods then truncates it.
		file.createNewFile();
		return file;
	}

	public File ensureDirectory() throws IOException {
		File file = new File(basePath);
		file.mkdirs();
		return file;
	}

	public File getFile(String fileName) {
		return new File(basePath + fileName);
	}

	public Bitmap loadBitmap(String fileName)
	{
		Bitmap bitmap = null;
		File file = new File(basePath + fileName);
		if(file.exists()){
			InputStream is = null;
			try {
				is = new FileInputStream(file.getAbsolutePath());
				bitmap = BitmapFactory.decodeStream(is);
			} catch (java.lang.Exception e)
			{
				Logger.error("seal", e.getMessage());
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public File saveStream(String fileName, InputStream is) {
		File result = null;
		File file = null;
		OutputStream os = null;
		try {
			ensureDirectory();
			file = createFile(fileName);
			os = new FileOutputStream(file);
			byte[] data = new byte[1024];
			int length = -1;

			while ((length = is.read(data)) != -1) {
				os.write(data, 0, length);
			}
			result = file;
		} catch (java.lang.Exception e) {
			e.printStackTrace();
			// A partial file would later pass for a saved one.
			if (file != null) {
				file.delete();
			}
		} finally {

			try {
				if (os != null) {
					os.flush();
					os.close();
				}
				// The input stream is closed here as well, so the caller hands ownership of it to
				// this method.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String saveBitmap(String fileName, Bitmap bm)
	{
		String path = null;
		OutputStream os = null;
		try {
			ensureDirectory();
			File file = createFile(fileName);
			os = new FileOutputStream(file);
			// PNG is lossless, so compress ignores the quality value of 100.
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			path = file.getAbsolutePath();
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}
}
