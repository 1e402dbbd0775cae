package com.dranolio.focuser;

import com.dranolio.framework.impl.ManagedBitmap;

/*Holds static references to shared bitmaps and the SoundEffect instance*/
public class ImageHolder {
    /**
     * These static fields outlive any one activity; nothing here assigns them.
     */
    public static ManagedBitmap icons;
    public static ManagedBitmap minis;
    public static ManagedBitmap buttonBackground;
    public static SoundEffect click;
}
