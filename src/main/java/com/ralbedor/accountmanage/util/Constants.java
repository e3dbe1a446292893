/*
 * Holds shared literals: action strings for the app's internal broadcasts, a no-response message,
 * media type tags, and integer codes that tell AsyncTask results apart. A sender and its receiver
 * must use the same constant for a broadcast to arrive.
 */
package com.ralbedor.accountmanage.util;

public class Constants {
	// ========================================================
	// Constants from Intent
	// ========================================================
	
	//intent Action
	public final static String INTENAL_BROADCAST_ACCOUNTLIST = "com.ralbedor.accountmanage.broadcast1";		//刷新account table
	/**
	 * The action strings here and on the neighbouring lines are all distinct, so a receiver can
	 * filter on one of them; reusing a value would deliver one refresh to another's listeners.
	 */
	public final static String INTENAL_BROADCAST_ACCOUNTNAME = "com.ralbedor.accountmanage.broadcast2";		//刷新detail查询公共数据中accountName
	public final static String INTENAL_BROADCAST_DETAILLISTUPDATE = "com.ralbedor.accountmanage.broadcast3";	//刷新detail table
	public final static String INTENAL_BROADCAST_DETAILUPDATE = "com.ralbedor.accountmanage.broadcast4";		//detail数据trans广播
	public final static String INTENAL_BROADCAST_RADIO = "com.ralbedor.accountmanage.broadcast5";				//首页radio选择之前的account
	public final static String INTENAL_BROADCAST_USERNAME = "com.ralbedor.accountmanage.broadcast6";			//首页username更新
	
	public final static String SERVER_NORESPONSE = "服务器无响应";
	   public final static String ALBUM = "album";
	   public final static String VIDEO = "video";
	   public final static String PHOTO = "photo";
	
	// ========================================================
	// Constants about AsyncTask
	// 主要和AsyncTask的实现类有关系
	// ========================================================
	public static final int MSG_LOAD_SIGNON = 0;	//登录
	/**
	 * Together with MSG_LOAD_SIGNON these codes run from 0 to 11 with no gaps or repeats, so a
	 * handler can switch on them; a new task needs an unused value.
	 */
	public static final int MSG_LOAD_DETAILLIST = 1;	//详情的列表
	public static final int MSG_LOAD_ACCOUNTDESC = 2;	//获取账户描述信息
	public static final int MSG_LOAD_ACCOUNTDEL = 3;	//账户的删除
	public static final int MSG_LOAD_ACCOUNTADD = 4;	//账户的添加
	public static final int MSG_LOAD_ACCOUNTUPDATE = 5;	//账户的更新
	public static final int MSG_LOAD_USERADD = 6;	//用户的注册
	public static final int MSG_LOAD_DETAILDESC = 7;	//获取详情描述信息
	public static final int MSG_LOAD_DETAILADD = 8;	//详情的添加
	public static final int MSG_LOAD_DETAILDEL = 9;	//详情的删除
	public static final int MSG_LOAD_DETAILUPDATE = 10;	//详情的更新
	public static final int MSG_LOAD_USERCOPY = 11;	//辑册复制
}
