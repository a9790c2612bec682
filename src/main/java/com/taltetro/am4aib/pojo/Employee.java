/*
 * Holds one employee's profile, pay terms and attendance as mapped from Firebase Realtime
 * Database, ignoring unknown properties, and derives pay figures from that attendance. Attendance
 * is a nested map: an outer key built by DateUtil.getYearMonth for a calendar day, then a day key
 * of "D" plus the day of month, then a status map whose "status" is P, A, L or H and whose
 * "payment" key marks a paid day. getSalary picks getFullMonthSalary or getPartialMonthSalary,
 * which both count absences, leaves and half days over the range and deduct a day's pay only for
 * what exceeds the leave allowance. findDailySalaryPayment instead treats salaryAmount as a day
 * rate and splits attended days into paid and unpaid totals, while the two getAttendanceMetaData
 * overloads look up one day's status map.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

@IgnoreExtraProperties
public class Employee implements Comparable<Employee> {

    private String employeeId;
    private String name;
    private String phoneNumber;
    private String emailId;
    private String linkedEmailId;
    private String workDesc;
    private String lastKnownLocation;
    private Long lastKnownLocationTime;
    private String status;
    /**
     * Numeric text parsed with Double.parseDouble by the salary methods: a monthly amount in
     * getFullMonthSalary and getPartialMonthSalary but a per-day rate in findDailySalaryPayment.
     * Null or non-numeric text makes those methods throw.
     */
    private String salaryAmount;
    private String salaryMode;
    private boolean financeSaved;
    private String profilePicURL;
    /**
     * Raw nested maps as loaded; every reader casts each level to HashMap without checks, so a
     * value of another type throws ClassCastException there.
     */
    private HashMap<String, Object> Attendance;
    private Long createDate;
    private String aadharNumber;
    private String biometricEnabled;
    private String businessUnitId;
    private String panNumber;
    private String imeiNumber;
    private String accessStatus;
    private Long startDate;
    private Long endDate;
    /**
     * Leave days allowed per month, parsed as a double; absences, leaves and half days up to this
     * count, or its prorated share in a partial range, cost nothing.
     */
    private String numLeaves;
    private String accessCode;
    private String appUserId;
    private boolean linked;
    private String linkingStatus;
    private Double advanceBalance;
    private String employeeCode;
    private boolean supervisor;
    /**
     * Separate pay record; the salary methods in this class read its own salaryAmount and
     * numLeaves, not the ones inside this object.
     */
    private Finance Finance;
    private EmpLocation EmpLocation;
    private String employerId;
    private String shiftId;

    public EmpLocation getEmpLocation() {
        return EmpLocation;
    }

    public void setEmpLocation(EmpLocation empLocation) {
        this.EmpLocation = empLocation;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getWorkDesc() {
        return workDesc;
    }

    public Long getLastKnownLocationTime() {
        return lastKnownLocationTime;
    }

    public void setLastKnownLocationTime(Long lastKnownLocationTime) {
        this.lastKnownLocationTime = lastKnownLocationTime;
    }

    public String getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(String lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public void setWorkDesc(String workDesc) {
        this.workDesc = workDesc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSalaryAmount() {
        return salaryAmount;
    }

    public void setSalaryAmount(String salaryAmount) {
        this.salaryAmount = salaryAmount;
    }

    public String getNumLeaves() {
        return numLeaves;
    }

    public void setNumLeaves(String numLeaves) {
        this.numLeaves = numLeaves;
    }

    public String getSalaryMode() {
        return salaryMode;
    }

    public void setSalaryMode(String salaryMode) {
        this.salaryMode = salaryMode;
    }

    public String getProfilePicURL() {
        return profilePicURL;
    }

    public void setProfilePicURL(String profilePicURL) {
        this.profilePicURL = profilePicURL;
    }

    public HashMap<String, Object> getAttendance() {
        return Attendance;
    }

    public void setAttendance(HashMap<String, Object> attendance) {
        Attendance = attendance;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public boolean isFinanceSaved() {
        return financeSaved;
    }

    public void setFinanceSaved(boolean financeSaved) {
        this.financeSaved = financeSaved;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public String getLinkingStatus() {
        return linkingStatus;
    }

    public void setLinkingStatus(String linkingStatus) {
        this.linkingStatus = linkingStatus;
    }

    public Double getAdvanceBalance() {
        return advanceBalance;
    }

    public void setAdvanceBalance(Double advanceBalance) {
        this.advanceBalance = advanceBalance;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public boolean isSupervisor() {
        return supervisor;
    }

    public void setSupervisor(boolean supervisor) {
        this.supervisor = supervisor;
    }

    public String getPanNumber() {
        return panNumber;
    }

    public void setPanNumber(String panNumber) {
        this.panNumber = panNumber;
    }

    public String getAadharNumber() {
        return aadharNumber;
    }

    public void setAadharNumber(String aadharNumber) {
        this.aadharNumber = aadharNumber;
    }

    public String getBiometricEnabled() {
        return biometricEnabled;
    }

    public void setBiometricEnabled(String biometricEnabled) {
        this.biometricEnabled = biometricEnabled;
    }

    public String getBusinessUnitId() {
        return businessUnitId;
    }

    public void setBusinessUnitId(String businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public String getImeiNumber() {
        return imeiNumber;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public String getAccessStatus() {
        return accessStatus;
    }

    public void setAccessStatus(String accessStatus) {
        this.accessStatus = accessStatus;
    }

    public String getLinkedEmailId() {
        return linkedEmailId;
    }

    public void setLinkedEmailId(String linkedEmailId) {
        this.linkedEmailId = linkedEmailId;
    }

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public String getEmployerId() {
        return employerId;
    }

    public void setEmployerId(String employerId) {
        this.employerId = employerId;
    }

    /**
     * Orders by name. A null other always returns 1; entries with an empty name sort after named
     * ones and equal to each other.
     */
    @Override
    public int compareTo(Employee another) {
        if (another == null) {
            return 1;
        }
        // Reached when at least one name is null or empty: e.g. this name "" against "B" gives
        // Boolean.compare(true, false) = 1, so the unnamed entry sorts later.
        if (StringUtils.isEmpty(this.getName()) || StringUtils.isEmpty(another.getName())) {
            return Boolean.compare(StringUtils.isEmpty(this.getName()), StringUtils.isEmpty(another.getName()));
        }
        // Both names are non-empty here; String.compareTo is case-sensitive, so "b" sorts after
        // "Z".
        return this.getName().compareTo(another.getName());
    }

    public Finance getFinance() {
        return Finance;
    }

    public void setFinance(Finance finance) {
        Finance = finance;
    }

    /**
     * Covers only name, phone, work description, status and creation time; ids, pay, location and
     * attendance are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Employee{");
        sb.append("name='").append(name).append('\'');
        sb.append(", phoneNumber='").append(phoneNumber).append('\'');
        sb.append(", workDesc='").append(workDesc).append('\'');
        sb.append(", status=").append(status);
        sb.append(", createDate=").append(createDate);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Uses the full-month rule only when the range starts on day 1 and ends on the last day of the
     * same month and year. E.g. 1 to 30 June is full; 2 to 30 June, or 1 June to 31 July, is
     * partial.
     */
    public double getSalary(Calendar startCalendar, Calendar endCalendar) {

        double calculatedSalary = 0.0;

        // getActualMaximum gives the real length of the end month, e.g. 29 for February in a leap
        // year, so the full-month test follows the calendar.
        int endMonthMax = endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int startDate = startCalendar.get(Calendar.DAY_OF_MONTH);
        int endDate = endCalendar.get(Calendar.DAY_OF_MONTH);

        if (1 == startDate && endDate == endMonthMax && startCalendar.get(Calendar.MONTH) == endCalendar.get(Calendar.MONTH)
                && startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)) {
            // full month
            calculatedSalary = this.getFullMonthSalary(startCalendar, endCalendar);
        } else {
            // partially
            calculatedSalary = this.getPartialMonthSalary(startCalendar, endCalendar);
        }
        return calculatedSalary;
    }

    /**
     * Deducts one day's pay, salaryAmount divided by the days in the start month, for each
     * absence-equivalent beyond numLeaves. E.g. salary 30000 in a 30-day month with numLeaves 2,
     * and two A, one L and one H day, gives 3.5 against 2, so 1.5 days times 1000 = 1500 off,
     * returning 28500.
     */
    public double getFullMonthSalary(Calendar startCalendar, Calendar endCalendar) {
        double calculatedSalary = 0.0;
        // A separate Calendar is stepped so the caller's startCalendar is left unchanged; it uses
        // the default time zone, so day keys follow that zone whatever zone startCalendar carries.
        Calendar iterateCalendar = Calendar.getInstance();
        iterateCalendar.setTime(startCalendar.getTime());
        long iterateTimeInMillis;
        long endTimeInMillis = endCalendar.getTime().getTime();

        int totalLeaves = 0;
        int totalAbsent = 0;
        double totalHalfDays = 0.0;

        // Steps one day at a time from the start instant; the last day is included only when
        // endCalendar's time of day is not earlier than startCalendar's.
        while ((iterateTimeInMillis = iterateCalendar.getTime().getTime()) <= endTimeInMillis) {
            CalendarDay calendarDay = CalendarDay.from(iterateCalendar);

            String currentDateKey = DateUtil.getYearMonth(calendarDay);
            HashMap<String, Object> attendanceHashmap = getAttendance();
            // Days with no month entry or no day entry, and days marked P or with any status other
            // than A, L or H, add nothing to the counts.
            if (null != attendanceHashmap && attendanceHashmap.containsKey(currentDateKey)) {
                HashMap<String, HashMap<String, String>> dateHashmap = (HashMap<String, HashMap<String, String>>) attendanceHashmap.get(currentDateKey);


                if (null != dateHashmap && dateHashmap.containsKey("D" + calendarDay.getDay())) {
                    HashMap<String, String> empStatusHashMap = dateHashmap.get("D" + calendarDay.getDay());
                    String status = empStatusHashMap.get("status");

                    if (StringUtils.equals(status, "P")) {
                        // full present

                    } else if (StringUtils.equals(status, "A")) {
                        // absent
                        totalAbsent++;

                    } else if (StringUtils.equals(status, "L")) {
                        // leaves
                        totalLeaves++;

                    } else if (StringUtils.equals(status, "H")) {
                        // half day
                        totalHalfDays = totalHalfDays + 0.5d;
                    }

                }
            }

            // move to next day
            iterateCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        //total days in the month
        int totalDaysInMonth = startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        double totalAdjustment = 0.0;

        // Half days add 0.5 each, so one H day uses half a day of the allowance.
        double totalAbsentLeavesHalfAsPerDB = (totalAbsent + totalLeaves + totalHalfDays);
        // Throws if numLeaves is null or not a number; a value of 0 means every absence, leave and
        // half day is deducted.
        double totalLeavesAsPerDB = Double.parseDouble(this.getNumLeaves());

        double absentLeaves = 0.0;
        if (totalAbsentLeavesHalfAsPerDB > totalLeavesAsPerDB) {
            absentLeaves = totalAbsentLeavesHalfAsPerDB - totalLeavesAsPerDB;
        }

        double empSalary = Double.parseDouble(this.getSalaryAmount());

        // With no excess the salary is returned whole, skipping the per-day division.
        if (absentLeaves > 0.0) {
            // per day salary out of total days in month
            double perDaySalary = empSalary / totalDaysInMonth;
            // calculate deduction
            totalAdjustment = perDaySalary * absentLeaves;
        }
        // adjust and substract from original salary
        calculatedSalary = empSalary - totalAdjustment;

        return calculatedSalary;

    }

    /**
     * Prorates pay to the days in the range, then deducts days beyond a prorated leave allowance.
     * E.g. 1 to 15 June with salaryAmount 30000 and numLeaves 2: 15 days give an allowance of 15 ×
     * 2 / 30 = 1, three absences leave 2 in excess, and the day rate 30000 / 30 = 1000 gives 15000
     * − 2000 = 13000.
     */
    public double getPartialMonthSalary(Calendar startCalendar, Calendar endCalendar) {
        double calculatedSalary = 0.0;

        Calendar iterateCalendar = Calendar.getInstance();
        iterateCalendar.setTime(startCalendar.getTime());
        long iterateTimeInMillis;
        long endTimeInMillis = endCalendar.getTime().getTime();

        int totalLeaves = 0;
        int totalAbsent = 0;
        double totalHalfDays = 0.0;

        while ((iterateTimeInMillis = iterateCalendar.getTime().getTime()) <= endTimeInMillis) {
            CalendarDay calendarDay = CalendarDay.from(iterateCalendar);

            String currentDateKey = DateUtil.getYearMonth(calendarDay);
            HashMap<String, Object> attendanceHashmap = getAttendance();
            if (null != attendanceHashmap && attendanceHashmap.containsKey(currentDateKey)) {
                HashMap<String, HashMap<String, String>> dateHashmap = (HashMap<String, HashMap<String, String>>) attendanceHashmap.get(currentDateKey);


                if (null != dateHashmap && dateHashmap.containsKey("D" + calendarDay.getDay())) {
                    HashMap<String, String> empStatusHashMap = dateHashmap.get("D" + calendarDay.getDay());
                    String status = empStatusHashMap.get("status");

                    if (StringUtils.equals(status, "P")) {
                        // full present

                    } else if (StringUtils.equals(status, "A")) {
                        // absent
                        totalAbsent++;

                    } else if (StringUtils.equals(status, "L")) {
                        // leaves
                        totalLeaves++;

                    } else if (StringUtils.equals(status, "H")) {
                        // half day
                        totalHalfDays = totalHalfDays + 0.5d;
                    }

                }
            }

            // move to next day
            iterateCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Inclusive count of the days in the period, across month ends too.
        int totalAttendanceDaysInSalaryPeriod = (int) TimeUnit.DAYS.convert(endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis(), TimeUnit.MILLISECONDS) + 1;
        double totalAdjustment = 0.0;

        double totalAbsentLeavesHalfAsPerDB = (totalAbsent + totalLeaves + totalHalfDays);
        double totalLeavesAsPerDB = Double.parseDouble(this.getNumLeaves());
        // The allowance is scaled by the start month's length while the day rate below uses the
        // end month's length, so a range spanning two months mixes both.
        double totalLeavesForSelectedAttendanceDays = (totalAttendanceDaysInSalaryPeriod * totalLeavesAsPerDB) / startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        double absentLeaves = 0.0;
        if (totalAbsentLeavesHalfAsPerDB > totalLeavesForSelectedAttendanceDays) {
            absentLeaves = totalAbsentLeavesHalfAsPerDB - totalLeavesForSelectedAttendanceDays;
        }

        double empSalary = Double.parseDouble(this.getSalaryAmount());
        // Day rate from the end month's length, e.g. 31 for July; it prices both the prorated base
        // and the deduction.
        double perDaySalary = empSalary / endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        if (absentLeaves > 0.0) {
            // calculate deduction
            totalAdjustment = perDaySalary * absentLeaves;
        }
        // adjust and substract from original salary
        calculatedSalary = (perDaySalary * totalAttendanceDaysInSalaryPeriod) - totalAdjustment;

        return calculatedSalary;
    }

    /**
     * Sums pay per attended day between the two dates, treating salaryAmount as a day rate: a P
     * day adds the full rate and an H day half. A day whose status map has a "payment" key goes to
     * the paid totals, otherwise to unpaid. E.g. rate 500, three P days of which one is paid, and
     * one unpaid H day give paidAmount 500 over 1 day and unpaidAmount 1250 over 2.5 days,
     * totalAmount 1750 over 3.5.
     */
    public Map<String, Double> findDailySalaryPayment(Date startDate, Date endDate) {

        Map<String, Double> results = new HashMap<>();
        double totalPaidSalary = 0.0;
        double totalUnPaidSalary = 0.0;
        double totalPaidDays = 0.0;
        double totalUnPaidDays = 0.0;

        Calendar iterateCalendar = Calendar.getInstance();
        iterateCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        // Moving the end one day forward lets the before() test below include endDate's own day.
        endCalendar.add(Calendar.DAY_OF_MONTH, 1);

        // A start after the end never enters the loop, so all six totals come back as 0.0; A, L
        // and other statuses add nothing.
        while (iterateCalendar.before(endCalendar)) {
            CalendarDay calendarDay = CalendarDay.from(iterateCalendar);

            String currentDateKey = DateUtil.getYearMonth(calendarDay);
            HashMap<String, Object> attendanceHashmap = getAttendance();
            if (null != attendanceHashmap && attendanceHashmap.containsKey(currentDateKey)) {
                HashMap<String, HashMap<String, String>> dateHashmap = (HashMap<String, HashMap<String, String>>) attendanceHashmap.get(currentDateKey);


                if (null != dateHashmap && dateHashmap.containsKey("D" + calendarDay.getDay())) {
                    HashMap<String, String> empStatusHashMap = dateHashmap.get("D" + calendarDay.getDay());
                    String status = empStatusHashMap.get("status");

                    if (StringUtils.equals(status, "P")) {
                        // full present
                        if (!empStatusHashMap.containsKey("payment")) {
                            totalUnPaidSalary += Double.parseDouble(this.getSalaryAmount());
                            totalUnPaidDays += 1;
                        } else {
                            totalPaidSalary += Double.parseDouble(this.getSalaryAmount());
                            totalPaidDays += 1;
                        }

                    } else if (StringUtils.equals(status, "H")) {
                        // half day
                        if (!empStatusHashMap.containsKey("payment")) {
                            totalUnPaidSalary += Double.parseDouble(this.getSalaryAmount()) / 2;
                            totalUnPaidDays += 0.5;
                        } else {
                            totalPaidSalary += Double.parseDouble(this.getSalaryAmount()) / 2;
                            totalPaidDays += 0.5;
                        }
                    }

                }
            }

            // move to next day
            iterateCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The map always carries these six keys, with the two totals as sums of their paid and
        // unpaid parts.
        results.put("paidAmount", totalPaidSalary);
        results.put("unpaidAmount", totalUnPaidSalary);
        results.put("paidDays", totalPaidDays);
        results.put("unpaidDays", totalUnPaidDays);
        results.put("totalAmount", totalPaidSalary + totalUnPaidSalary);
        results.put("totalDays", totalPaidDays + totalUnPaidDays);

        return results;
    }

    /**
     * Returns the status map stored for one day, or null when attendance, the month entry or the
     * day entry is absent. The map returned is the one held inside Attendance, not a copy, so
     * changes to it change this employee's data.
     */
    public Map<String, String> getAttendanceMetaData(CalendarDay calendarDay) {

        String currentDateKey = DateUtil.getYearMonth(calendarDay);
        HashMap<String, Object> attendanceHashmap = getAttendance();

        if (null != this.getAttendance()) {
            if (null != attendanceHashmap && attendanceHashmap.containsKey(currentDateKey)) {
                HashMap<String, HashMap<String, String>> dateHashmap = (HashMap<String, HashMap<String, String>>) attendanceHashmap.get(currentDateKey);


                if (null != dateHashmap && dateHashmap.containsKey("D" + calendarDay.getDay())) {
                    HashMap<String, String> empStatusHashMap = dateHashmap.get("D" + calendarDay.getDay());

                    return empStatusHashMap;
                }
            }
        }
        return null;

    }

    /**
     * Same lookup with caller-built keys; it finds an entry only when they match the stored ones,
     * e.g. dayKey "D7" for the 7th in the layout the other readers use, and returns the live inner
     * map or null.
     */
    public Map<String, Object> getAttendanceMetaData(String attendanceKey, String dayKey) {
        // it return the object for given key.
        if (null != this.getAttendance()) {
            HashMap<String, Object> attendanceHashmap = getAttendance();
            if (null != attendanceHashmap && attendanceHashmap.containsKey(attendanceKey)) {
                HashMap<String, Object> empStatusHashMap = (HashMap<String, Object>) attendanceHashmap.get(attendanceKey);


                if (null != empStatusHashMap && empStatusHashMap.containsKey(dayKey)) {
                    HashMap<String, Object> metaData = (HashMap<String, Object>) empStatusHashMap.get(dayKey);

                    return metaData;
                }
            }
        }
        return null;
    }
}
