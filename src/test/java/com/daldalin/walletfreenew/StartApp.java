package com.daldalin.walletfreenew;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README): Wallet, the password from -Dpassword into Login, then prints the title and rows of the screen that Wallet shows and saves it as
 * target/screen.png. Not a test: the plain test command doesn't pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppDriver {

	@Test
	public void run() throws Exception {
		// each run has a new database: Login asks for the new password twice, as on a first run
		Activity screen = firstRun(System.getProperty("password", "secret"));
		System.out.println("Title: " + screen.getTitle());
		for (String row : rows(screen)) {
			System.out.println("  " + row);
		}
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap png = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}
}
