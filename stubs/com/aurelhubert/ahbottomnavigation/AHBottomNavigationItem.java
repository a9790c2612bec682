// Stand-in for aurelhubert's AHBottomNavigationItem: one tab (title, icon and colour resources) of AHBottomNavigation.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    private final String mTitle;
    private final int mDrawableRes;
    private final int mColorRes;

    public AHBottomNavigationItem(String title, int drawableRes, int colorRes) {
        mTitle = title;
        mDrawableRes = drawableRes;
        mColorRes = colorRes;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getDrawableRes() {
        return mDrawableRes;
    }

    public int getColorRes() {
        return mColorRes;
    }
}
