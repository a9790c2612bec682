/*
 * Raises a punch-out reminder when its broadcast arrives, but first checks today's attendance
 * entry in Firebase. The notification is prepared up front. If a local app user exists, the path
 * is built from the employer id, the employee id, the year and month, and "D" plus the day, and
 * that entry is read once. The callback posts the reminder unless the entry holds a blocking
 * status or a punch-out time.
 */
package com.taltetro.am4aib.reciever;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.Splash;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.pojo.AppUser;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class PunchOutNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Shares its channel id with the punch-in reminder, and on Android 8 and later that
        // channel must already exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch002");
        Intent i = new Intent(context, Splash.class);
        // The one-shot pending intent opens Splash when the notification is tapped, and it can be
        // used only once.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
        // The second setDefaults call overrides DEFAULT_ALL, leaving only sound and lights.
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Punch Out Reminder").setContentIntent(pi)
                .setContentText("It is time to Punch Out from Work").setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentInfo("Reminder");
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a stored user, nothing is read and no reminder is shown.
        AppUser appUser = DBUtil.getAppUser();
        if (appUser != null) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Adds one because Calendar months start at zero.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            StringBuilder monthYear = new StringBuilder();
            monthYear.append(year);
            // Month 7 becomes "07", which keeps the month key at the year followed by two month
            // digits; days stay unpadded, as in "D7".
            if (month < 10) {
                monthYear.append(0);
            }
            monthYear.append(month);
            final String dayOfMonth = "D" + day;

            String messagejSonString = "AppUser/" + appUser.getEmployerId() + "/Employees/" + appUser.getEmployeeId() + "/Attendance/" + monthYear + "/" + dayOfMonth;
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference myRef = firebaseDatabase.getReference(messagejSonString);
            // The read completes asynchronously after onReceive returns, and builder and manager
            // are captured for use in the callback.
            myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // No reminder on off days, holidays, absences, leaves or once punched out
                    boolean raiseNotification = true;
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        // Only punchOutTime counts as done. A record with status "P" and a
                        // punchInTime but no punchOutTime still raises the reminder, and so does a
                        // day with no record at all.
                        if (StringUtils.equals(d.getKey(), "status") && StringUtils.equalsAny(d.getValue(String.class), "WO", "A", "HO", "L")) {
                            raiseNotification = false;
                            break;
                        } else if (StringUtils.equals(d.getKey(), "punchOutTime")) {
                            raiseNotification = false;
                            break;
                        }
                    }
                    if (raiseNotification) {
                        // Id 1 is also used by the punch-in reminder, so this notification
                        // replaces that one if it is still shown.
                        manager.notify(1, builder.build());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
}
