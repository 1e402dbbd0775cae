/*
 * Loads striped JPEGs through ImageLoader with a freshly built MainActivity and waits on the main
 * looper until the callback fills loaded. The document test registers two authorities as documents
 * providers in the shadow package manager and puts a test media store under MediaStore's
 * authority. It then checks which URIs DocumentUriUtils turns into paths and which give null.
 */
package com.dranolio.focuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** ImageLoader's sample size and EXIF rotation, and the paths behind document URIs. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	/**
	 * A one-element array, so the lambda in load can store the result.
	 */
	private final Bitmap[] loaded = new Bitmap[1];

	@Test
	public void theLongerEdgeIsSampledDownToTheScreenCap() throws Exception {
		// The default screen's longer side is under 800, so the cap is 800: 1600 px gives 2
		assertEquals(800, load(Host.picture(1600, 400)).getWidth());
		// The 400 px height is divided by the same 2, giving 200, so the aspect ratio holds.
		assertEquals(200, loaded[0].getHeight());
		// 300 px is below the cap, so this picture loads at full size.
		assertEquals(300, load(Host.picture(300, 200)).getWidth());
	}

	@Test
	public void exifOrientationTurnsThePicture() throws Exception {
		File picture = Host.picture(40, 20);
		ExifInterface exif = new ExifInterface(picture.getPath());
		// A 90 degree turn swaps the sides: the stored 40x20 picture should load as 20x40.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		Bitmap bitmap = load(picture);
		assertEquals(20, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
	}

	private Bitmap load(File picture) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The reset means a bitmap left from an earlier load can't end the wait early.
		loaded[0] = null;
		// The mime type passed to the callback is ignored.
		new ImageLoader(activity).load(picture.getPath(), (bitmap, mimeType) -> loaded[0] = bitmap);
		// If loading never finishes within settle's limit, this returns null and the caller's
		// asserts throw.
		Host.settle(() -> loaded[0] != null);
		return loaded[0];
	}

	@Test
	public void documentUrisGiveTheirFilePaths() {
		Context context = RuntimeEnvironment.getApplication();
		// Both authorities are reported as answering the DOCUMENTS_PROVIDER action;
		// com.example.files, used below, is not.
		documentsProvider("com.android.externalstorage.documents");
		documentsProvider("com.android.providers.media.documents");
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

		// The id decodes to primary:Pictures/a b.jpg: the primary volume maps under external
		// storage, and the decoded space stays in the path.
		assertEquals(Environment.getExternalStorageDirectory() + "/Pictures/a b.jpg",
				DocumentUriUtils.getPath(context, Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fa%20b.jpg")));
		// A volume other than primary gives null.
		assertNull(DocumentUriUtils.getPath(context, Uri.parse("content://com.android.externalstorage.documents/document/1234-5678%3Aa.jpg")));
		// image%3A42 decodes to image:42, and 42 reaches Media as the selection argument, which
		// builds /storage/DCIM/42.jpg.
		assertEquals("/storage/DCIM/42.jpg",
				DocumentUriUtils.getPath(context, Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
		// An authority not registered as a documents provider gives null, even with a document
		// path.
		assertNull(DocumentUriUtils.getPath(context, Uri.parse("content://com.example.files/document/image%3A42")));
		assertNull(DocumentUriUtils.getPath(context, Uri.fromFile(new File("/a.jpg"))));
	}

	private static void documentsProvider(String authority) {
		ResolveInfo info = new ResolveInfo();
		info.providerInfo = new ProviderInfo();
		info.providerInfo.authority = authority;
		info.providerInfo.packageName = authority;
		info.providerInfo.name = "Documents";
		// Each call adds one more ResolveInfo for the same action, so both authorities end up
		// registered.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("android.content.action.DOCUMENTS_PROVIDER"), info);
	}

	/** The media store, answering an images query by id as a parameter. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The single value in the row needs a one-column projection, because addRow throws
			// when the row's length differs from the column count.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only the exact selection "_id=?" gets a row; any other query gets an empty cursor.
			if ((MediaStore.Images.Media._ID + "=?").equals(selection))
				cursor.addRow(new Object[] {"/storage/DCIM/" + args[0] + ".jpg"});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
