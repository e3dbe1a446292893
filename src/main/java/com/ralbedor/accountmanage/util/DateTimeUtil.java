/*
 * A single static check: null is rejected, and an accepted string is exactly 11 digits beginning
 * with 1.
 */
package com.ralbedor.accountmanage.util;

public class DateTimeUtil {

	/**
	 * 是否为大陆手机号码（11位，1开头）
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		return phoneNumber != null && phoneNumber.matches("1\\d{10}");
	}
}
