package com.ralbedor.accountmanage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host (README: mvn test -Dtest=AppStart): Robolectric creates StartApp from
 * the manifest, the LAUNCHER activity runs against the backend stand-in, and the screen it reaches
 * is printed. Left out of the test suite by the pom.
 */
public class AppStart extends AppTestCase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		System.out.println("started " + app().getClass().getSimpleName() + ", launched " + screen.getSimpleName());
		waitFor(() -> activity.isFinishing());
		System.out.println("reached " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
	}
}
