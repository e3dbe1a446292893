/*
 * Covers the home tabs, the detail list (PhotoAct), and income and expense entry (AlbumAct,
 * VideoAct). Before each test the installation signs on with its default account plus a second one
 * named 现金 with balance 0, and both TabMainAct and PhotoAct are built. Rows are seeded straight
 * through the backend or entered through the forms. Results are read back from the list adapter,
 * the backend's balance and the tab radio buttons, which change when the screens broadcast to one
 * another. The last tests cover refusals, an empty stored account list and the routing broadcasts.
 */
package com.ralbedor.accountmanage.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralbedor.accountmanage.AppTestCase;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.adapter.MyListAdapter;
import com.ralbedor.accountmanage.bean.SysDetail;
import com.ralbedor.accountmanage.util.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tabs, the detail list, income and expense entry, with their broadcasts. */
public class EntriesTest extends AppTestCase {

	/**
	 * The default account, titled 默认帐户 in the detail list; every entry here goes to it.
	 */
	private String accountId;
	/**
	 * Second stored account, used to pick a different account on update.
	 */
	private String otherId;
	private TabMainAct tabs;
	private PhotoAct photo;

	@Before
	public void signedOnWithTabs() throws Exception {
		accountId = signedOn("现金", "0").getString("accountId");
		otherId = storedAccountId(1);
		// Both activities stay alive for the whole test so that they receive each other's
		// broadcasts.
		tabs = Robolectric.buildActivity(TabMainAct.class).setup().get();
		photo = Robolectric.buildActivity(PhotoAct.class).setup().get();
	}

	/**
	 * Backend balance as text: "-30" after a 30 expense, "120.5" after incomes of 100 and 20.5.
	 */
	private String balance() throws Exception {
		return post("accountAction!showDesc.do", "account.accountId", accountId).getString("balance");
	}

	/**
	 * Seeds an income row without the UI: type 0, date 2026-12-01, income type 1, comment 年终.
	 */
	private void postIncome(String amount) throws Exception {
		post("detailAction!add.do", "detail.detailType", "0", "detail.updateTime", "2026-12-01",
				"detail.srcAccount.accountId", accountId, "detail.incType", "1", "detail.comment", "年终",
				"detail.increament", amount);
	}

	/**
	 * Clicks refresh, waits until the list holds exactly the given number of rows, and returns
	 * that adapter.
	 */
	private MyListAdapter refreshedList(int rows) throws Exception {
		photo.findViewById(R.id.ivRefresh).performClick();
		ListView lv = (ListView) photo.findViewById(R.id.lvPhoto);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return (MyListAdapter) lv.getAdapter();
	}

	/**
	 * A press at fromX and a release at toX 100 ms later, both at y = 10: 200 to 50 swipes left,
	 * and 50 to 200 swipes right.
	 */
	private static void swipe(View row, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	private static void fill(Activity entry, String amount) {
		((TextView) entry.findViewById(R.id.increament)).setText(amount);
	}

	@Test
	public void tabsSwitchAndBackTwiceExits() {
		TabHost th = tabs.getTabHost();
		((RadioButton) tabs.findViewById(R.id.rbVideo)).setChecked(true);
		assertEquals("video", th.getCurrentTabTag());
		((RadioButton) tabs.findViewById(R.id.rbAlbum)).setChecked(true);
		assertEquals("album", th.getCurrentTabTag());
		assertFalse(((RadioButton) tabs.findViewById(R.id.rbVideo)).isChecked());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		tabs.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(tabs.isFinishing());
		tabs.dispatchKeyEvent(back);
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void detailListShowsTheAccountsEntries() throws Exception {
		TextView title = (TextView) photo.findViewById(R.id.tvTitle);
		waitFor(() -> "默认帐户".equals(title.getText().toString()));
		refreshedList(0);
		assertEquals("没有找到明细", ShadowToast.getTextOfLatestToast());

		postIncome("100");
		postIncome("20.5");
		MyListAdapter adapter = refreshedList(2);
		View row = adapter.getView(1, null, null);
		assertEquals("20.5", ((TextView) row.findViewById(R.id.increament)).getText().toString());
		assertEquals("120.5", ((TextView) row.findViewById(R.id.balance)).getText().toString());
		assertEquals("20261201", ((TextView) row.findViewById(R.id.createtime)).getText().toString());

		photo.findViewById(R.id.ivPhoto).performClick();
		assertEquals(AccountListAct.class.getName(),
				shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		photo.findViewById(R.id.ivSetting).performClick();
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.rlSetting).performClick();
		assertEquals(SettingAct.class.getName(),
				shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		assertFalse(pop.isShowing());
	}

	@Test
	public void incomeAddedMovesBalanceAndJoinsTheList() throws Exception {
		refreshedList(0);
		AlbumAct album = Robolectric.buildActivity(AlbumAct.class).setup().get();
		((RadioButton) tabs.findViewById(R.id.rbAlbum)).setChecked(true);
		Spinner types = (Spinner) album.findViewById(R.id.incType);
		assertEquals(album.getResources().getStringArray(R.array.incTypeName).length, types.getCount());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				((TextView) album.findViewById(R.id.createTime)).getText().toString());

		album.findViewById(R.id.createTime).performClick();
		shadowOf(album.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in onDateSet, so 0 gives "2026-01-05".
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2026, 0, 5);
		assertEquals("2026-01-05", ((TextView) album.findViewById(R.id.createTime)).getText().toString());

		types.setSelection(2);
		fill(album, "88");
		album.findViewById(R.id.addButton).performClick();
		ListView lv = (ListView) photo.findViewById(R.id.lvPhoto);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertTrue(((RadioButton) tabs.findViewById(R.id.rbPhoto)).isChecked());
		assertEquals("88", balance());
		SysDetail row = (SysDetail) lv.getAdapter().getItem(0);
		// Spinner position 2 is stored as income type 2, since the spinner's ids are positions.
		assertEquals(Integer.valueOf(2), row.getIncType());
		assertEquals("2026-01-05", row.toJson().getString("createtime"));
	}

	@Test
	public void expenseAddedLowersBalance() throws Exception {
		VideoAct video = Robolectric.buildActivity(VideoAct.class).setup().get();
		assertEquals("支出", ((TextView) video.findViewById(R.id.textView1)).getText().toString());
		assertEquals(video.getResources().getStringArray(R.array.desTypeName).length,
				((Spinner) video.findViewById(R.id.incType)).getCount());
		fill(video, "30");
		video.findViewById(R.id.addButton).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("-30", balance());
		assertEquals(1, refreshedList(1).getCount());
	}

	@Test
	public void swipeLeftOpensTheEntryAndUpdateReplacesTheRow() throws Exception {
		postIncome("100");
		MyListAdapter adapter = refreshedList(1);
		AlbumAct album = Robolectric.buildActivity(AlbumAct.class).setup().get();
		swipe(adapter.getView(0, null, null), 200, 50);
		TextView amount = (TextView) album.findViewById(R.id.increament);
		waitFor(() -> "100".equals(amount.getText().toString()));
		assertTrue(((RadioButton) tabs.findViewById(R.id.rbAlbum)).isChecked());
		assertEquals("年终", ((TextView) album.findViewById(R.id.comment)).getText().toString());
		assertEquals(1, ((Spinner) album.findViewById(R.id.incType)).getSelectedItemPosition());

		amount.setText("150");
		album.findViewById(R.id.updateButton).performClick();
		waitFor(() -> ((SysDetail) adapter.getItem(0)).getIncreament() == 150f);
		assertEquals(1, adapter.getCount());
		assertEquals("150", balance());
	}

	@Test
	public void swipeRightDeletesAfterConfirm() throws Exception {
		postIncome("100");
		MyListAdapter adapter = refreshedList(1);
		swipe(adapter.getView(0, null, null), 50, 200);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> adapter.getCount() == 0);
		assertEquals("0", balance());
	}

	@Test
	public void withoutStoredAccountsEntriesSendNothing() throws Exception {
		// An empty stored list "[]" leaves the forms no account to send with.
		PreferenceHelper.setAccountList(app(), "[]");
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Catches exceptions from background threads that would otherwise be missed; the previous
		// handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			for (Activity entry : new Activity[] { Robolectric.buildActivity(AlbumAct.class).setup().get(),
					Robolectric.buildActivity(VideoAct.class).setup().get() }) {
				fill(entry, "10");
				entry.findViewById(R.id.addButton).performClick();
				entry.findViewById(R.id.updateButton).performClick();
				// Both add and update must stop at the toast, with no crash and no change to the
				// balance.
				assertEquals("帐户无法修改", ShadowToast.getTextOfLatestToast());
			}
			// Leaves time for any background thread that was started to fail.
			Thread.sleep(500);
			assertNull(crash[0]);
			assertEquals("0", balance());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void entryRefusalsAndRouting() throws Exception {
		VideoAct video = Robolectric.buildActivity(VideoAct.class).setup().get();
		// the backend refuses an amount that is not a number
		fill(video, "abc");
		video.findViewById(R.id.addButton).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("金额、日期或帐户不正确", ShadowToast.getTextOfLatestToast());

		// another account than the current one on update
		Spinner accounts = (Spinner) video.findViewById(R.id.desAccount);
		// Finds the other account by item id, since the account spinner's ids are account ids and
		// not positions.
		for (int i = 0; i < accounts.getCount(); i++)
			if (String.valueOf(accounts.getItemIdAtPosition(i)).equals(otherId))
				accounts.setSelection(i);
		video.findViewById(R.id.updateButton).performClick();
		assertEquals("帐户无法修改", ShadowToast.getTextOfLatestToast());

		// the return icon routes back to the detail tab
		((RadioButton) tabs.findViewById(R.id.rbVideo)).setChecked(true);
		video.findViewById(R.id.ivReturn).performClick();
		shadowOf(video.getMainLooper()).idle();
		assertTrue(((RadioButton) tabs.findViewById(R.id.rbPhoto)).isChecked());
		assertEquals("photo", tabs.getTabHost().getCurrentTabTag());
		assertEquals("0", balance());
		// The Id extra names the radio button to check; idling the looper delivers the broadcast.
		app().sendBroadcast(new Intent("com.ralbedor.accountmanage.broadcast5").putExtra("Id", R.id.rbVideo));
		shadowOf(video.getMainLooper()).idle();
		assertTrue(((RadioButton) tabs.findViewById(R.id.rbVideo)).isChecked());
	}
}
