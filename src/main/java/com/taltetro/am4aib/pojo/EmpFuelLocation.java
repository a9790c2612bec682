package com.taltetro.am4aib.pojo;

import com.orm.SugarRecord;

/**
 * One recorded point of a trip, kept locally by trip until the trip is stopped and uploaded.
 * Points sort by the time they were recorded.
 */
public class EmpFuelLocation extends SugarRecord implements Comparable<EmpFuelLocation> {

    private String tripId;
    private double latitude;
    private double longitude;
    private long time;

    public EmpFuelLocation() {
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(EmpFuelLocation another) {
        return Long.compare(time, another.getTime());
    }
}
