/*
 * Builds query intents from the launch property and resolves each against this package's manifest.
 * For every match it creates the activity through Robolectric, with one Host shared across all of
 * them. After a second of delivering service intents, it draws the decor view into a bitmap, saves
 * it as a PNG and prints the visible text depth-first.
 */
package com.TalsaBex.TalsaBex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host's part. It resolves what the manifest offers to a launcher (MAIN/LAUNCHER) and to the
 * host's app-settings entry (APPLICATION_PREFERENCES), or only the intent action or activity class named by
 * -Dlaunch=..., starts each through its intent (Host plays the system's part for its services), writes a PNG of its window to target/screens/ and prints its text.
 * Run with: mvn -q test -Dtest=Launch [-Dlaunch=ACTION_OR_CLASS]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		String launch = System.getProperty("launch", "");
		List<Intent> intents = new ArrayList<>();
		// An argument containing ".action." is taken as an intent action; anything else that is
		// non-empty is taken as a class name.
		if (launch.contains(".action.")) {
			intents.add(new Intent(launch));
		} else if (!launch.isEmpty()) {
			// A leading dot makes the name relative to the package, which is prefixed to it.
			intents.add(new Intent().setClassName(pkg, launch.startsWith(".") ? pkg + launch : launch));
		} else {
			intents.add(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			intents.add(new Intent(Intent.ACTION_APPLICATION_PREFERENCES));
		}
		// One Host for all launched screens, so services persist from one activity to the next.
		Host host = new Host();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (Intent query : intents) {
			// setPackage keeps resolution within this app.
			for (ResolveInfo info : resolve(query.setPackage(pkg))) {
				// The query's action and categories are kept, with the resolved activity pinned as
				// the target.
				Intent intent = new Intent(query).setClassName(pkg, info.activityInfo.name);
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
				// setup takes the activity through create, start and resume, and makes it visible.
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				// A second to load its playlist through its services, as the screen would on a device.
				host.run(() -> false, 1000);
				View root = activity.getWindow().getDecorView();
				// At least 1×1, since createBitmap rejects a zero width or height.
				Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				File png = new File(dir, type.getSimpleName() + ".png");
				try (FileOutputStream out = new FileOutputStream(png)) {
					// PNG is lossless, so the quality argument has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("== " + type.getSimpleName() + " (" + png + ")");
				printText(root);
			}
		}
	}

	private static List<ResolveInfo> resolve(Intent intent) {
		// An intent naming a class resolves to one activity or none, while a query can match
		// several.
		if (intent.getComponent() != null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			List<ResolveInfo> one = new ArrayList<>();
			if (info != null) {
				one.add(info);
			}
			return one;
		}
		return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
	}

	private static void printText(View view) {
		// A view that is not visible hides its whole subtree from the printout.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text views print nothing, which avoids blank lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printText(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
