/*
 * Starts the launcher activity under Robolectric at a 360×640 dp, mdpi screen and draws its
 * window's decor view into a bitmap that is saved as a PNG. It then walks the same view tree depth
 * first and collects the text of every visible, non-empty TextView. Those texts are written one
 * per line to a UTF-8 file and printed to standard output.
 */
package com.velbetec.speechtrainer.testprep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbetec.speechtrainer.testprep.main.K12MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts K12 from its launcher, K12MainActivity, under Robolectric and writes its first screen to
 * target/k12-first-screen.png, and the texts it shows to target/k12-first-screen.txt (README:
 * mvn -B -q test -Dtest=K12FirstScreen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = K12TrainerApplication.class, qualifiers = "w360dp-h640dp-mdpi")
public class K12FirstScreen {

	@Test
	public void drawTheFirstScreen() throws IOException {
		// setup() drives the activity through create, start and resume and makes it visible, so
		// the decor view has been measured and laid out at the configured size. At mdpi one dp is
		// one pixel, so the view should be 360×640 pixels.
		View screen = Robolectric.buildActivity(K12MainActivity.class).setup().get().getWindow().getDecorView();
		// createBitmap throws if either size is zero, so this relies on the layout done by
		// setup().
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Under GraphicsMode NATIVE the canvas produces real pixels, so the PNG shows the rendered
		// screen.
		screen.draw(new Canvas(bitmap));
		// FileOutputStream creates no directories, so the "target" directory must already exist
		// when the test runs.
		try (FileOutputStream out = new FileOutputStream(new File("target", "k12-first-screen.png"))) {
			// PNG is lossless, so the quality argument of 100 does not affect the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		Files.write(new File("target", "k12-first-screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
		System.out.print(texts);
	}

	/**
	 * Visits the tree in pre-order: a view's own text comes before its children's texts. A view
	 * that is INVISIBLE or GONE returns at once, so nothing in its subtree is collected. Buttons
	 * and EditTexts are TextViews and are included; empty texts are skipped.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
