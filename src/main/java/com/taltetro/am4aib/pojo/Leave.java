/*
 * Firebase bean holding one leave application, read and written through the no-arg constructor and
 * the accessor pairs. Each copy carries the employee's ids and name, the employer id and the
 * business unit id inside it. compareTo sorts by appliedDate.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A leave application: Leaves/<employeeUid>/<id>, with a copy under Leaves/<employerId>/<id>.
 * status is "Pending", "Approved" or "Rejected"; dates are epoch ms, 0 when not set.
 */
@IgnoreExtraProperties
public class Leave implements Comparable<Leave> {

    /**
     * The same id is the key of both copies, so an update has to reach both paths to keep them
     * equal.
     */
    private String id;
    private String employeeId;
    private String employeeAppUserId;
    private String employeeName;
    private String employerId;
    private String businessUnitId;
    private String type;
    private String comment;
    /**
     * Three separate timestamps; only appliedDate decides the sort order.
     */
    private long leaveDate;
    private long appliedDate;
    private long updatedDate;
    /**
     * Plain string, so moving between the three states is up to the writer.
     */
    private String status;
    /**
     * Separate from comment, so the employee's words and the employer's answer are kept apart.
     */
    private String employerComment;

    /**
     * Firebase creates instances through this no-arg constructor before calling the setters.
     */
    public Leave() {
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

    public String getEmployerId() {
        return employerId;
    }

    public void setEmployerId(String employerId) {
        this.employerId = employerId;
    }

    public String getBusinessUnitId() {
        return businessUnitId;
    }

    public void setBusinessUnitId(String businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getLeaveDate() {
        return leaveDate;
    }

    public void setLeaveDate(long leaveDate) {
        this.leaveDate = leaveDate;
    }

    public long getAppliedDate() {
        return appliedDate;
    }

    public void setAppliedDate(long appliedDate) {
        this.appliedDate = appliedDate;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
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

    /**
     * Newest first.
     */
    @Override
    public int compareTo(Leave another) {
        // Swapped arguments reverse the order: an application at 100 against one at 200 gives
        // Long.compare(200, 100) = 1, so the older one sorts after; two unset dates of 0 compare
        // equal.
        return Long.compare(another.getAppliedDate(), getAppliedDate());
    }
}
