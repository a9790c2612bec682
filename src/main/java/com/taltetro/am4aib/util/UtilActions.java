package com.taltetro.am4aib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.Splash;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.services.EmployeeTrackerService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers shared by the screens: number text, random codes, device id, address lookups,
 * sign-out, the blocking prompts of the main screen, and the tracking service.
 */
public class UtilActions {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Support number, as shown on the feedback screen (+91 0000000000).
    private static final String SUPPORT_WHATSAPP_NUMBER = "910000000000";

    /**
     * Two decimals with a "." point and no grouping, whatever the locale, so the text parses back
     * with Double.parseDouble: 1234.5 gives "1234.50".
     */
    public static String formatDouble(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Ten letters and digits (no ".", "#", "$", "[" or "]", so it can be a database key). Access
     * codes take the first seven and append getRandomMinMax(100, 999).
     */
    public static String generateRandomString() {
        return randomString(ALPHANUMERIC, 10);
    }

    /**
     * Inclusive of both ends.
     */
    public static int getRandomMinMax(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * Eight upper-case letters and digits; it becomes the key of the Wallet node.
     */
    public static String generateReferralCode() {
        return randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 8);
    }

    private static String randomString(String characters, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(RANDOM.nextInt(characters.length())));
        }
        return sb.toString();
    }

    /**
     * The street address of the location. When the geocoder knows none, the coordinates are
     * given instead.
     */
    public static String getAddress(Location location, Context context) {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            L.m("Geocoder failed: " + e.getMessage());
        }
        return location.getLatitude() + ", " + location.getLongitude();
    }

    /**
     * The last address found on this device (AMApp.empLocation), or null when none is known yet.
     */
    public static String getCurrentAddress() {
        if (AMApp.empLocation == null) {
            return null;
        }
        return AMApp.empLocation.getLastKnownLocation();
    }

    /**
     * The identifier an employee account is tied to (compared with AppUser.imeiNumber). Android
     * no longer lets apps read the IMEI, so this is the device's ANDROID_ID.
     */
    public static String getDeviceIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Ties the employee account to this device the first time it signs in: with no device stored
     * yet, this device's id is stored in Profile/<uid> and in the employer's record of the
     * employee, AppUser/<employerId>/Employees/<employeeId>.
     */
    public static void setupMacAddress(AppUser appUser, Context context) {
        if (StringUtils.isNotEmpty(appUser.getImeiNumber())) {
            return;
        }
        String deviceId = getDeviceIMEI(context);
        if (StringUtils.isEmpty(deviceId)) {
            return;
        }
        appUser.setImeiNumber(deviceId);
        Map<String, Object> update = new HashMap<>();
        update.put("imeiNumber", deviceId);
        FirebaseDatabase.getInstance().getReference("Profile/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(update);
        if (StringUtils.isNotEmpty(appUser.getEmployerId()) && StringUtils.isNotEmpty(appUser.getEmployeeId())) {
            FirebaseDatabase.getInstance().getReference("AppUser/" + appUser.getEmployerId() + "/Employees/" + appUser.getEmployeeId()).updateChildren(update);
        }
    }

    /**
     * Each user is in the push topic of its user type ("Employer", "Admin", "Employee").
     */
    public static void subscribeToTopic(AppUser appUser) {
        if (StringUtils.isNotEmpty(appUser.getUserType())) {
            FirebaseMessaging.getInstance().subscribeToTopic(appUser.getUserType());
        }
    }

    /**
     * Signs out, forgets the locally kept user and subscription, and starts the app again from
     * its start screen.
     */
    public static void logout(final Activity activity) {
        AuthUI.getInstance().signOut(activity).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                DBUtil.removeAppUser();
                DBUtil.removeUserSubscription();
                AMApp.setAppUser(null);
                Intent intent = new Intent(activity, Splash.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * Opens a WhatsApp chat with support.
     */
    public static void sendWhatsApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + SUPPORT_WHATSAPP_NUMBER));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.T(context, "WhatsApp not installed");
        }
    }

    /**
     * A newer version is published: offers the store page.
     */
    public static void showUpdateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update Available");
        builder.setMessage("A new version of AI Workforce App is available. Please update to continue with the latest features.");
        builder.setCancelable(true);
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    L.T(activity, "Play Store not available");
                }
            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Blocking: the only way out closes the screen.
     */
    public static void showAppUserAccessRevoked(final Activity activity) {
        showClosingDialog(activity, "Access Revoked",
                "Your access to this account has been revoked. Please contact your Employer.");
    }

    /**
     * Blocking, for users working on an employer's data when the employer's subscription is not
     * active: the only way out closes the screen.
     */
    public static void showNotActiveSubscription(final Activity activity) {
        showClosingDialog(activity, "Subscription Not Active",
                "Your Employer's subscription is not active. Please contact your Employer to renew the subscription.");
    }

    private static void showClosingDialog(final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.show();
    }

    /**
     * Starts background tracking while the employee is punched in. Extras: "shiftId" (String),
     * "punchInTime" (long, epoch ms).
     */
    public static void startEmployeeLocationService(Context context, String shiftId, long punchInTime) {
        Intent intent = new Intent(context, EmployeeTrackerService.class);
        intent.putExtra("shiftId", shiftId);
        intent.putExtra("punchInTime", punchInTime);
        context.startService(intent);
    }

    public static void stopLocationService(Context context) {
        context.stopService(new Intent(context, EmployeeTrackerService.class));
    }

    /**
     * Starts recording the trip's path (EmpFuelLocation rows with this tripId). Action
     * "startTrip", extra "tripId" (String).
     */
    public static void startTripService(Context context, String tripId) {
        Intent intent = new Intent(context, EmployeeTrackerService.class);
        intent.setAction("startTrip");
        intent.putExtra("tripId", tripId);
        context.startService(intent);
    }

    /**
     * Stops recording the trip's path. Action "stopTrip".
     */
    public static void stopTripService(Context context) {
        Intent intent = new Intent(context, EmployeeTrackerService.class);
        intent.setAction("stopTrip");
        context.startService(intent);
    }
}
