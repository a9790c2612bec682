package com.taltetro.am4aib.pojo;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * One employer setting (a child of Setting/<employerId>), kept locally by name with its value as
 * text.
 */
public class Setting extends SugarRecord {

    @Unique
    private String name;
    private String value;

    public Setting() {
    }

    public Setting(String name, Object value) {
        this.name = name;
        this.value = value == null ? null : String.valueOf(value);
    }

    public String getValue() {
        return value;
    }
}
