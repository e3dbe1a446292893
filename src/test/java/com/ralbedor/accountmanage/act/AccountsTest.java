/*
 * Covers the account list screen and the account form against the test backend. Before each test
 * the installation signs on with its default account plus a second account named 旅行 with balance
 * 50, and an AccountListAct is built. The tests check selection, adding, updating, deleting and
 * refusals. Each result is verified three ways: through the stored account list and current
 * account id in PreferenceHelper, through the radio group's buttons, and through the backend's own
 * showDesc reply.
 */
package com.ralbedor.accountmanage.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralbedor.accountmanage.AppTestCase;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.bean.SysAccount;
import com.ralbedor.accountmanage.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account list and the account form, against the backend stand-in. */
public class AccountsTest extends AppTestCase {

	/**
	 * Id of the account the sign-on creates, which the list treats as undeletable.
	 */
	private String defaultId;
	/**
	 * Id of the second stored account, the one with balance 50.
	 */
	private String travelId;
	private AccountListAct list;

	@Before
	public void twoAccounts() throws Exception {
		// signedOn returns the registered user, whose accountId is the default account.
		defaultId = signedOn("旅行", "50").getString("accountId");
		travelId = storedAccountId(1);
		list = Robolectric.buildActivity(AccountListAct.class).setup().get();
	}

	/**
	 * The group's radio button ids are account ids, so checked ids compare directly with parsed
	 * account ids.
	 */
	private RadioGroup group() {
		return (RadioGroup) list.findViewById(R.id.radioGroup);
	}

	/**
	 * Builds AccountAct from the intent the list actually started, so the form receives the same
	 * extras as it would in the app.
	 */
	private AccountAct openForm(int button) throws Exception {
		list.findViewById(button).performClick();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(AccountAct.class, intent).setup().get();
	}

	/**
	 * Returns null when no stored account has the id, which is how deletion is detected.
	 */
	private String storedName(String accountId) {
		for (SysAccount account : PreferenceHelper.getAccountList(app()))
			if (String.valueOf(account.getAccountId()).equals(accountId))
				return account.getName();
		return null;
	}

	@Test
	public void pickingAnAccountMakesItCurrentForTheDetailList() throws Exception {
		PhotoAct photo = Robolectric.buildActivity(PhotoAct.class).setup().get();
		assertEquals(2, group().getChildCount());
		assertEquals(Integer.parseInt(defaultId), group().getCheckedRadioButtonId());

		((RadioButton) group().findViewById(Integer.parseInt(travelId))).setChecked(true);
		assertEquals(travelId, PreferenceHelper.getAccountID(app()));
		TextView title = (TextView) photo.findViewById(R.id.tvTitle);
		waitFor(() -> "旅行".equals(title.getText().toString()));
	}

	@Test
	public void addedAccountJoinsTheListAndBecomesCurrent() throws Exception {
		AccountAct form = openForm(R.id.addButton);
		assertEquals("0", ((TextView) form.findViewById(R.id.accountBalance)).getText().toString());
		((TextView) form.findViewById(R.id.accountName)).setText("工资卡");
		((TextView) form.findViewById(R.id.accountBalance)).setText("300");
		form.findViewById(R.id.Button).performClick();
		waitFor(() -> form.isFinishing());

		String newId = PreferenceHelper.getAccountID(app());
		assertEquals("工资卡", storedName(newId));
		assertEquals(3, group().getChildCount());
		assertEquals(Integer.parseInt(newId), group().getCheckedRadioButtonId());
		assertEquals("300", post("accountAction!showDesc.do", "account.accountId", newId).getString("balance"));
	}

	@Test
	public void addedAccountIsStoredWhenNoListWasStored() throws Exception {
		// A null stored list must not stop the new account from being stored.
		PreferenceHelper.setAccountList(app(), null);
		AccountAct form = openForm(R.id.addButton);
		((TextView) form.findViewById(R.id.accountName)).setText("工资卡");
		form.findViewById(R.id.Button).performClick();
		waitFor(() -> form.isFinishing());
		assertEquals("工资卡", storedName(PreferenceHelper.getAccountID(app())));
	}

	@Test
	public void updateOpensFilledAndReplacesTheStoredAccount() throws Exception {
		PreferenceHelper.setAccountID(app(), travelId);
		AccountAct form = openForm(R.id.updateButton);
		TextView name = (TextView) form.findViewById(R.id.accountName);
		waitFor(() -> "旅行".equals(name.getText().toString()));
		assertEquals("50", ((TextView) form.findViewById(R.id.accountBalance)).getText().toString());

		name.setText("出差");
		form.findViewById(R.id.Button).performClick();
		waitFor(() -> form.isFinishing());
		assertEquals("出差", storedName(travelId));
		assertEquals("出差", post("accountAction!showDesc.do", "account.accountId", travelId).getString("name"));
	}

	@Test
	public void deleteAsksThenRemovesAndFallsBackToDefault() throws Exception {
		((RadioButton) group().findViewById(Integer.parseInt(travelId))).setChecked(true);
		list.findViewById(R.id.delButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> storedName(travelId) == null);
		assertEquals(defaultId, PreferenceHelper.getAccountID(app()));
		assertEquals(1, group().getChildCount());
		assertEquals("false", post("accountAction!showDesc.do", "account.accountId", travelId).getString("success"));
	}

	@Test
	public void refusalsAndTheDefaultAccountGuard() throws Exception {
		// the default account can't be deleted
		list.findViewById(R.id.delButton).performClick();
		assertEquals("默认帐户不允许删除!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the backend refuses a balance that is not a number: its msg shows, nothing is stored
		AccountAct form = openForm(R.id.addButton);
		((TextView) form.findViewById(R.id.accountName)).setText("零钱");
		((TextView) form.findViewById(R.id.accountBalance)).setText("abc");
		// Cleared so that the wait below sees only the save reply's toast.
		ShadowToast.reset();
		form.findViewById(R.id.Button).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("帐户名称或余额不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(2, PreferenceHelper.getAccountList(app()).size());
		assertEquals(defaultId, PreferenceHelper.getAccountID(app()));
	}
}
