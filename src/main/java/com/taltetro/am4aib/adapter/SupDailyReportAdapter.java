/*
 * Renders one row per employee for a chosen day of attendance: name, picture, shift name, a status
 * text in a matching color, and punch in and out times. setEmployeeList stores the list and the
 * CalendarDay together without notifying. The shift map is shared with its owner, and both are
 * read only at bind time, so they must be filled before the next notify for the rows to show them.
 * Each bind asks the employee for that day's attendance map. It then maps the short status code to
 * text and color through two parallel lookups.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.PictureUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the supervisor's daily attendance screen: one employee each, with the day's status,
 * shift and punch times.
 */
public class SupDailyReportAdapter extends RecyclerView.Adapter<SupDailyReportAdapter.ReportViewHolder> {

    private List<Employee> employeeList;
    /**
     * When null, no attendance is read and every row shows "Not Marked" with "NA" times.
     */
    private CalendarDay mCalendarDay;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Shift uid to shift name, filled in place by the fragment.
     */
    private Map<String, String> mShiftMap;

    /**
     * The shift map is kept by reference, so entries its owner adds later appear on the next bind.
     */
    public SupDailyReportAdapter(Context context, Map<String, String> shiftMap) {
        this.mContext = context;
        this.mShiftMap = shiftMap;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list and the day whose attendance the rows show.
     */
    public void setEmployeeList(List<Employee> employeeList, CalendarDay calendarDay) {
        // No notify here; the caller redraws after setting both values, which must be set together
        // so rows never mix one day's list with another day.
        this.employeeList = employeeList;
        this.mCalendarDay = calendarDay;
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_sup_daily_report, viewGroup, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int i) {
        Employee employee = employeeList.get(i);
        holder.name.setText(employee.getName());
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);

        // An empty shift id or one missing from the map shows "NA"; a blank name in the map shows
        // "NA" too.
        String shiftName = StringUtils.isNotEmpty(employee.getShiftId()) ? mShiftMap.get(employee.getShiftId()) : null;
        holder.shiftName.setText("Shift : " + (StringUtils.isNotEmpty(shiftName) ? shiftName : "NA"));

        // A day with no attendance entry gives a null map, which leads to "Not Marked" and "NA"
        // times below.
        Map<String, String> dayMap = (mCalendarDay != null) ? employee.getAttendanceMetaData(mCalendarDay) : null;
        String status = (dayMap != null) ? dayMap.get("status") : null;
        holder.status.setText(getStatusText(status));
        // getStatusColor returns a color resource id, resolved to an actual color through
        // ContextCompat.
        holder.status.setTextColor(ContextCompat.getColor(mContext, getStatusColor(status)));

        // Punch times are epoch milliseconds kept as strings.
        String punchInTime = (dayMap != null) ? dayMap.get("punchInTime") : null;
        String punchOutTime = (dayMap != null) ? dayMap.get("punchOutTime") : null;
        // StringUtils.isNumeric accepts only digits, so a null, empty, negative or decimal string
        // shows "NA" instead of reaching Long.parseLong.
        holder.inTime.setText("In : " + (StringUtils.isNumeric(punchInTime) ? DateUtil.getTime(new Date(Long.parseLong(punchInTime))) : "NA"));
        holder.outTime.setText("Out : " + (StringUtils.isNumeric(punchOutTime) ? DateUtil.getTime(new Date(Long.parseLong(punchOutTime))) : "NA"));
    }

    /**
     * Codes are matched exactly and case-sensitively; any other code, null included, reads "Not
     * Marked".
     */
    private String getStatusText(String status) {
        if (StringUtils.equals(status, "P")) {
            return "Present";
        } else if (StringUtils.equals(status, "A")) {
            return "Absent";
        } else if (StringUtils.equals(status, "L")) {
            return "On Leave";
        } else if (StringUtils.equals(status, "H")) {
            return "Half Day Leave";
        } else if (StringUtils.equals(status, "HO")) {
            return "Holiday";
        } else if (StringUtils.equals(status, "HP")) {
            return "Present on Holiday";
        } else if (StringUtils.equals(status, "WO")) {
            return "Week Off";
        } else if (StringUtils.equals(status, "WP")) {
            return "Present on Week Off";
        }
        return "Not Marked";
    }

    /**
     * Must cover the same codes as getStatusText; "L" and "H" share the leave color, and an
     * unknown or null code takes the week-off color.
     */
    private int getStatusColor(String status) {
        if (StringUtils.equals(status, "P")) {
            return R.color.status_present;
        } else if (StringUtils.equals(status, "A")) {
            return R.color.status_absent;
        } else if (StringUtils.equals(status, "L")) {
            return R.color.status_leave;
        } else if (StringUtils.equals(status, "H")) {
            return R.color.status_leave;
        } else if (StringUtils.equals(status, "HO")) {
            return R.color.status_holiday;
        } else if (StringUtils.equals(status, "HP")) {
            return R.color.status_holiday_present;
        } else if (StringUtils.equals(status, "WO")) {
            return R.color.status_week_off;
        } else if (StringUtils.equals(status, "WP")) {
            return R.color.status_week_off_present;
        }
        return R.color.status_week_off;
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows.
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView name, shiftName, status, inTime, outTime;
        ImageView profilePicture;

        ReportViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            shiftName = itemView.findViewById(R.id.shiftName);
            status = itemView.findViewById(R.id.status);
            inTime = itemView.findViewById(R.id.inTime);
            outTime = itemView.findViewById(R.id.outTime);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }
}
