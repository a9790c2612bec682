/*
 * Single no-argument callback for signalling that an employee list has loaded.
 */
package com.taltetro.am4aib.pojo;

public interface EmployeeListLoadedListener {
    void onListLoaded();
}
