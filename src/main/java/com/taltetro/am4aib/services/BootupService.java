package com.taltetro.am4aib.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.EmpProfile;
import com.taltetro.am4aib.pojo.Shift;
import com.taltetro.am4aib.reciever.PunchInNotificationReceiver;
import com.taltetro.am4aib.reciever.PunchOutNotificationReceiver;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Started by BootReceiver. Alarms do not survive a reboot, so the employee's two daily shift
 * reminders (set by LoginActivity after sign-in) are set again from the locally stored user,
 * employee profile and shift. Then the service stops.
 */
public class BootupService extends Service {

    public BootupService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUser appUser = DBUtil.getAppUser();
        // Reminders are only set for employees, as in LoginActivity.syncEmployee.
        if (appUser != null && StringUtils.equals(appUser.getUserType(), "Employee")) {
            EmpProfile empProfile = DBUtil.getEmpProfileById(appUser.getEmployeeId());
            if (empProfile != null) {
                Shift shift = DBUtil.getShiftById1(empProfile.getShiftId());
                if (shift != null && StringUtils.isNotEmpty(shift.getShiftName())) {
                    startShiftAlarm(shift);
                    L.m("Shift reminders set after boot");
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Same schedule as LoginActivity.startShiftAlarm: daily, first tomorrow, 15 minutes before
     * punch-in and 15 minutes after punch-out.
     */
    private void startShiftAlarm(Shift shift) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, (int) ((shift.getPunchInTime() - 15) / 60));
        calendar.set(Calendar.MINUTE, (int) ((shift.getPunchInTime() - 15) % 60));

        Intent intent1 = new Intent(this, PunchInNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        calendar.set(Calendar.HOUR_OF_DAY, (int) ((shift.getPunchOutTime() + 15) / 60));
        calendar.set(Calendar.MINUTE, (int) ((shift.getPunchOutTime() + 15) % 60));

        Intent intent2 = new Intent(this, PunchOutNotificationReceiver.class);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
