/*
 * Lets the user pick a start and end date for one employee and, after checking that range, opens
 * either a payslip screen or a dialog about missing attendance. newInstance hands in the employee,
 * and onCreateDialog builds the view, wires the click handlers and starts an asynchronous read of
 * the employee's open advances into advanceMap. Each of the two date containers opens
 * DatePickerFragment, which writes the static startDate or endDate and the matching label. The
 * slip button runs performAction, which validates the range and calls hasUnmarkedAttendance. If
 * every day is marked, it starts PayslipActivity with the employee id, both dates in milliseconds
 * and the advance total.
 */
package com.taltetro.am4aib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.PayslipActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Advance;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PaySalaryDialogFragment extends DialogFragment{
    TextView name;
    Button salarySlipButton;
    AppUser appUser;
    Employee mEmployee;
    Button close;
    /**
     * Holds the sum of the employee's open advances once setAdvance's query returns. Until then it
     * has no entry for the employee, so the payslip intent carries a null balance.
     */
    Map<Employee, Double> advanceMap = new HashMap<>();

    /**
     * The employee and app user go into fields rather than the arguments bundle, so they exist
     * only on this instance, which is what onCreate checks for.
     */
    public static PaySalaryDialogFragment newInstance(final Employee employee) {
        Log.i("ManageDialog", "Employee id "+employee.getEmployeeId());
        final PaySalaryDialogFragment frag = new PaySalaryDialogFragment();
        frag.appUser = AMApp.getAppUser();
        frag.mEmployee = employee;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mEmployee == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View dialogLayout =  getActivity().getLayoutInflater().inflate(R.layout.fragment_pay_salary_dialog, null);
        startDate = null; endDate = null;
        final AlertDialog.Builder builder = getAlertDialog(dialogLayout);
        return builder.create();
    }

    private AlertDialog.Builder getAlertDialog(final View dialogLayout) {
        final AlertDialog.Builder creator = new AlertDialog.Builder(getActivity());
        name = dialogLayout.findViewById(R.id.name);
        creator.setView(dialogLayout);
        creator.setTitle("Generate Salary Slip").setCancelable(true);

        salarySlipButton = dialogLayout.findViewById(R.id.salarySlipButton);
        close = dialogLayout.findViewById(R.id.cancelButton);
        startDateText = dialogLayout.findViewById(R.id.startDate);
        startDateContainer = dialogLayout.findViewById(R.id.startDateContainer);

        endDateText = dialogLayout.findViewById(R.id.endDate);
        endDateContainer = dialogLayout.findViewById(R.id.endDateContainer);

        //Handle clicks only if an employee is present
        if(mEmployee!= null) {
            name.setText(mEmployee.getName());
            setupListeners();
        }
        // The date range selector is shown whether or not an employee is set.
        dialogLayout.findViewById(R.id.dateRangeSelector).setVisibility(View.VISIBLE);

        // Runs after the views are bound. The total arrives later through the listener, not before
        // this method returns.
        setAdvance();

        return creator;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void setupListeners(){
        startDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);

            }
        });

        endDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);

            }
        });


        salarySlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public void showDatePickerDialog(final View v) {
        // Remembers the clicked container so onDateSet can tell from its id whether the start or
        // the end date was picked.
        dateContainer = (LinearLayout)v;
        DatePickerFragment newFragment = DatePickerFragment.getInstance(dateContainer, startDateText,endDateText);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * formatter parses the string that onDateSet builds, and labelFormatter renders the same date
     * for the text views.
     */
    static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
    static final SimpleDateFormat labelFormatter = new SimpleDateFormat("dd-MMM-yyyy");
    public LinearLayout dateContainer;
    public LinearLayout startDateContainer;
    public TextView startDateText;
    /**
     * Static so the static nested DatePickerFragment can write it. onCreateDialog clears both
     * dates, so one employee's range is not used for the next.
     */
    public static Date startDate;

    public LinearLayout endDateContainer;
    public TextView endDateText;
    public static Date endDate;

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        View dateContainer;
        TextView startDateText;
        TextView endDateText;

        /**
         * Keeps direct references to the host's views, so the picker writes its result straight
         * into them.
         */
        public static DatePickerFragment getInstance(View dateContainer, TextView startDateText, TextView endDateText){
            DatePickerFragment result = new DatePickerFragment();
            result.dateContainer = dateContainer;
            result.startDateText = startDateText;
            result.endDateText = endDateText;
            return result;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker counts months from zero, so month 2 becomes 3 and is then padded to "03".
            // The day is left unpadded, which the dd pattern still parses.
            month = (month+1);
            try {
                // Each if tests the container id, so only the date for the clicked container
                // changes and the other keeps its value. Parsed dates fall at midnight local time.
                if(dateContainer.getId()==R.id.startDateContainer){
                    startDate = formatter.parse(new StringBuilder().append(day).append("-").append((month < 10)?("0"+month):month).append("-").append(year).toString());
                    startDateText.setText(labelFormatter.format(startDate));
                }
                if(dateContainer.getId()== R.id.endDateContainer){
                    endDate = formatter.parse(new StringBuilder().append(day).append("-").append((month < 10)?("0"+month):month).append("-").append(year).toString());
                    endDateText.setText(labelFormatter.format(endDate));
                }
            }catch (ParseException pe){
                Log.e("Update Finance","Error in Date Parsing", pe);
            }
        }
    }

    public void performAction(){
        if(startDate == null || endDate == null){
            L.T(getContext(), "Please select start and End Dates");
            return;
        }
        // Splits both dates into day, month and year fields for the same-month check below.
        Calendar selectedDateStart = Calendar.getInstance();
        selectedDateStart.setTime(startDate);
        int dayOfMonthStart = selectedDateStart.get(Calendar.DAY_OF_MONTH);
        int monthStart = selectedDateStart.get(Calendar.MONTH);
        int yearStart = selectedDateStart.get(Calendar.YEAR);

        Calendar selectedDateEnd = Calendar.getInstance();
        selectedDateEnd.setTime(endDate);
        int dayOfMonthEnd = selectedDateEnd.get(Calendar.DAY_OF_MONTH);
        int monthEnd = selectedDateEnd.get(Calendar.MONTH);
        int yearEnd = selectedDateEnd.get(Calendar.YEAR);

        // Monthly salaries must be computed within a single month
        if(StringUtils.equals("M", mEmployee.getFinance().getSalaryMode())){
            if(monthStart != monthEnd || yearStart != yearEnd){
                L.T(getContext(),"Please select date range in same month");
                return;
            }
        }

        // The checks run in order and stop at the first failure with a toast. Because picked dates
        // fall at midnight, choosing today passes the future-date tests. An equal start and end
        // also passes, giving a one-day range.
        if(startDate.after(endDate)){
            L.T(getContext(), "End date should be greater than start date");
            return;

        } else if(startDate.getTime() >(new Date()).getTime()){
            L.T(getContext(), "Start date can not be future date");
            return;

        }else if(endDate.getTime() >(new Date()).getTime()){
            L.T(getContext(), "End date can not be future date");
            return;
        }




        // Unmarked days send the user to the attendance dialog and leave this one open. Otherwise
        // the payslip screen starts and this dialog closes.
        if(hasUnmarkedAttendance(mEmployee, startDate, endDate)) {
            showUnmarkedAttendanceDialog(mEmployee, startDate, endDate, getActivity());
        }else{
            Intent intent = new Intent(getActivity(), PayslipActivity.class);
            intent.putExtra("employeeId",mEmployee.getEmployeeId());
            // Both dates travel as epoch milliseconds.
            intent.putExtra("startDate", startDate.getTime());
            intent.putExtra("endDate", endDate.getTime());
            intent.putExtra("advanceBalance", advanceMap.get(mEmployee));
            startActivity(intent);
            dismiss();
        }
    }


    /**
     * Returns true when the attendance map or either date is missing, when the start date's month
     * has no entry, or when any day in the range, both ends included, has no entry or a status of
     * "N". It returns false only after every day is found marked. An exception thrown during the
     * walk also ends with false.
     */
    public static boolean hasUnmarkedAttendance(Employee employee, Date startDate, Date endDate){
        HashMap<String, Object> employeeAttendance = employee.getAttendance();
        if(employeeAttendance==null){
            return true;
        }
        if(startDate ==null){
            return true;
        }
        if(endDate ==null){
            return true;
        }
        boolean hasUnmarkedAttendance = false;
        try {
            Calendar lookUpDate = Calendar.getInstance();
            lookUpDate.setTime(startDate);

            Calendar endLookUpDate = Calendar.getInstance();
            endLookUpDate.setTime(endDate);

            Calendar dateIterator = Calendar.getInstance();
            dateIterator.setTime(startDate);
            // The start month is checked before the loop, and later months are looked up as the
            // iterator crosses into them.
            if(employeeAttendance.get(DateUtil.getYearMonth(CalendarDay.from(dateIterator))) == null) {
                return true;
            }

            // Walk every day of the range; a missing or "N" status counts as unmarked
            while(endLookUpDate.getTime().getTime() >= dateIterator.getTime().getTime()){
                Map<String, Object> data = (HashMap<String, Object>)employeeAttendance.get(DateUtil.getYearMonth(CalendarDay.from(dateIterator)));
                if(data==null) {
                    return true;
                }else{
                    String key = DateUtil.getDateKey(dateIterator);
                    if(!data.containsKey(key)){
                        return true;
                    }else if (StringUtils.equals( (CharSequence) ((HashMap<String, Object>)data.get(key)).get("status") ,"N")){
                        return true;
                    }

                }
                // The month key is derived again each day, so a range that crosses a month end
                // reads the next month's map from that month's first day.
                dateIterator.add(Calendar.DATE, 1);
            }
        }catch(Exception e){

        }
        return hasUnmarkedAttendance;
    }


    public static void showUnmarkedAttendanceDialog(Employee employee, Date startDate, Date endDate, FragmentActivity activity){
        String mLastDialogKey = "attendanceDialog";
        // Removes any fragment tagged "attendanceDialog" and puts the transaction on the back
        // stack before showing the new dialog in it, so Back undoes the show.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(mLastDialogKey);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        UnmarkedAttendanceDialogFragment frag =
                UnmarkedAttendanceDialogFragment.newInstance(employee, startDate, endDate);
        frag.show(ft, "dialog");
    }

    /**
     * Returns without reading when AMApp has no app user, which leaves advanceMap empty.
     */
    private void setAdvance(){
        if(AMApp.getAppUser() == null ) {
            return;
        }
        // Advances are stored under the user's uid and then the employee id.
        final String clientLedger = "Advance/" + AMApp.getAppUser().getUid() + "/"+this.mEmployee.getEmployeeId();
        Query query = FirebaseDatabase.getInstance().getReference(clientLedger);
        // Reads once instead of listening for updates, so advances changed while the dialog is
        // open are not picked up.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                double totalAmount =0.0;
                for (DataSnapshot snapshot : dataSnapshot.getChildren() ) {
                    Advance advance = snapshot.getValue(Advance.class);
                    // Only entries with status "Open" count. For example, amounts of 500 Open, 200
                    // with another status and 300 Open give a total of 800.
                    if(StringUtils.equals(advance.getStatus(),"Open")){
                        totalAmount +=advance.getAmount();
                    }
                }
                advanceMap.put(mEmployee, totalAmount);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
