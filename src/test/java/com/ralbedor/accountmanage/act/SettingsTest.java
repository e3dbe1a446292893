/*
 * Tests the settings screen and SendRegAct, which registers or logs in a phone number using a
 * six-digit code sent by SMS. The helpers build SendRegAct with an isLogin extra and type a phone
 * number, then click send. They read the code back from Robolectric's shadow SmsManager and enter
 * it, with the agreement checkbox, through confirm. Registering moves the installation id to the
 * phone number and carries the stored accounts over to the phone user. Logging in switches to a
 * phone user the backend already knows. The last test walks the input checks and the code's
 * timeout on the main looper.
 */
package com.ralbedor.accountmanage.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralbedor.accountmanage.AppTestCase;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.bean.SysAccount;
import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.widget.Installation;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Settings, register and login by SMS code. */
public class SettingsTest extends AppTestCase {

	/**
	 * Reads a TextView's text by id from any root view, such as an activity's decor view.
	 */
	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * isLogin true opens login mode and false opens register mode; the two modes show different
	 * label text.
	 */
	private static SendRegAct sendReg(boolean isLogin) {
		Intent intent = new Intent(app(), SendRegAct.class).putExtra("isLogin", isLogin);
		return Robolectric.buildActivity(SendRegAct.class, intent).setup().get();
	}

	/** Sends the code by SMS to phone and reads it back from the SMS device. */
	private static String sendCode(SendRegAct reg, String phone) {
		((TextView) reg.findViewById(R.id.phone)).setText(phone);
		// The send goes through the platform SmsManager, so its shadow records the last message.
		// The text must end in exactly six digits, which substring then cuts off: for a text of
		// length L, it takes L-6 to L.
		reg.findViewById(R.id.sendnumber).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault())
				.getLastSentTextMessageParams();
		assertEquals(phone, sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().matches("你的激活码是：\\d{6}"));
		return sms.getText().substring(sms.getText().length() - 6);
	}

	private static void confirm(SendRegAct reg, String code, boolean agree) {
		// Resets the toast shadow first, so the caller reads only the toast raised by this click.
		ShadowToast.reset();
		((TextView) reg.findViewById(R.id.number)).setText(code);
		((CheckBox) reg.findViewById(R.id.agree)).setChecked(agree);
		reg.findViewById(R.id.Button).performClick();
	}

	private static List<SysAccount> storedAccounts() {
		return PreferenceHelper.getAccountList(app());
	}

	@Test
	public void settingsShowsTheIdAndOpensItsScreens() throws Exception {
		SettingAct setting = Robolectric.buildActivity(SettingAct.class).setup().get();
		View screen = setting.getWindow().getDecorView();
		// A fresh install shows its installation id and the not-yet-registered state.
		assertEquals("ID:" + Installation.id(app()), text(screen, R.id.tvUserID));
		assertEquals("未注册", text(screen, R.id.tvConnState));

		setting.findViewById(R.id.rlSendReg).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(SendRegAct.class.getName(), next.getComponent().getClassName());
		// The default of true in getBooleanExtra makes this check fail if the isLogin extra is
		// missing, not only if it is true.
		assertFalse(next.getBooleanExtra("isLogin", true));
		setting.findViewById(R.id.rlLogin).performClick();
		// Login must pass isLogin true; here the default of false catches a missing extra.
		assertTrue(shadowOf(setting).getNextStartedActivity().getBooleanExtra("isLogin", false));
		setting.findViewById(R.id.rlAbout).performClick();
		assertEquals(AboutAct.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		// Moving the installation id to a phone number makes the next settings screen show the
		// registered state, and its ivSendRegArc view turns invisible.
		Installation.updateId(app(), "13800138000");
		SettingAct registered = Robolectric.buildActivity(SettingAct.class).setup().get();
		assertEquals("已注册", text(registered.getWindow().getDecorView(), R.id.tvConnState));
		assertEquals(View.INVISIBLE, registered.findViewById(R.id.ivSendRegArc).getVisibility());

		registered.findViewById(R.id.rlExit).performClick();
		// Exit on the second screen also finishes the earlier SettingAct, not only its own.
		assertTrue(setting.isFinishing());
		assertTrue(registered.isFinishing());
	}

	@Test
	public void registerCopiesTheAccountsToThePhoneUser() throws Exception {
		signedOn("旅行", "5");
		SettingAct setting = Robolectric.buildActivity(SettingAct.class).setup().get();
		SendRegAct reg = sendReg(false);
		assertTrue(text(reg.getWindow().getDecorView(), R.id.label).startsWith("为防止账户信息丢失"));

		confirm(reg, sendCode(reg, "13912345678"), true);
		waitFor(() -> reg.isFinishing());
		assertEquals("13912345678", Installation.id(app()));
		// The backend's reply to add for this now-existing number carries the phone user's ids,
		// which registration must have stored.
		JSONObject phoneUser = post("userAction!add.do", "user.name", "13912345678", "user.password", "admin",
				"repassword", "admin").getJSONObject("obj");
		assertEquals(phoneUser.getString("userId"), PreferenceHelper.getUserID(app()));
		assertEquals(phoneUser.getString("accountId"), PreferenceHelper.getAccountID(app()));
		// The account named in signedOn ends up third of the three accounts stored for the phone
		// user.
		assertEquals(3, storedAccounts().size());
		assertEquals("旅行", storedAccounts().get(2).getName());
		// The earlier settings screen, still open, now shows the registered state as well.
		assertEquals("已注册", text(setting.getWindow().getDecorView(), R.id.tvConnState));
	}

	@Test
	public void loginSwitchesToAKnownPhoneUser() throws Exception {
		signedOn();
		// Creates the phone user on the backend first, so the login below finds a known user.
		JSONObject phoneUser = post("userAction!add.do", "user.name", "13700001111", "user.password", "admin",
				"repassword", "admin").getJSONObject("obj");
		SendRegAct reg = sendReg(true);
		assertEquals("已注册用户请登陆：(需要发送一条付费短信)", text(reg.getWindow().getDecorView(), R.id.label));

		confirm(reg, sendCode(reg, "13700001111"), true);
		waitFor(() -> reg.isFinishing());
		assertEquals("13700001111", Installation.id(app()));
		assertEquals(phoneUser.getString("userId"), PreferenceHelper.getUserID(app()));
		// Login replaces the stored accounts with the phone user's single account rather than
		// merging them.
		assertEquals(1, storedAccounts().size());
		assertEquals(phoneUser.getInt("accountId"), (int) storedAccounts().get(0).getAccountId());
		// A new login screen then opens with a label naming the logged-in number.
		assertTrue(text(sendReg(true).getWindow().getDecorView(), R.id.label).startsWith("用户13700001111已登陆"));
	}

	@Test
	public void inputChecksAndTheCountdown() throws Exception {
		SendRegAct reg = sendReg(false);
		((TextView) reg.findViewById(R.id.phone)).setText("12345");
		reg.findViewById(R.id.sendnumber).performClick();
		// A five-digit number is rejected with a format toast.
		assertEquals("电话格式不正确,请检查！", ShadowToast.getTextOfLatestToast());

		String code = sendCode(reg, "13912345678");
		// Picks a six-digit value certain to differ from the code: 000000, or 111111 when the code
		// is 000000.
		String wrong = code.equals("000000") ? "111111" : "000000";
		// Checked in turn: an empty code, a wrong code and an unchecked agreement, each raising
		// its own toast.
		confirm(reg, "", true);
		assertEquals("请输入激活码！", ShadowToast.getTextOfLatestToast());
		confirm(reg, wrong, true);
		assertEquals("激活码不正确！", ShadowToast.getTextOfLatestToast());
		confirm(reg, code, false);
		assertEquals("请先阅读用户协议！！", ShadowToast.getTextOfLatestToast());
		// the code holds only for the number it was sent to
		((TextView) reg.findViewById(R.id.phone)).setText("13900000000");
		// The code is bound to the number it was sent to, so changing the phone field makes the
		// same code wrong.
		confirm(reg, code, true);
		assertEquals("激活码不正确！", ShadowToast.getTextOfLatestToast());
		((TextView) reg.findViewById(R.id.phone)).setText("13912345678");

		// After 60 seconds of main-looper time, the countdown label reads 60 seconds; 61 more
		// seconds raise the timeout toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("倒计时：60秒", text(reg.getWindow().getDecorView(), R.id.counttime));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("超时，需要重新发送激活码！", ShadowToast.getTextOfLatestToast());
		// After the timeout, even the sent code is refused and the activity stays open.
		confirm(reg, code, true);
		assertEquals("激活码不正确！", ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());
	}
}
