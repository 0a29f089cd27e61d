package com.quatenix.office;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
	private final static int BUFSIZE = 4096;
	
	/**
	 * Copies the template for doctype "word", "slide" or "cell" into the files directory under a
	 * localized title and returns that path. The copy overwrites any existing file each time. Any
	 * other doctype leaves resid at 0, so nothing is copied but the path is still returned.
	 */
	public static String templateFilePath(Context context, String doctype) {
		
		if (doctype == null) return null;
		
		// store nso font and template in app internal file directory.
		
		String filesDirectory = context.getFilesDir().getAbsolutePath();
		
		File f = new File(filesDirectory);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		int resid = 0;
		String fileName = context.getResources().getString(R.string.new_doc_title);
		if (doctype.equals("word")) {
			resid = R.raw.template_naver_docx;
			fileName += ".docx";
		}else if (doctype.equals("slide")) {
			resid = R.raw.template_pptx;
			fileName += ".pptx";
		}else if (doctype.equals("cell")){
			resid = R.raw.template_xlsx;
			fileName += ".xlsx";
		}

		String templatefilePath = filesDirectory + File.separator + fileName;
			
		
		// copy the template raw resource to the internal file path
		File targetFile = new File(templatefilePath);
		copyRawResFile(context.getResources(), resid, targetFile);
		
		return templatefilePath;
	}
	
	/**
	 * Copies the font asset only if it is not already present. Returns null when the file is still
	 * missing after the attempt.
	 */
	public static String fontFilePath(Context context, String fontfilename) {
		
		if (fontfilename == null) return null;
		
		AssetManager assetMgr = context.getResources().getAssets();
		
		// store nso font and template in app internal file directory.
		
		String filesDirectory = context.getFilesDir().getAbsolutePath();
		
		File f = new File(filesDirectory);
		if (!f.exists()) {
			f.mkdirs();
		}

		String targetPath = filesDirectory + File.separator + fontfilename;
			
		// copy the font asset to the internal file path unless already present
		File targetFile = new File(targetPath);
		if(!targetFile.exists()) {
			boolean result = copyAssetFile(assetMgr, fontfilename, targetFile);
			Logger.d("copy font : %s  (%b)",targetFile.getAbsolutePath(),result);
		}
		else {
			Logger.d("skip font : %s",targetFile.getAbsolutePath());
		}
		
		if(!targetFile.exists())
			targetPath = null;
		return targetPath;
	}

	/**
	 * Returns false on any IOException, and a copy that failed partway is deleted. Both streams
	 * are closed in every case.
	 */
	public static boolean copyAssetFile(AssetManager assetMgr, String filename, File dstFile) {

		boolean bRes = false;

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetMgr.open(filename, AssetManager.ACCESS_STREAMING);
			if (in != null) {
				out = new FileOutputStream(dstFile);
				bRes = copyStream(in, out);
			}
		} catch (IOException e) {
		} finally {
			FileManager.close(in);
			FileManager.close(out);
		}
		if (out != null && !bRes) {
			dstFile.delete();
		}
		return bRes;
	}
	
	public static boolean copyStream(InputStream is, OutputStream os) throws IOException {

		boolean bRes = false;

		if (is != null && os != null) {
			byte[] buffer = new byte[BUFSIZE];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			os.flush();

			bRes = true;
		}

		return bRes;
	}

	/**
	 * Null-tolerant close. Errors while closing are ignored.
	 */
	public static void close(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {

			}
		}
	}

	public static boolean copyRawResFile(Resources res, int resId, File targetFile) {

		boolean result = false;

		// A resId of 0 or less means there is no resource to copy, and the call returns false. A
		// copy that failed partway is deleted.
		if (res != null && resId > 0) {
			InputStream is = null;
			OutputStream os = null;

			try {
				is = res.openRawResource(resId);
				os = new FileOutputStream(targetFile);
				result = copyStream(is, os);
			} catch (IOException e) {
			} finally {
				FileManager.close(is);
				FileManager.close(os);
			}
			if (os != null && !result) {
				targetFile.delete();
			}
		}

		return result;
	}
}
