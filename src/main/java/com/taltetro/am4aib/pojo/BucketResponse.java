package com.taltetro.am4aib.pojo;


/**
 * The backend's answer to GET .../attendance/bucket, read with Gson: its clock (timer, epoch ms),
 * its time zone, and the month bucket ("yyyyMM") and day key ("D<day>") of that clock.
 */
public class BucketResponse {

    private String bucket;
    private String key;
    private String timeZoneId;
    private long timer;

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

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public long getTimer() {
        return timer;
    }

    public void setTimer(long timer) {
        this.timer = timer;
    }
}
