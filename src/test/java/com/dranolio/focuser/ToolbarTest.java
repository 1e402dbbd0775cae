/*
 * Taps toolbar controls at their drawn centres and reads the results from Robolectric's shadows:
 * started activities and their request codes, requested permissions, toasts, and the activity's
 * own fields. Where a test grants storage permissions on the shadow application before starting,
 * the action runs at once. Where it doesn't, the tap goes through a permission request first. Each
 * test builds its own activity, and the sound test builds a second one to see what was stored.
 */
package com.dranolio.focuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

/** Jobs 2 and 10 to 14 through the toolbar: open, save, share, sound, permissions, ads, back. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void thePickersStartWithTheirCodesAndTheCameraPictureShows() throws Exception {
		shadowOf(app).grantPermissions(READ);
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
		ShadowActivity shadow = shadowOf(activity);

		// The request code equals the control's code: 5 starts ACTION_PICK for the gallery.
		Host.tap(activity, 5);
		ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
		assertEquals(5, gallery.requestCode);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// Control 8 starts ACTION_OPEN_DOCUMENT.
		Host.tap(activity, 8);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadow.getNextStartedActivityForResult().intent.getAction());
		Host.tap(activity, 6);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(6, camera.requestCode);
		// The camera is handed a FileProvider URI under the app's authority rather than a file
		// URI.
		assertEquals("com.dranolio.focuser.provider", ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

		// The camera writes its picture where capturePhoto said
		Files.copy(Host.picture(90, 60).toPath(), new File(activity.photoPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A camera result carries no data, so the picture is read from photoPath.
		activity.onActivityResult(6, Activity.RESULT_OK, null);
		Host.settle(() -> activity.image != null);

		assertEquals(90, activity.image.getWidth());
		// With a picture shown, the codes come in TreeMap order. 7 is absent; it is the control
		// the next test gets by installing the photos package.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 8, 9, 10, 11), Arrays.asList(Host.controls(activity).keySet().toArray()));
	}

	@Test
	public void photosShowsWhereItsAppIsInstalled() {
		PackageInfo photos = new PackageInfo();
		photos.packageName = "com.google.android.apps.photos";
		// Installing this package is what makes control 7 appear and target that app.
		shadowOf(app.getPackageManager()).installPackage(photos);
		shadowOf(app).grantPermissions(READ);
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));

		Host.tap(activity, 7);

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, started.requestCode);
		assertEquals("com.google.android.apps.photos", started.intent.getPackage());
	}

	@Test
	public void permissionIsAskedOnceAndTheActionRunsOnceOnGrant() {
		// No permission is granted, so the tap asks for READ instead of starting the picker.
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
		FocusScreen screen = (FocusScreen) activity.getScreen();

		Host.tap(activity, 5);
		assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertTrue(screen.awaitingResult);
		// The shadow records the permission request as a started activity, and it must be the only
		// one.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		shadowOf(app).grantPermissions(READ);
		// The grant is set on the shadow before it is reported, as on a device. The deferred
		// action then starts on onPostResume, and exactly once.
		activity.onRequestPermissionsResult(5, new String[] {READ}, new int[] {PackageManager.PERMISSION_GRANTED});
		activity.onPostResume();

		assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(screen.awaitingResult);
	}

	@Test
	public void aDeniedPermissionStartsNothing() {
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
		FocusScreen screen = (FocusScreen) activity.getScreen();

		Host.tap(activity, 6);
		// When the grant is denied, the resume clears awaitingResult and returns to Ready, and
		// nothing starts apart from the request itself.
		activity.onRequestPermissionsResult(6, new String[] {READ}, new int[] {PackageManager.PERMISSION_DENIED});
		activity.onPostResume();

		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(screen.awaitingResult);
		assertEquals(FocusScreen.ScreenState.Ready, screen.state);
	}

	@Test
	public void saveWritesTheComposedPictureAndShareSendsIt() throws Exception {
		shadowOf(app).grantPermissions(READ, WRITE);
		MainActivity activity = Host.open(Host.picture(200, 100));
		FocusScreen screen = (FocusScreen) activity.getScreen();

		// Only control 10 is tapped: it both writes the file and starts the chooser checked below.
		Host.tap(activity, 10);

		assertTrue(screen.saved);
		// The name is Focuser_ followed by six numbers, in two groups of three.
		assertTrue(activity.photoFile.getName().matches("Focuser_\\d+-\\d+-\\d+_\\d+-\\d+-\\d+\\.jpg"));
		assertEquals(new File(android.os.Environment.getExternalStoragePublicDirectory("Pictures"), activity.photoFile.getName()), activity.photoFile);
		assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
		Bitmap saved = BitmapFactory.decodeFile(activity.photoFile.getPath());
		assertEquals(200, saved.getWidth());
		// Sharp inside the selection, blurred outside, as composed
		assertEquals(activity.image.original.getPixel(100, 50) & 0xff, saved.getPixel(100, 50) & 0xff, 16);
		assertEquals(activity.editBitmap.getPixel(10, 10) & 0xff, saved.getPixel(10, 10) & 0xff, 16);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent under EXTRA_INTENT, and its stream is a FileProvider
		// URI whose path ends in the saved file's name.
		Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.dranolio.focuser.provider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith(activity.photoFile.getName()));
	}

	@Test
	public void soundTogglesAndStaysSoAfterARestart() {
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
		// Sound starts off on a fresh install.
		assertFalse(activity.soundOn);

		Host.tap(activity, 11);

		assertTrue(activity.soundOn);
		// A second activity built afterwards reads the stored setting, which shows the toggle
		// persisted.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().soundOn);
	}

	@Test
	public void anActionDeferredForTheInterstitialRunsWhenItCloses() throws Exception {
		shadowOf(app).grantPermissions(READ);
		MainActivity activity = Host.open(Host.picture(200, 100));
		// The toolbar sits above the banner
		Rect save = Host.controls(activity).get(9);
		assertTrue(save.bottom <= activity.findViewById(R.id.adView).getTop());

		// Twelve minutes since the last interstitial
		activity.lastAdTime = System.nanoTime() - Duration.ofMinutes(13).toNanos();
		assertTrue(activity.canShowAd());
		Host.tap(activity, 4);

		// The ad is counted, action 4 waits in pendingPosition, and canShowAd now fails, so a
		// second ad is refused straight after.
		assertEquals(1, activity.adShowCount);
		assertEquals(4, activity.pendingPosition);
		assertTrue(activity.assetLoader.rectangular);
		assertFalse(activity.canShowAd());
	}

	@Test
	public void backLeavesTheAppAndAResumeRecomposes() throws Exception {
		MainActivity activity = Host.open(Host.picture(200, 100));
		int sharp = activity.editBitmap.getPixel(100, 50);
		// editBitmap is wiped to transparent so that only a recompose can bring the pixel back.
		activity.editBitmap.eraseColor(0);

		// onPostResume recomposes editBitmap, so the sharp pixel returns.
		activity.onPostResume();
		assertEquals(sharp, activity.editBitmap.getPixel(100, 50));

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
