package com.ralbedor.accountmanage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.util.RESTHelper;
import com.ralbedor.accountmanage.widget.Installation;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import nibiru.Backend;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric against the backend stand-in (stubs/nibiru). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String SERVER = "http://server.example:8080/nibiru/";

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
	}

	/**
	 * PreferenceHelper keeps the first SharedPreferences and editor it sees in static fields, which
	 * outlive each test's Application here: each test starts on its own Application's preferences.
	 */
	@Before
	public void freshPreferences() throws Exception {
		for (String name : new String[] { "mEditor", "mdPreferences" }) {
			Field field = PreferenceHelper.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The id of the n-th stored account. */
	protected static String storedAccountId(int n) {
		return String.valueOf(PreferenceHelper.getAccountList(app()).get(n).getAccountId());
	}

	protected static JSONObject post(String action, String... nameValues) throws Exception {
		BasicNameValuePair[] params = new BasicNameValuePair[nameValues.length / 2];
		for (int i = 0; i < params.length; i++)
			params[i] = new BasicNameValuePair(nameValues[2 * i], nameValues[2 * i + 1]);
		return new JSONObject(RESTHelper.post(SERVER + action, Arrays.asList(params)));
	}

	/**
	 * This installation registered and signed on, as the guide and the launch leave it, with the
	 * given further accounts (name and balance pairs) after its default one.
	 */
	protected static JSONObject signedOn(String... accounts) throws Exception {
		String name = Installation.id(app());
		JSONObject user = post("userAction!add.do", "user.name", name, "user.password", "admin", "repassword", "admin")
				.getJSONObject("obj");
		for (int i = 0; i < accounts.length; i += 2)
			post("accountAction!add.do", "userId", user.getString("userId"), "account.name", accounts[i],
					"account.balance", accounts[i + 1]);
		PreferenceHelper.setFirstInstall(app(), false);
		PreferenceHelper.setUserID(app(), user.getString("userId"), user.getString("accountId"));
		PreferenceHelper.setAccountID(app(), user.getString("accountId"));
		PreferenceHelper.setAccountList(app(),
				post("userAction!signon.do", "user.name", name, "user.password", "admin").getString("rows"));
		return user;
	}
}
