/*
 * Firebase bean for one claim, with bean accessors and a compareTo on claimDate. It holds data
 * only, so moving status through its four values is up to whoever writes it.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * An expense claim: Claims/<employerId>/<yyyyMM>/<employeeUid>/<id>. status is "Pending",
 * "Approved", "Rejected" or "Paid"; the employer's answer goes to employerComment.
 */
@IgnoreExtraProperties
public class Claim implements Comparable<Claim> {

    private String id;
    private String employeeId;
    /**
     * Kept beside employeeId; the two are separate fields and neither is derived from the other
     * here.
     */
    private String employeeAppUserId;
    private String employeeName;
    private String type;
    private String desc;
    /**
     * Plain double, 0 when the key is missing.
     */
    private double amount;
    /**
     * expenseDate and claimDate are separate longs; only claimDate decides the sort order.
     */
    private long expenseDate;
    private long claimDate;
    private String status;
    private String employerComment;
    /**
     * Primitive, so a claim read without this key shows as having no bill.
     */
    private boolean billAttached;

    /**
     * Firebase builds the object through this no-arg constructor and then the setters.
     */
    public Claim() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmployeeAppUserId() {
        return employeeAppUserId;
    }

    public void setEmployeeAppUserId(String employeeAppUserId) {
        this.employeeAppUserId = employeeAppUserId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public long getExpenseDate() {
        return expenseDate;
    }

    public void setExpenseDate(long expenseDate) {
        this.expenseDate = expenseDate;
    }

    public long getClaimDate() {
        return claimDate;
    }

    public void setClaimDate(long claimDate) {
        this.claimDate = claimDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEmployerComment() {
        return employerComment;
    }

    public void setEmployerComment(String employerComment) {
        this.employerComment = employerComment;
    }

    public boolean isBillAttached() {
        return billAttached;
    }

    public void setBillAttached(boolean billAttached) {
        this.billAttached = billAttached;
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(Claim another) {
        // The arguments are swapped to reverse the order: a claim at 500 against one at 900 gives
        // Long.compare(900, 500) = 1, so the earlier claim sorts after.
        return Long.compare(another.getClaimDate(), getClaimDate());
    }
}
