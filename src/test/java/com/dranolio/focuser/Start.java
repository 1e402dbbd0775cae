/*
 * Meant to be run as a command: the qualifiers fix a 411x891 dp screen, Host.start and Host.settle
 * bring up the activity, and Host.draw renders the view that is saved as a PNG and summed up on
 * standard out.
 */
package com.dranolio.focuser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test: starts MainActivity with ACTION_MAIN, or with ACTION_SEND of the
 * picture given as -Dpicture=FILE (storage permission granted, as a user would), and writes what
 * the render view shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

	@Test
	public void start() throws Exception {
		// The property's default is the empty string, so an unset property means no picture.
		String picture = System.getProperty("picture", "");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (!picture.isEmpty()) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The path is made absolute so that the file URI does not hold a relative path.
			intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture).getAbsoluteFile()));
		}
		MainActivity activity = Host.start(intent);
		// Without a picture, only the focus screen is awaited. settle's result is ignored, so the
		// PNG shows whatever came up within its limit.
		Host.settle(() -> activity.getScreen() instanceof FocusScreen && (picture.isEmpty() || activity.image != null));

		// The path is relative to the working directory; a missing target folder makes
		// FileOutputStream throw.
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			Host.draw(activity.renderView).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png + "\nscreen class: " + activity.getScreen().getClass().getSimpleName()
				+ "\npicture: " + (activity.image == null ? "none" : activity.image.getWidth() + "x" + activity.image.getHeight()));
	}
}
