/*
 * Stand-in for com.google.android.gms.ads.AdSize (play-services-ads 19.x API), which no registry
 * here serves. The ad service is not rebuilt. Only the sizes the app uses.
 */
package com.google.android.gms.ads;

/**
 * A banner size in dp, with the SDK's values: BANNER 320x50, MEDIUM_RECTANGLE 300x250 and
 * SMART_BANNER full width (-1) by automatic height (-2).
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
