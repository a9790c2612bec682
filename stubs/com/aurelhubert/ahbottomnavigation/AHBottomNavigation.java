// Stand-in for aurelhubert's AHBottomNavigation (served only pre-AndroidX): a bottom bar with one clickable tab per
// item (icon over title, titles always shown). A tap calls the OnTabSelectedListener (wasSelected = it is already the
// current tab), and the tab becomes current when the listener returns true. The items' colours are not used.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends FrameLayout {

    public enum TitleState {
        ALWAYS_SHOW
    }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> mItems = new ArrayList<>();
    private final LinearLayout mBar;
    private final int mActiveColor;
    private int mCurrentItem;
    private OnTabSelectedListener mListener;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mActiveColor = a.getColor(0, Color.BLACK);
        a.recycle();
        setBackgroundColor(Color.WHITE);
        mBar = new LinearLayout(context);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addItem(AHBottomNavigationItem item) {
        mItems.add(item);
        createTabs();
    }

    /** ALWAYS_SHOW, the only state: titles are always shown. */
    public void setTitleState(TitleState titleState) {
    }

    /** Makes position the current tab, telling the listener if one is set. */
    public void setCurrentItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        select(position);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mListener = listener;
    }

    private void select(int position) {
        boolean wasSelected = position == mCurrentItem;
        if (mListener == null || mListener.onTabSelected(position, wasSelected)) {
            mCurrentItem = position;
            createTabs();
        }
    }

    private void createTabs() {
        mBar.removeAllViews();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (int i = 0; i < mItems.size(); i++) {
            final int position = i;
            AHBottomNavigationItem item = mItems.get(i);
            boolean active = i == mCurrentItem;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, active ? 14 : 12);
            tab.setTextColor(active ? mActiveColor : Color.GRAY);
            tab.setText(item.getTitle());
            if (item.getDrawableRes() != 0) {
                Drawable icon = ContextCompat.getDrawable(getContext(), item.getDrawableRes());
                if (icon != null) {
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                    icon = icon.mutate();
                    icon.setBounds(0, 0, size, size);
                    // Tinted like the title, so white icons show on the white bar.
                    icon.setColorFilter(active ? mActiveColor : Color.GRAY, PorterDuff.Mode.SRC_IN);
                    tab.setCompoundDrawables(null, icon, null, null);
                }
            }
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
            mBar.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
