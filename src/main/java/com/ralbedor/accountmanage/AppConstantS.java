/*
 * Holds public static fields shared across the app for install, connection, display and version
 * state; none are set here, so they start false, zero or null.
 */
package com.ralbedor.accountmanage;

public class AppConstantS {

	public static boolean isFirstInstall;

	public static boolean isConnected;

	public static boolean isHighDefinition;

	public static String localVersinName;

	public static int localVersionCode;
	
	public static int ScreenWidth;
	public static int ScreenHeight;
	
	public static String apkUrl;
	
	public static String versionName;
	
	public static int  versionCode;

}
