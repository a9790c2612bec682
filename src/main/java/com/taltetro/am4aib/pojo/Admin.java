/*
 * Bean that Firebase fills from and writes to an admin node through its no-arg constructor and
 * matching getter and setter pairs; it has no logic of its own.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * An admin invited by an employer: AppUser/<employerUid>/Admins/<adminId>. linkingStatus is "Invited"
 * until the admin signs in with the access code, then "Linked"; status is "Active" or "Removed".
 */
@IgnoreExtraProperties
public class Admin {

    /**
     * Held inside the record as well as being the node's key under Admins.
     */
    private String adminId;
    private String accessCode;
    private String emailId;
    private String appUserId;
    /**
     * Both status fields are plain strings, so any value is stored as given and nothing here moves
     * them between states.
     */
    private String linkingStatus;
    private String status;

    /**
     * Firebase needs this no-arg constructor to build the object from a snapshot before calling
     * the setters.
     */
    public Admin() {
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
