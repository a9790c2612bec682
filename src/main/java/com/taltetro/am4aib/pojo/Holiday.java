/*
 * Firebase bean for one holiday, with only accessors and a no-arg constructor.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A holiday of an employer: Holidays/<employerId>/<id>.
 */
@IgnoreExtraProperties
public class Holiday {

    private String id;
    private String name;
    /**
     * A long, 0 when the key is missing; nothing here fixes its unit.
     */
    private long date;

    public Holiday() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
