/*
 * Stores one recording entry: channel, audio-or-video and alarm codes, start and end times split
 * into year-to-second fields, file size, start cluster, drive and hint bytes, a P2P type and
 * optional start and end time strings. Every constructor but the last forwards to CreateDirInfo,
 * which assigns all fields and fills values the caller lacks with zeros, empty strings and a P2P
 * type from Constants. The numeric time fields and the time strings are stored independently, and
 * nothing keeps them in step.
 */
package com.bean;

import com.utils.Constants;

import java.io.Serializable;

public class DirInfo implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible field changes;
	 * changing the number makes Java reject previously serialized copies with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -120436397578352944L;
	
	/**
	 * Fields are package-private, so code in com.bean can read them without getters; every field
	 * starts at 0 (strings at null) until a constructor or setter runs.
	 */
	int dirInfo_channel=0;				// 通道号
	int dirInfo_usAorV=0;				// 视频或音频录像文件
	int dirInfo_usAlarm=0;				// 报警类型
	int dirStartTime_year=0;			// 开始年份(4位数)
	int dirStartTime_month=0;			// 开始月份(1-12)
	int dirStartTime_day=0;				// 开始日期(1-31)
	int dirStartTime_hour=0;			// 开始时(0-23)
	int dirStartTime_minute=0;			// 开始分(0-59)
	int dirStartTime_second=0;			// 开始秒(0-59)
	/**
	 * End-time fields are laid out like the start-time fields, one for one.
	 */
	int dirEndTime_year=0;				// 结束年份
	int dirEndTime_month=0;
	int dirEndTime_day=0;
	int dirEndTime_hour=0;
	int dirEndTime_minute=0;
	int dirEndTime_second=0;
	int fileSize=0;		// 录像文件的大小(字节)
	int startCluster=0;	// 录像文件起始簇号
	byte driveNo=0;		// 录像存储硬盘ID
	byte hint=0;		// 摄像头标识
	
	/**
	 * Set to Constants.P2PType_VVNAT by the first constructor and to P2PType_MN by the third; the
	 * others take it from the caller.
	 */
	int p2ptype=0;
	
	/**
	 * Stays null only if the caller passes null; the first two constructors store an empty string.
	 */
	String startTime;
	
	String endTime;
	
	public DirInfo(int ndirInfo_channel,int ndirInfo_usAorV,int ndirInfo_usAlarm,
			int ndirStartTime_year,int ndirStartTime_month,int ndirStartTime_day,
			int ndirStartTime_hour,int ndirStartTime_minute,int ndirStartTime_second,
			int ndirEndTime_year,int ndirEndTime_month,int ndirEndTime_day,
			int ndirEndTime_hour,int ndirEndTime_minute,int ndirEndTime_second,
			int nfileSize,int nstartCluster,byte btdriveNo,byte bthint)
	{
		// Forwards with the P2P type fixed to Constants.P2PType_VVNAT and both time strings empty.
		CreateDirInfo(ndirInfo_channel, ndirInfo_usAorV, ndirInfo_usAlarm,
				ndirStartTime_year, ndirStartTime_month, ndirStartTime_day,
				ndirStartTime_hour, ndirStartTime_minute, ndirStartTime_second,
				ndirEndTime_year, ndirEndTime_month, ndirEndTime_day,
				ndirEndTime_hour, ndirEndTime_minute, ndirEndTime_second, 
				nfileSize,nstartCluster, btdriveNo, bthint, Constants.P2PType_VVNAT, "", "");
	}
	
	public DirInfo(int ndirInfo_channel,int ndirInfo_usAorV,int ndirInfo_usAlarm,
			int ndirStartTime_year,int ndirStartTime_month,int ndirStartTime_day,
			int ndirStartTime_hour,int ndirStartTime_minute,int ndirStartTime_second,
			int ndirEndTime_year,int ndirEndTime_month,int ndirEndTime_day,
			int ndirEndTime_hour,int ndirEndTime_minute,int ndirEndTime_second,
			int nfileSize,int nstartCluster,byte btdriveNo,byte bthint, int nP2ptype)
	{
		// Same as the first constructor, but the caller chooses the P2P type.
		CreateDirInfo(ndirInfo_channel, ndirInfo_usAorV, ndirInfo_usAlarm,
				ndirStartTime_year, ndirStartTime_month, ndirStartTime_day,
				ndirStartTime_hour, ndirStartTime_minute, ndirStartTime_second,
				ndirEndTime_year, ndirEndTime_month, ndirEndTime_day,
				ndirEndTime_hour, ndirEndTime_minute, ndirEndTime_second, 
				nfileSize,nstartCluster, btdriveNo, bthint, nP2ptype, "", "");
	}
	
	public DirInfo(int ndirInfo_channel, 
			int ndirStartTime_year,int ndirStartTime_month,int ndirStartTime_day,
			int ndirStartTime_hour,int ndirStartTime_minute,int ndirStartTime_second,
			int ndirEndTime_year,int ndirEndTime_month,int ndirEndTime_day,
			int ndirEndTime_hour,int ndirEndTime_minute,int ndirEndTime_second,
			int np2ptype, String strStartTime, String strEndTime)
	{
		// Zeroes the audio-or-video code, alarm, file size, start cluster, drive and hint, and
		// fixes the P2P type to Constants.P2PType_MN, keeping the caller's time fields and
		// strings.
		CreateDirInfo(ndirInfo_channel, 0, 0,
				ndirStartTime_year, ndirStartTime_month, ndirStartTime_day,
				ndirStartTime_hour, ndirStartTime_minute, ndirStartTime_second,
				ndirEndTime_year, ndirEndTime_month, ndirEndTime_day,
				ndirEndTime_hour, ndirEndTime_minute, ndirEndTime_second, 
				0,0, (byte) 0, (byte) 0, Constants.P2PType_MN, strStartTime, strEndTime);
	}
	
	public DirInfo(String startTime, String endTime, int dirInfo_channel, int p2ptype)
	{
		// Only these four fields are set; all numeric time fields, size, cluster, drive and hint
		// stay 0, so their getters return 0 for objects built this way.
		this.startTime = startTime;
		this.endTime = endTime;
		this.p2ptype = p2ptype;
		this.dirInfo_channel = dirInfo_channel;
	}

	/**
	 * Getters and setters below read and write single fields with no range checks, so
	 * setDirStartTime_month(13) is stored and returned as 13.
	 */
	public int getP2ptype() {
		return p2ptype;
	}

	public void setP2ptype(int p2ptype) {
		this.p2ptype = p2ptype;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getDirInfo_channel() {
		return dirInfo_channel;
	}

	public void setDirInfo_channel(int dirInfo_channel) {
		this.dirInfo_channel = dirInfo_channel;
	}

	public int getDirInfo_usAorV() {
		return dirInfo_usAorV;
	}

	public void setDirInfo_usAorV(int dirInfo_usAorV) {
		this.dirInfo_usAorV = dirInfo_usAorV;
	}

	public int getDirInfo_usAlarm() {
		return dirInfo_usAlarm;
	}

	public void setDirInfo_usAlarm(int dirInfo_usAlarm) {
		this.dirInfo_usAlarm = dirInfo_usAlarm;
	}
	
	public int getDirStartTime_year() {
		return dirStartTime_year;
	}

	public void setDirStartTime_year(int dirStartTime_year) {
		this.dirStartTime_year = dirStartTime_year;
	}

	public int getDirStartTime_month() {
		return dirStartTime_month;
	}

	public void setDirStartTime_month(int dirStartTime_month) {
		this.dirStartTime_month = dirStartTime_month;
	}

	public int getDirStartTime_day() {
		return dirStartTime_day;
	}

	public void setDirStartTime_day(int dirStartTime_day) {
		this.dirStartTime_day = dirStartTime_day;
	}

	public int getDirStartTime_hour() {
		return dirStartTime_hour;
	}

	public void setDirStartTime_hour(int dirStartTime_hour) {
		this.dirStartTime_hour = dirStartTime_hour;
	}

	public int getDirStartTime_minute() {
		return dirStartTime_minute;
	}

	public void setDirStartTime_minute(int dirStartTime_minute) {
		this.dirStartTime_minute = dirStartTime_minute;
	}

	public int getDirStartTime_second() {
		return dirStartTime_second;
	}

	public void setDirStartTime_second(int dirStartTime_second) {
		this.dirStartTime_second = dirStartTime_second;
	}

	public int getDirEndTime_year() {
		return dirEndTime_year;
	}

	public void setDirEndTime_year(int dirEndTime_year) {
		this.dirEndTime_year = dirEndTime_year;
	}

	public int getDirEndTime_month() {
		return dirEndTime_month;
	}

	public void setDirEndTime_month(int dirEndTime_month) {
		this.dirEndTime_month = dirEndTime_month;
	}

	public int getDirEndTime_day() {
		return dirEndTime_day;
	}

	public void setDirEndTime_day(int dirEndTime_day) {
		this.dirEndTime_day = dirEndTime_day;
	}

	public int getDirEndTime_hour() {
		return dirEndTime_hour;
	}

	public void setDirEndTime_hour(int dirEndTime_hour) {
		this.dirEndTime_hour = dirEndTime_hour;
	}

	public int getDirEndTime_minute() {
		return dirEndTime_minute;
	}

	public void setDirEndTime_minute(int dirEndTime_minute) {
		this.dirEndTime_minute = dirEndTime_minute;
	}

	public int getDirEndTime_second() {
		return dirEndTime_second;
	}

	public void setDirEndTime_second(int dirEndTime_second) {
		this.dirEndTime_second = dirEndTime_second;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getStartCluster() {
		return startCluster;
	}

	public void setStartCluster(int startCluster) {
		this.startCluster = startCluster;
	}

	/**
	 * driveNo and hint are Java bytes: an int must be cast to store, and a value such as 200 reads
	 * back as -56.
	 */
	public byte getDriveNo() {
		return driveNo;
	}

	public void setDriveNo(byte driveNo) {
		this.driveNo = driveNo;
	}

	public byte getHint() {
		return hint;
	}

	public void setHint(byte hint) {
		this.hint = hint;
	}

	/**
	 * Public, so it can also be called on an existing object to overwrite every field at once. The
	 * ints are positional: swapping the month and day arguments, say 12 and 5, stores month 5 and
	 * day 12 without any error.
	 */
	public void CreateDirInfo(int ndirInfo_channel,int ndirInfo_usAorV,int ndirInfo_usAlarm,
			int ndirStartTime_year,int ndirStartTime_month,int ndirStartTime_day,
			int ndirStartTime_hour,int ndirStartTime_minute,int ndirStartTime_second,
			int ndirEndTime_year,int ndirEndTime_month,int ndirEndTime_day,
			int ndirEndTime_hour,int ndirEndTime_minute,int ndirEndTime_second,
			int nfileSize,int nstartCluster,byte btdriveNo,byte bthint, int nP2PType, String strStartTime, String strEndTime)
	{
		this.dirInfo_channel=ndirInfo_channel;
		this.dirInfo_usAorV=ndirInfo_usAorV;
		this.dirInfo_usAlarm=ndirInfo_usAlarm;
		this.dirStartTime_year=ndirStartTime_year;
		this.dirStartTime_month=ndirStartTime_month;
		this.dirStartTime_day=ndirStartTime_day;
		this.dirStartTime_hour=ndirStartTime_hour;
		this.dirStartTime_minute=ndirStartTime_minute;
		this.dirStartTime_second=ndirStartTime_second;
		this.dirEndTime_year=ndirEndTime_year;
		this.dirEndTime_month=ndirEndTime_month;
		this.dirEndTime_day=ndirEndTime_day;
		this.dirEndTime_hour=ndirEndTime_hour;
		this.dirEndTime_minute=ndirEndTime_minute;
		this.dirEndTime_second=ndirEndTime_second;
		// Size and cluster are Java ints, so a file size above 2147483647 bytes cannot be
		// represented.
		this.fileSize=nfileSize;
		this.startCluster=nstartCluster;
		this.driveNo=btdriveNo;
		this.hint=bthint;
		// The last three assignments set the P2P type and strings; passing empty strings, as the
		// first two constructors do, leaves them empty rather than null.
		this.p2ptype = nP2PType;
		this.startTime = strStartTime;
		this.endTime = strEndTime;
	}
}
