package com.taltetro.am4aib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.orm.SugarContext;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.EmpLocation;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * The application: opens the local store, holds the Volley queue, the signed-in user and a few
 * app-wide values, and registers the notification channels.
 */
public class AMApp extends Application {

    /** Download notices (pay slips, reports, maps, ID cards). */
    private static final String CHANNEL_DOWNLOADS = "ch001";
    /** Punch in / punch out reminders. */
    private static final String CHANNEL_REMINDERS = "ch002";

    public static RequestQueue queue;
    /** Mail API key, loaded from the SparkKey node by loadSparkKey. */
    public static String sparkKey;
    /** The device's last known location. */
    public static EmpLocation empLocation;

    private static AppUser mAppUser;

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        queue = Volley.newRequestQueue(this);
        createNotificationChannels();
    }

    /**
     * The user set for this run, or else the one stored locally at the last sign-in (null when none).
     */
    public static AppUser getAppUser() {
        if (mAppUser == null) {
            mAppUser = DBUtil.getAppUser();
        }
        return mAppUser;
    }

    public static void setAppUser(AppUser appUser) {
        mAppUser = appUser;
    }

    /**
     * Loads the mail key once the user is signed in (LoginActivity), so mails sent before a main
     * screen opens (onboarding's) carry it too. The last child of SparkKey wins.
     */
    public static void loadSparkKey() {
        FirebaseDatabase.getInstance().getReference("SparkKey").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    sparkKey = ds.getValue(String.class);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("AMApp", "Error while fetching Data");
            }
        });
    }

    public static void saveToPreferences(Context context, String preferenceName, String preferenceValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(preferenceName, preferenceValue).apply();
    }

    public static String readFromPreferences(Context context, String preferenceName, String defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(preferenceName, defaultValue);
    }

    /**
     * The one place that reads the server setting (System property "am4aib.server", e.g.
     * "http://127.0.0.1:8080"). When it is set, the url's scheme and host (and port) are replaced
     * by it and the path and query are kept; otherwise the url is returned unchanged.
     */
    public static String serverUrl(String url) {
        String base = System.getProperty("am4aib.server");
        if (StringUtils.isEmpty(base) || url == null) {
            return url;
        }
        return url.trim().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(StringUtils.removeEnd(base, "/")));
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_DOWNLOADS, "Downloads",
                    NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_REMINDERS, "Punch Reminders",
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
