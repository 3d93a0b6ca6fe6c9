// Stand-in for the bottom navigation library: one tab, a title and an icon resource.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    private final String title;
    private final int drawableRes;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    String getTitle() {
        return title;
    }

    int getDrawableRes() {
        return drawableRes;
    }
}
