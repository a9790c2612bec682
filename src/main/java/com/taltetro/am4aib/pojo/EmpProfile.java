/*
 * Sugar ORM row class with a no-arg constructor and a setter for every field, but getters only for
 * uId, name, supervisor and shiftId. It holds data only, with nothing that ties fields to each
 * other.
 */
package com.taltetro.am4aib.pojo;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * Local copy of an employee's record (AppUser/<employerId>/Employees/<uId>), found and updated by uId.
 */
public class EmpProfile extends SugarRecord {

    @Unique
    private String uId;
    private String name;
    private String phoneNumber;
    private String workDesc;
    private String status;
    private String employeeCode;
    private String accessCode;
    private String appUserId;
    private String linkingStatus;
    private String emailId;
    /**
     * Primitive, so false unless set.
     */
    private boolean supervisor;
    /**
     * businessUnitId and shiftId hold ids as strings, not objects.
     */
    private String businessUnitId;
    private String shiftId;
    private String imeiNumber;
    private String accessStatus;
    private String linkedEmailId;

    /**
     * Sugar ORM creates rows through this no-arg constructor.
     */
    public EmpProfile() {
    }

    /**
     * The lower-case u in getuId and setuId follows the field name uId as written.
     */
    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setWorkDesc(String workDesc) {
        this.workDesc = workDesc;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public void setLinkingStatus(String linkingStatus) {
        this.linkingStatus = linkingStatus;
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

    public void setBusinessUnitId(String businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public void setAccessStatus(String accessStatus) {
        this.accessStatus = accessStatus;
    }

    public void setLinkedEmailId(String linkedEmailId) {
        this.linkedEmailId = linkedEmailId;
    }
}
