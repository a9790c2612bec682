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
        circle.setColor(ContextCompat.getColor(mContext, getColorRes()));
        view.setBackgroundDrawable(circle);
        // Dark text on the light unmarked and half-day circles, white on the others.
        if (StringUtils.equalsAny(mStatus, "N", "H")) {
            view.addSpan(new ForegroundColorSpan(Color.BLACK));
        } else {
            view.addSpan(new ForegroundColorSpan(Color.WHITE));
        }
    }

    private int getColorRes() {
        if (StringUtils.equals(mStatus, "P")) {
            return R.color.status_present;
        } else if (StringUtils.equals(mStatus, "A")) {
            return R.color.status_absent;
        } else if (StringUtils.equals(mStatus, "L")) {
            return R.color.status_leave;
        } else if (StringUtils.equals(mStatus, "H")) {
            return R.color.status_half_day;
        } else if (StringUtils.equals(mStatus, "HO")) {
            return R.color.status_holiday;
        } else if (StringUtils.equals(mStatus, "HP")) {
            return R.color.status_holiday_present;
        } else if (StringUtils.equals(mStatus, "WO")) {
            return R.color.status_week_off;
        } else if (StringUtils.equals(mStatus, "WP")) {
            return R.color.status_week_off_present;
        }
        return R.color.status_unmarked;
    }
}
