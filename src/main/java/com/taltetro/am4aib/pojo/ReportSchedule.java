package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A scheduled report: ReportSchedules/<uid>/<scheduleId>. status is "Active" or "Removed".
 */
@IgnoreExtraProperties
public class ReportSchedule implements Comparable<ReportSchedule> {

    private String scheduleId;
    private String userId;
    private String reportType;
    private String deliveryTime;
    private String deliveryDay;
    private String title;
    private String body;
    private String recipients;
    private String timeZoneId;
    private long createDate;
    private String status;

    public ReportSchedule() {
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getDeliveryDay() {
        return deliveryDay;
    }

    public void setDeliveryDay(String deliveryDay) {
        this.deliveryDay = deliveryDay;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(ReportSchedule another) {
        return Long.compare(another.getCreateDate(), getCreateDate());
    }
}
