/*
 * Exercises the version check on the About screen and the update flow behind it. Each test points
 * the backend's update folder at a fresh temporary folder and publishes a version there as
 * update.json plus a 100000-byte APK. The tests then drive the About row, the update popup, the
 * download's wait dialog and the installer intent. Two tests serve the APK from a local HttpServer
 * that stalls or breaks off after 1000 bytes, to cover cancelling and failing downloads. The rest
 * check the delayed check in the tabs screen, UpdateDialog, and the guide, welcome and share rows.
 */
package com.ralbedor.accountmanage.act;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbedor.accountmanage.AppTestCase;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.widget.UpdateDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import nibiru.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About, share, the update popup's download and the update dialog. */
public class AboutTest extends AppTestCase {

	/**
	 * Base URL used in published configs for an APK written into the update folder.
	 */
	private static final String UPDATE = "http://www.server.example:8080/nibiru/update/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Filled with 7s before each test, so a downloaded file can be compared with it byte for byte.
	 */
	private byte[] apk = new byte[100000];

	@Before
	public void updateFolder() {
		// A new folder per test keeps one test's published version out of the next.
		Backend.updateDir = folder.getRoot();
		Arrays.fill(apk, (byte) 7);
	}

	/** Publishes a version as whoever releases one would: its config and its APK. */
	private void publish(int versionCode, String apkUrl) throws Exception {
		Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
		// publish(2, url) writes versionCode 2 and versionName "2.0", which is the text the popup
		// and the About row show.
		Files.write(new File(folder.getRoot(), "update.json").toPath(), ("{\"versionCode\":" + versionCode
				+ ",\"versionName\":\"" + versionCode + ".0\",\"url\":\"" + apkUrl + "\"}").getBytes());
	}

	/**
	 * Clicks the version row and waits for either outcome: a toast when the app is up to date, or
	 * a popup when a newer version is published.
	 */
	private static AboutAct checkedAbout() throws Exception {
		AboutAct about = Robolectric.buildActivity(AboutAct.class).setup().get();
		// Cleared so that an earlier toast cannot end the wait.
		ShadowToast.reset();
		about.findViewById(R.id.rlVersion).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(app()).getLatestPopupWindow() != null);
		return about;
	}

	private static PopupWindow updatePopup() {
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop;
	}

	/**
	 * Waits for the download to finish, then checks for a VIEW intent with the APK MIME type on
	 * the file's Uri, and that the file holds exactly the expected bytes.
	 */
	private static void assertInstallerStarted(Activity act, File expected, byte[] content) throws Exception {
		waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(expected), install.getData());
		assertArrayEquals(content, Files.readAllBytes(expected.toPath()));
	}

	@Test
	public void aboutWithSameVersionSaysLatest() throws Exception {
		publish(1, UPDATE + "app.apk");
		AboutAct about = checkedAbout();
		assertEquals("记账本1.0", ((TextView) about.findViewById(R.id.tvCurrentVersionInfo)).getText().toString());
		assertEquals("当前版本已经是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getLatestPopupWindow());
		assertEquals(View.GONE, about.findViewById(R.id.ivVersionSign).getVisibility());
	}

	@Test
	public void newerVersionDownloadsToTheInstaller() throws Exception {
		publish(2, UPDATE + "app.apk");
		AboutAct about = checkedAbout();
		assertEquals(View.VISIBLE, about.findViewById(R.id.ivVersionSign).getVisibility());
		assertEquals("2.0", ((TextView) about.findViewById(R.id.tvNewVersionInfo)).getText().toString());
		View pop = updatePopup().getContentView();
		assertEquals("发现新版本2.0\n需要立即更新吗？", ((TextView) pop.findViewById(R.id.tvUpdateTips)).getText().toString());

		pop.findViewById(R.id.btnConfirm).performClick();
		assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
		assertInstallerStarted(about, new File(about.getExternalCacheDir(), "image_phone.apk"), apk);
		AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("100%", ((TextView) wait.findViewById(R.id.tvProgress)).getText().toString());
		assertFalse(wait.isShowing());
	}

	/**
	 * Publishes version 2 from a server of its own, which sends the APK's first 1000 bytes, then the
	 * rest once goOn opens, or breaks off when goOn is null.
	 */
	private HttpServer publishedFromOwnServer(CountDownLatch goOn) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/app.apk", ex -> {
			// The header announces the full 100000 bytes, so stopping after 1000 leaves the client
			// with a short body.
			ex.sendResponseHeaders(200, apk.length);
			OutputStream out = ex.getResponseBody();
			out.write(apk, 0, 1000);
			out.flush();
			// Errors while waiting or writing are swallowed so the exchange is still closed below.
			try {
				if (goOn != null) {
					// Holds the rest of the body until the test releases the latch.
					goOn.await();
					out.write(apk, 1000, apk.length - 1000);
				}
			} catch (Exception e) {
			}
			ex.close();
		});
		server.start();
		publish(2, "http://localhost:" + server.getAddress().getPort() + "/app.apk");
		return server;
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		HttpServer slow = publishedFromOwnServer(cancelled);
		try {
			AboutAct about = checkedAbout();
			updatePopup().getContentView().findViewById(R.id.btnConfirm).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
			wait.findViewById(R.id.ivCancel).performClick();
			// Released only after the cancel click, so the remaining bytes arrive after
			// cancellation.
			cancelled.countDown();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals("已经取消更新", ShadowToast.getTextOfLatestToast());
			assertFalse(wait.isShowing());
			assertNull(shadowOf(about).getNextStartedActivity());
		} finally {
			// Stopped with no delay even when an assertion fails, freeing the port.
			slow.stop(0);
		}
	}

	@Test
	public void brokenDownloadClosesTheWaitDialog() throws Exception {
		HttpServer broken = publishedFromOwnServer(null);
		try {
			AboutAct about = checkedAbout();
			updatePopup().getContentView().findViewById(R.id.btnConfirm).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals("更新失败，请检查网络", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(shadowOf(about).getNextStartedActivity());
		} finally {
			broken.stop(0);
		}
	}

	@Test
	public void popupCancelAndTheTabsCheckAfterOneSecond() throws Exception {
		publish(2, UPDATE + "app.apk");
		Robolectric.buildActivity(TabMainAct.class).setup();
		assertNull(shadowOf(app()).getLatestPopupWindow());
		// Moves Robolectric's main-looper clock forward by one second, running the delayed check
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
		updatePopup().getContentView().findViewById(R.id.btnCancel).performClick();
		assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void updateDialogDownloadsOrGoesBack() throws Exception {
		publish(2, UPDATE + "app.apk");
		Activity host = Robolectric.buildActivity(AboutAct.class).setup().get();
		UpdateDialog update = new UpdateDialog(host, UPDATE + "app.apk");
		update.showDialog("有新版本");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("有新版本", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_back).performClick();
		assertFalse(dialog.isShowing());

		// a longer download left over from before is replaced, not overwritten in part
		File target = new File(host.getExternalCacheDir(), "image_phone.apk");
		// A 300000-byte leftover file: the content check only passes if the download leaves
		// exactly 100000 bytes.
		Files.write(target.toPath(), new byte[3 * apk.length]);
		update.showDialog("有新版本");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		assertInstallerStarted(host, target, apk);
	}

	@Test
	public void aboutRowsOpenGuideWelcomeAndShare() throws Exception {
		AboutAct about = Robolectric.buildActivity(AboutAct.class).setup().get();
		about.findViewById(R.id.rlUseGuide).performClick();
		Intent guide = shadowOf(about).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(1, guide.getIntExtra("type", 0));

		about.findViewById(R.id.rlWelcome).performClick();
		Intent intent = shadowOf(about).getNextStartedActivity();
		WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class, intent).setup().get();
		assertFalse(welcome.isFinishing());
		welcome.findViewById(R.id.rl).performClick();
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());

		about.findViewById(R.id.rlShare).performClick();
		intent = shadowOf(about).getNextStartedActivity();
		ShareAct share = Robolectric.buildActivity(ShareAct.class, intent).setup().get();
		assertEquals("分享", ((TextView) share.findViewById(R.id.tvTitle)).getText().toString());
		share.findViewById(R.id.Button).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(share.getString(R.string.links), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
