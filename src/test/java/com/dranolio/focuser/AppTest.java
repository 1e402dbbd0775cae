/*
 * Robolectric tests that drive MainActivity through Host. They cover the start state and picture
 * loading from a file, from content URIs and from a share intent, including the decode retry and
 * the permission grant and denial paths. Content is served by registering stream suppliers on the
 * shadow content resolver, and Host.settle waits until the asynchronous load meets its condition.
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
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

/** Jobs 1 to 3: the start, opening a picture, a picture shared from another app. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startLoadsAssetsAndShowsTheOpenButtons() {
		// Started with a main intent, so no picture is loaded and only the open and sound controls
		// exist.
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));

		assertNotNull(ImageHolder.icons.original);
		assertNotNull(ImageHolder.minis.original);
		assertNotNull(ImageHolder.buttonBackground.original);
		assertTrue(ImageHolder.click.loaded);
		assertTrue(activity.getScreen() instanceof FocusScreen);
		assertFalse(activity.renderView.showBitmap);
		// Codes 5, 6, 8 and 11 only: code 7 needs an installed package that the test environment
		// lacks.
		assertEquals(Arrays.asList(5, 6, 8, 11), Arrays.asList(Host.controls(activity).keySet().toArray()));
	}

	@Test
	public void aPickedFileShowsFittedAboveTheToolbar() throws Exception {
		MainActivity activity = Host.open(Host.picture(200, 100));

		assertEquals(200, activity.image.getWidth());
		assertTrue(activity.renderView.showBitmap);
		assertEquals(activity.editBitmap, activity.renderView.bitmap);
		assertEquals(0, activity.renderView.srcRect.left);
		// srcRect covers the full 200 px width of the picture.
		assertEquals(200, activity.renderView.srcRect.right);
		// Fitted: the full width of the view, above the first row of buttons
		assertEquals(activity.renderView.getWidth(), activity.renderView.imageRect.width(), 0.5f);
		// Control 1 (Blur) is in the first toolbar row, so the picture ends above the whole
		// toolbar.
		assertTrue(activity.renderView.imageRect.bottom <= Host.controls(activity).get(1).top);
	}

	@Test
	public void aContentUriIsCopiedAndShown() throws Exception {
		File picture = Host.picture(120, 80);
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
		// A provider's link, and a media store link that gives no file path
		for (String link : new String[] {"content://com.example.files/picture", "content://media/external/images/media/7"}) {
			Uri uri = Uri.parse(link);
			// The supplier opens a fresh stream on each call, so each load reads the file from its
			// start.
			shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(picture);
				} catch (FileNotFoundException e) {
					throw new AssertionError(e);
				}
			});
			// Cleared so the settle below waits for this link's load and not the previous one.
			activity.image = null;

			// Request code 8 is the Files action.
			activity.onActivityResult(8, Activity.RESULT_OK, new Intent().setData(uri));
			Host.settle(() -> activity.image != null);

			assertEquals(120, activity.image.getWidth());
			assertEquals(80, activity.image.getHeight());
		}
		// The streamed pictures go through tempimg.jpg in the app's external files directory.
		assertTrue(new File(activity.getExternalFilesDir(null), "tempimg.jpg").exists());
	}

	@Test
	public void aFailedDecodeRetriesOnceThenToasts() throws Exception {
		Uri notAPicture = Uri.parse("content://com.example.files/broken");
		// An array, so the lambda can change the count.
		int[] opened = {0};
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(notAPicture, () -> {
			opened[0]++;
			// Sixteen zero bytes, which cannot be decoded as a picture.
			return new ByteArrayInputStream(new byte[16]);
		});
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));

		activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(notAPicture));
		Host.settle(() -> ShadowToast.getLatestToast() != null);

		// One try and one retry, and the next picture has its own
		assertEquals(2, opened[0]);
		// The retried flag is cleared after the second failure, so the next picture gets its own
		// retry.
		assertFalse(activity.retried);
		assertNull(activity.image);
		assertEquals(activity.getString(R.string.imagenotloaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSharedPictureLoadsAtOnceWithPermission() throws Exception {
		// With the permission granted before start, the shared picture loads without a request.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity activity = Host.start(share(Host.picture(64, 48)));
		Host.settle(() -> activity.image != null && activity.getScreen() instanceof FocusScreen);

		assertEquals(64, activity.image.getWidth());
		assertTrue(activity.renderView.showBitmap);
	}

	@Test
	public void aSharedPictureWaitsForPermission() throws Exception {
		MainActivity activity = Host.start(share(Host.picture(64, 48)));

		assertTrue(activity.getScreen() instanceof LoadingScreen);
		// The read permission is requested with code 100, and the loading screen stays up
		// meanwhile.
		assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The grant is delivered by hand, as the system would after the dialog.
		activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Host.settle(() -> activity.image != null && activity.getScreen() instanceof FocusScreen);

		assertEquals(48, activity.image.getHeight());
	}

	@Test
	public void aDeniedPermissionClosesTheApp() throws Exception {
		MainActivity activity = Host.start(share(Host.picture(64, 48)));

		// A denial finishes the activity before anything is loaded.
		activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});

		assertTrue(activity.isFinishing());
		assertNull(activity.image);
	}

	@Test
	public void openUrlAndTheHelpersStandAlone() {
		MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
		activity.openUrl("https://example.com/help");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/help", view.getDataString());

		assertTrue(AppUtils.isNumeric("-.5") && AppUtils.isNumeric("+1.25") && AppUtils.isNumeric("3"));
		// A sign and a leading dot are accepted, but an empty string, a trailing dot and an
		// exponent are not.
		assertFalse(AppUtils.isNumeric("") || AppUtils.isNumeric("1.") || AppUtils.isNumeric("1e5"));
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals(16 * density, AppUtils.dpToPx(activity, 16), 0.01f);
		assertEquals(activity.renderView.getWidth(), AppUtils.getScreenSize(activity.getWindowManager().getDefaultDisplay()).x);
		assertEquals(activity.getResources().getConfiguration().getLocales().get(0), AppUtils.getLocale(activity));
		String photos = "content://com.google.android.apps.photos.content/1/p";
		// A content URI of this kind comes back unchanged, while file URIs give their decoded
		// path, with the space restored.
		assertEquals(photos, AppUtils.getPathFromUri(activity, Uri.parse(photos)));
		assertEquals("/sdcard/a b.jpg", AppUtils.getPathFromUri(activity, Uri.parse("file:///sdcard/a b.jpg")));
		assertEquals("/sdcard/a b.jpg", AppUtils.getPathFromUri(activity, Uri.fromFile(new File("/sdcard/a b.jpg"))));
	}

	private static Intent share(File picture) {
		// A send intent whose stream extra is a file URI, as another app would share a picture.
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
	}
}
