/*
 * The start: launches MainActivity under Robolectric as the phone would, with the update server
 * stand-in as the JVM's HTTP proxy, opens each tab's activity from the tab's own intent, and saves
 * a screenshot of each screen under target/screens. Run with: mvn test -Dtest=Launcher -Dtest.quiet=false
 * (-Dlatest.version=N sets the version the update server reports). It asserts nothing.
 */
package com.pellator.lifelogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher {

	@Test
	public void start() throws Exception {
		HttpServer server = UpdateServer.start(0, Integer.getInteger("latest.version", 2));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof UpdateDialog); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Update dialog shown: " + (ShadowDialog.getLatestDialog() instanceof UpdateDialog));
			File dir = new File("target/screens");
			dir.mkdirs();
			TabHost tabHost = main.getTabHost();
			for (String tag : new String[] { "tab1", "tab2", "tab3", "tab4" }) {
				Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				File file = new File(dir, type.getSimpleName() + ".png");
				save(activity.getWindow().getDecorView(), file);
				System.out.println("Screen " + tag + ": " + file.getAbsolutePath());
			}
		} finally {
			server.stop(0);
		}
	}

	private static void save(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
