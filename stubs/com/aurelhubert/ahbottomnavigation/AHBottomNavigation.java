// Stand-in for the bottom navigation library: a row of tabs, each an icon over its title, on
// the default background colour; the current tab is drawn in the accent colour and the others
// in the inactive colour. A tap makes that tab current and tells the OnTabSelectedListener.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<ImageView> icons = new ArrayList<>();
    private final List<TextView> titles = new ArrayList<>();
    private OnTabSelectedListener tabSelectedListener;
    private int currentItem = 0;
    private int accentColor = Color.BLACK;
    private int inactiveColor = Color.GRAY;

    public AHBottomNavigation(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        final int position = items.size();
        items.add(item);

        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setClickable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean wasSelected = currentItem == position;
                currentItem = position;
                updateColors();
                if (tabSelectedListener != null) {
                    // The library asks this listener before it switches tabs and keeps the old tab
                    // when the listener returns false. This stub ignores the returned value, and
                    // the tapped tab is already current and recoloured when the listener runs.
                    tabSelectedListener.onTabSelected(position, wasSelected);
                }
            }
        });

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.getDrawableRes());
        int iconSize = dp(24);
        tab.addView(icon, new LayoutParams(iconSize, iconSize));

        TextView title = new TextView(getContext());
        title.setText(item.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        icons.add(icon);
        titles.add(title);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        updateColors();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        this.accentColor = color;
        updateColors();
    }

    public void setInactiveColor(int color) {
        this.inactiveColor = color;
        updateColors();
    }

    /** Makes the tab at position current without telling the listener. */
    public void setCurrentItem(int position) {
        // In the library, setCurrentItem(int) also calls the OnTabSelectedListener. This stub
        // leaves the listener out, so code that waits on that callback gets nothing from here.
        this.currentItem = position;
        updateColors();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    private void updateColors() {
        for (int i = 0; i < icons.size(); i++) {
            int color = i == currentItem ? accentColor : inactiveColor;
            icons.get(i).setColorFilter(color);
            titles.get(i).setTextColor(color);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
