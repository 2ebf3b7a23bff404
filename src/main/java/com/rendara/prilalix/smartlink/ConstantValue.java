/*
 * Holds shared static state for the smart-link screens. ConnectingActivity reads the credentials
 * and IP to build its broadcast, compares the server's device count with DEVICE_NUM, and clears
 * ADD_SUCCESS on success.
 */
package com.rendara.prilalix.smartlink;

public class ConstantValue {
	
	public static String userid = "";
	public static String ssid = "";
	public static String password = "";
	/**
	 * ConnectingActivity broadcasts only when this holds more than three characters.
	 */
	public static String ip = "";
	public static String sid = "";
	public static int alarmEnable = 1;     //报警使能  1=开启  0=关闭
	public static String cameraModel = "";     //摄像机型号
	public static String cameraVersion = "";  //摄像机程序版本号
	public static String cameraIP = "";      //摄像机IP地址
	public static String cameraMAC = "";     //摄像机MAC地址
	public static int DEVICE_NUM = 0;      //单个用户的设备数量
	public static boolean ADD_SUCCESS = true;      //是否成功添加设备，进入智能连接页面时true，添加成功后false
	public static boolean VERSION23 = false;      //android版本是否大于23
	public static boolean NEW_VERSION = false;      //是否是新设备

}
