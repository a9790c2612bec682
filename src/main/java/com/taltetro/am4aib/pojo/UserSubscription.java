/*
 * Describes one user's subscription (type, status, mode, period, employee and report limits, plus
 * four further text fields) as an object that Sugar ORM can store locally through SugarRecord and
 * that Firebase can map to and from database data. convertToMap turns it into a map keyed by field
 * name and fills a blank uId from the app's current user. The no-argument constructor serves both
 * mapping libraries. The eight-argument constructor sets everything except gstin, orderId,
 * placeOfSupply and stateName.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;
import com.taltetro.am4aib.AMApp;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets Firebase skip data keys that match no property of this class instead of warning about them
 * during mapping.
 */
@IgnoreExtraProperties
public class UserSubscription extends SugarRecord {

    private String subscriptionType;
    private String subscriptionStatus;
    private String subscriptionMode;
    private long subscriptionStartDate;
    private long subscriptionEndDate;
    private int employeeLimit;
    private int reportLimit;
    /**
     * Sugar ORM creates this column with a unique constraint, so the local table can hold at most
     * one row per uId value.
     */
    @Unique
    private String uId;
    private String gstin;
    private String orderId;
    private String placeOfSupply;
    private String stateName;

    /**
     * Needed by both Sugar ORM and Firebase, which create the object empty and then fill in its
     * fields.
     */
    public UserSubscription() {

    }

    /**
     * Leaves gstin, orderId, placeOfSupply and stateName null; they can only be given values
     * through their setters.
     */
    public UserSubscription(String subscriptionType, String subscriptionStatus, String subscriptionMode, long subscriptionStartDate, long subscriptionEndDate, int employeeLimit, int reportLimit, String uId) {
        this.subscriptionType = subscriptionType;
        this.subscriptionStatus = subscriptionStatus;
        this.subscriptionMode = subscriptionMode;
        this.subscriptionStartDate = subscriptionStartDate;
        this.subscriptionEndDate = subscriptionEndDate;
        this.employeeLimit = employeeLimit;
        this.reportLimit = reportLimit;
        this.uId = uId;
    }

    public long getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public void setSubscriptionEndDate(long subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public String getSubscriptionMode() {
        return subscriptionMode;
    }

    public void setSubscriptionMode(String subscriptionMode) {
        this.subscriptionMode = subscriptionMode;
    }

    public long getSubscriptionStartDate() {
        return subscriptionStartDate;
    }

    public void setSubscriptionStartDate(long subscriptionStartDate) {
        this.subscriptionStartDate = subscriptionStartDate;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public int getEmployeeLimit() {
        return employeeLimit;
    }

    public void setEmployeeLimit(int employeeLimit) {
        this.employeeLimit = employeeLimit;
    }

    public int getReportLimit() {
        return reportLimit;
    }

    public void setReportLimit(int reportLimit) {
        this.reportLimit = reportLimit;
    }

    public String getUId() {
        return uId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public String getGstin() {
        return gstin;
    }

    public void setGstin(String gstin) {
        this.gstin = gstin;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPlaceOfSupply() {
        return placeOfSupply;
    }

    public void setPlaceOfSupply(String placeOfSupply) {
        this.placeOfSupply = placeOfSupply;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    /**
     * Builds a new raw HashMap on each call, using the field names as keys. Long and int values
     * are boxed to Long and Integer, and null strings are put in as null values rather than left
     * out.
     */
    public Map convertToMap() {
        Map subscriptionDetailsMap = new HashMap();
        subscriptionDetailsMap.put("subscriptionType", getSubscriptionType());
        subscriptionDetailsMap.put("subscriptionStatus", getSubscriptionStatus());
        subscriptionDetailsMap.put("subscriptionMode", getSubscriptionMode());
        subscriptionDetailsMap.put("subscriptionStartDate", getSubscriptionStartDate());
        subscriptionDetailsMap.put("subscriptionEndDate", getSubscriptionEndDate());
        subscriptionDetailsMap.put("employeeLimit", getEmployeeLimit());
        subscriptionDetailsMap.put("reportLimit", getReportLimit());
        // StringUtils.isEmpty is true for both null and an empty string, so either one falls back
        // to the uid of the app's user. The fallback goes only into the map, and the uId field
        // keeps its old value.
        if (StringUtils.isEmpty(getUId())) {
            subscriptionDetailsMap.put("uId", AMApp.getAppUser().getUid());
        } else {
            subscriptionDetailsMap.put("uId", getUId());
        }
        subscriptionDetailsMap.put("gstin", getGstin());
        subscriptionDetailsMap.put("orderId", getOrderId());
        subscriptionDetailsMap.put("placeOfSupply", getPlaceOfSupply());
        subscriptionDetailsMap.put("stateName", getStateName());
        return subscriptionDetailsMap;
    }
}
