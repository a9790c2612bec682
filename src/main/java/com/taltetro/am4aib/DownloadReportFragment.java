/*
 * Lets the user pick a day and download one of four attendance-status reports as an .xls file, or
 * open the scheduled reports screen. onCreateView reads the app user and subscription, wires every
 * tap to onClick and reads the employee list from Firebase once. Day arrows only change
 * mCalendarDay and the heading; the chosen date, status and whatever employee list has loaded by
 * then are passed to DownloadFileUtill at the moment of the tap.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.DownloadFileUtill;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DownloadReportFragment extends Fragment implements View.OnClickListener {
    /**
     * Also used as the screen name sent to GAUtil.
     */
    final String TAG = "Employer Dashboard";
    private View layout;
    private AppUser mAppUser;
    /**
     * Filled by a single read, so a download tapped before that read returns passes an empty list.
     */
    private List<Employee> mEmployeeList = new ArrayList<>();
    private CalendarDay mCalendarDay;
    private UserSubscription mSubscription;
    private TextView presentDate;

    public static DownloadReportFragment getInstance() {
        return new DownloadReportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAUtil.trackScreen(getActivity(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_download_reports, container, false);
        mAppUser = AMApp.getAppUser();
        mSubscription = DBUtil.getUserSubscription();
        ImageView prevDay = layout.findViewById(R.id.previousDay);
        ImageView nextDay = layout.findViewById(R.id.nextDay);
        View earlyPunchIn = layout.findViewById(R.id.earlyPunchIn);
        View latePunchIn = layout.findViewById(R.id.latePunchIn);
        View earlyPunchOut = layout.findViewById(R.id.earlyPunchOut);
        View latePunchOut = layout.findViewById(R.id.latePunchOut);
        View scheduledReports = layout.findViewById(R.id.scheduledReports);
        mCalendarDay = CalendarDay.from(new Date());
        presentDate = layout.findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        prevDay.setOnClickListener(this);
        nextDay.setOnClickListener(this);
        earlyPunchIn.setOnClickListener(this);
        latePunchIn.setOnClickListener(this);
        earlyPunchOut.setOnClickListener(this);
        latePunchOut.setOnClickListener(this);
        scheduledReports.setOnClickListener(this);
        loadEmployees();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Only the date and heading change here; nothing is reloaded, because the report date is read
     * when a download is tapped.
     */
    public void updateData(View v) {
        Calendar calendar = mCalendarDay.getCalendar();
        if (v.getId() == R.id.previousDay) {
            calendar.add(Calendar.DATE, -1);
        }
        if (v.getId() == R.id.nextDay) {
            calendar.add(Calendar.DATE, 1);
        }
        mCalendarDay = CalendarDay.from(calendar);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
    }

    @Override
    public void onClick(View v) {
        // Both arrows go to updateData, each report tile to its status string, and the scheduled
        // tile opens ScheduledReportsActivity.
        if (v.getId() == R.id.nextDay || v.getId() == R.id.previousDay) {
            updateData(v);
        } else if (v.getId() == R.id.earlyPunchIn) {
            downloadArrivalStatusReport("Early Punch In");
        } else if (v.getId() == R.id.latePunchIn) {
            downloadArrivalStatusReport("Late Punch In");
        } else if (v.getId() == R.id.earlyPunchOut) {
            downloadArrivalStatusReport("Early Punch Out");
        } else if (v.getId() == R.id.latePunchOut) {
            downloadArrivalStatusReport("Late Punch Out");
        } else if (v.getId() == R.id.scheduledReports) {
            startActivity(new Intent(getContext(), ScheduledReportsActivity.class));
        }
    }

    private void downloadArrivalStatusReport(String status) {
        GAUtil.trackEvent(getActivity(), "Download" + status);
        // For "Late Punch In" the name is "AttendanceReportLate Punch In", then the date from
        // DateUtil, then ".xls", with the spaces of the status kept; the event name likewise
        // becomes "DownloadLate Punch In".
        String fileName = "AttendanceReport" + status + DateUtil.getReadableDateForFile(mCalendarDay.getDate()) + ".xls";
        DownloadFileUtill.downloadFilterAttendance(getContext(), mEmployeeList, fileName, mCalendarDay.getDate(), status);
    }

    private void loadEmployees() {
        // Requires a signed-in AppUser, since its uid is read here without a null check.
        String taskQuery = "AppUser/" + mAppUser.getUid() + "/" + "Employees";
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference employeeReportRef = database.getReference(taskQuery);
        // A single read, so employees added or changed later appear only after the view is created
        // again.
        employeeReportRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mEmployeeList.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Employee e = child.getValue(Employee.class);

                    // Keeps every employee whose status is not "Removed" and whose name is
                    // non-empty, so inactive but not removed employees are still included in
                    // reports.
                    if (!StringUtils.equals(e.getStatus(), "Removed") && StringUtils.isNoneEmpty(e.getName())) {
                        e.setEmployeeId(child.getKey());
                        mEmployeeList.add(e);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Report", "Error while fetching Data");
            }
        });
    }
}
