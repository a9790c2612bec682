/*
 * Builds and shows a payslip for one employee over a date range, taken from the arguments or
 * defaulting to the previous calendar month. onCreateView fills the header and starts a task that
 * subscribes to the employee's record in Firebase Realtime Database. Each time that record
 * arrives, populateSalary picks either the whole-month report or the arbitrary-range report. Both
 * reports walk the attendance map day by day through getFullMonthSalary, getPartialMonthSalary or
 * findDailySalaryPayment. Those methods leave day counts, extra pay and deductions in shared
 * fields, and overtime hours in a one-element array, which the report then writes into the
 * layout's text views. The buttons download or share the rendered payslip view, or close the
 * activity.
 */
package com.taltetro.am4aib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.PaySlipUtil;
import com.taltetro.am4aib.util.PictureUtil;
import com.taltetro.am4aib.util.UtilActions;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the click listener for all three payslip buttons, so onClick tells them
 * apart by view id.
 */
public class PaymentReportFragment extends Fragment implements View.OnClickListener {

    /**
     * Key of the employee under the current app user's Employees node; it is also copied onto the
     * loaded Employee.
     */
    String employeeId;
    AppUser mAppUser;
    ImageView profilePic;
    ImageView logoImage;
    Employee mEmployee;
    TextView orgName;
    Finance finance;
    TextView name, duration;
    Date startDate;
    Date endDate;
    /**
     * Base pay for the range before allowances, overtime and extra days are added; the counting
     * methods set it and the report adds it into the total.
     */
    double paymentAmount;
    /**
     * Day counts shown on the payslip; each counting method copies them from the m-prefixed
     * counters once its walk over the range ends.
     */
    private double presentDays;
    private double absentDays;
    private double leaveDays;
    private double holidays;
    private double holidayPresentDays;
    private double weekOffDays;
    private double weekOffPresentDays;
    /**
     * Holiday-present plus week-off-present days, paid on top of the base pay at the daily rate;
     * extraPaymentAmount holds that pay.
     */
    private double extraPaymentDays;
    private double extraPaymentAmount;
    /**
     * Pay removed for leave beyond the allowance; deductableDays holds the number of excess days
     * behind it.
     */
    double deductableAmount;
    double deductableDays;
    /**
     * Inclusive number of days in the range, computed again by each report before it is displayed.
     */
    private double totalDays;
    /**
     * Scratch counters that each counting method resets and fills while it walks the range; only
     * their final values reach the display fields.
     */
    private double mPresentDays;
    private double mAbsentDays;
    private double mLeaveDays;
    private double mHolidays;
    private double mHolidayPresentDays;
    private double mWeekOffDays;
    private double mWeekOffPresentDays;
    /**
     * Subtracted from the total to give the balance due; it stays 0 unless the four-argument
     * factory supplied it.
     */
    double advanceBalance;
    /**
     * Rendered payslip area handed to PaySlipUtil for download and share.
     */
    View payslipContainer;

    View layout;
    /**
     * Set by the load task and used in onDestroyView to unregister, so database updates stop
     * reaching a view that no longer exists.
     */
    DatabaseReference employeeRef;
    ValueEventListener employeeListener;

    /**
     * Carries dates through the argument bundle as text; because the pattern keeps only the day, a
     * date read back in onCreate is at midnight.
     */
    final static SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Human-readable form used for the "From ... To ..." duration line.
     */
    final static SimpleDateFormat formatterReadable = new SimpleDateFormat("dd, MMM yyyy");

    /**
     * Stores the range as day-only text and the advance as a double; onCreate parses them back,
     * and each later report reads the parsed values.
     */
    public static PaymentReportFragment newInstance(String employeeId, Date startDate, Date endDate, double advanceBalance) {
        PaymentReportFragment fragment = new PaymentReportFragment();
        Bundle args = new Bundle();
        args.putString("employeeId", employeeId);
        args.putString("startDate", formatter.format(startDate));
        args.putString("endDate", formatter.format(endDate));
        args.putDouble("advanceBalance", advanceBalance);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no dates, so onCreate falls back to the whole previous calendar month and the advance
     * balance stays 0.
     */
    public static PaymentReportFragment newInstance(String employeeId) {
        PaymentReportFragment fragment = new PaymentReportFragment();
        Bundle args = new Bundle();
        args.putString("employeeId", employeeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, employeeId, startDate and endDate all stay null.
        if (getArguments() != null) {
            Bundle args = getArguments();
            employeeId = args.getString("employeeId");
            try {
                // isNotEmpty is false for a missing key as well as for an empty string, so either
                // case takes the default.
                if (StringUtils.isNotEmpty(args.getString("startDate"))) {
                    this.startDate = formatter.parse(args.getString("startDate"));
                } else {
                    // Goes back one month and then to its first day, so a run anywhere in a given
                    // month starts the range on the 1st of the month before; the current time of
                    // day is kept.
                    Date date = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.MONTH, -1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                }
                if (StringUtils.isNotEmpty(args.getString("endDate"))) {
                    this.endDate = formatter.parse(args.getString("endDate"));
                } else {
                    Date date = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.MONTH, -1);
                    // Same one-month step, then the last day of that month, for example 28 or 29
                    // for February, so start and end share a time of day and their difference is a
                    // whole number of days.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                }
                // Only the four-argument factory stores this key; otherwise the advance stays at
                // its default of 0.
                if(args.containsKey("advanceBalance")){
                    this.advanceBalance = args.getDouble("advanceBalance");
                }
            } catch (Exception e) {
                Log.e("Parse Error", e.getMessage());
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment returns the view and the framework adds
        // it to the container.
        layout = inflater.inflate(R.layout.fragment_payment_report, container, false);
        profilePic = layout.findViewById(R.id.profilePicture);
        logoImage = layout.findViewById(R.id.logoImage);
        orgName = layout.findViewById(R.id.organizationName);
        payslipContainer = layout.findViewById(R.id.payslipContainer);
        // The app user is dereferenced just below, so it must be available before this view is
        // created.
        mAppUser = AMApp.getAppUser();
        PictureUtil.setAppUserPicture(logoImage);
        // Falls back to the user's own name when the organization name is null or empty.
        if (StringUtils.isNotEmpty(mAppUser.getOrganizationName())) {
            orgName.setText(mAppUser.getOrganizationName());
        } else {
            orgName.setText(mAppUser.getName());
        }
        setupListeners(layout);
        GAUtil.trackScreen(getActivity(), "PaySlip");
        // A new load task starts each time the view is created; the listener it registers fills in
        // the payslip whenever data arrives.
        new TaskLoadPaymentReport().execute();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // employeeRef is assigned before employeeListener in the load task, so whenever a listener
        // exists its reference does too.
        if (employeeListener != null) {
            employeeRef.removeEventListener(employeeListener);
        }
    }

    /**
     * Looks the buttons up in the given layout and routes all three to this fragment's onClick.
     */
    public void setupListeners(View layout) {
        Button closeButton = layout.findViewById(R.id.closeButton);
        FloatingActionButton downloadPaySlip = layout.findViewById(R.id.downloadPaySlip);
        FloatingActionButton shareButton = layout.findViewById(R.id.sharePaySlip);
        downloadPaySlip.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The file name is "Payslip", the employee name, then startDate in epoch milliseconds.
        // The share name adds an underscore. Both need mEmployee, so a tap before it has loaded
        // does nothing.
        if (view.getId() == R.id.downloadPaySlip && mEmployee != null) {
            PaySlipUtil.downloadPaySlip(payslipContainer, getContext(), "Payslip" + mEmployee.getName() + startDate.getTime());
        }

        if (view.getId() == R.id.sharePaySlip && mEmployee != null) {
            PaySlipUtil.sharePaySlip(payslipContainer, getContext(), "Payslip_" + mEmployee.getName() + startDate.getTime(), startDate, endDate, mEmployee.getName());
        }

        if (view.getId() == R.id.closeButton) {
            // Finishes the whole host activity, not only this fragment.
            getActivity().finish();
        }
    }

    // A range covering exactly one whole calendar month is reported as a month salary.
    public void populateSalary() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        int startMonth = calendar.get(Calendar.MONTH);
        int startYear = calendar.get(Calendar.YEAR);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(endDate);
        int endDay = calendar2.get(Calendar.DAY_OF_MONTH);
        int endMonth = calendar2.get(Calendar.MONTH);
        int endYear = calendar2.get(Calendar.YEAR);
        // getActualMinimum for the day of the month is 1 in the Gregorian calendar. For example,
        // the 1st to the 30th of a 30-day month goes to getMonthSalary, while the 1st to the 29th,
        // or the 1st of one month to the last day of the next, goes to getSalaryBetweenDates.
        if (startDay == calendar.getActualMinimum(Calendar.DAY_OF_MONTH)
                && endDay == calendar2.getActualMaximum(Calendar.DAY_OF_MONTH)
                && startMonth == endMonth && startYear == endYear) {
            getMonthSalary();
        } else {
            getSalaryBetweenDates();
        }
    }

    /**
     * Renders a payslip for an arbitrary range. It prorates each monthly allowance by the days in
     * the range, then runs the daily or partial-month count and writes every count and amount into
     * the layout. The total is base pay, prorated allowances, overtime and extra-day pay, less the
     * advance.
     */
    public void getSalaryBetweenDates() {
        name = layout.findViewById(R.id.name);
        duration = layout.findViewById(R.id.duration);
        TextView paymentAmountView = layout.findViewById(R.id.paymentAmount);
        TextView totalDaysView = layout.findViewById(R.id.totalDays);
        TextView presentDaysView = layout.findViewById(R.id.presentDays);
        TextView absentDaysView = layout.findViewById(R.id.absentDays);
        TextView leaveDaysView = layout.findViewById(R.id.leaveDays);
        TextView holidaysView = layout.findViewById(R.id.holidays);
        TextView holidayPresentDaysView = layout.findViewById(R.id.holidayPresentDays);
        TextView weekOffDaysView = layout.findViewById(R.id.weekOffDays);
        TextView weekOffPresentDaysView = layout.findViewById(R.id.weekOffPresentDays);
        TextView extraWorkingDaysView = layout.findViewById(R.id.extraWorkingDays);
        TextView extraPaymentAmountView = layout.findViewById(R.id.extraPaymentAmount);
        TextView salaryAmountView = layout.findViewById(R.id.salaryAmount);
        TextView deductableAmountView = layout.findViewById(R.id.deductableAmount);
        TextView numLeavesView = layout.findViewById(R.id.numLeaves);
        TextView lopDaysView = layout.findViewById(R.id.lopDaysText);
        TextView taAmount = layout.findViewById(R.id.taAmount);
        TextView daAmount = layout.findViewById(R.id.daAmount);
        TextView mobileBillAmount = layout.findViewById(R.id.mobileBillAmount);
        TextView totalAllowance = layout.findViewById(R.id.totalAllowance);
        TextView overTimeHourlyAmount = layout.findViewById(R.id.hourlyOverTimeAmount);
        TextView overTimeSpent = layout.findViewById(R.id.overTimeHours);
        TextView overTimePayment = layout.findViewById(R.id.overTimePayment);
        TextView salaryMode = layout.findViewById(R.id.salaryMode);
        TextView totalSalaryAmount = layout.findViewById(R.id.totalSalaryAmount);
        TextView advanceBalanceAmount = layout.findViewById(R.id.advanceBalance);
        TextView balanceAmount = layout.findViewById(R.id.balancePaymentAmount);

        // Reached only from the database listener after mEmployee and finance have been assigned.
        name.setText(mEmployee.getName());
        double totalAllowances = 0.0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // The proration divisor is the length of the start date's month, even when the range
        // crosses into another month.
        int monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Millisecond difference truncated to whole days plus one, so a range from the 1st to the
        // 10th, both at midnight, gives 9 + 1 = 10.
        totalDays = TimeUnit.DAYS.convert(endDate.getTime() - startDate.getTime(), TimeUnit.MILLISECONDS) + 1;
        // Monthly allowances are prorated over the days in the range.
        if (StringUtils.isNotEmpty(finance.getMonthlyTA())) {
            // For example, a monthly TA of 3000 over a 10-day range in a 30-day month gives 3000 ×
            // 10 / 30 = 1000.
            double amountWithoutTA = Double.parseDouble(finance.getMonthlyTA()) * totalDays;
            double monthlyTADailyAmounts = amountWithoutTA / monthDays;
            totalAllowances = totalAllowances + monthlyTADailyAmounts;
            taAmount.setText(UtilActions.formatDouble(monthlyTADailyAmounts));
        } else {
            taAmount.setText("NA");
        }
        if (StringUtils.isNotEmpty(finance.getMonthlyDA())) {
            double amountWithoutDA = Double.parseDouble(finance.getMonthlyDA()) * totalDays;
            double monthlyDADailyAmounts = amountWithoutDA / monthDays;
            totalAllowances = totalAllowances + monthlyDADailyAmounts;
            daAmount.setText(UtilActions.formatDouble(monthlyDADailyAmounts));
        } else {
            daAmount.setText("NA");
        }
        if (StringUtils.isNotEmpty(finance.getMonthlyMobileAllowance())) {
            double amountWithoutBillAmount = Double.parseDouble(finance.getMonthlyMobileAllowance()) * totalDays;
            double monthlyMobileAllowanceDailyAmounts = amountWithoutBillAmount / monthDays;
            totalAllowances = totalAllowances + monthlyMobileAllowanceDailyAmounts;
            mobileBillAmount.setText(UtilActions.formatDouble(monthlyMobileAllowanceDailyAmounts));
        } else {
            mobileBillAmount.setText("NA");
        }
        totalAllowance.setText(UtilActions.formatDouble(totalAllowances));
        duration.setText("From " + formatterReadable.format(startDate) + " To " + formatterReadable.format(endDate));
        // Reset before counting so that a repeated data change does not add onto the previous
        // figures.
        this.presentDays = 0;
        this.absentDays = 0;
        this.leaveDays = 0;
        this.holidays = 0;
        this.holidayPresentDays = 0;
        this.weekOffDays = 0;
        this.weekOffPresentDays = 0;
        this.extraPaymentDays = 0;
        this.extraPaymentAmount = 0;
        this.paymentAmount = 0.0;
        this.deductableAmount = 0;
        this.deductableDays = 0.0;
        // A one-element array lets the counting method add overtime hours that this method reads
        // afterwards.
        double[] overTimeHours = new double[]{0.0};
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        // findDailySalaryPayment writes paymentAmount itself, so its return value is not needed
        // here.
        if (StringUtils.equals(finance.getSalaryMode(), "D")) {
            findDailySalaryPayment(overTimeHours);
        } else {
            // Any mode other than "D", null included, is paid through the partial-month count.
            this.paymentAmount = getPartialMonthSalary(startCal, endCal, overTimeHours);
        }
        paymentAmountView.setText(UtilActions.formatDouble(paymentAmount) + " " + CurrencyUtil.getCurrency(getContext()));
        totalDaysView.setText(UtilActions.formatDouble(totalDays));
        presentDaysView.setText(UtilActions.formatDouble(presentDays));
        absentDaysView.setText(UtilActions.formatDouble(absentDays));
        leaveDaysView.setText(UtilActions.formatDouble(leaveDays));
        holidaysView.setText(UtilActions.formatDouble(holidays));
        holidayPresentDaysView.setText(UtilActions.formatDouble(holidayPresentDays));
        weekOffDaysView.setText(UtilActions.formatDouble(weekOffDays));
        weekOffPresentDaysView.setText(UtilActions.formatDouble(weekOffPresentDays));
        extraWorkingDaysView.setText(UtilActions.formatDouble(extraPaymentDays));
        extraPaymentAmountView.setText(UtilActions.formatDouble(extraPaymentAmount));
        lopDaysView.setText(UtilActions.formatDouble(deductableDays));
        // A missing or empty leave allowance shows as 0.0.
        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            numLeavesView.setText(UtilActions.formatDouble(Double.parseDouble(finance.getNumLeaves())));
        } else {
            numLeavesView.setText("0.0");
        }
        // Shown exactly as stored, not passed through formatDouble.
        salaryAmountView.setText(finance.getSalaryAmount());
        deductableAmountView.setText(UtilActions.formatDouble(deductableAmount));
        overTimeSpent.setText(UtilActions.formatDouble(overTimeHours[0]));
        // The label reads Monthly only for exactly "M"; every other value, null included, reads
        // Daily.
        salaryMode.setText(StringUtils.equals(finance.getSalaryMode(), "M") ? "Monthly" : "Daily");
        double totalOverTimePayment = 0.0;
        // For example, 6.5 overtime hours at a rate of 200 give 1300; with no rate set, the
        // overtime adds nothing to the total.
        if (StringUtils.isNotEmpty(finance.getHourlyOverTimeAmount())) {
            totalOverTimePayment = overTimeHours[0] * Double.parseDouble(finance.getHourlyOverTimeAmount());
            overTimeHourlyAmount.setText(UtilActions.formatDouble(Double.parseDouble(finance.getHourlyOverTimeAmount())));
            overTimePayment.setText(UtilActions.formatDouble(totalOverTimePayment));
        } else {
            overTimeHourlyAmount.setText("NA");
            overTimePayment.setText("NA");
        }
        // For example, base pay of 20000, allowances of 1000, overtime of 1300 and extra-day pay
        // of 500 give a total of 22800.
        double totalAmount = paymentAmount + totalAllowances + totalOverTimePayment + extraPaymentAmount;
        advanceBalanceAmount.setText(UtilActions.formatDouble(advanceBalance));
        // Continuing that example, an advance of 5000 leaves a balance of 17800.
        balanceAmount.setText(UtilActions.formatDouble(totalAmount - advanceBalance));
        totalSalaryAmount.setText(UtilActions.formatDouble(totalAmount) + " " + CurrencyUtil.getCurrency(getContext()));
    }

    /**
     * Renders a payslip for one whole calendar month. Allowances are shown and added at their full
     * monthly amounts, not prorated. Otherwise it follows the same counting and totalling steps as
     * getSalaryBetweenDates.
     */
    public void getMonthSalary() {
        name = layout.findViewById(R.id.name);
        duration = layout.findViewById(R.id.duration);
        TextView paymentAmountView = layout.findViewById(R.id.paymentAmount);
        TextView totalDaysView = layout.findViewById(R.id.totalDays);
        TextView presentDaysView = layout.findViewById(R.id.presentDays);
        TextView absentDaysView = layout.findViewById(R.id.absentDays);
        TextView leaveDaysView = layout.findViewById(R.id.leaveDays);
        TextView holidaysView = layout.findViewById(R.id.holidays);
        TextView holidayPresentDaysView = layout.findViewById(R.id.holidayPresentDays);
        TextView weekOffDaysView = layout.findViewById(R.id.weekOffDays);
        TextView weekOffPresentDaysView = layout.findViewById(R.id.weekOffPresentDays);
        TextView extraWorkingDaysView = layout.findViewById(R.id.extraWorkingDays);
        TextView extraPaymentAmountView = layout.findViewById(R.id.extraPaymentAmount);
        TextView salaryAmountView = layout.findViewById(R.id.salaryAmount);
        TextView deductableAmountView = layout.findViewById(R.id.deductableAmount);
        TextView numLeavesView = layout.findViewById(R.id.numLeaves);
        TextView lopDaysView = layout.findViewById(R.id.lopDaysText);
        TextView taAmount = layout.findViewById(R.id.taAmount);
        TextView daAmount = layout.findViewById(R.id.daAmount);
        TextView mobileBillAmount = layout.findViewById(R.id.mobileBillAmount);
        TextView totalAllowance = layout.findViewById(R.id.totalAllowance);
        TextView overTimeHourlyAmount = layout.findViewById(R.id.hourlyOverTimeAmount);
        TextView overTimeSpent = layout.findViewById(R.id.overTimeHours);
        TextView overTimePayment = layout.findViewById(R.id.overTimePayment);
        TextView salaryMode = layout.findViewById(R.id.salaryMode);
        TextView totalSalaryAmount = layout.findViewById(R.id.totalSalaryAmount);
        TextView advanceBalanceAmount = layout.findViewById(R.id.advanceBalance);
        TextView balanceAmount = layout.findViewById(R.id.balancePaymentAmount);

        name.setText(mEmployee.getName());
        double totalAllowances = 0.0;
        if (StringUtils.isNotEmpty(finance.getMonthlyTA())) {
            // Shows the stored text as it is, unlike the prorated amounts, which go through
            // formatDouble.
            taAmount.setText(String.valueOf(finance.getMonthlyTA()));
            totalAllowances = totalAllowances + Double.parseDouble(finance.getMonthlyTA());
        } else {
            taAmount.setText("NA");
        }
        if (StringUtils.isNotEmpty(finance.getMonthlyDA())) {
            daAmount.setText(String.valueOf(finance.getMonthlyDA()));
            totalAllowances = totalAllowances + Double.parseDouble(finance.getMonthlyDA());
        } else {
            daAmount.setText("NA");
        }
        if (StringUtils.isNotEmpty(finance.getMonthlyMobileAllowance())) {
            mobileBillAmount.setText(String.valueOf(finance.getMonthlyMobileAllowance()));
            totalAllowances = totalAllowances + Double.parseDouble(finance.getMonthlyMobileAllowance());
        } else {
            mobileBillAmount.setText("NA");
        }
        totalAllowance.setText(UtilActions.formatDouble(totalAllowances));
        duration.setText("From " + formatterReadable.format(startDate) + " To " + formatterReadable.format(endDate));

        totalDays = TimeUnit.DAYS.convert(endDate.getTime() - startDate.getTime(), TimeUnit.MILLISECONDS) + 1;
        // Only some counters are reset here; the counting methods overwrite the holiday-present,
        // week-off and extra-day fields themselves.
        presentDays = 0;
        absentDays = 0;
        leaveDays = 0;
        holidays = 0;
        paymentAmount = 0.0;
        deductableAmount = 0;
        deductableDays = 0.0;
        double[] overTimeHours = new double[]{0.0};
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        if (StringUtils.equals(finance.getSalaryMode(), "D")) {
            findDailySalaryPayment(overTimeHours);
        } else {
            int monthDays = endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int startDay = startCal.get(Calendar.DAY_OF_MONTH);
            int endDay = endCal.get(Calendar.DAY_OF_MONTH);
            // When this method is reached through populateSalary, the range always starts on the
            // 1st and ends on the last day of the same month, so this branch is the one taken.
            if (1 == startDay && endDay == monthDays) {
                this.paymentAmount = getFullMonthSalary(startCal, endCal, overTimeHours);
            } else {
                this.paymentAmount = getPartialMonthSalary(startCal, endCal, overTimeHours);
            }
        }
        paymentAmountView.setText(UtilActions.formatDouble(paymentAmount) + " " + CurrencyUtil.getCurrency(getContext()));
        totalDaysView.setText(UtilActions.formatDouble(totalDays));
        presentDaysView.setText(UtilActions.formatDouble(presentDays));
        absentDaysView.setText(UtilActions.formatDouble(absentDays));
        leaveDaysView.setText(UtilActions.formatDouble(leaveDays));
        holidaysView.setText(UtilActions.formatDouble(holidays));
        holidayPresentDaysView.setText(UtilActions.formatDouble(holidayPresentDays));
        weekOffDaysView.setText(UtilActions.formatDouble(weekOffDays));
        weekOffPresentDaysView.setText(UtilActions.formatDouble(weekOffPresentDays));
        extraWorkingDaysView.setText(UtilActions.formatDouble(extraPaymentDays));
        extraPaymentAmountView.setText(UtilActions.formatDouble(extraPaymentAmount));
        lopDaysView.setText(UtilActions.formatDouble(deductableDays));
        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            numLeavesView.setText(UtilActions.formatDouble(Double.parseDouble(finance.getNumLeaves())));
        } else {
            numLeavesView.setText("0.0");
        }
        salaryAmountView.setText(finance.getSalaryAmount());
        deductableAmountView.setText(UtilActions.formatDouble(deductableAmount));
        overTimeSpent.setText(UtilActions.formatDouble(overTimeHours[0]));
        salaryMode.setText(StringUtils.equals(finance.getSalaryMode(), "M") ? "Monthly" : "Daily");
        double totalOverTimePayment = 0.0;
        if (StringUtils.isNotEmpty(finance.getHourlyOverTimeAmount())) {
            totalOverTimePayment = overTimeHours[0] * Double.parseDouble(finance.getHourlyOverTimeAmount());
            overTimeHourlyAmount.setText(UtilActions.formatDouble(Double.parseDouble(finance.getHourlyOverTimeAmount())));
            overTimePayment.setText(UtilActions.formatDouble(totalOverTimePayment));
        } else {
            overTimeHourlyAmount.setText("NA");
            overTimePayment.setText("NA");
        }
        double totalAmount = paymentAmount + totalAllowances + totalOverTimePayment + extraPaymentAmount;
        advanceBalanceAmount.setText(UtilActions.formatDouble(advanceBalance));
        balanceAmount.setText(UtilActions.formatDouble(totalAmount - advanceBalance));
        totalSalaryAmount.setText(UtilActions.formatDouble(totalAmount) + " " + CurrencyUtil.getCurrency(getContext()));
    }

    /**
     * Counts attendance for a whole month and returns the full monthly salary less a deduction for
     * leave beyond the allowance. The Calendar parameters hide the Date fields of the same name
     * inside this method.
     */
    public double getFullMonthSalary(Calendar startDate, Calendar endDate, double[] overTimeHours) {
        mPresentDays = 0;
        mAbsentDays = 0;
        mLeaveDays = 0;
        mHolidays = 0;
        mHolidayPresentDays = 0;
        mWeekOffDays = 0;
        mWeekOffPresentDays = 0;
        double deductableAmount = 0;
        Calendar dayCursor = Calendar.getInstance();
        dayCursor.setTime(startDate.getTime());

        // Compares instants, so the end day is included when the cursor and the end share a time
        // of day.
        while (dayCursor.getTime().getTime() <= endDate.getTime().getTime()) {
            CalendarDay calendarDay = CalendarDay.from(dayCursor);
            String yearMonth = DateUtil.getYearMonth(calendarDay);

            // Attendance is keyed by year-month, then by "D" + day of month.
            HashMap<String, Object> attendanceMap = mEmployee.getAttendance();
            if (attendanceMap != null && attendanceMap.containsKey(yearMonth)) {
                // Unchecked cast: each month entry must be a map from "D" plus the day number to a
                // map of string fields.
                HashMap<String, HashMap<String, String>> monthMap = (HashMap<String, HashMap<String, String>>) attendanceMap.get(yearMonth);
                if (monthMap != null && monthMap.containsKey("D" + calendarDay.getDay())) {
                    HashMap<String, String> attendance = monthMap.get("D" + calendarDay.getDay());
                    String status = attendance.get("status");
                    // Overtime is added for any day that has the key, whatever its status.
                    if (attendance.containsKey("overTime")) {
                        overTimeHours[0] = overTimeHours[0] + Double.parseDouble(attendance.get("overTime"));
                    }
                    // P counts as present, A as absent, L as leave, HO as holiday, H as half leave
                    // and half present, HP as holiday worked, WO as week off, and WP as week off
                    // worked. Any other status, or a missing one, is counted nowhere.
                    if (StringUtils.equals(status, "P")) {
                        mPresentDays++;
                    } else if (StringUtils.equals(status, "A")) {
                        mAbsentDays++;
                    } else if (StringUtils.equals(status, "L")) {
                        mLeaveDays++;
                    } else if (StringUtils.equals(status, "HO")) {
                        mHolidays++;
                    } else if (StringUtils.equals(status, "H")) {
                        mLeaveDays = mLeaveDays + 0.5;
                        mPresentDays = mPresentDays + 0.5;
                    } else if (StringUtils.equals(status, "HP")) {
                        mHolidayPresentDays++;
                    } else if (StringUtils.equals(status, "WO")) {
                        mWeekOffDays++;
                    } else if (StringUtils.equals(status, "WP")) {
                        mWeekOffPresentDays++;
                    }
                }
            }
            dayCursor.add(Calendar.DATE, 1);
        }
        // The daily rate divisor is the length of the start month, which for a whole-month range
        // is also the end month.
        int daysInMonth = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        double totalLeaveDays = mAbsentDays + mLeaveDays;
        double enabledDays = 0.0;
        // The allowance is a number of absent plus leave days that carry no deduction.
        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            enabledDays = Double.parseDouble(finance.getNumLeaves());
        }
        double presentExtraDays = 0.0;
        // For example, an allowance of 2 with 3 absent and 1.5 leave days leaves 4.5 − 2 = 2.5
        // excess days.
        if (totalLeaveDays > enabledDays) {
            presentExtraDays = totalLeaveDays - enabledDays;
        }
        double monthlyAmount = Double.parseDouble(finance.getSalaryAmount());
        if (presentExtraDays > 0) {
            // Continuing the example, 30000 over a 31-day month deducts 2.5 × 30000 / 31 ≈
            // 2419.35, so the method returns ≈ 27580.65.
            deductableAmount = presentExtraDays * (monthlyAmount / daysInMonth);
        }
        this.presentDays = mPresentDays;
        this.absentDays = mAbsentDays;
        this.leaveDays = mLeaveDays;
        this.holidays = mHolidays;
        this.holidayPresentDays = mHolidayPresentDays;
        this.weekOffDays = mWeekOffDays;
        this.weekOffPresentDays = mWeekOffPresentDays;
        this.extraPaymentDays = mWeekOffPresentDays + mHolidayPresentDays;
        // Worked holidays and week-offs are paid at the same daily rate; two such days here give ≈
        // 1935.48.
        this.extraPaymentAmount = extraPaymentDays * (monthlyAmount / daysInMonth);
        this.deductableAmount = deductableAmount;
        this.deductableDays = presentExtraDays;
        return monthlyAmount - deductableAmount;
    }

    /**
     * Counts attendance over an arbitrary range and pays each counted day at a daily rate, less
     * excess-leave pay. It fills the same display fields as getFullMonthSalary.
     */
    public double getPartialMonthSalary(Calendar startCal, Calendar endCal, double[] overTimeHours) {
        mPresentDays = 0;
        mAbsentDays = 0;
        mLeaveDays = 0;
        mHolidays = 0;
        mHolidayPresentDays = 0;
        mWeekOffDays = 0;
        mWeekOffPresentDays = 0;
        double deductableAmount = 0;
        Calendar dayCursor = Calendar.getInstance();
        dayCursor.setTime(startCal.getTime());
        while (dayCursor.getTime().getTime() <= endCal.getTime().getTime()) {
            CalendarDay calendarDay = CalendarDay.from(dayCursor);
            String yearMonth = DateUtil.getYearMonth(calendarDay);
            HashMap<String, Object> attendanceMap = mEmployee.getAttendance();
            if (attendanceMap != null && attendanceMap.containsKey(yearMonth)) {
                HashMap<String, HashMap<String, String>> monthMap = (HashMap<String, HashMap<String, String>>) attendanceMap.get(yearMonth);
                if (monthMap != null && monthMap.containsKey("D" + calendarDay.getDay())) {
                    HashMap<String, String> attendance = monthMap.get("D" + calendarDay.getDay());
                    if (attendance.containsKey("overTime")) {
                        overTimeHours[0] = overTimeHours[0] + Double.parseDouble(attendance.get("overTime"));
                    }
                    String status = attendance.get("status");
                    if (StringUtils.equals(status, "P")) {
                        mPresentDays++;
                    } else if (StringUtils.equals(status, "A")) {
                        mAbsentDays++;
                    } else if (StringUtils.equals(status, "L")) {
                        mLeaveDays++;
                    } else if (StringUtils.equals(status, "HO")) {
                        mHolidays++;
                    } else if (StringUtils.equals(status, "H")) {
                        mLeaveDays = mLeaveDays + 0.5;
                        mPresentDays = mPresentDays + 0.5;
                    } else if (StringUtils.equals(status, "HP")) {
                        mHolidayPresentDays++;
                    } else if (StringUtils.equals(status, "WO")) {
                        mWeekOffDays++;
                    } else if (StringUtils.equals(status, "WP")) {
                        mWeekOffPresentDays++;
                    }
                }
            }
            dayCursor.add(Calendar.DATE, 1);
        }
        // Inclusive count of the days in the range, across month ends too. The 5th to the 14th
        // gives 10.
        int daysInMonth = (int) TimeUnit.DAYS.convert(endCal.getTimeInMillis() - startCal.getTimeInMillis(), TimeUnit.MILLISECONDS) + 1;
        double totalLeaveDays = mAbsentDays + mLeaveDays;
        double enabledDays = 0.0;
        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            enabledDays = Double.parseDouble(finance.getNumLeaves());
        }
        // Allowed leaves are prorated over the days in the range.
        enabledDays = (enabledDays / startCal.getActualMaximum(Calendar.DAY_OF_MONTH)) * daysInMonth;
        double presentExtraDays = 0.0;
        double monthlyAmount = Double.parseDouble(finance.getSalaryAmount());
        // The daily rate uses the end date's month, while the leave proration above uses the start
        // date's month. For example, 30000 in a 30-day month gives a daily rate of 1000.
        int actualMonthDays = endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        double dailyAmount = monthlyAmount / actualMonthDays;
        if (totalLeaveDays > enabledDays) {
            presentExtraDays = totalLeaveDays - enabledDays;
        }
        // For example, an allowance of 2 prorated to a 10-day range in a 30-day month gives 2 / 30
        // × 10 ≈ 0.667. One absent day then leaves ≈ 0.333 excess days and a deduction of ≈
        // 333.33.
        if (presentExtraDays > 0) {
            deductableAmount = presentExtraDays * dailyAmount;
        }
        this.presentDays = mPresentDays;
        this.absentDays = mAbsentDays;
        this.leaveDays = mLeaveDays;
        this.holidays = mHolidays;
        this.holidayPresentDays = mHolidayPresentDays;
        this.weekOffDays = mWeekOffDays;
        this.weekOffPresentDays = mWeekOffPresentDays;
        // Reads the display fields just copied from the counters, so this equals the
        // holiday-present plus week-off-present counts.
        this.extraPaymentDays = holidayPresentDays + weekOffPresentDays;
        this.extraPaymentAmount = extraPaymentDays * dailyAmount;
        this.deductableAmount = deductableAmount;
        this.deductableDays = presentExtraDays;
        // Present, absent, leave, holiday and week-off days are paid at the end month's daily rate,
        // less the excess-leave deduction, so absence costs only what exceeds the allowance. With
        // 30000 over 30 days, 7 present, 1 absent, 1 holiday and 1 week off give 10000 before
        // deduction. Holiday-present and week-off-present days are paid through
        // extraPaymentAmount by the caller.
        return (presentDays + absentDays + leaveDays + holidays + weekOffDays) * dailyAmount - deductableAmount;
    }

    /**
     * Counts attendance for daily-rate pay over the startDate and endDate fields and writes
     * paymentAmount and the display counts directly. It does not reset or set absentDays, so
     * callers reset that themselves.
     */
    public double findDailySalaryPayment(double[] overTimeHours) {
        mPresentDays = 0;
        mLeaveDays = 0;
        mHolidays = 0;
        mHolidayPresentDays = 0;
        mWeekOffDays = 0;
        mWeekOffPresentDays = 0;
        Calendar dateCursor = Calendar.getInstance();
        dateCursor.setTime(startDate);
        Calendar endDateCal = Calendar.getInstance();
        endDateCal.setTime(endDate);
        // The loop stops before the day after endDate, so endDate itself is included in the walk.
        endDateCal.add(Calendar.DATE, 1);
        while (dateCursor.before(endDateCal)) {
            CalendarDay calendarDay = CalendarDay.from(dateCursor);
            String yearMonth = DateUtil.getYearMonth(calendarDay);
            HashMap<String, Object> attendanceMap = mEmployee.getAttendance();
            if (attendanceMap != null && attendanceMap.containsKey(yearMonth)) {
                HashMap<String, HashMap<String, String>> monthMap = (HashMap<String, HashMap<String, String>>) attendanceMap.get(yearMonth);
                if (monthMap != null && monthMap.containsKey("D" + calendarDay.getDay())) {
                    HashMap<String, String> attendance = monthMap.get("D" + calendarDay.getDay());
                    String status = attendance.get("status");
                    if (attendance.containsKey("overTime")) {
                        overTimeHours[0] = overTimeHours[0] + Double.parseDouble(attendance.get("overTime"));
                    }
                    // Only P, H, HO, HP, WO and WP are counted here; A, L and other statuses add
                    // only their overtime.
                    if (StringUtils.equals(status, "P")) {
                        mPresentDays++;
                    } else if (StringUtils.equals(status, "H")) {
                        mPresentDays = mPresentDays + 0.5;
                        mLeaveDays = mLeaveDays + 0.5;
                    } else if (StringUtils.equals(status, "HO")) {
                        mHolidays++;
                    } else if (StringUtils.equals(status, "HP")) {
                        mHolidayPresentDays++;
                    } else if (StringUtils.equals(status, "WO")) {
                        mWeekOffDays++;
                    } else if (StringUtils.equals(status, "WP")) {
                        mWeekOffPresentDays++;
                    }
                }
            }
            dateCursor.add(Calendar.DATE, 1);
        }
        // In daily mode the salary amount is the pay per day.
        double monthlyAmount = Double.parseDouble(finance.getSalaryAmount());
        // For example, 8 present days plus one H day at 500 per day give 8.5 × 500 = 4250.
        this.paymentAmount = monthlyAmount * mPresentDays;
        this.presentDays = mPresentDays;
        this.leaveDays = mLeaveDays;
        this.holidays = mHolidays;
        this.holidayPresentDays = mHolidayPresentDays;
        this.weekOffDays = mWeekOffDays;
        this.weekOffPresentDays = mWeekOffPresentDays;
        this.extraPaymentDays = holidayPresentDays + weekOffPresentDays;
        // Worked holidays and week-offs are each paid at the same daily amount; one WP day adds
        // 500 in the example above.
        this.extraPaymentAmount = extraPaymentDays * monthlyAmount;
        return paymentAmount;
    }

    /**
     * Registers the database listener off the main thread; all the report work happens later, in
     * the listener's callbacks.
     */
    private class TaskLoadPaymentReport extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The employee record sits under the current app user's uid, in its Employees node,
            // keyed by employeeId.
            String path = "AppUser/" + AMApp.getAppUser().getUid() + "/Employees/" + employeeId;
            employeeRef = FirebaseDatabase.getInstance().getReference(path);
            // A value listener fires once with the current data and again on every later change,
            // so the payslip is recomputed each time. Realtime Database delivers these callbacks
            // on the main thread, which lets them touch views.
            employeeListener = employeeRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Employee employee = snapshot.getValue(Employee.class);
                    // An absent or deleted record leaves the report as it was.
                    if (employee == null) {
                        return;
                    }
                    mEmployee = employee;
                    // The snapshot's value does not carry its own key, so the id from the
                    // arguments is set on it.
                    mEmployee.setEmployeeId(employeeId);
                    // Loads the employee's picture into the header, with a placeholder drawable as
                    // fallback.
                    PictureUtil.setAppUserPicture(profilePic, mEmployee.getAppUserId(), R.drawable.placeholder);
                    finance = mEmployee.getFinance();
                    populateSalary();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // On failure only a log entry is written, and the payslip keeps whatever it
                    // last showed.
                    Log.e("Report", "Error while fetching Data");
                }
            });

            return null;
        }
    }

}
