/*
 * Bean shared by Firebase and Sugar ORM. Firebase maps it through the no-arg constructor and the
 * getter and setter pairs. As a SugarRecord it is saved as one local table row. It holds only
 * data, and nothing here ties one field's value to another's.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

/**
 * The signed-in user's record: Profile/<uid> (or the older AppUser/<uid>) in Firebase, and one row
 * of the local store (DBUtil keeps it as row id 1). userType is "Employer", "Admin" or "Employee".
 * The subscription is kept in its own table, so it is not a column here.
 */
@IgnoreExtraProperties
public class AppUser extends SugarRecord {

    /**
     * The user's Firebase id, also the key of Profile/<uid>; separate from the local row id Sugar
     * ORM keeps.
     */
    private String uid;
    private String name;
    private String emailId;
    private String mobileNumber;
    private String organizationName;
    private String userType;
    /**
     * employerId and employeeId are plain id strings; nothing here checks them against userType.
     */
    private String employerId;
    private String employeeId;
    private String status;
    private String accessStatus;
    private String imeiNumber;
    private String linkedEmailId;
    private String timeZoneId;
    private String walletId;
    /**
     * accessCode, appUserId, linkingStatus and adminId share their names with Admin's fields, so a
     * snapshot with those keys fills either class the same way.
     */
    private String accessCode;
    private String appUserId;
    private String linkingStatus;
    private String adminId;
    /**
     * Primitive, so it reads as 0 when the key is missing, while the String fields read as null in
     * that case.
     */
    private int appVersion;
    /**
     * Stored under the key "Subscription" of the older AppUser/<uid> node.
     */
    @Ignore
    private UserSubscription Subscription;

    /**
     * Both Firebase and Sugar ORM create instances through this no-arg constructor before filling
     * the fields.
     */
    public AppUser() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getEmployerId() {
        return employerId;
    }

    public void setEmployerId(String employerId) {
        this.employerId = employerId;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAccessStatus() {
        return accessStatus;
    }

    public void setAccessStatus(String accessStatus) {
        this.accessStatus = accessStatus;
    }

    public String getImeiNumber() {
        return imeiNumber;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public String getLinkedEmailId() {
        return linkedEmailId;
    }

    public void setLinkedEmailId(String linkedEmailId) {
        this.linkedEmailId = linkedEmailId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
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

    public String getLinkingStatus() {
        return linkingStatus;
    }

    public void setLinkingStatus(String linkingStatus) {
        this.linkingStatus = linkingStatus;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Firebase maps the subscription through this getter and setter pair even though Sugar ORM
     * leaves the field out of the table.
     */
    public UserSubscription getSubscription() {
        return Subscription;
    }

    public void setSubscription(UserSubscription subscription) {
        this.Subscription = subscription;
    }
}
