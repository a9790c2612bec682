/*
 * One location sample for an employee: time, place text, coordinates, whether it is a marked
 * location, and battery level. It extends SugarRecord, so Sugar ORM can store it as a table row,
 * and @IgnoreExtraProperties lets Firebase map it while skipping unknown fields. Samples sort by
 * lastKnownLocationTime, oldest first.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;

@IgnoreExtraProperties
public class EmpLocation extends SugarRecord implements Comparable<EmpLocation> {

    private Long lastKnownLocationTime;
    private String lastKnownLocation;
    private double latitude;
    private double longitude;
    private boolean markedLocation;
    private float batteryPercentage;

    public String getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(String lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public Long getLastKnownLocationTime() {
        return lastKnownLocationTime;
    }

    public void setLastKnownLocationTime(Long lastKnownLocationTime) {
        this.lastKnownLocationTime = lastKnownLocationTime;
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

    public boolean isMarkedLocation() {
        return markedLocation;
    }

    public void setMarkedLocation(boolean markedLocation) {
        this.markedLocation = markedLocation;
    }

    public float getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(float batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    @Override
    public int compareTo(EmpLocation another) {
        if (another == null) {
            return 1;
        }
        // Both times must be non-null: this one is dereferenced and Long.compareTo unboxes the
        // other, so a null on either side throws NullPointerException; a null other sorts before
        // this one.
        return this.getLastKnownLocationTime().compareTo(another.getLastKnownLocationTime());
    }
}
