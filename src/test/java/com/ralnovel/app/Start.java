/*
 * Boots the app the way a launcher would, for a manual run: startHost brings up the local
 * services, the package manager resolves the MAIN/LAUNCHER intent to the manifest's entry
 * activity, AppTestSupport.start launches it, and the visible texts of its window are printed. It
 * asserts nothing beyond what those calls assert themselves.
 */
package com.ralnovel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: the stand-ins on loopback, then the launcher activity that
 * the manifest names; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppTestSupport.startHost();
		System.out.println("web service stand-in: " + System.getProperty("ralnovel.api.host"));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match; with no launcher activity in the manifest this throws
		// instead of starting anything.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		// The resolved class is written back into the intent because AppTestSupport.start loads
		// the activity by its explicit component name.
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = AppTestSupport.start(launch);
		System.out.println(activity.getClass().getSimpleName() + " shows:");
		for (String text : AppTestSupport.texts(activity.getWindow().getDecorView()))
			System.out.println("  " + text);
	}
}
