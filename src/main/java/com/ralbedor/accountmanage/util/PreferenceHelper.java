/*
 * Stores settings and cached server data in the default SharedPreferences: two flags, user and
 * account ids, a JSON array of accounts, and a detail description string. Every setter commits at
 * once. The account list is kept as JSON text, so getAccountList parses it into SysAccount
 * objects, while delAccount and addAccount rewrite the whole string. getAppSettingInfo copies the
 * two flags into AppConstantS.
 */
package com.ralbedor.accountmanage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralbedor.accountmanage.AppConstantS;
import com.ralbedor.accountmanage.bean.SysAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {
	public static final String KEY_FIRST_INSTALL = "first_install";
	private final static String TAG = "WelcomeAct";
	/**
	 * Both cached objects come from the first Context passed in and are reused for every later
	 * call, whatever context is given.
	 */
	private static SharedPreferences.Editor mEditor = null;
	private static SharedPreferences mdPreferences = null;
	private static String KEY_IS_HIGH_DEFINITION = "isHighDefinition";
	private static String KEY_USERID = "userId";
	private static String KEY_DEFAULTACCOUNTID = "defaultAccountId";
	private static String KEY_ACCOUNTID = "accountId";
	private static String KEY_ACCOUNTLIST = "accountList";
	private static String KEY_DETAILDESC = "detailDesc";

	/**
	 * Does nothing, since every member is static.
	 */
	public PreferenceHelper(Context context) {
	}

	private static SharedPreferences.Editor getEditor(Context context) {
		if (mEditor == null) {
			mEditor = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
		}
		return mEditor;
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		if (mdPreferences == null) {
			mdPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mdPreferences;
	}

	public static void setIsHighDefinition(Context context,
			boolean isHighDefinition) {
		getEditor(context).putBoolean(KEY_IS_HIGH_DEFINITION, isHighDefinition)
				.commit();
	}

	/**
	 * Returns true when the value was never set.
	 */
	public static boolean isHighDefinition(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_IS_HIGH_DEFINITION,
				true);
	}
	
	/**
	 * Also defaults to true until setFirstInstall stores false, so a fresh install reads as a
	 * first install.
	 */
	public static boolean getFirstInstall(Context context) {
		Log.e(TAG, "first_install get :" + 	getSharedPreferences(context).getBoolean(KEY_FIRST_INSTALL, true));
		return getSharedPreferences(context).getBoolean(KEY_FIRST_INSTALL, true);
	}
	
	public static void setFirstInstall(Context context, boolean isFirstInstall) {
		Log.e(TAG, "first_install set :" + 	isFirstInstall);
		getEditor(context).putBoolean(KEY_FIRST_INSTALL, isFirstInstall).commit();
	}

	/**
	 * Needs no earlier setup; values not yet saved come out as true.
	 */
	public static void getAppSettingInfo(Context context) {
		AppConstantS.isHighDefinition = isHighDefinition(context);
		AppConstantS.isFirstInstall = getFirstInstall(context);
	}
	
	public static String getUserID(Context context) {
		Log.e(TAG, KEY_USERID + " get :" + getSharedPreferences(context).getString(KEY_USERID, null));
		return getSharedPreferences(context).getString(KEY_USERID, null);
	}
	
	/**
	 * Writes the user id and the default account id as two separate commits. In this class it is
	 * the only writer of the default account id.
	 */
	public static void setUserID(Context context, String userID, String defaultAccountID) {
		Log.e(TAG, KEY_USERID + " set :" + userID);
		getEditor(context).putString(KEY_USERID, userID).commit();
		Log.e(TAG, KEY_DEFAULTACCOUNTID + " set :" + defaultAccountID);
		getEditor(context).putString(KEY_DEFAULTACCOUNTID, defaultAccountID).commit();
	}

	public static String getAccountID(Context context) {
		Log.e(TAG, KEY_ACCOUNTID + " get :" + getSharedPreferences(context).getString(KEY_ACCOUNTID, null));
		return getSharedPreferences(context).getString(KEY_ACCOUNTID, null);
	}
	
	public static void setAccountID(Context context, String accountID) {
		Log.e(TAG, KEY_ACCOUNTID + " set :" + accountID);
		getEditor(context).putString(KEY_ACCOUNTID, accountID).commit();
	}
	
	public static String getDefaultAccountID(Context context) {
		Log.e(TAG, KEY_DEFAULTACCOUNTID + " get :" + getSharedPreferences(context).getString(KEY_DEFAULTACCOUNTID, null));
		return getSharedPreferences(context).getString(KEY_DEFAULTACCOUNTID, null);
	}
	
	/**
	 * Each element needs an int accountId, a name, and a balance that is read as a string and
	 * parsed to a float. A missing key gives an empty list. A JSON error stops parsing and returns
	 * the accounts read before the bad element.
	 */
	public static List<SysAccount> getAccountList(Context context) {
		List<SysAccount> sas = new ArrayList<SysAccount>();
		
		String accountListStr = getSharedPreferences(context).getString(KEY_ACCOUNTLIST, null);
		try {
			if (accountListStr != null) {
				JSONArray ja = new JSONArray(accountListStr);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject temp = (JSONObject) ja.get(i);
					SysAccount sa = new SysAccount();
					sa.setAccountId(temp.getInt("accountId"));
					sa.setName(temp.getString("name"));
					sa.setBalance(Float.valueOf(temp.getString("balance")));
					sas.add(sa);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sas;
	}

	public static void setAccountList(Context context, String accountList) {
		Log.e(TAG, KEY_ACCOUNTLIST + " set :" + accountList);
		getEditor(context).putString(KEY_ACCOUNTLIST, accountList).commit();
	}
	
	/**
	 * Keeps every element whose accountId differs and writes that array back, so all entries with
	 * the id are removed. If no list is stored, nothing is written.
	 */
	public static void delAccount(Context context, int id) {
		String accountListStr = getSharedPreferences(context).getString(KEY_ACCOUNTLIST, null);
		try {
			if (accountListStr != null) {
				JSONArray ja = new JSONArray(accountListStr);
				JSONArray outJa = new JSONArray();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject temp = (JSONObject) ja.get(i);
					if (temp.getInt("accountId") != id) {
						outJa.put(temp);
					}
				}
				getEditor(context).putString(KEY_ACCOUNTLIST, outJa.toString()).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void addAccount(Context context, SysAccount sa) {
		// The "[]" default lets the first add create a one-element array. Existing ids are not
		// checked, so adding the same account twice stores two entries.
		String accountListStr = getSharedPreferences(context).getString(KEY_ACCOUNTLIST, "[]");
		if (accountListStr != null) {
			try {
				JSONArray ja = new JSONArray(accountListStr);
				ja.put(sa.toJson());
				getEditor(context).putString(KEY_ACCOUNTLIST, ja.toString()).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String getDetailDesc(Context context) {
		String desc = getSharedPreferences(context).getString(KEY_DETAILDESC, null);
		Log.e(TAG, KEY_DETAILDESC + " get :" + desc);
		return desc;
	}
	
	/**
	 * The string is stored as given, without JSON parsing.
	 */
	public static void setDetailDesc(Context context, String accountList) {
		Log.e(TAG, KEY_DETAILDESC + " set :" + accountList);
		getEditor(context).putString(KEY_DETAILDESC, accountList).commit();
	}

}
