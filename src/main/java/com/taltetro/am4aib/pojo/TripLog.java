package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A trip of an employee: TripLogs/<employerId>/<yyyyMMdd>/<appUserId>/<tripId>. status is "Not
 * Started", "In Progress", "Complete" or "Submitted in Claims"; startTime/endTime are null
 * until set.
 */
@IgnoreExtraProperties
public class TripLog implements Comparable<TripLog> {

    private String tripId;
    private String appUserId;
    private String name;
    private String type;
    private String purpose;
    private String status;
    private long createdOn;
    private Long startTime;
    private Long endTime;
    private String distanceTravelled;
    private String claimAmount;

    public TripLog() {
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getDistanceTravelled() {
        return distanceTravelled;
    }

    public void setDistanceTravelled(String distanceTravelled) {
        this.distanceTravelled = distanceTravelled;
    }

    public String getClaimAmount() {
        return claimAmount;
    }

    public void setClaimAmount(String claimAmount) {
        this.claimAmount = claimAmount;
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(TripLog another) {
        return Long.compare(another.getCreatedOn(), getCreatedOn());
    }
}
