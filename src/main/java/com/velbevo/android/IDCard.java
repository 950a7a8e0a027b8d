/*
 * Holds one card's fields as strings, with a getter and setter for each and no other logic. Every
 * field starts as a single space, so a field never set reads back as " " rather than null.
 * BYIDRead stores the birth date in idDate, the start date in createTime and the end date in
 * validDate, and never sets fp, nationality, type, passCheck or checkNum.
 */
package com.velbevo.android;

public class IDCard {
	private String idName=" ";//姓名
	private String idSex=" ";//性別
	private String idDate=" ";//出生日期
	private String idNation=" ";//民族
	private String idNum=" ";//身份證号码
	private String idAddress=" ";//住址
	/**
	 * Holds a file path, not image data. BYIDRead sets it to the external storage directory plus
	 * /wltlib/zp.bmp.
	 */
	private String idPhoto=" ";//照片文件路径
	private String createTime=" ";//签发日期
	private String validDate=" ";//有效期
	private String office=" ";//签发机关
	private String fp=" ";
	private String nationality=" ";//国籍
	private String type=" ";//居留证
	private String passCheck=" ";//通行证
	private String checkNum=" ";//审批次数
	public String getFp() {
		return fp;
	}
	public void setFp(String fp) {
		this.fp = fp;
	}

	public String getIdName() {
		return idName;
	}
	public void setIdName(String idName) {
		this.idName = idName;
	}
	public String getIdSex() {
		return idSex;
	}
	public void setIdSex(String idSex) {
		this.idSex = idSex;
	}
	public String getIdDate() {
		return idDate;
	}
	public void setIdDate(String idDate) {
		this.idDate = idDate;
	}
	public String getIdNation() {
		return idNation;
	}
	public void setIdNation(String idNation) {
		this.idNation = idNation;
	}
	public String getIdNum() {
		return idNum;
	}
	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}
	public String getIdAddress() {
		return idAddress;
	}
	public void setIdAddress(String idAddress) {
		this.idAddress = idAddress;
	}
	public String getIdPhoto() {
		return idPhoto;
	}
	public void setIdPhoto(String idPhoto) {
		this.idPhoto = idPhoto;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getValidDate() {
		return validDate;
	}
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}
	public String getOffice() {
		return office;
	}
	public void setOffice(String office) {
		this.office = office;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public String getPassCheck() {
		return passCheck;
	}

	public void setPassCheck(String passCheck) {
		this.passCheck = passCheck;
	}

	public String getCheckNum() {
		return checkNum;
	}

	public void setCheckNum(String checkNum) {
		this.checkNum = checkNum;
	}

	@Override
	public String toString() {
		// Lists all fifteen fields in declaration order, with each value in single quotes, e.g.
		// idName=' ' for a field that was never set.
		return "IDCard{" +
				"idName='" + idName + '\'' +
				", idSex='" + idSex + '\'' +
				", idDate='" + idDate + '\'' +
				", idNation='" + idNation + '\'' +
				", idNum='" + idNum + '\'' +
				", idAddress='" + idAddress + '\'' +
				", idPhoto='" + idPhoto + '\'' +
				", createTime='" + createTime + '\'' +
				", validDate='" + validDate + '\'' +
				", office='" + office + '\'' +
				", fp='" + fp + '\'' +
				", nationality='" + nationality + '\'' +
				", type='" + type + '\'' +
				", passCheck='" + passCheck + '\'' +
				", checkNum='" + checkNum + '\'' +
				'}';
	}
}
