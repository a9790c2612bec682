package com.taltetro.am4aib.util;

import android.graphics.Bitmap;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.EmpLocation;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.EmployeeFeed;
import com.taltetro.am4aib.pojo.Target;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds entries that come from an employee's actions to the employer's feed,
 * EmployeeFeed/<employerUid>/<yyyyMMdd>/<push key>, which EmployeeFeedFragment lists by day.
 */
public class EmployeeFeedUtil {

    public static void addNotifyLocationFeed(Employee employee, String address) {
        addFeed("Location", employee.getName() + " shared Location \n" + address);
    }

    /**
     * The closing location is added when one is known.
     */
    public static void addTargetClosedFeed(Employee employee, Target target, EmpLocation empLocation) {
        String text = employee.getName() + " closed Target \n" + target.getDesc();
        if (empLocation != null && StringUtils.isNotEmpty(empLocation.getLastKnownLocation())) {
            text = text + "\nLocation : " + empLocation.getLastKnownLocation();
        }
        addFeed("Target Closed", text);
    }

    public static void addTargetMovedFeed(Employee employee, Target target) {
        addFeed("Target Moved", employee.getName() + " moved Target to next Day \n" + target.getDesc());
    }

    /**
     * With an image, the entry's feedUrl names statusImages/<push key>.jpg, and the image is
     * uploaded there once the entry is saved, as announcements are.
     */
    public static void sendEmployeeStatusUpdateFeed(Employee employee, String text, final Bitmap image) {
        EmployeeFeed feed = new EmployeeFeed();
        feed.setType("Status Update");
        feed.setFeedText(employee.getName() + " \n" + text);
        DatabaseReference feedRef = newFeedRef(feed);
        if (image == null) {
            feedRef.setValue(feed);
            return;
        }
        feed.setFeedUrl("https://firebasestorage.googleapis.com/v0/b/am4aib.appspot.com/o/statusImages%2F{{id}}.jpg?alt=media".replace("{{id}}", feed.getId()));
        feedRef.setValue(feed, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    L.m("Status update could not be saved. " + error.getMessage());
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                FirebaseStorage.getInstance().getReference().child("statusImages/" + ref.getKey() + ".jpg").putBytes(baos.toByteArray());
            }
        });
    }

    private static void addFeed(String type, String text) {
        EmployeeFeed feed = new EmployeeFeed();
        feed.setType(type);
        feed.setFeedText(text);
        newFeedRef(feed).setValue(feed);
    }

    /**
     * The passed Employee may lack its ids, so the employer comes from the signed-in user: an
     * Employer posts under its own uid, everyone else under employerId (an Admin's uid is already
     * the employer's). Stamps the entry with its push key and the current time.
     */
    private static DatabaseReference newFeedRef(EmployeeFeed feed) {
        AppUser appUser = AMApp.getAppUser();
        String employerId = StringUtils.equals(appUser.getUserType(), "Employer") ? appUser.getUid() : appUser.getEmployerId();
        String yearMonthDay = DateUtil.getYearMonthDay(Calendar.getInstance());
        DatabaseReference feedRef = FirebaseDatabase.getInstance().getReference("EmployeeFeed/" + employerId + "/" + yearMonthDay).push();
        feed.setId(feedRef.getKey());
        feed.setTimeStamp(new Date().getTime());
        return feedRef;
    }
}
