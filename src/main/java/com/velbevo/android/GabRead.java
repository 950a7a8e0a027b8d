/*
 * Reads an ID card through the publicSecurityIDCardLib SDK. getDate makes one readBaseMsg call
 * that fills the preallocated byte arrays. It then turns the photo bytes into a bitmap, saves it
 * to external storage and returns the fields as one string. The arrays are fields reused on every
 * call, so each read overwrites the one before.
 */
package com.velbevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.solravan.idCardUartDevice.publicSecurityIDCardLib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class GabRead {
	private String sComPort;
	private int nBaud;
	private Context mContext;
	//声明一个SDK对象
	private publicSecurityIDCardLib iDCardDevice = new publicSecurityIDCardLib();
	private byte[] fingerprint = new byte[1024];
	private byte[] name = new byte[32];// 姓名
	private byte[] sex = new byte[6];// 性別
	private byte[] birth = new byte[18];// 出生
	private byte[] nation = new byte[12];// 民族
	private byte[] address = new byte[72];// 住址
	private byte[] Department = new byte[32];// 簽發機關
	private byte[] IDNo = new byte[38];// 身份證號碼
	private byte[] EffectDate = new byte[18];// 開始日期
	private byte[] ExpireDate = new byte[18];// 結束日期
	private byte[] pErrMsg = new byte[20];// 錯誤編碼
	/**
	 * Raw photo bytes, later handed to convertByteToColor.
	 */
	private byte[] BmpFile = new byte[38556];

	public GabRead(Context mContext, String sComPort, int nBaud) {
		this.mContext = mContext;
		this.sComPort = sComPort;
		this.nBaud = nBaud;
	}

	public String getDate() {
		int nRet;
		nRet = iDCardDevice.readBaseMsg(sComPort, mContext.getPackageName(), fingerprint, BmpFile,
				name, sex, nation, birth, address, IDNo, Department,
				EffectDate, ExpireDate, pErrMsg);
		// A negative result from readBaseMsg means no data, and getDate returns null.
		if (nRet < 0) {
			return null;
		} else {
			byte[] bt = BmpFile;// 直接用byte解码，
			// The decoded ARGB ints are laid out as a bitmap 102 pixels wide and 126 high.
			int[] rgb = iDCardDevice.convertByteToColor(bt);
			// 上面就是解码器，可以获得一个图片解码之后的int[];
			Bitmap mBitmap = Bitmap.createBitmap(rgb, 102, 126,
					Bitmap.Config.ARGB_8888);// 这里的102和126就是图片的大小
			try {
				saveBitmap(mBitmap);
				// The string has two parts. First come labelled lines for display; then, after a
				// '#', the photo path and the same fields separated by '#', with the two dates
				// joined by '-'. Each buffer is decoded with the "Unicode" charset.
				return "姓名：" + new String(name, "Unicode") + "\n" + "性别："
						+ new String(sex, "Unicode") + "\n" + "民族："
						+ new String(nation, "Unicode") + "\n" + "出生日期："
						+ new String(birth, "Unicode") + "\n" + "住址："
						+ new String(address, "Unicode") + "\n" + "身份证件："
						+ new String(IDNo, "Unicode") + "\n" + "签发机关："
						+ new String(Department, "Unicode") + "\n" + "有效日期："
						+ new String(EffectDate, "Unicode") + "-"
						+ new String(ExpireDate, "Unicode") + "\n" + "#"
						+ Environment.getExternalStorageDirectory()
						+ "/wltlib/zp.bmp#"
						+new String(name, "Unicode") + "#" //姓名
						+new String(sex, "Unicode") + "#" //性別
						+new String(nation, "Unicode") + "#" //民族
						+new String(birth, "Unicode") + "#" //生日
						+new String(address, "Unicode") + "#" //住址
						+new String(IDNo, "Unicode") + "#" //证件号
						+new String(Department, "Unicode") + "#" //签发机关
						+new String(EffectDate, "Unicode") + "-" //有效期
						+ new String(ExpireDate, "Unicode"); //有效期
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Reached only when decoding throws; by then the photo has already been saved.
			return null;
		}
	}
	/**
	 * Deletes any earlier /wltlib/zp.bmp under external storage and writes the bitmap there as PNG
	 * at quality 90. Write errors are printed, not thrown, so getDate still returns its string.
	 */
	private void saveBitmap(Bitmap mBitmap) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/wltlib/zp.bmp");
		if (file.exists()) {
			file.delete();
		}
		try {
			//注意存储的照片路径和保存格式
			FileOutputStream fos = new FileOutputStream(file);
			if (mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
				fos.flush();
			}
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
