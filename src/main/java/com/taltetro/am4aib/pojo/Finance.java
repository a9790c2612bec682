/*
 * Pay terms for one employee as mapped from Firebase Realtime Database, skipping unknown
 * properties: salary, salary mode, period bounds, leave allowance, overtime, travel, daily, mobile
 * and fuel allowances, and a status. Amounts are kept as text, so any reader has to parse them,
 * and the period bounds are boxed Longs that may be null. Employee holds one in its Finance field,
 * but Employee's salary methods read Employee's own salaryAmount and numLeaves instead.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Finance {
    private String salaryAmount;
    private String salaryMode;
    /**
     * Boxed, so an unset start or end date stays null rather than 0.
     */
    private Long startDate;
    private Long endDate;
    private String numLeaves;
    /**
     * Read and written through isFinanceSaved and setFinanceSaved; the setter's name drops the is
     * prefix that the field carries.
     */
    private boolean isFinanceSaved;
    /**
     * Like every amount here, held as unparsed text; this class performs no validation or
     * conversion.
     */
    private String hourlyOverTimeAmount;
    private String monthlyTA;
    private String monthlyDA;
    private String monthlyMobileAllowance;
    private String fuelExpensePerKmAmount;
    private String status;

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getHourlyOverTimeAmount() {
        return hourlyOverTimeAmount;
    }

    public void setHourlyOverTimeAmount(String hourlyOverTimeAmount) {
        this.hourlyOverTimeAmount = hourlyOverTimeAmount;
    }

    public boolean isFinanceSaved() {
        return isFinanceSaved;
    }

    public void setFinanceSaved(boolean financeSaved) {
        isFinanceSaved = financeSaved;
    }

    public String getMonthlyDA() {
        return monthlyDA;
    }

    public void setMonthlyDA(String monthlyDA) {
        this.monthlyDA = monthlyDA;
    }

    public String getMonthlyMobileAllowance() {
        return monthlyMobileAllowance;
    }

    public void setMonthlyMobileAllowance(String monthlyMobileAllowance) {
        this.monthlyMobileAllowance = monthlyMobileAllowance;
    }

    public String getMonthlyTA() {
        return monthlyTA;
    }

    public void setMonthlyTA(String monthlyTA) {
        this.monthlyTA = monthlyTA;
    }

    public String getNumLeaves() {
        return numLeaves;
    }

    public void setNumLeaves(String numLeaves) {
        this.numLeaves = numLeaves;
    }

    public String getSalaryAmount() {
        return salaryAmount;
    }

    public void setSalaryAmount(String salaryAmount) {
        this.salaryAmount = salaryAmount;
    }

    public String getSalaryMode() {
        return salaryMode;
    }

    public void setSalaryMode(String salaryMode) {
        this.salaryMode = salaryMode;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFuelExpensePerKmAmount() {
        return fuelExpensePerKmAmount;
    }

    public void setFuelExpensePerKmAmount(String fuelExpensePerKmAmount) {
        this.fuelExpensePerKmAmount = fuelExpensePerKmAmount;
    }
}
