/*
 * Shows one row per employee for a chosen day. The fragment passes the full employee list and the
 * day to setEmployeeList, then calls filter with a business unit to build the list that is
 * actually shown and redraw it. Each bind reads the employee's attendance map for that day, turns
 * the status code into words and formats the punch times. It also wires three taps: the two selfie
 * icons open the fragment's image dialog with the day folder and an action, and the row opens the
 * tracker. The shift map is shared with the fragment and read only at bind time.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.DailyReportFragment;
import com.taltetro.am4aib.EmployeeTrackerActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.PictureUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the daily attendance screen: one employee each, with the day's status, shift, punch
 * times and a link to each punch selfie.
 */
public class DailyReportAdapter extends RecyclerView.Adapter<DailyReportAdapter.ReportViewHolder> {

    /**
     * Starts empty, so counting and binding work before any list is set.
     */
    private List<Employee> employeeList = new ArrayList<>();
    /**
     * Null until setEmployeeList is called; with no day, each row shows Not Marked, NA times and
     * no selfie icons.
     */
    private CalendarDay mCalendarDay;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Shift uid to shift name. The fragment fills this same map in place, so names appear once it
     * is loaded.
     */
    private Map<String, String> mShiftMap;

    public DailyReportAdapter(Context context, Map<String, String> shiftMap) {
        this.mContext = context;
        this.mShiftMap = shiftMap;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list and the day whose attendance the rows show.
     */
    public void setEmployeeList(List<Employee> employeeList, CalendarDay calendarDay) {
        // Requests no redraw itself; filter() replaces the shown list and redraws.
        this.employeeList = employeeList;
        this.mCalendarDay = calendarDay;
    }

    /**
     * Shows the employees of tempList that belong to the business unit (null means every
     * employee). A new list is built, so the caller's lists are left as they are.
     */
    public void filter(BusinessUnit businessUnit, List<Employee> tempList) {
        List<Employee> filteredList = new ArrayList<>();
        // tempList must not be null; an empty list leaves no rows.
        for (Employee employee : tempList) {
            // businessUnitId may join several unit ids with "_@@@_".
            if (businessUnit == null || StringUtils.contains(employee.getBusinessUnitId(), businessUnit.getUid())) {
                filteredList.add(employee);
            }
        }
        // Only the shown list is replaced, not tempList, so calling filter again with another unit
        // starts again from the full tempList.
        employeeList = filteredList;
        notifyDataSetChanged();
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_daily_report, viewGroup, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int i) {
        final Employee employee = employeeList.get(i);
        holder.name.setText(employee.getName());
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);

        // An empty shift id skips the lookup, and an id the map does not hold yet gives null; both
        // cases show "Shift : NA".
        String shiftName = StringUtils.isNotEmpty(employee.getShiftId()) ? mShiftMap.get(employee.getShiftId()) : null;
        holder.shiftName.setText(StringUtils.isNotEmpty(shiftName) ? "Shift : " + shiftName : "Shift : NA");

        // The employee's map for the chosen day, holding the status, punchInTime and punchOutTime
        // keys read below.
        Map<String, String> dayMap = (mCalendarDay != null) ? employee.getAttendanceMetaData(mCalendarDay) : null;
        String status = (dayMap != null) ? dayMap.get("status") : null;
        holder.status.setText(getStatusText(status));

        // Punch times are epoch milliseconds kept as strings.
        String punchInTime = (dayMap != null) ? dayMap.get("punchInTime") : null;
        String punchOutTime = (dayMap != null) ? dayMap.get("punchOutTime") : null;
        // isNumeric is false for null, empty or signed text, which shows NA. A digit string such
        // as "1700000000000" is parsed and formatted by DateUtil.getTime. A digit string too long
        // for a long makes parseLong throw.
        holder.inTime.setText("In : " + (StringUtils.isNumeric(punchInTime) ? DateUtil.getTime(new Date(Long.parseLong(punchInTime))) : "NA"));
        holder.outTime.setText("Out : " + (StringUtils.isNumeric(punchOutTime) ? DateUtil.getTime(new Date(Long.parseLong(punchOutTime))) : "NA"));

        // Selfies are stored per day folder (yyyyMMdd); action 1 is punch in, 2 is punch out.
        final String bucket = (mCalendarDay != null) ? DateUtil.getYearMonthDay(mCalendarDay.getCalendar()) : null;
        // Each selfie icon shows only when its punch time is numeric, so no image dialog opens for
        // a punch that was not recorded.
        holder.inSelfie.setVisibility(StringUtils.isNumeric(punchInTime) ? View.VISIBLE : View.GONE);
        holder.outSelfie.setVisibility(StringUtils.isNumeric(punchOutTime) ? View.VISIBLE : View.GONE);
        holder.inSelfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs the context given to the constructor to be a FragmentActivity.
                DailyReportFragment.showImageDialog(employee, (FragmentActivity) mContext, bucket, 1);
            }
        });
        holder.outSelfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyReportFragment.showImageDialog(employee, (FragmentActivity) mContext, bucket, 2);
            }
        });
        // The row opens the employee's track of the day.
        final boolean punchedOut = StringUtils.isNumeric(punchOutTime);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent trackIntent = new Intent(mContext, EmployeeTrackerActivity.class);
                trackIntent.putExtra("employeeId", employee.getAppUserId());
                // Sends the chosen day as the epoch milliseconds of the CalendarDay's Date.
                trackIntent.putExtra("timeStamp", mCalendarDay.getDate().getTime());
                trackIntent.putExtra("employeeName", employee.getName());
                trackIntent.putExtra("hasPunchedOut", punchedOut);
                mContext.startActivity(trackIntent);
            }
        });
    }

    /**
     * Maps exact, case-sensitive status codes to labels; for example, "HO" gives Holiday and "WP"
     * gives Present on Week Off, while null, "ho" or any other code gives Not Marked.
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

    @Override
    public int getItemCount() {
        return (employeeList != null) ? employeeList.size() : 0;
    }

    /**
     * Holds the row's views, found once when the row is inflated.
     */
    static class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView name, shiftName, status, inTime, outTime;
        ImageView profilePicture, inSelfie, outSelfie;

        public ReportViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            shiftName = itemView.findViewById(R.id.shiftName);
            status = itemView.findViewById(R.id.status);
            inTime = itemView.findViewById(R.id.inTime);
            outTime = itemView.findViewById(R.id.outTime);
            profilePicture = itemView.findViewById(R.id.profilePicture);
            inSelfie = itemView.findViewById(R.id.inSelfie);
            outSelfie = itemView.findViewById(R.id.outSelfie);
        }
    }
}
