/*
 * Plain Firebase bean for one advance, with bean accessors and a compareTo that orders by
 * advanceDate.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * An advance paid to an employee: Advance/<employerUid>/<employeeId>/<id>. Only "Open" advances
 * count toward the employee's advance balance.
 */
@IgnoreExtraProperties
public class Advance implements Comparable<Advance> {

    private String id;
    private String employeeId;
    /**
     * Stored as a number; PayAdvanceDialogFragment writes it from Double.parseDouble.
     */
    private double amount;
    private String status;
    private String comment;
    /**
     * Epoch milliseconds as written by PayAdvanceDialogFragment; 0 if the snapshot has no such
     * key.
     */
    private long advanceDate;

    /**
     * Firebase builds the object through this no-arg constructor and then the setters.
     */
    public Advance() {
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

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getAdvanceDate() {
        return advanceDate;
    }

    public void setAdvanceDate(long advanceDate) {
        this.advanceDate = advanceDate;
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(Advance another) {
        // The arguments are swapped to reverse the order: this dated 100 and another dated 200
        // give Long.compare(200, 100) = 1, so the older entry sorts after.
        return Long.compare(another.getAdvanceDate(), getAdvanceDate());
    }
}
