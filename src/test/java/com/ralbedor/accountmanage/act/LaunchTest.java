/*
 * Drives the launch flow through Robolectric activities, starting each test as a fresh install
 * with no user and no stored accounts. Each test builds WelcomeAct or GuideActivity, clicks its
 * views, and checks the next started intent, the toasts and the PreferenceHelper values. The
 * first-run test follows the whole chain: Welcome, then Guide, then Welcome again, then
 * TabMainAct, waiting with waitFor until each activity finishes. The other tests cover the guide
 * opened with type 1, which only closes, sign-on against an unknown user or a stopped Backend, and
 * a registration the server refuses.
 */
package com.ralbedor.accountmanage.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ralbedor.accountmanage.AppConstantS;
import com.ralbedor.accountmanage.AppTestCase;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.widget.Installation;

import nibiru.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** App start, launch with sign-on, guide. */
public class LaunchTest extends AppTestCase {

	/**
	 * Runs before every test, so each one starts with the first-install flag set and the user id
	 * and account list cleared; a test that needs a signed-on user sets that itself.
	 */
	@Before
	public void firstRun() {
		PreferenceHelper.setFirstInstall(app(), true);
		PreferenceHelper.setUserID(app(), null, null);
		PreferenceHelper.setAccountList(app(), null);
	}

	@Test
	public void startAppReadsManifestVersionAndScreen() {
		// Fails if the app reports a version code other than 1 or a version name other than 1.0.
		assertEquals(1, AppConstantS.localVersionCode);
		assertEquals("1.0", AppConstantS.localVersinName);
		assertTrue(AppConstantS.ScreenWidth > 0 && AppConstantS.ScreenHeight > 0);
	}

	@Test
	public void firstRunGoesThroughGuideToHome() throws Exception {
		// On a first install, WelcomeAct starts the guide instead of signing on.
		WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		View start = guide.findViewById(R.id.iv_start);
		// The start view stays gone on every page but the last, so with N entries in guide_pages
		// the loop clicks tvPage N-1 times; for example, three pages take two clicks before start
		// shows.
		int pages = guide.getResources().getStringArray(R.array.guide_pages).length;
		for (int i = 1; i < pages; i++) {
			assertEquals(View.GONE, start.getVisibility());
			guide.findViewById(R.id.tvPage).performClick();
		}
		start.performClick();
		// The checks below hold only once the guide has finished, so the test waits for that
		// first: first-install is cleared and the current account equals the default one.
		waitFor(() -> guide.isFinishing());
		assertFalse(PreferenceHelper.getFirstInstall(app()));
		assertEquals(PreferenceHelper.getDefaultAccountID(app()), PreferenceHelper.getAccountID(app()));
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(WelcomeAct.class.getName(), next.getComponent().getClassName());

		// Built with the intent the guide sent; now past first install, WelcomeAct signs on and
		// moves to TabMainAct.
		WelcomeAct signOn = Robolectric.buildActivity(WelcomeAct.class, next).setup().get();
		waitFor(() -> signOn.isFinishing());
		assertEquals(TabMainAct.class.getName(),
				shadowOf(signOn).getNextStartedActivity().getComponent().getClassName());
		// After sign-on, the first stored account's id is the current account id.
		assertEquals(PreferenceHelper.getAccountID(app()),
				String.valueOf(PreferenceHelper.getAccountList(app()).get(0).getAccountId()));
	}

	@Test
	public void guideFromAboutOnlyCloses() throws Exception {
		// type 1 opens the guide from About, where reaching start only finishes it, starts nothing
		// and leaves the user id unset.
		Intent intent = new Intent(app(), GuideActivity.class).putExtra("type", 1);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		guide.findViewById(R.id.tvPage).performClick();
		guide.findViewById(R.id.tvPage).performClick();
		guide.findViewById(R.id.iv_start).performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertNull(PreferenceHelper.getUserID(app()));
	}

	@Test
	public void signOnFailuresStayWithToast() throws Exception {
		// a user id the backend does not know: noLogin
		PreferenceHelper.setFirstInstall(app(), false);
		// A set user id with first install false makes WelcomeAct try sign-on rather than open the
		// guide.
		PreferenceHelper.setUserID(app(), "1", "1");
		WelcomeAct unknown = Robolectric.buildActivity(WelcomeAct.class).setup().get();
		// Both failure paths below end the same way: the same toast text, no next activity and an
		// empty stored account list.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("服务器无响应", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unknown).getNextStartedActivity());
		assertTrue(PreferenceHelper.getAccountList(app()).isEmpty());

		// no backend at all
		ShadowToast.reset();
		signedOn();
		// The list is cleared after signedOn, so the emptiness check below sees only what this
		// failed attempt stores.
		PreferenceHelper.setAccountList(app(), null);
		Backend.stop();
		try {
			WelcomeAct down = Robolectric.buildActivity(WelcomeAct.class).setup().get();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals("服务器无响应", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(down).getNextStartedActivity());
			assertTrue(PreferenceHelper.getAccountList(app()).isEmpty());
		} finally {
			// Restarting in finally brings the Backend back even when an assertion fails, so later
			// tests still reach it.
			Backend.start();
		}
	}

	@Test
	public void refusedRegistrationKeepsGuide() throws Exception {
		// Registers this installation's id first with another password, so the guide's
		// registration at start is refused; the guide then stays open and first install stays set.
		post("userAction!add.do", "user.name", Installation.id(app()), "user.password", "other", "repassword", "other");
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.tvPage).performClick();
		guide.findViewById(R.id.tvPage).performClick();
		guide.findViewById(R.id.iv_start).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(guide.isFinishing());
		assertTrue(PreferenceHelper.getFirstInstall(app()));
	}
}
