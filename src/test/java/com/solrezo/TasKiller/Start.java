package com.solrezo.TasKiller;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Plays the host's part (running apps, their packages and
 * the free memory), starts TasKiller, prints what its grid shows and saves a screenshot.
 * -Dapps=package:importance,... names the running apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Default apps when -Dapps is not set; commas split it into the forms Host.run parses.
		Host.run(System.getProperty("apps", "com.android.browser:100,com.android.music:300,com.android.email:400,com.android.camera:500").split(","));

		TasKiller activity = Robolectric.buildActivity(TasKiller.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.Conteneur);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView row = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.txtTask);
			System.out.println(row.getText() + "  (" + ((Task) grid.getAdapter().getItem(i)).getPackage() + ", colour #" + Integer.toHexString(row.getCurrentTextColor()) + ")");
		}
		System.out.println(((TextView) activity.findViewById(R.id.txtMem)).getText());

		View window = activity.getWindow().getDecorView();
		// setup has laid out the decor view, so it has its window size; native graphics mode draws
		// real pixels.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new android.graphics.Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screenshot.png");
	}
}
