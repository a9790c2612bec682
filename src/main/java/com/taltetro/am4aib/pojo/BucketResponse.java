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

    public String getKey() {
        return key;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public long getTimer() {
        return timer;
    }
}
