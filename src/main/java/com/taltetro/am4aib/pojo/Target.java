package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A daily target of an employee: Targets/<employeeId>/<yyyyMMdd>/<id>. status is "Open",
 * "Closed" or "Moved"; closedLocation is where it was closed.
 */
@IgnoreExtraProperties
public class Target {

    private String id;
    private String employeeId;
    private String phoneNumber;
    private String desc;
    private String status;
    private String comment;
    private Long createdOn;
    private String createdByUser;
    private EmpLocation closedLocation;
    private boolean proofAttached;

    public Target() {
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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

    public Long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedByUser() {
        return createdByUser;
    }

    public void setCreatedByUser(String createdByUser) {
        this.createdByUser = createdByUser;
    }

    public EmpLocation getClosedLocation() {
        return closedLocation;
    }

    public void setClosedLocation(EmpLocation closedLocation) {
        this.closedLocation = closedLocation;
    }

    public boolean isProofAttached() {
        return proofAttached;
    }

    public void setProofAttached(boolean proofAttached) {
        this.proofAttached = proofAttached;
    }
}
