/*
 * Process-wide singleton list of pushed activities. Callers can finish one activity or all of
 * them; finishAllActivity finishes them in push order and then empties the list.
 */
package com.ralbedor.accountmanage.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 保存打开的页面，用于逐个或全部退出
 */
public class ActivityManager {
	private static ActivityManager instance = new ActivityManager();
	private List<Activity> activityList = new LinkedList<Activity>();

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		return instance;
	}

	public void pushOneActivity(Activity act) {
		activityList.add(act);
	}

	public void finishOneActivity(Activity act) {
		act.finish();
		// Removal repeats until it fails, because remove takes out one occurrence per call and an
		// activity pushed twice would otherwise stay listed.
		while (activityList.remove(act))
			;
	}

	public void finishAllActivity() {
		for (Activity act : activityList) {
			act.finish();
		}
		activityList.clear();
	}
}
