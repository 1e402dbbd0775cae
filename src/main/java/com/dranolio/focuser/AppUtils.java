/*
 * Static helpers for device-dependent values: unit-to-pixel conversion, package lookup, screen
 * size and locale read through API-level branches, turning a content or file Uri into a file path,
 * and a numeric-string test. Each method is independent and keeps no state.
 */
package com.dranolio.focuser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

public class AppUtils {

    /**
     * Multiplies by the display density; at density 2.0, 16 dp gives 32 px.
     */
    public static float dpToPx(Context context, float dp){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = dp * (displayMetrics.density);
        return px;
    }

    /**
     * Uses scaledDensity, which also carries the user's font-size setting, so the result can
     * differ from dpToPx for the same input.
     */
    public static float spToPx(Context context, float sp){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = sp * (displayMetrics.scaledDensity);
        return px;
    }

    public static boolean isPackageInstalled (PackageManager packageManager, String packageName){
        boolean result;
        try{
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means it exists.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            result=true;
        } catch (PackageManager.NameNotFoundException e){
            result=false;
        }
        return result;
    }

    public static Point getScreenSize(Display display){
        int width;
        int height;
        // Display.getSize exists only from HONEYCOMB_MR2, so older devices fall back to the
        // separate width and height getters.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else{
            width = display.getWidth();
            height = display.getHeight();
        }
        return new Point(width,height);
    }

    public static Locale getLocale(Context context){
        Locale locale;
        // From N the configuration holds a locale list, and entry 0 is the primary one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * Tries several sources in turn and falls back to the Uri's own string whenever no file path
     * can be read, so the result is never null as long as the Uri is not.
     */
    public static String getPathFromUri(Context context, Uri uri){
        String path = uri.toString();
        if(path.startsWith("content://com.google.android.apps.photos.content")){
            return path;
        }
        if (path.startsWith("file://")) {
            path = Uri.decode(path.substring(7));
            return path;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // A non-null result from DocumentUriUtils ends the search; null falls through to the
            // MediaStore query.
            String extractedPath = DocumentUriUtils.getPath(context, uri);
            if (extractedPath != null) {
                return extractedPath;
            }
        }

        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        // The query runs against the Uri as passed in, before the gallery3d rewrite below.
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (path.startsWith("content://com.android.gallery3d.provider")) {
            // use the com.google provider, not the com.android provider.
            uri = Uri.parse(path.replace("com.android.gallery3d","com.google.android.gallery3d"));
        }

        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // For the rewritten gallery3d Uri the rewritten string is returned instead of any
            // column value.
            if (uri.toString().startsWith("content://com.google.android.gallery3d")) {

                path = uri.toString();

            } else if (columnIndex >= 0 && cursor.getCount() > 0) {
                try {
                    String filePath = cursor.getString(columnIndex);
                    if(filePath!=null){
                        path = filePath.trim();
                    } else {
                        path = uri.toString();
                    }
                }  catch (Exception e) {
                    path = uri.toString();
                }
            }else {
                path = uri.toString();
            }
            cursor.close();
        }else{
            path = uri.toString();
        }

        return path;

    }
    public static boolean isNumeric(String str)
    {
        // "-3.5" and ".5" match, while "5." and "" do not, because at least one digit must follow
        // any decimal point.
        return str.matches("[-+]?\\d*\\.?\\d+");  //match a number with optional sign and decimal.
    }


}
