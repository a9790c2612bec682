/*
 * Binds one row per employee: name and picture, then up to seven day cells. The cells are filled
 * by walking a copy of startDay forward one day at a time and reading that day's attendance status
 * from the employee. Cells for days after endDay are hidden, so a short week leaves the trailing
 * cells blank. The week and list come from the constructor or setEmployeeList, and every row
 * shares the same week.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.CalendarDecorator;
import com.taltetro.am4aib.util.PictureUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Weekly attendance grid: one row per employee with a cell per day of the week from start to end
 * (Monday to Sunday). A cell shows the day and its status code, coloured like the calendars; "-"
 * means not marked.
 */
public class SupWeeklyReportAdapter extends RecyclerView.Adapter<SupWeeklyReportAdapter.WeekViewHolder> {

    /**
     * The seven cell ids in order. Their count caps the days shown per row, and each holder keeps
     * its cells in this same order.
     */
    private static final int[] DAY_IDS = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7};

    private List<Employee> employeeList;
    private Calendar startDay, endDay;
    private LayoutInflater mInflater;
    private Context mContext;

    public SupWeeklyReportAdapter(Context context, List<Employee> employeeList, Calendar startDay, Calendar endDay) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        setEmployeeList(employeeList, startDay, endDay);
    }

    /**
     * Keeps the caller's list; the week is copied, because the callers move their calendars on.
     */
    public void setEmployeeList(List<Employee> employeeList, Calendar startDay, Calendar endDay) {
        // Does not notify, so a caller replacing the list or week on an adapter already on screen
        // must trigger the redraw.
        this.employeeList = employeeList;
        this.startDay = (Calendar) startDay.clone();
        this.endDay = (Calendar) endDay.clone();
    }

    @Override
    public WeekViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_sup_weekly_report, viewGroup, false);
        return new WeekViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WeekViewHolder holder, int i) {
        Employee employee = employeeList.get(i);
        holder.name.setText(employee.getName());
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);

        // Built on each bind with the default locale, so "EEE d" gives a short weekday and the day
        // of the month, e.g. "Mon 5" in English.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d", Locale.getDefault());
        // Cloned so that advancing day below leaves startDay untouched for the next row.
        Calendar day = (Calendar) startDay.clone();
        for (int d = 0; d < DAY_IDS.length; d++) {
            TextView cell = holder.days[d];
            // Example: with start Monday and end Wednesday, cells 0 to 2 show Mon to Wed and cells
            // 3 to 6 become invisible, still taking their space in the layout.
            if (day.after(endDay)) {
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            // Set visible again because a recycled holder may still have this cell hidden from an
            // earlier, shorter week.
            cell.setVisibility(View.VISIBLE);
            Map<String, String> dayMap = employee.getAttendanceMetaData(CalendarDay.from(day));
            String status = (dayMap != null) ? dayMap.get("status") : null;
            // A null map, a null or empty status, or "N" all count as unmarked and show "-".
            boolean marked = StringUtils.isNotEmpty(status) && !StringUtils.equals(status, "N");
            cell.setText(dayFormat.format(day.getTime()) + "\n" + (marked ? status : "-"));
            // The colour comes from the raw status, null or "N" included, so unmarked days take
            // whatever CalendarDecorator gives for those values.
            cell.setBackgroundColor(ContextCompat.getColor(mContext, CalendarDecorator.getColorRes(status)));
            // Marked days get white text except "H", while "H" and unmarked days get black.
            cell.setTextColor(marked && !StringUtils.equals(status, "H") ? Color.WHITE : Color.BLACK);
            // Advanced only for shown cells. Once day passes endDay, every later cell takes the
            // continue branch.
            day.add(Calendar.DATE, 1);
        }
    }

    @Override
    public int getItemCount() {
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class WeekViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView profilePicture;
        TextView[] days = new TextView[DAY_IDS.length];

        WeekViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            profilePicture = itemView.findViewById(R.id.profilePicture);
            for (int d = 0; d < DAY_IDS.length; d++) {
                days[d] = itemView.findViewById(DAY_IDS[d]);
            }
        }
    }
}
