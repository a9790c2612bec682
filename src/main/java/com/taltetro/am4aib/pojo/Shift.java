package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * A work shift of an employer: Shifts/<employerUid>/<uid>, cached locally by uid. punchInTime and
 * punchOutTime are minutes since midnight.
 */
@IgnoreExtraProperties
public class Shift extends SugarRecord {

    @Unique
    private String uid;
    private String shiftName;
    private long punchInTime;
    private long punchOutTime;

    public Shift() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getShiftName() {
        return shiftName;
    }

    public void setShiftName(String shiftName) {
        this.shiftName = shiftName;
    }

    public long getPunchInTime() {
        return punchInTime;
    }

    public void setPunchInTime(long punchInTime) {
        this.punchInTime = punchInTime;
    }

    public long getPunchOutTime() {
        return punchOutTime;
    }

    public void setPunchOutTime(long punchOutTime) {
        this.punchOutTime = punchOutTime;
    }
}
