/*
 * Carrier object filled through its setters and read back through its getters. It has no checks
 * between fields, so whoever builds it must set everything the day's write needs, such as bucket,
 * key and action, before handing it on.
 */
package com.taltetro.am4aib.pojo;

import java.util.HashMap;

/**
 * One punch or break handed to AttendanceDao: whose attendance (employer and employee ids), which
 * day (bucket "yyyyMM", key "D<day>"), which action (1 punch in, 2 punch out, 3 lunch start,
 * 4 lunch end, 5 tea start, 6 tea end), the day's record to write, and the shift limits maxInTime /
 * maxOutTime in minutes since midnight of timeZoneId.
 */
public class AttendanceRequest {

    private String employerId;
    private String employeeId;
    private String employeeUId;
    private String name;
    /**
     * Example: a 09:30 limit in timeZoneId is 9 × 60 + 30 = 570.
     */
    private long maxInTime;
    private long maxOutTime;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean selfieEnabled;
    /**
     * The whole unit object, not only its uid.
     */
    private BusinessUnit businessUnit;
    private String timeZoneId;
    /**
     * Read together with key to pick the day's slot; both are plain strings and are not checked
     * here.
     */
    private String bucket;
    private String key;
    private String address;
    /**
     * Latitude and longitude as plain doubles, 0 when never set.
     */
    private double lat;
    private double lng;
    /**
     * 0 when never set, which matches none of the six actions above.
     */
    private int action;
    /**
     * The getter hands back this same map, so changes made through it show in the request.
     */
    private HashMap<String, Object> attendanceMetaData;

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

    public void setEmployeeUId(String employeeUId) {
        this.employeeUId = employeeUId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMaxInTime() {
        return maxInTime;
    }

    public void setMaxInTime(long maxInTime) {
        this.maxInTime = maxInTime;
    }

    public long getMaxOutTime() {
        return maxOutTime;
    }

    public void setMaxOutTime(long maxOutTime) {
        this.maxOutTime = maxOutTime;
    }

    public void setSelfieEnabled(Boolean selfieEnabled) {
        this.selfieEnabled = selfieEnabled;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public HashMap<String, Object> getAttendanceMetaData() {
        return attendanceMetaData;
    }

    public void setAttendanceMetaData(HashMap<String, Object> attendanceMetaData) {
        this.attendanceMetaData = attendanceMetaData;
    }
}
