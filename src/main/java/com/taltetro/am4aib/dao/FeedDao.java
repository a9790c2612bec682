/*
 * Builds one transfer entry and writes it under the employer and today's date. The date key comes
 * from the device clock at call time, and the push key is reused as the entry's id so a reader can
 * find the record again from its own data.
 */
package com.taltetro.am4aib.dao;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.pojo.EmployeeFeed;
import com.taltetro.am4aib.util.DateUtil;

import java.util.Calendar;

/**
 * Adds entries to an employer's feed: EmployeeFeed/<employerId>/<yyyyMMdd>/<id>.
 */
public class FeedDao {

    /**
     * Tells the employer that a supervisor moved an employee from one business unit to another.
     */
    public static void addEmployeeTransferFeed(String supervisorName, String employeeName, String fromBuName,
                                               String toBuName, String employerId) {
        String path = "EmployeeFeed/" + employerId + "/" + DateUtil.getYearMonthDay(Calendar.getInstance());
        // push() creates a unique child key on the client without waiting for the database, so the
        // id can be set before the write.
        DatabaseReference feedRef = FirebaseDatabase.getInstance().getReference(path).push();
        EmployeeFeed employeeFeed = new EmployeeFeed();
        employeeFeed.setId(feedRef.getKey());
        employeeFeed.setTimeStamp(System.currentTimeMillis());
        employeeFeed.setType("Transfer");
        // The text starts with a title line, then one sentence naming both people and both units.
        employeeFeed.setFeedText("Employee Transfer \n" + supervisorName + " transferred " + employeeName + " from "
                + fromBuName + " to " + toBuName);
        // No completion listener is attached, so the caller learns nothing about whether the write
        // succeeded.
        feedRef.setValue(employeeFeed);
    }
}
