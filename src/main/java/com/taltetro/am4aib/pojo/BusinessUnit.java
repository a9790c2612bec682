/*
 * Bean used both for Firebase and as a Sugar ORM row, with a two-argument constructor for a unit
 * known only by uid and name. toString feeds adapters that show the unit as text, and compareTo
 * sorts units by name without regard to case.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * A business unit (site or project) of an employer: BusinessUnits/<employerUid>/<uid>, and cached
 * locally where it is found and updated by uid.
 */
@IgnoreExtraProperties
public class BusinessUnit extends SugarRecord implements Comparable<BusinessUnit> {

    @Unique
    private String uid;
    private String buName;
    private String address;
    private double lat;
    private double lng;
    private int empCount;

    public BusinessUnit() {
    }

    /**
     * With this constructor address stays null, and lat, lng and empCount stay 0.
     */
    public BusinessUnit(String uid, String buName) {
        this.uid = uid;
        this.buName = buName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getBuName() {
        return buName;
    }

    public void setBuName(String buName) {
        this.buName = buName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getEmpCount() {
        return empCount;
    }

    public void setEmpCount(int empCount) {
        this.empCount = empCount;
    }

    /**
     * Spinners show the unit by its name.
     */
    @Override
    public String toString() {
        return buName;
    }

    /**
     * By name, ignoring case.
     */
    @Override
    public int compareTo(BusinessUnit another) {
        // String.valueOf turns a null name into "null" so the comparison cannot throw; "alpha"
        // sorts before "Beta", and a unit with no name sorts as the word "null".
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(buName), String.valueOf(another.getBuName()));
    }
}
