/*
 * Maps a numeric nationality code to the Chinese name of the ethnic group.
 */
package com.by100.util;

public class NationDeal {

	/**
	 * The code is matched exactly as given, with no conversion, so passing the character '1'
	 * (value 49, 0x31) returns the name for 0x31 and not the name for 0x01.
	 */
	public static String decodeNation(int Nation){
		// A code with no matching case leaves this initial value, so the method returns an empty
		// string and never null; for example 0x00, 0x39 or 0x60 return "".
		String strNation = "";
		// Codes 0x01 through 0x38 run without a gap, giving 56 names, and then the list jumps to
		// 0x61 and 0x62, so no value from 0x39 to 0x60 has a name.
		switch (Nation) {   
		   case 0x01:strNation = "汉"; break;
		   case 0x02:strNation = "蒙古"; break;
		   case 0x03:strNation = "回"; break;
		   case 0x04:strNation = "藏"; break;
		   case 0x05:strNation = "维吾尔"; break;
		   case 0x06:strNation = "苗"; break;
		   case 0x07:strNation = "彝"; break;
		   case 0x08:strNation = "壮"; break;
		   case 0x09:strNation = "布依"; break;
		   case 0x0a:strNation = "朝鲜"; break;
		   case 0x0b:strNation = "满"; break;
		   case 0x0c:strNation = "侗"; break;
		   case 0x0d:strNation = "瑶"; break;
		   case 0x0e:strNation = "白"; break;
		   case 0x0f:strNation = "土家"; break;
		   case 0x10:strNation = "哈尼"; break;
		   case 0x11:strNation = "哈萨克"; break;
		   case 0x12:strNation = "傣"; break;
		   case 0x13:strNation = "黎"; break;
		   case 0x14:strNation = "傈僳"; break;
		   case 0x15:strNation = "佤"; break;
		   case 0x16:strNation = "畲"; break;
		   case 0x17:strNation = "高山"; break;
		   case 0x18:strNation = "拉祜"; break;
		   case 0x19:strNation = "水"; break;
		   case 0x1a:strNation = "东乡"; break;
		   case 0x1b:strNation = "纳西"; break;
		   case 0x1c:strNation = "景颇"; break;
		   case 0x1d:strNation = "柯尔克孜"; break;
		   case 0x1e:strNation = "土"; break;
		   case 0x1f:strNation = "达斡尔"; break;
		   case 0x20:strNation = "仫佬"; break;
		   case 0x21:strNation = "羌"; break;
		   case 0x22:strNation = "布朗"; break;
		   case 0x23:strNation = "撒拉"; break;
		   case 0x24:strNation = "毛南"; break;
		   case 0x25:strNation = "仡佬"; break;
		   case 0x26:strNation = "锡伯"; break;
		   case 0x27:strNation = "阿昌"; break;
		   case 0x28:strNation = "普米"; break;
		   case 0x29:strNation = "塔吉克"; break;
		   case 0x2a:strNation = "怒"; break;
		   case 0x2b:strNation = "乌孜别克"; break;
		   case 0x2c:strNation = "俄罗斯"; break;
		   case 0x2d:strNation = "鄂温克"; break;
		   case 0x2e:strNation = "德昂"; break;
		   case 0x2f:strNation = "保安"; break;
		   case 0x30:strNation = "裕固"; break;
		   case 0x31:strNation = "京"; break;
		   case 0x32:strNation = "塔塔尔"; break;
		   case 0x33:strNation = "独龙"; break;
		   case 0x34:strNation = "鄂伦春"; break;
		   case 0x35:strNation = "赫哲"; break;
		   case 0x36:strNation = "门巴"; break;
		   case 0x37:strNation = "珞巴"; break;
		   case 0x38:strNation = "基诺"; break;
		   case 0x61:strNation = "其他"; break;
		   case 0x62:strNation = "外国血统中国籍人士"; break;
		}
		return strNation;
	}
}
