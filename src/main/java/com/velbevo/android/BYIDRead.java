/*
 * Drives an ID-card reader module over a serial port. The constructor opens the port and checks
 * the module identity string from GetSamNum. getMsg_cui then runs ReadCard, which sends the find,
 * select and read frames and decodes the reply packet into an IDCard. Every command reads its
 * reply into the shared recData buffer through the same stream pair, so one command's reply must
 * be consumed before the next is sent. ReadCard records its outcome in Readflage, and getIDUid and
 * getICUid format their replies as hex through bytesToHexString.
 */
package com.velbevo.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.by100.util.HidUtil;
import com.by100.util.NationDeal;
import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class BYIDRead {
	/**
	 * ReadCard result: 1 on success, -2 when there are no streams, -3, -4 or -5 when a status byte
	 * or the packet size does not match, 6 when decoding fails, and -99 on IO errors or
	 * interruption.
	 */
	int Readflage = -99;
	int datalen;
	private HidUtil hidUtil;
	private int usbDate;
	byte[] tempData;
	/* 输入流 */
	private InputStream mmInStream = null;
	/* 输出流 */
	private OutputStream mmOutStream = null;
	/**
	 * These frames are written to the port byte for byte. GetSamNum sends cmd_SAM, and ReadCard
	 * sends cmd_find, cmd_selt and cmd_read in that order.
	 */
	byte cmd_SAM[] = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			(byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x12, (byte) 0xFF,
			(byte) 0xEE }; // 读取模块版本指令
	byte cmd_find[] = { (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96,
			(byte) 0x69, (byte) 0, (byte) 3, (byte) 32, (byte) 1, (byte) 34 }; // 寻找身份证指令
	byte cmd_selt[] = { (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96,
			(byte) 0x69, (byte) 0, (byte) 3, (byte) 32, (byte) 2, (byte) 33 }; // 选取身份证指令
	byte cmd_read[] = { (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96,
			(byte) 0x69, (byte) 0, (byte) 3, (byte) 48, (byte) 1, (byte) 50 }; // 读取身份证文本和图片信息指令

	byte cmd_sleep[] = { (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96,
			(byte) 0x69, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02 };// 休眠指令
	byte cmd_weak[] = { (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96,
			(byte) 0x69, (byte) 0x00, (byte) 0x02, (byte) 0x01, (byte) 0x03 };// 唤醒指令
	/**
	 * getIDUid sends cmd_IDuid, and getICUid sends cmd_ICuid.
	 */
	byte cmd_IDuid[] = new byte[] { (byte) 0x02, 0x02, 0x03, 0x00, 0x01, 0x03,
			0x52, (byte) 0xB0, (byte) 0xCD };
	byte cmd_StartFind[] = new byte[] { (byte) 0x02, 0x02, 0x03, 0x00, 0x0C,
			0x01, 0x00, (byte) 0xA1, (byte) 0x93, 0x55 };
	byte cmd_SelectIDCard[] = new byte[] { (byte) 0x02, 0x02, 0x03, 0x00, 0x0C,
			0x01, 0x01, 0x60, 0x53, 0x55 };
	byte cmd_ReadBaseMsg[] = { 0x02, 0x02, 0x03, 0x00, (byte) 0x08, 0x01,
			0x42, 0x60, 0x63, 0x55 };
	byte cmd_ICuid[] = new byte[] { 0x02, 0x02, 0x03, 0x00, 0x12, 0x02, 0x52,
			0x40, (byte) 0x98 };
	/**
	 * Shared receive buffer. Each command's reply lands here, and ReadCard assembles its 1295-byte
	 * card packet here, so a later command overwrites the earlier reply.
	 */
	byte[] recData = new byte[1500]; // 读取文本信息
	byte[] recData_max = new byte[2321]; // 最大读取信息包
	byte[] buffer = new byte[512]; // 按512截取数据包

	/**
	 * ReadCard fills indexes 0 to 9 with text sliced from the card packet, then copies them into
	 * idCard.
	 */
	String[] decodeInfo = new String[11];
	private String uid;
	/**
	 * Only the constructor sets this, when the identity string matches. getMsg_cui reads cards
	 * only while it is true.
	 */
	private boolean isRun = false;
	private String sComPort;
	private int nBaud;
	private SerialPort mSerialPort;
	private Context mContext;

	// 构造方法指定端口号
	public BYIDRead(Context mContext,String sComPort,int nBaud) {
	
	    this.mContext = mContext;
	    this.sComPort=sComPort;
	    this.nBaud=nBaud;
	    try {
			// If the open fails, mSerialPort and both streams stay null and the exception is only
			// printed.
			mSerialPort = new SerialPort(new File(sComPort),nBaud,0);
		
        } catch (SecurityException e) {
	        e.printStackTrace(
	        ); }
		catch (IOException e) {
			e.printStackTrace();
		}
		if (mSerialPort != null) {
			mmInStream =  mSerialPort.getInputStream();
			mmOutStream = mSerialPort.getOutputStream();
		}
        // GetSamNum returns an empty string when both streams are null, so a port that failed to
        // open leaves isRun false.
        if (GetSamNum().equals("05.13-20160719-0000141601-2490297261")) {//就是用于判断模块返回的数据是否正确
        	isRun = true;
        }

	}




	/**
	 * 外部调用方法，首先判断模块是否正常，然后判断是否读取到身份证
	 * 
	 * */
	public IDCard getMsg_cui() {
		try {
			// Reopens the port after CloseSerialPort or a failed open. isRun is not recomputed
			// here, so a reader that failed the identity check in the constructor stays disabled.
			if(mSerialPort==null||mmOutStream==null||mmInStream==null) {
				 mSerialPort = new SerialPort(new File(sComPort),nBaud,0);
				
				mmInStream =  mSerialPort.getInputStream();
				mmOutStream = mSerialPort.getOutputStream();
			}
		
		} catch (IOException e) {
			e.printStackTrace();
			
			}catch (SecurityException|InvalidParameterException e){
				
				
			}

	
		if (mmOutStream == null || mmInStream == null) {
			return null;
		} else {

			if (isRun == true) {
				ReadCard();
				// idCard is reused across reads, so only a read that succeeded (Readflage 1) gives
				// it; failed paths may leave the previous object in place.
				return Readflage == 1 ? this.idCard : null;
			} else {
				Log.i("BYIDRead", "SAM错误");
				return null;
			}
		}
	}

	public String getIDUid() {

		if (mmOutStream == null || mmInStream == null) {
			return "0000000000000000";
		} else {
			try {
				// Waits 50 ms, sends the frame, waits 100 ms and keeps whatever one read returns.
				Thread.sleep(50);
				mmOutStream.write(cmd_IDuid);
				Thread.sleep(100);
				int leng = mmInStream.read(recData);
				// A reply whose byte 2 is 11 is formatted with mode 0. Any other reply or any
				// exception returns the sixteen-zero string, which ReadCard treats as failure.
				if (recData[2] == 11) {
					byte[] temp = new byte[leng];
					int j = 0;
					for (int i = 0; i < leng; i++) {
						temp[j] = recData[i];
						j++;

					}
					Log.i("getIDUid", "bytesToHexString");
					return bytesToHexString(temp, 0);
				} else {
					Thread.sleep(200);
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return "0000000000000000";
	}

	/**
	 * 读取UID值
	 * 
	 * @return
	 */
	public String getICUid() {
		if (mmOutStream == null || mmInStream == null) {
			return "0000000000000000";
		} else {
			try {
				Thread.sleep(50);
				mmOutStream.write(cmd_ICuid);
				Thread.sleep(100);
				int leng = mmInStream.read(recData);
				byte[] temp = new byte[leng];

				int j = 0;
				for (int i = 0; i < leng; i++) {
					temp[j] = recData[i];
					j++;
				}

				// A UID is returned only when byte 5 is 0x07. Mode 1 formats it and eight zeros
				// are put in front, e.g. "1a2b3c4d" becomes "000000001a2b3c4d".
				if (recData[5] == 0x07) {
					return "00000000" + bytesToHexString(temp, 1);
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return "0000000000000000";
	}

	/**
	 * Writes each byte as two lowercase hex digits, then cuts by character offset at two
	 * characters per byte. Mode 0 returns bytes 5 to 12. Mode 1 reads byte 6 and returns the next
	 * 4 bytes when it is 04, or the next 7 when it is 07; any other value gives "". Null or empty
	 * input gives null.
	 */
	public String bytesToHexString(byte[] src, int id) {
		Log.i("bytesToHexString", "解析uid数据");
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			String hv = Integer.toHexString(src[i] & 0xFF);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		if (id == 0) {
			return stringBuilder.substring(10, 26).toString();
		} else if (id == 1) {
			if (stringBuilder.substring(12, 14).toString().equals("04")) {
				return stringBuilder.substring(14, 22).toString();
			} else if (stringBuilder.substring(12, 14).toString()
					.equals("07")) {
				return stringBuilder.substring(14, 28).toString();
			}
		}
		return "";
	}

	public boolean isPort() throws SecurityException, IOException,
			InterruptedException {
		// Checks only that both streams exist; no frame is sent to the device.
		if (this.mmOutStream != null && this.mmInStream != null) {
			return true;
		}
		return false;
	}

	/**
	 * 关闭串口
	 */
	public void CloseSerialPort() {
		// Closes the port and drops the references. getMsg_cui reopens the port when it finds them
		// null.
		if (mSerialPort != null) mSerialPort.close();
		mSerialPort = null;
		mmInStream = null;
		mmOutStream = null;
	}

	/**
	 * 获取SAM模块信息
	 * 
	 * @return
	 */
	@SuppressWarnings("static-access")
	public String GetSamNum() {
		int recSize;
		String samID = "";
		// 厂商
		long vendor = 0;
		// 生产月份
		long month = 0;
		// 设备id
		long cpu = 0;
		long customerID = 0;
		// 模块id
		long moduleID = 0;
		try {
			if (mmOutStream == null && mmInStream == null) {
				return samID;
			}
			// Sends cmd_SAM and takes one read; the identity is then built from fixed offsets in
			// the reply.
			mmOutStream.write(cmd_SAM);
			recSize = mmInStream.read(recData);
			byte[] temp = new byte[999];
			if (recSize < 1294) {
				int j = 0;
				for (int i = 0; i < recSize; i++) {
					temp[j] = recData[i];
					j++;
				}
			}
			// 厂商信息
			byte[] vendorString = new byte[] { temp[10] };
			// 生产年份
			byte[] yearString = new byte[] { temp[12] };

			// 设备id
			byte[] cpuString = new byte[4];
			// The four-byte fields are reversed before hex parsing, so cpuString takes bytes 17
			// down to 14, moduleString 21 to 18 and customerIDString 25 to 22.
			for (int i = 0; i < 4; i++) {
				cpuString[i] = temp[17 - i];
			}
			// 模块id
			byte[] moduleString = new byte[4];
			for (int i = 0; i < 4; i++) {
				moduleString[i] = temp[21 - i];
			}
			
			byte[] customerIDString = new byte[4];
			for (int i = 0; i < 4; i++) {
				customerIDString[i] = temp[25 - i];
			}

			vendor = HexToInt(MyFunc.ByteArrToHex(vendorString).trim());
			month = HexToInt(MyFunc.ByteArrToHex(yearString).trim());
			// 设备id十进制
			String cpuid2 = MyFunc.ByteArrToHex(cpuString);
			// Spaces are removed so that HexToInt and parseLong see digits only.
			cpu = HexToInt(cpuid2.replace(" ", ""));

			// 模块id十进制
			String moduleID2 = MyFunc.ByteArrToHex(moduleString);
			moduleID = HexToInt(moduleID2.replace(" ", ""));
			

			String customerIDid2 = MyFunc.ByteArrToHex(customerIDString);
			customerID = Long.parseLong(customerIDid2.replace(" ", ""), 16);//十六进制转十进制
			
			// The result is vendor and month as two-digit decimals joined by a dot, then cpu,
			// module and customer IDs in decimal, the last two padded to ten digits. For example,
			// vendor 5 and month 13 start it with "05.13-".
			samID = String.format("%02d", vendor) + "."
					+ String.format("%02d", month) + "-" + cpu
					+ "-" + String.format("%010d", moduleID)+ "-" + String.format("%010d", customerID);
		} catch (IOException e) {
			e.printStackTrace();
			samID = "";
		}

		return samID;
	}

	/**
	 * 16进制字符串转为整数
	 */

	public static long HexToInt(String hex) {
		// 转换成大写
		hex = hex.toUpperCase();

		// 判断是否是0x开头
		if (hex.length() > 2) {
			// The 0X prefix is stripped only when the string is longer than two characters, after
			// uppercasing.
			if (hex.charAt(0) == '0' && hex.charAt(1) == 'X') {
				hex = hex.substring(2);
			}
		}

		long result = 0;
		int nCount = hex.length();
		// Adds each digit times a power of 16, working from the right: "1A" gives 10 * 1 + 1 * 16
		// = 26. A bad character prints a stack trace and adds nothing.
		for (int i = 0; i < nCount; i++) {
			char ch = hex.charAt(nCount - i - 1);
			try {
				result += ((long) GetHex(ch) * GetPower(16, i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 计算幂函数
	 */
	public static int GetPower(int nTop, int nBottom) throws Exception {
		if (nBottom < 0) {
			// 错误的参数
			throw new Exception("nCount\u00a0can't\u00a0small\u00a0than\u00a01!");
		}
		if (nBottom == 0) {
			return 1;
		}
		int nResult = 1;
		// Repeated int multiplication, so GetPower(16, 3) = 4096.
		for (int i = 0; i < nBottom; i++) {
			nResult *= nTop;
		}
		return nResult;
	}

	/**
	 * 获取16进制数字
	 */
	public static int GetHex(char ch) throws Exception {
		// Accepts digits and both letter cases; any other character throws.
		if ((ch >= '0') && (ch <= '9'))
			return ch - '0';
		if ((ch >= 'a') && (ch <= 'f'))
			return ch - 'a' + 10;
		if ((ch >= 'A') && (ch <= 'F'))
			return ch - 'A' + 10;
		throw new Exception("error param");
	}

	/**
	 * One IDCard is reused across reads. It is created on the first success and set to null on
	 * several failure paths.
	 */
	private IDCard idCard;

	public String ReadIc() {
		// Stores the IC UID from getICUid in uid and returns it.
		return setUid(getICUid());
	}

	/**
	 * 读取身份证信息
	 */
	private synchronized void ReadCard() {
		// Runs find, select and read, each gated by byte 9 of its reply. It then requires a
		// 1295-byte total, decodes the text, unpacks with IDCReaderSDK and fills idCard. Being
		// synchronized, two ReadCard calls cannot run at once on one instance.
		int recSize = 0;
		try {

			if (mmInStream == null || mmOutStream == null) {
				Log.i("BYIDRead", "连接异常");
				Readflage = -2;
				return;
			}
			Log.i("BYIDRead", "开始获取身份证数据");
			Thread.sleep(100);
			mmOutStream.write(cmd_find);
			Thread.sleep(200);
			recSize = mmInStream.read(recData);
			// Byte 9 of the find reply must be 0x9f to continue; otherwise the result is -3.
			if (recData[9] == (byte) 0x9f) {
				mmOutStream.write(cmd_selt);
				Thread.sleep(200);
				recSize = mmInStream.read(recData);
				// Byte 9 of the select reply must be 0x90; otherwise the result is -4.
				if (recData[9] == (byte) 0x90) {// 寻找卡片合格
					mmOutStream.write(cmd_read);
					// Waits 1 s for the packet and retries once after 500 ms. If nothing arrives,
					// recSize keeps the length of the select reply.
					Thread.sleep(1000);
					byte[] recData_buff = new byte[1500];
					if (mmInStream.available() > 0) {
						recSize = mmInStream.read(recData_buff);
					} else {
						Thread.sleep(500);
						if (mmInStream.available() > 0) {
							recSize = mmInStream.read(recData_buff);
						}
					}
					// The packet may arrive in two reads. A short first chunk goes to the front of
					// recData, and a second chunk, fetched with the same waits, is appended, e.g.
					// 1024 + 271 = 1295.
					if (recSize < 1295) {
						int j = 0;
						for (int p = 0; p < recSize; p++) {
							recData[j] = recData_buff[p];
							j++;
						}
						// No second chunk appends nothing.
						recSize = 0;
						Thread.sleep(1000);
						if (mmInStream.available() > 0) {
							recSize = mmInStream.read(recData_buff);
						} else {
							Thread.sleep(500);
							if (mmInStream.available() > 0) {
								recSize = mmInStream.read(recData_buff);
							}
						}
						for (int p = 0; p < recSize; p++) {
							recData[j] = recData_buff[p];
							j++;
						}

						recSize = j;
					} else {
						int j = 0;
						for (int p = 0; p < recSize; p++) {
							recData[j] = recData_buff[p];
							j++;
						}
						recSize = j;
					}
					// Only a combined total of exactly 1295 bytes is decoded; any other size gives
					// -5.
					if (recSize == 1295) {// 包大小符合
						Log.i("打印", "进来了");
						if (recData[9] == (byte) 0x90) {// 读取信息
							// The text block is the 256 bytes at offset 14, decoded as UTF-16LE
							// into 128 chars. The slices below are char offsets into it, e.g. the
							// ID number is chars 61 to 78.
							byte[] baseInfo = new byte[256];
							for (int c = 0; c < 256; c++) {
								baseInfo[c] = recData[c + 14];
							}
							String strInfo = new String(baseInfo, "UTF-16LE");// 解析中文
							strInfo = new String(strInfo.getBytes("UTF-8"));// 中文编码转换

							decodeInfo[0] = strInfo.substring(0, 15);// 姓名
							decodeInfo[1] = strInfo.substring(15, 16);// 性別
							decodeInfo[2] = strInfo.substring(16, 18);// 民族
							decodeInfo[3] = strInfo.substring(18, 26);// 出生日期
							decodeInfo[4] = strInfo.substring(26, 61);// 住址
							decodeInfo[5] = strInfo.substring(61, 79);// 身份證號碼
							decodeInfo[6] = strInfo.substring(79, 94);// 簽發機關
							decodeInfo[7] = strInfo.substring(94, 102);// 開始日期
							decodeInfo[8] = strInfo.substring(102, 110);// 結束日期
							decodeInfo[9] = strInfo.substring(110, 128);// 閃紋類型
							// Code "1" maps to 男 and every other value maps to 女.
							if (decodeInfo[1].equals("1")) {
								decodeInfo[1] = "男";
							} else {
								decodeInfo[1] = "女";
							}
							int nationCode;
							try {
								// The two-digit nation code is looked up in NationDeal. A
								// non-numeric code or any exception leaves an empty string.
								nationCode = Integer
										.parseInt(decodeInfo[2].toString());
								decodeInfo[2] = NationDeal
										.decodeNation(nationCode);
							} catch (Exception e) {
								decodeInfo[2] = "";
							}

							try {

								// Init must return 0 before unpack. The whole 1295-byte packet is
								// copied into a 1384-byte buffer and passed with m_wltdata, and
								// only a return of 1 counts as success. Any other result or any
								// exception gives 6.
								if (0 == IDCReaderSDK.Init()) {
									byte[] dst = new byte[1384];
									byte[] m_wltdata = new byte[]{0x05, 0x00,0x01,0x00,0x5b,0x03,
										 0x33,0x01,0x5a, (byte) 0xb3,0x1e, 0x00   };

									for (int i = 0; i < 1295; i++) {

											dst[i] = recData[i];

									}

									int ret = IDCReaderSDK.unpack(dst, m_wltdata);
									if (ret == 1) {// 正常读取到身份证信息
										if (idCard == null) {
											idCard = new IDCard();
										}
										Readflage = 1;
										// 姓名
										idCard.setIdName(decodeInfo[0]);
										// 性別
										idCard.setIdSex(decodeInfo[1]);
										// 民族
										idCard.setIdNation(decodeInfo[2]);
										// 出生日期
										idCard.setIdDate(decodeInfo[3]);
										// 住址
										idCard.setIdAddress(decodeInfo[4]);
										// 身份證號碼

										idCard.setIdNum(decodeInfo[5]);
										// 開始日期
										idCard.setCreateTime(decodeInfo[7]);
										// 結束日期
										idCard.setValidDate(decodeInfo[8]);
										// 簽發機關
										idCard.setOffice(decodeInfo[6]);
										// 照片获取
										String filepath = "/wltlib/zp.bmp";
										// The stream is opened only to check that zp.bmp exists
										// under external storage. If it is missing, the exception
										// is caught below and Readflage becomes 6, although the
										// text fields are already set.
										InputStream stream = new FileInputStream(
												Environment
														.getExternalStorageDirectory()
														+ filepath);
										stream.close();
										idCard.setIdPhoto(Environment
												.getExternalStorageDirectory()
												+ filepath);
										// 读取Uid值,判断读取的数据是否存在
										uid = getIDUid();
										if (uid
												.equals("0000000000000000")) {
											Log.i("BYIDRead", "身份证UID读取失败");
											idCard = null;
											return;

										} else {
											setUid(uid);
										}

									} else {
										Readflage = 6;
									}
								} else {
									Readflage = 6;
								}
							} catch (Exception e) {
								Readflage = 6;
							}

						} else {// 读取失败
							Readflage = -5;

						}

					} else {
						Readflage = -5;
						idCard = null;
					}
				} else {// 卡片不合格
					Readflage = -4;
					idCard = null;
				}

			} else {
				Readflage = -3;
				idCard = null;
			}
		} catch (IOException e) {
			// An IO error or interruption at any step gives -99.
			Readflage = -99;
		} catch (InterruptedException e) {
			Readflage = -99;
		}
	}

	public String getUid() {
		return uid;
	}

	public String setUid(String uid) {
		// Returns its argument, so ReadIc can store the UID and return it in one call.
		this.uid = uid;
		return uid;
	}
}
