/*
 * Holds the figures of one pay slip for one employee as plain mutable fields, each with a getter
 * and a setter. Nothing here computes, checks or links values. Every setter stores what it is
 * given and every getter returns it unchanged, so totals, balances and day counts must be worked
 * out and kept consistent by whoever fills the object. A new instance starts with null strings and
 * zero numbers, since no constructor sets anything.
 */
package com.taltetro.am4aib.pojo;

/**
 * Has only the implicit no-argument constructor, so a slip is built empty and filled field by
 * field. No equals or hashCode is declared, so two slips compare by identity.
 */
public class PaySlip {

    /**
     * Employee identity is held as text and both fields stay null until set.
     */
    private String employeeName;
    private String employeeId;
    /**
     * The period bounds are raw long values with no unit fixed in this class, and nothing checks
     * that endDate is not before startDate.
     */
    private long startDate;
    private long endDate;
    /**
     * Stored as given; nothing in this class derives paymentAmount or totalSalaryAmount from it.
     */
    private double salary;
    /**
     * A double like the day counts below, so fractional values can be held.
     */
    private double maxAllowedLeaves;
    /**
     * Free text; this class accepts any value, including null.
     */
    private String salaryMode;
    /**
     * Day counts are doubles and may hold fractions. Nothing checks that present, absent, leave,
     * week-off and holiday days add up to totalDays, so totalDays 30 with presentDays 31 is stored
     * as is.
     */
    private double presentDays;
    private double absentDays;
    private double leaveDays;
    private double weekOffDays;
    private double holidays;
    private double totalDays;
    /**
     * lopDays and lopAmount are independent fields; setting one never updates the other.
     */
    private double lopDays;
    private double paymentAmount;
    private double lopAmount;
    /**
     * Allowance parts are stored one by one, and totalAllowance is a separate field that is not
     * summed from them here.
     */
    private double daAmount;
    private double taAmount;
    private double mobileBillAmount;
    /**
     * totalOvertimeAmount is not derived from overTimeHourlyAmount and totalOverTime; with a rate
     * of 50 and 4 hours it stays 0 until it is set.
     */
    private double overTimeHourlyAmount;
    private double totalOverTime;
    private double totalOvertimeAmount;
    private double totalSalaryAmount;
    private double totalAllowance;
    /**
     * Stored as given; negative values are accepted because no setter validates its input.
     */
    private double currentAdvanceBalance;
    private double balanceSalaryAmount;
    /**
     * totalExtraDays is not summed from holidayPresentDays and weekOffPresentDays here, and
     * totalExtraDaysPaymentAmount is likewise set on its own.
     */
    private double holidayPresentDays;
    private double weekOffPresentDays;
    private double totalExtraDays;
    private double totalExtraDaysPaymentAmount;

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public double getSalary() {
        return salary;
    }

    public void setSalary(double salary) {
        this.salary = salary;
    }

    public double getMaxAllowedLeaves() {
        return maxAllowedLeaves;
    }

    public void setMaxAllowedLeaves(double maxAllowedLeaves) {
        this.maxAllowedLeaves = maxAllowedLeaves;
    }

    public String getSalaryMode() {
        return salaryMode;
    }

    public void setSalaryMode(String salaryMode) {
        this.salaryMode = salaryMode;
    }

    public double getPresentDays() {
        return presentDays;
    }

    public void setPresentDays(double presentDays) {
        this.presentDays = presentDays;
    }

    public double getAbsentDays() {
        return absentDays;
    }

    public void setAbsentDays(double absentDays) {
        this.absentDays = absentDays;
    }

    public double getLeaveDays() {
        return leaveDays;
    }

    public void setLeaveDays(double leaveDays) {
        this.leaveDays = leaveDays;
    }

    public double getHolidays() {
        return holidays;
    }

    public void setHolidays(double holidays) {
        this.holidays = holidays;
    }

    public double getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(double totalDays) {
        this.totalDays = totalDays;
    }

    public double getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(double paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public double getLopAmount() {
        return lopAmount;
    }

    public void setLopAmount(double lopAmount) {
        this.lopAmount = lopAmount;
    }

    public double getLopDays() {
        return lopDays;
    }

    public void setLopDays(double lopDays) {
        this.lopDays = lopDays;
    }

    public double getTaAmount() {
        return taAmount;
    }

    public void setTaAmount(double taAmount) {
        this.taAmount = taAmount;
    }

    public double getDaAmount() {
        return daAmount;
    }

    public void setDaAmount(double daAmount) {
        this.daAmount = daAmount;
    }

    public double getMobileBillAmount() {
        return mobileBillAmount;
    }

    public void setMobileBillAmount(double mobileBillAmount) {
        this.mobileBillAmount = mobileBillAmount;
    }

    public double getOverTimeHourlyAmount() {
        return overTimeHourlyAmount;
    }

    public void setOverTimeHourlyAmount(double overTimeHourlyAmount) {
        this.overTimeHourlyAmount = overTimeHourlyAmount;
    }

    public double getTotalOverTime() {
        return totalOverTime;
    }

    public void setTotalOverTime(double totalOverTime) {
        this.totalOverTime = totalOverTime;
    }

    public double getTotalOvertimeAmount() {
        return totalOvertimeAmount;
    }

    public void setTotalOvertimeAmount(double totalOvertimeAmount) {
        this.totalOvertimeAmount = totalOvertimeAmount;
    }

    public double getTotalSalaryAmount() {
        return totalSalaryAmount;
    }

    public void setTotalSalaryAmount(double totalSalaryAmount) {
        this.totalSalaryAmount = totalSalaryAmount;
    }

    public double getTotalAllowance() {
        return totalAllowance;
    }

    public void setTotalAllowance(double totalAllowance) {
        this.totalAllowance = totalAllowance;
    }

    public double getCurrentAdvanceBalance() {
        return currentAdvanceBalance;
    }

    public void setCurrentAdvanceBalance(double currentAdvanceBalance) {
        this.currentAdvanceBalance = currentAdvanceBalance;
    }

    public double getBalanceSalaryAmount() {
        return balanceSalaryAmount;
    }

    public void setBalanceSalaryAmount(double balanceSalaryAmount) {
        this.balanceSalaryAmount = balanceSalaryAmount;
    }

    public double getHolidayPresentDays() {
        return holidayPresentDays;
    }

    public void setHolidayPresentDays(double holidayPresentDays) {
        this.holidayPresentDays = holidayPresentDays;
    }

    public double getWeekOffDays() {
        return weekOffDays;
    }

    public void setWeekOffDays(double weekOffDays) {
        this.weekOffDays = weekOffDays;
    }

    public double getWeekOffPresentDays() {
        return weekOffPresentDays;
    }

    public void setWeekOffPresentDays(double weekOffPresentDays) {
        this.weekOffPresentDays = weekOffPresentDays;
    }

    public double getTotalExtraDays() {
        return totalExtraDays;
    }

    public void setTotalExtraDays(double totalExtraDays) {
        this.totalExtraDays = totalExtraDays;
    }

    public double getTotalExtraDaysPaymentAmount() {
        return totalExtraDaysPaymentAmount;
    }

    public void setTotalExtraDaysPaymentAmount(double totalExtraDaysPaymentAmount) {
        this.totalExtraDaysPaymentAmount = totalExtraDaysPaymentAmount;
    }
}
