// Stand-in for aurelhubert's AHBottomNavigationItem: one tab (title and icon resource) of AHBottomNavigation; the colour
// resource is not used.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    private final String mTitle;
    private final int mDrawableRes;

    public AHBottomNavigationItem(String title, int drawableRes, int colorRes) {
        mTitle = title;
        mDrawableRes = drawableRes;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getDrawableRes() {
        return mDrawableRes;
    }
}
