/*
 * Hosts a custom render view and a current screen object that receives update, zoom, key, back and
 * permission calls; it starts on a loading screen and moves to the focus screen once an image
 * arrives or nothing was shared. Picker and camera intents come back through onActivityResult by
 * request code (5 general pick, 6 camera, 7 photos package, 8 document picker), and each one ends
 * in loadImage. loadImage resolves a path, hands it to ImageLoader, and wires the decoded bitmap
 * into the overlay renderer and the view. Permission code 100 answers the loading screen, and
 * other codes go to the focus screen, also replayed after resume through pendingPermissionRequest.
 * Banner and interstitial ads are built only when storage read access was granted at creation, and
 * canShowAd rations interstitials.
 */
package com.dranolio.focuser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dranolio.framework.impl.AndroidFastRenderView;
import com.dranolio.framework.impl.ManagedBitmap;
import com.dranolio.framework.impl.OverlayRenderer;
import com.dranolio.framework.screen.Screen;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

	public Screen screen=null;
	public OverlayRenderer assetLoader;
	public AndroidFastRenderView renderView;
	public FocusTouchListener touchListener;
	public ManagedBitmap image;
	public Bitmap editBitmap;
	public RelativeLayout rootLayout;
	private ProgressDialog loadingDialog;
	public File photoFile=null;
	public boolean retried=false;
	/**
	 * Key position saved while an interstitial is up and replayed to screen.onKeyDown when the ad
	 * closes.
	 */
	public int pendingPosition;
	/**
	 * Last permission request code answered; onPostResume passes it to the focus screen and then
	 * sets it to -1.
	 */
	private int pendingPermissionRequest;
	/**
	 * onCreate overwrites this with the stored preference, which defaults to false.
	 */
	public boolean soundOn=true;
	boolean adShowing=false;
	/**
	 * showInterstitial raises this count; canShowAd allows fewer than five shows.
	 */
	public int adShowCount = 0;
	private AdView adView = null;
    private InterstitialAd interstitialAd = null;
	/**
	 * System.nanoTime of the last interstitial shown, compared in canShowAd.
	 */
	long lastAdTime = 0;
	/**
	 * Set by capturePhoto to the camera's output file and read back when request code 6 returns.
	 */
	String photoPath = "";
	String displayPath = "";
	public Uri pendingUri=null;
	public int mode = 1;
	int seekState = 0;
	/**
	 * 0 binds the slider to blur and 1 to mosaic; any other value leaves the slider tied to no
	 * level.
	 */
	int seekMode = -1;
	/**
	 * When true, the slider edits blendLevel and takes precedence over seekMode; hideSeekBar
	 * clears it.
	 */
	boolean blendingMode=false;
	/**
	 * Inflated on the first showSeekBar, then only hidden and shown again.
	 */
	LinearLayout seekBarLayout=null;
	public Task loadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Making full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		LayoutInflater inflater = getLayoutInflater();
		rootLayout = (RelativeLayout)inflater.inflate(R.layout.activity_main, null);
		setContentView(rootLayout);
		// Ads are set up only if storage read access is already granted when the activity is
		// created.
		if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
			setupAds();
		assetLoader = new OverlayRenderer(this.getAssets(),this);

		renderView = findViewById(R.id.render_view);
		renderView.attachActivity(this);

		touchListener = new FocusTouchListener(this);
		// Starts on the loading screen and draws it once with update(0) before the sound
		// preference is read.
		screen = createStartScreen();

		//initial view render
		screen.update(0);
		loadSoundPref();
	}

	public void setupAds() {
        // The adView check stops repeat calls from rebuilding the ads once the banner view was
        // found; the interstitial is preloaded only when that banner view exists in the layout.
        if(adView == null) {
            interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    adShowing = false;
                    screen.onKeyDown(pendingPosition);
                    loadInterstitial();
                }
            });

            adView = findViewById(R.id.adView);
            if (adView != null) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Posted to the banner's queue so the focus screen redoes its layout after
                        // the banner has loaded.
                        adView.post(new Runnable() {
                            @Override
                            public void run() {
                                Screen scr = getScreen();
                                if (scr instanceof FocusScreen)
                                    ((FocusScreen) scr).onLayoutChanged();
                            }
                        });
                    }
                });

                AdRequest adRequest = buildAdRequest();
                adView.loadAd(adRequest);
                loadInterstitial();
            }
        }
	}

	public void requestPermission(String permission, int code) {
		ActivityCompat.requestPermissions(this, new String[] {permission}, code);
	}

	public boolean hasPermission(String perm) {
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ret = ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
		}
		return ret;
	}
	public boolean checkPermission(String permission) {
		boolean ret=true;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
			ret = ContextCompat.checkSelfPermission(this,permission)==PackageManager.PERMISSION_GRANTED;
		}
		return ret;
	}

    /**
     * interstitialAd must already exist; setupAds builds it before the first call.
     */
    private void loadInterstitial() {
        AdRequest adRequest = buildAdRequest();
        interstitialAd.loadAd(adRequest);
    }

    private AdRequest buildAdRequest() {
		// Every banner and interstitial request registers the same fixed test devices.
		return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("C7EC71F8ADF773CAF17EA0C21959AFDB")
				.addTestDevice("6C21B0E8F28623CF8FB7875C0A8A02C8")
				.addTestDevice("A5963CDAE7AD2B4705250A523BEA5100")
				.addTestDevice("59396E367B0D437E4336588108DBEB36")
				.addTestDevice("490136B4088EEAA33D12FE08D8165225")
				.addTestDevice("74997D69235F9244A2065CBBDCE707D4")
				.build();
    }
	
	public OverlayRenderer getAssetLoader() {
		return assetLoader;
	}
	
	public void setScreen(Screen screen) {
		// The new screen becomes current only after the old one is disposed, and it draws at once
		// with update(0), so callers need no separate first draw.
		if(screen == null)
			throw new IllegalArgumentException("Screen must not be null");
        this.screen.resume();
        this.screen.dispose();
		screen.pause();
		this.screen = screen;
		this.screen.update(0);

	}
	
	public Screen getScreen()
	{
		return screen;
	}

	public void setTaskProgress(int progress) {
		loadTask.setProgress(progress);
	}

	public void stopLoadTask() {
		// Posted to the UI thread so worker code can end the task; once the field is null, further
		// calls do nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadTask!=null) {
					loadTask.stop();
					loadTask=null;
				}
			}
		});
	}

	public void hideSeekBar() {
		// Runs on the UI thread like stopLoadTask; blendingMode is cleared only when the slider
		// was ever created.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(seekBarLayout!=null) {
					seekBarLayout.setVisibility(View.GONE);
					blendingMode=false;
				}
			}
		});
	}

	public void showSeekBar() {
		// The current screen must be a FocusScreen, because the code after this branch casts it
		// without a check.
		if (seekBarLayout==null) {
			LayoutInflater inflater = getLayoutInflater();
			seekBarLayout = (LinearLayout)inflater.inflate(R.layout.seek_bar, null);

			// The width is the screen width minus 4 dp and the height is 50 dp; the icon beside
			// the bar is made a square of that height.
			int width=AppUtils.getScreenSize(getWindowManager().getDefaultDisplay()).x- (int)AppUtils.dpToPx(this,4);
			int height=(int)AppUtils.dpToPx(this,50);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			seekBarLayout.setLayoutParams(params);

			LinearLayout.LayoutParams cpparams = new LinearLayout.LayoutParams(height,height);

			seekBarLayout.findViewById(R.id.cpicker).setLayoutParams(cpparams);

			((SeekBar) seekBarLayout.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
					// Only drags by the user change levels, so the setProgress calls at the end of
					// this method do not feed back here; any user change also marks the image as
					// unsaved.
					if (b) {
						if (screen instanceof FocusScreen) {
							if (blendingMode) {
								((FocusScreen) screen).blendLevel=i;
								((FocusScreen) screen).state= FocusScreen.ScreenState.Slider;
								((FocusScreen) screen).refreshView();
							} else {
								if (seekMode == 0) {
									// blurReset flags a decrease: with blurLevel 10, dragging to 7
									// sets it true and dragging to 12 sets it false.
									if (((FocusScreen) screen).blurLevel > i)
										((FocusScreen) screen).blurReset = true;
									else
										((FocusScreen) screen).blurReset = false;

									((FocusScreen) screen).blurSteps = i;
									((FocusScreen) screen).state = FocusScreen.ScreenState.Slider;
									((FocusScreen) screen).refreshView();
								} else if (seekMode == 1) {
									((FocusScreen) screen).mosaicLevel = i;
									((FocusScreen) screen).state = FocusScreen.ScreenState.Slider;
									((FocusScreen) screen).refreshView();
								}
							}
							((FocusScreen) screen).saved = false;
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			rootLayout.addView(seekBarLayout);
		} else
			seekBarLayout.setVisibility(View.VISIBLE);

		//hide controls while the seek bar is shown
		((FocusScreen) screen).setControlsVisible(false);
		((FocusScreen) screen).seekBarOpen = true;

		if (blendingMode) {
			((ImageView) seekBarLayout.findViewById(R.id.cpicker)).setImageResource(R.drawable.blending);
			int size=image.getWidth()<image.getHeight()?image.getWidth():image.getHeight();
			// The blend range scales with the shorter side: a 1080x1920 image gives 1080/32 - 1,
			// so the max is 32.
			int maxValue=(size/ 32)-1;

			((SeekBar) seekBarLayout.findViewById(R.id.seekbar)).setMax(maxValue);
			((SeekBar) seekBarLayout.findViewById(R.id.seekbar)).setProgress(((FocusScreen) screen).blendLevel);
		} else {
			// Blur and mosaic both run from 0 to 25 and start at the screen's current level.
			if (seekMode == 0) {
				((ImageView) seekBarLayout.findViewById(R.id.cpicker)).setImageResource(R.drawable.intensity);
				((SeekBar) seekBarLayout.findViewById(R.id.seekbar)).setMax(25);
				((SeekBar) seekBarLayout.findViewById(R.id.seekbar)).setProgress(((FocusScreen) screen).blurLevel);
			} else if (seekMode == 1) {
				((ImageView) seekBarLayout.findViewById(R.id.cpicker)).setImageResource(R.drawable.intensity);
				((SeekBar) seekBarLayout.findViewById(R.id.seekbar)).setMax(25);
				((SeekBar) seekBarLayout.findViewById(R.id.seekbar)).setProgress(((FocusScreen) screen).mosaicLevel);
			}
		}
	}

	public void showMessage(int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	public void handleIncomingIntent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent inIntent = getIntent();
				String type = inIntent.getType();
				// A shared image arrives as EXTRA_STREAM; if read permission is missing, it is
				// requested with code 100 and the URI is kept in pendingUri instead of being
				// loaded.
				if (type != null && type.contains("image/")) {
					Uri incomingUri = inIntent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (incomingUri != null) {
						if (requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, 100)) {
							Uri uri=resolveMediaUri(incomingUri);
							if (uri!=null)
								loadImage(uri);
						} else
							pendingUri = incomingUri;

						// This returns even while permission is pending, so the empty focus screen
						// below opens only when no image stream was shared.
						return;
					}
				}

				// Posted to the render view's queue, then the view is invalidated to draw the new
				// screen.
				renderView.post(new Runnable() {
					@Override
					public void run() {
						setScreen(new FocusScreen(MainActivity.this));
						renderView.invalidate();
					}
				});
			}
		});
	}

	/**
	 * Shows a non-cancelable dialog that the callback dismisses. A null bitmap gets one retry; the
	 * load's end clears retried for the next picture. The retry also skips the URL decoding below
	 * and passes the raw path.
	 */
	public void loadImage(final Uri uri) {
		showProgress();
		BitmapCallback callback = new BitmapCallback() {
			@Override
			public void onBitmapReady(final Bitmap bitmap, String mimeType) {
				dismissProgress();

				if (bitmap == null) {
					if (!retried) {
						retried = true;
						loadImage(uri);
					} else {
						retried = false;
						showToast(R.string.imagenotloaded);
					}
				} else {
					retried = false;
					// The decoded bitmap becomes the managed source, and editBitmap is a blank
					// ARGB_8888 bitmap of the same size that the renderer draws into and the view
					// shows.
					image = new ManagedBitmap(bitmap, bitmap.getConfig(), mimeType, true);
					editBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					assetLoader.setTargetBitmap(editBitmap);
					renderView.setBitmap(editBitmap);
					assetLoader.resize(image.getWidth(), image.getHeight());

					// A fresh FocusScreen gets its Update pass and zoom reset posted to the render
					// view's queue, while an existing one is refreshed inline.
					if(!(screen instanceof FocusScreen)) {
						setScreen(new FocusScreen(MainActivity.this));
						renderView.post(new Runnable() {
							@Override
							public void run() {
								((FocusScreen) screen).state = FocusScreen.ScreenState.Update;
								getScreen().update(0);
								getScreen().onZoom(0);
								renderView.invalidate();
							}
						});
					} else {
						((FocusScreen) screen).state = FocusScreen.ScreenState.Update;
						getScreen().update(0);
						getScreen().onZoom(0);
						renderView.invalidate();
					}
				}
			}
		};

		String pathFromUri = AppUtils.getPathFromUri(getApplicationContext(), uri);
		if (!retried) {
			try {
				if(!pathFromUri.startsWith("content://com."))
					pathFromUri = URLDecoder.decode(pathFromUri, "UTF-8");
			} catch (Exception e) {
				// If decoding throws, for example on a malformed % escape, only these four escapes
				// are replaced by hand.
				pathFromUri = pathFromUri.replaceAll("\\%20", " ");
				pathFromUri = pathFromUri.replaceAll("\\%2B", "+");
				pathFromUri = pathFromUri.replaceAll("\\%3D", "=");
				pathFromUri = pathFromUri.replaceAll("\\%3F", "?");
			}
		}

		ImageLoader imgLoader = new ImageLoader(this);
		imgLoader.load(pathFromUri, callback);
	}

	private void dismissProgress() {
		loadingDialog.dismiss();
	}

	private void showProgress() {
		// Each call replaces the field, so a retry shows a fresh dialog after the callback has
		// dismissed the previous one.
		loadingDialog = ProgressDialog.show(this, null, this.getString(R.string.progress_dialog_loading), true);
		loadingDialog.setCancelable(false);
	}

	public void onPickAction(int action) {
		// Action numbers match the request codes that onActivityResult dispatches on.
		switch (action) {
			case 5:
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				try {
					startActivityForResult(intent, 5);
				} catch (final Exception e) {
					// When no activity handles ACTION_PICK, KitKat and later fall back to the
					// document picker; older releases only show a toast.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						openDocumentPicker();
					} else {
						showToast(R.string.something_went_wrong);
					}
				}
				break;
			case 6:
				capturePhoto();
				break;
			case 7:
				pickFromPhotos();
				break;
			case 8://KitKat and later
				openDocumentPicker();
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void openDocumentPicker () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			// Multiple selection is allowed, but onActivityResult loads only the first ClipData
			// item.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");

			try {
				startActivityForResult(intent, 8);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.something_went_wrong);
			}
		}
	}

	public void pickFromPhotos() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.setPackage("com.google.android.apps.photos");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

		try {
			startActivityForResult(intent, 7);
		} catch (final Exception e) {
			// The intent is aimed at one photos package; if launching fails, the resolved
			// activities are searched for that package and started by explicit component.
			try {
				List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
				for (int i=0;i<matches.size();i++) {
					if (matches.get(i)!=null) {
						String packageName = matches.get(i).activityInfo.packageName;
						if ("com.google.android.apps.photos".equals(packageName)) {
							intent.setComponent(new ComponentName(packageName, matches.get(i).activityInfo.name));
							startActivityForResult(intent, 7);
							return;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				showToast(R.string.something_went_wrong);
			}
		}
	}

	public void capturePhoto() {
		//camera stuff
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File image = newPictureFile();
		photoPath=image.getPath();

		// Up to API 23 a file URI is passed; later releases go through the FileProvider authority
		// that shareImage also uses.
		Uri uriSavedImage=Build.VERSION.SDK_INT<=Build.VERSION_CODES.M?Uri.fromFile(image):FileProvider.getUriForFile(this, "com.dranolio.focuser.provider", image);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
		startActivityForResult(cameraIntent, 6);
	}

	/**
	 * A new file in the public Pictures folder, named after the current time; the folder is made.
	 */
	public File newPictureFile() {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		Calendar c = Calendar.getInstance();
		// Fields are unpadded and HOUR is the 12-hour field with no AM/PM, so names repeat for
		// pictures twelve hours apart on the same day.
		String dateStr =c.get(Calendar.DAY_OF_MONTH)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.YEAR)+"_"+c.get(Calendar.HOUR)+"-"+c.get(Calendar.MINUTE)+"-"+c.get(Calendar.SECOND);

		String filename = "Focuser_"+dateStr+".jpg";
		folder.mkdirs();
		return new File(folder, filename);
	}

	public Screen createStartScreen()
	{
		return new LoadingScreen(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Codes 5 and 7 act on any non-null intent, whatever the result code.
		if (requestCode == 5) {
			if(intent != null) {
				Uri uri=null;
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
					// Only the first ClipData item is loaded; a "data" string extra gives a file
					// path as the text before the first '|', so /sdcard/a.jpg|x yields
					// /sdcard/a.jpg.
					if (intent != null && intent.getClipData() != null) {
						uri = intent.getClipData().getItemAt(0).getUri();
					} else if (intent != null && intent.getData() != null) {
						uri = intent.getData();
					} else if (intent != null && intent.getStringExtra("data") != null) {
						String[] extra = intent.getStringExtra("data").split("\\|");
						String path = extra[0];
						uri = Uri.fromFile(new File(path));
					} else {
						showToast(R.string.something_went_wrong);
						return;
					}

				} else {
					uri = intent.getData();
				}
				loadImage(uri);
			}
		} else if (requestCode == 7) {
			if(intent != null) {
				Uri uri=null;
				// Photos results go through resolveMediaUri so media-store IDs become file paths
				// before loading.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if (intent != null && intent.getClipData() != null) {
						uri = intent.getClipData().getItemAt(0).getUri();
						uri = resolveMediaUri(uri);
					} else if (intent != null && intent.getData() != null) {
						uri = intent.getData();
						uri = resolveMediaUri(uri);
					} else {
						if (intent.getStringExtra("data") == null) {
							showToast(R.string.something_went_wrong);
							return;
						}
						String[] extra = intent.getStringExtra("data").split("\\|");
						uri = Uri.fromFile(new File(extra[0]));
						uri = resolveMediaUri(uri);
					}
				} else {
					uri = resolveMediaUri(intent.getData());
				}
				loadImage(uri);
			}
		}  else if (resultCode == RESULT_OK && requestCode == 8) {
			// Code 8 is handled only with RESULT_OK.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
				Uri uri=null;
				if (intent !=null && intent.getClipData() != null)
					uri = intent.getClipData().getItemAt(0).getUri();
				else if (intent.getData() != null)
					uri = intent.getData();
				else
					uri = intent.getData();

				loadImage(uri);
			}
		} else if (requestCode==6 && resultCode==RESULT_OK) {
			// The camera result carries no URI here; the path comes from photoPath, set by
			// capturePhoto before launch, and displayPath keeps the trimmed copy.
			displayPath = photoPath.trim();
			loadImage(Uri.parse("file://" + photoPath.trim()));
		}

		// Every result, whether loaded, cancelled or unmatched, clears the focus screen's wait and
		// returns it to ready.
		if (screen instanceof FocusScreen) {
			((FocusScreen)screen).awaitingResult = false;
			((FocusScreen)screen).resetToReady();
		}
	}

	private void loadSoundPref() {
		// Sound is off when no choice was ever stored; toggleSound writes the same key back with a
		// synchronous commit.
		SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
		soundOn = pref.getBoolean("soundOn",false);
	}

	public boolean requestPermissionIfNeeded(String perm, int code) {
		boolean permissionGranted=true;
		// Below API 16 this returns true at once; otherwise a missing grant fires the request and
		// returns false, and the answer comes to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
			if (ContextCompat.checkSelfPermission(this,perm)!= PackageManager.PERMISSION_GRANTED) {
				permissionGranted=false;
				ActivityCompat.requestPermissions(this, new String[] {perm}, code);
			}
		}

		return permissionGranted;
	}

	public boolean canShowAd() {
		// The nanoTime difference, converted to minutes, must exceed 12: 600 s gives 10 and fails,
		// while 780 s gives 13 and passes. The ad must also be loaded, and fewer than five shown.
		return ((System.nanoTime()-lastAdTime)/1E09F)/60.0F>12.0F && isAdReady() && adShowCount<5;
	}

	public void shareImage() {
		// Does nothing until photoFile is set; the URI scheme switches at API 23 as in
		// capturePhoto.
		if (photoFile!=null) {
			Uri uri = Build.VERSION.SDK_INT<=Build.VERSION_CODES.M?Uri.fromFile(photoFile):FileProvider.getUriForFile(this, "com.dranolio.focuser.provider", photoFile);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtras(new Bundle());
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/*");
			startActivity(Intent.createChooser(intent,getString(R.string.sharewith)));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result counts. Code 100 answers the loading screen, and any other
		// code lets the focus screen start or abandon the action of that number; the code is also
		// kept for onPostResume.
		pendingPermissionRequest = requestCode;
		if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
			if(requestCode==100) {
				if(getScreen() instanceof LoadingScreen)
					((LoadingScreen) getScreen()).onResult(true);
			} else {
				if(getScreen() instanceof FocusScreen)
					((FocusScreen) getScreen()).startAction(requestCode);
			}
		} else {
			if(requestCode==100) {
				if(getScreen() instanceof LoadingScreen)
					((LoadingScreen) getScreen()).onResult(false);
			} else {
				if(getScreen() instanceof FocusScreen) {
					((FocusScreen) getScreen()).awaitingResult = false;
					((FocusScreen) getScreen()).resetToReady();
				}
			}
		}
	}

    public void toggleSound() {
		soundOn=!soundOn;
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("soundOn",soundOn);
		editor.commit();
    }

	public boolean isAdReady() {
		return interstitialAd != null ? interstitialAd.isLoaded():false;
	}

	public void showInterstitial(int position) {
		// canShowAd holds the loaded check; rendering stops here, and onAdClosed later replays
		// position.
		if(renderView != null) {
            renderView.stop();
		}
		pendingPosition = position;
		interstitialAd.show();
		adShowing = true;
		adShowCount++;
		lastAdTime=System.nanoTime();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adView != null) {
            adView.resume();
        }

		if (screen!=null)
			screen.pause();
	}

	@Override
	public void onPause() {
		if(adView != null) {
			adView.pause();
		}
		super.onPause();

		if(renderView != null) {
			renderView.stop();
		}

		if (screen!=null)
			screen.resume();

		//Clean up when app is closing
		if(isFinishing()) {
			if (screen!=null) screen.dispose();
			if (loadTask!=null) {
				loadTask.stop();
				loadTask=null;
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		if(screen instanceof FocusScreen) {
			// If the focus screen does not take a redraw itself, the view is invalidated directly;
			// the stored permission code is then delivered and cleared.
			if (!((FocusScreen) screen).requestRedraw())
				renderView.invalidate();

			((FocusScreen) screen).onPermissionGranted(pendingPermissionRequest);
		}
		pendingPermissionRequest = -1;
	}

	@Override
	public void onBackPressed() {
        // The screen handles back first, and the activity finishes only when it returns false.
        if(!screen.onBackPressed()) {
			finish();
		}
	}

	public Uri resolveMediaUri(Uri uri) {
		//content://media/external/images/media/189464
		String uriStr=uri.toString();
		long imageId = -1L;
		Matcher longMatcher = Pattern.compile("content://media/external/images/media/(\\d*)").matcher(uriStr);
		if (longMatcher.find())
			imageId=Long.parseLong(longMatcher.group(1));

		if (imageId != -1L) {
			String resolvedImgPath = queryImagePath(imageId);
			if (resolvedImgPath!=null)
				uri=Uri.parse("file://"+resolvedImgPath);
		}
		return uri;
	}

	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
	}

	private String queryImagePath(long imageId) {
		String[] orientationColumn = {MediaStore.Images.Media.DATA};
		String imagePath = null;
		// Queries the DATA column for one _id and returns null when no row matches; the cursor is
		// closed on both paths.
		Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, orientationColumn, "_id=" + imageId, null, null);
		if (cur != null && cur.moveToFirst()) {
			int orientationColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
			imagePath = cur.getString(orientationColumnIndex);
			cur.close();
		} else {
			if (cur != null)
				cur.close();
		}
		return imagePath;
	}

	public void showToast(final int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
