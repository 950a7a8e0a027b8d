/*
 * Copies two raw resources bundled with the app onto storage when they are missing. initDB makes
 * sure the root directory exists, then copies raw base to AppConfigs.WITLIB and raw license to
 * AppConfigs.LIC, each only when its target file is absent. Each copy streams the resource in
 * 2048-byte chunks, and on failure logs the error and returns false.
 */
package com.by100.util;

import android.content.Context;
import android.util.Log;

import android_serialport_api.sample.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileToSD {

	public void initDB(Context context){
		File rootFile = new File(AppConfigs.RootFile);
		if (!rootFile.exists()) {
			// mkdir creates only the last directory level, so the parent of RootFile must already
			// exist; its result is not checked.
			rootFile.mkdir();
		}
		// An existing target file is never overwritten, so an old copy stays in place until it is
		// deleted.
		if (!new File(AppConfigs.WITLIB).exists()) {
			new CopyFileToSD().InitDeviceB(context);
		}
		if (!new File(AppConfigs.LIC).exists()) {
			new CopyFileToSD().InitDeviceL(context);
		}
	}
	
	/**
	 * 将 raw/base 复制到 AppConfigs.WITLIB
	 */
	private boolean InitDeviceB(Context context){
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			myInput = context.getResources().openRawResource(R.raw.base);
			myOutput = new FileOutputStream(AppConfigs.WITLIB);
			byte[] buffer = new byte[2048];
			int length;

			// read returns -1 at end of stream, which ends the loop, and each write passes on only
			// the length bytes that were actually read.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			return true;
		} catch (FileNotFoundException e1) {
			Log.e("123",e1.getMessage());
			return false;
		} catch (IOException e1) {
			Log.e("123",e1.getMessage());
			return false;
		} finally {
			// Both streams are closed when the output was opened, else the input alone.
			if (myOutput != null) {
				try {
					myOutput.flush();
					myOutput.close();
					myInput.close();
				} catch (IOException e) {
					// 关闭失败时忽略
				}
			} else if (myInput != null) {
				try {
					myInput.close();
				} catch (IOException e) {
					// 关闭失败时忽略
				}
			}
		}
	}
	
	/**
	 * 将 raw/license 复制到 AppConfigs.LIC
	 */
	private boolean InitDeviceL(Context context){
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			myInput = context.getResources().openRawResource(R.raw.license);
			myOutput = new FileOutputStream(AppConfigs.LIC);
			byte[] buffer = new byte[2048];
			int length;

			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			return true;
		} catch (FileNotFoundException e1) {
			Log.e("123",e1.getMessage());
			return false;
		} catch (IOException e1) {
			Log.e("123",e1.getMessage());
			return false;
		} finally {
			if (myOutput != null) {
				try {
					myOutput.flush();
					myOutput.close();
					myInput.close();
				} catch (IOException e) {
					// 关闭失败时忽略
				}
			}
		}
	}

}
