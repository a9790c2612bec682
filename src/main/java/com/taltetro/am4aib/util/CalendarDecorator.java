package com.taltetro.am4aib.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.taltetro.am4aib.R;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Colours the given days of a calendar by attendance status: P present, A absent, L leave,
 * H half day, HO holiday, HP holiday worked, WO week off, WP week off worked, N unmarked.
 */
public class CalendarDecorator implements DayViewDecorator {

    private final String mStatus;
    // A copy: callers clear or refill their list right after adding the decorator.
    private final HashSet<CalendarDay> mDays;
    private final Context mContext;

    public CalendarDecorator(String status, Collection<CalendarDay> days, Context context) {
        mStatus = status;
        mDays = new HashSet<>(days);
        mContext = context;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return mDays.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(mContext, getColorRes(mStatus)));
        view.setBackgroundDrawable(circle);
        // Dark text on the light unmarked and half-day circles, white on the others.
        if (StringUtils.equalsAny(mStatus, "N", "H")) {
            view.addSpan(new ForegroundColorSpan(Color.BLACK));
        } else {
            view.addSpan(new ForegroundColorSpan(Color.WHITE));
        }
    }

    /**
     * The colour of an attendance status (P, A, L, H, HO, HP, WO, WP); any other is unmarked.
     */
    public static int getColorRes(String status) {
        if (StringUtils.equals(status, "P")) {
            return R.color.status_present;
        } else if (StringUtils.equals(status, "A")) {
            return R.color.status_absent;
        } else if (StringUtils.equals(status, "L")) {
            return R.color.status_leave;
        } else if (StringUtils.equals(status, "H")) {
            return R.color.status_half_day;
        } else if (StringUtils.equals(status, "HO")) {
            return R.color.status_holiday;
        } else if (StringUtils.equals(status, "HP")) {
            return R.color.status_holiday_present;
        } else if (StringUtils.equals(status, "WO")) {
            return R.color.status_week_off;
        } else if (StringUtils.equals(status, "WP")) {
            return R.color.status_week_off_present;
        }
        return R.color.status_unmarked;
    }
}
