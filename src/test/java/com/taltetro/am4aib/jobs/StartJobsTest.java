/*
 * Robolectric tests that drive the app from launch through sign-in routing, employer registration,
 * access-code linking, trial and expiry handling and shift reminders, against a seeded in-memory
 * database and replacement servers. Each test seeds database paths with put, launches through
 * start (which creates a fresh AppRunner kept in the runner field), then checks the screen
 * reached, shown texts, database contents read back with at, and mail captured by
 * ReplacementServers. Most helpers idle the main looper after acting, so queued callbacks and
 * listeners have run before anything is asserted.
 */
package com.taltetro.am4aib.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.CompleteUserInfoActivity;
import com.taltetro.am4aib.EmployeeMainActivity2;
import com.taltetro.am4aib.LoginActivity;
import com.taltetro.am4aib.MainActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.Splash;
import com.taltetro.am4aib.TrialActivity;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.employee.UserOnboardingActivity;
import com.taltetro.am4aib.pojo.EmpProfile;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.reciever.PunchInNotificationReceiver;
import com.taltetro.am4aib.reciever.PunchOutNotificationReceiver;
import com.taltetro.am4aib.services.BootupService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Mail;
import stubserver.ReplacementServers;

/** Start, sign-in and routing, employer registration, access codes, trial and expiry, reminders. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * One day in milliseconds (86,400,000), used for subscription end dates and backend clock
     * offsets.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Set by start and then used by the tests for settle, current and screenTexts; it stays null
     * until a test calls start.
     */
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        // Order matters: the backend is reset before seeding, and the clock offset is cleared so a
        // shifted backend clock from an earlier test does not carry over. Only then is the sample
        // data loaded and the extra key written on top of it.
        AppRunner.freshBackend();
        ReplacementServers.setClockOffset(null);
        FirebaseDatabase.seedFromFile("src/test/resources/sample.json");
        put("SparkKey/key", "test-key");
    }

    // ---- start, sign-in, routing ----

    @Test
    public void cancelledAndFailedSignInShowTheirMessages() throws Exception {
        // Passing a null uid leaves no sign-in account, so the sign-in step comes back cancelled
        // and the login screen shows the cancellation snackbar.
        Activity login = start(null, null, null);
        assertTrue(login instanceof LoginActivity);
        assertEquals("User Sign in Cancelled.", snackbar(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Simulates the sign-in activity returning RESULT_CANCELED with an error response, so the
        // login screen has to choose its snackbar text from the error code rather than treating it
        // as a plain cancel.
        shadowOf(login).receiveResult(new Intent(SignInActivity.ACTION_SIGN_IN), Activity.RESULT_CANCELED,
                failure(ErrorCodes.NO_NETWORK));
        assertEquals("Network not Available.", snackbar(login));
        shadowOf(login).receiveResult(new Intent(SignInActivity.ACTION_SIGN_IN), Activity.RESULT_CANCELED,
                failure(ErrorCodes.UNKNOWN_ERROR));
        assertEquals("Unknown Error. Try Again.", snackbar(login));
    }

    @Test
    public void signedInEmployerWithSubscriptionSkipsSignInToMainAndSyncsStore() throws Exception {
        // Seeds a paid subscription ending 30 days ahead, so the backend's clock sees it as still
        // running.
        put("AppUser/emp1/Subscription", subscription("am_pro_yearly", "Active", now() + 30 * DAY));
        FirebaseAuth.signIn("emp1", "owner@example.com", "Owner"); // no sign-in account: the screen would cancel
        Activity screen = start(null, null, null);

        // The screen's string form is the failure message, so a wrong route reports which activity
        // was actually reached.
        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
        assertEquals("Acme Works", ((TextView) screen.findViewById(R.id.companyName)).getText().toString());
        // the server clock leaves a running subscription alone
        assertEquals("Active", at("AppUser/emp1/Subscription/subscriptionStatus"));
        assertEquals("Active", DBUtil.getUserSubscription().getSubscriptionStatus());
        // the account's employees and shifts are kept locally
        assertEquals(2, DBUtil.getAllEmpProfile().size());
        assertEquals("General", DBUtil.getShiftById1("s1").getShiftName());
    }

    @Test
    public void mainScreenWithNothingCachedGoesToSignIn() throws Exception {
        // Builds the main screen directly with no signed-in user or cached data; it must finish
        // itself and hand over to the login screen.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorSuccessAndWarningToastsShow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        L.ET(context, "error");
        L.ST(context, "saved");
        L.WT(context, "careful");
        // All three toast helpers count, and the latest text is the one from the warning call.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("careful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderAppUserRecordIsCopiedToProfile() throws Exception {
        // The user record is seeded only under the AppUser node; the test expects start-up to copy
        // it to Profile, drop the Subscription child, and still route to the main screen.
        Map<String, Object> old = new HashMap<>();
        old.put("uid", "old1");
        old.put("userType", "Employer");
        old.put("name", "Old Owner");
        put("AppUser/old1", old);
        put("AppUser/old1/Subscription", subscription("am_pro_yearly", "Active", now() + 30 * DAY));

        Activity screen = start("old1", "old@example.com", "Old Owner");

        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
        assertEquals("Employer", at("Profile/old1/userType"));
        assertEquals(106, at("Profile/old1/appVersion"));
        assertNull(at("Profile/old1/Subscription"));
    }

    @Test
    public void noRecordOrNoUserTypeOpensOnboarding() throws Exception {
        assertTrue(start("n1", "new@example.com", "New") instanceof UserOnboardingActivity);
        assertTrue(runner.screenTexts().contains("new@example.com"));

        // The second user has a profile with a name but no userType, which must still send them to
        // onboarding. Signing out first keeps the previous test user from being reused, and no app
        // user gets cached.
        put("Profile/n2/name", "No Type");
        FirebaseAuth.getInstance().signOut();
        assertTrue(start("n2", "n2@example.com", "No Type") instanceof UserOnboardingActivity);
        assertNull(DBUtil.getAppUser());
    }

    @Test
    public void employeeSignInOpensEmployeeScreenAndStoresLinkedEmail() throws Exception {
        // An employer setting is seeded so the test can check that the employer's settings are
        // copied locally when an employee signs in.
        put("Setting/emp1/punchWithSelfie", "true");
        Activity screen = start("u1", "asha.rao@example.com", "Asha Rao");

        assertTrue(String.valueOf(screen), screen instanceof EmployeeMainActivity2);
        assertEquals("u1", AMApp.getAppUser().getUid());
        // the linked email goes to the employee's own profile (setUid before updateLinkedId), not Profile/null
        assertEquals("asha.rao@example.com", at("Profile/u1/linkedEmailId"));
        assertEquals("asha.rao@example.com", at("AppUser/emp1/Employees/e1/linkedEmailId"));
        assertNull(at("Profile/null"));
        // the employee's own record, shift and the employer's settings are kept locally
        EmpProfile own = DBUtil.getEmpProfileById("e1");
        assertEquals("Asha Rao", own.getName());
        assertEquals(1, DBUtil.getAllEmpProfile().size());
        assertEquals("General", DBUtil.getShiftById1("s1").getShiftName());
        assertEquals("true", DBUtil.readSetting("punchWithSelfie"));
    }

    @Test
    public void deactivatedEmployeeIsStoppedByDialog() throws Exception {
        // A Deactivated status on the employee's profile must keep them on the login screen behind
        // a dialog they cannot dismiss.
        put("Profile/u1/status", "Deactivated");
        Activity screen = start("u1", "asha@example.com", "Asha Rao");

        assertTrue(String.valueOf(screen), screen instanceof LoginActivity);
        assertEquals("Account Deactivated", dialogTitle());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void employeeOnAnotherDeviceIsStoppedByDialog() throws Exception {
        // A stored device id that differs from this device must block sign-in, and the stored
        // value must stay as it was.
        put("Profile/u1/imeiNumber", "another-phone");
        Activity screen = start("u1", "asha@example.com", "Asha Rao");

        assertTrue(String.valueOf(screen), screen instanceof LoginActivity);
        assertEquals("Secondary Mobile Device", dialogTitle());
        assertEquals("another-phone", at("Profile/u1/imeiNumber"));
    }

    // ---- employer registration ----

    @Test
    public void newEmployerRegistersAndContinuesToTrial() throws Exception {
        Activity onboarding = start("n1", "boss@example.com", "Boss");
        // Submitting onboarding with neither role icon chosen and confirming continues as an
        // employer, to the details form prefilled with the sign-in name.
        onboarding.findViewById(R.id.submitButton).performClick(); // neither icon chosen
        confirm();
        Activity form = runner.settle();
        assertTrue(String.valueOf(form), form instanceof CompleteUserInfoActivity);
        assertEquals("Boss", ((EditText) form.findViewById(R.id.name)).getText().toString());
        ((EditText) form.findViewById(R.id.organizationName)).setText("Boss Builders");
        ((EditText) form.findViewById(R.id.mobileNumber)).setText("9811111111");
        // The register control is found by its visible text rather than by id.
        click(form, "Register");
        Activity screen = runner.settle();

        // The whole Profile node comes back as a JSONObject, so each field the form or the sign-in
        // supplied is checked on it.
        JSONObject profile = (JSONObject) at("Profile/n1");
        assertEquals("n1", profile.get("uid"));
        assertEquals("Employer", profile.get("userType"));
        assertEquals("Boss", profile.get("name"));
        assertEquals("Boss Builders", profile.get("organizationName"));
        assertEquals("9811111111", profile.get("mobileNumber"));
        assertEquals("boss@example.com", profile.get("emailId"));
        assertTrue(String.valueOf(screen), screen instanceof TrialActivity);
    }

    // ---- link with an access code ----

    @Test
    public void employeeAccessCodeLinksAccountAfterRefusingBadCodes() throws Exception {
        // Seeds an access code that maps to an employer and employee id, plus an active employee
        // record with no linked account.
        Map<String, Object> access = new HashMap<>();
        access.put("employerId", "emp1");
        access.put("employeeId", "e3");
        put("EmployeeAccess/QWERTYU123", access);
        put("AppUser/emp1/Employees/e3/name", "Meena Das");
        put("AppUser/emp1/Employees/e3/status", "Active");

        Activity onboarding = start("n3", "meena@example.com", "Meena Das");
        onboarding.findViewById(R.id.employeeIcon).performClick();
        EditText code = onboarding.findViewById(R.id.employeeAccessCode);
        // An empty code and an unknown code must each be refused with their own toast before the
        // valid code is tried.
        assertEquals("Enter Employee Access Code", submitCode(onboarding, code, ""));
        assertEquals("Invalid Employee Access Code", submitCode(onboarding, code, "WRONGCODE1"));
        submitCode(onboarding, code, "QWERTYU123");
        Activity screen = runner.current();

        // A successful link leads to the employee screen. The employee record gets the new uid and
        // Linked status, the profile becomes Employee, and the access code is deleted so it cannot
        // be used twice.
        assertTrue(String.valueOf(screen), screen instanceof EmployeeMainActivity2);
        assertEquals("n3", at("AppUser/emp1/Employees/e3/appUserId"));
        assertEquals("Linked", at("AppUser/emp1/Employees/e3/linkingStatus"));
        assertEquals("Employee", at("Profile/n3/userType"));
        assertEquals("e3", at("Profile/n3/employeeId"));
        assertNull(at("EmployeeAccess/QWERTYU123"));
        // the welcome mail goes to the linked email and names the employee
        Mail mail = awaitMail();
        assertEquals("meena@example.com", mail.getRecipients().get(0));
        assertTrue(mail.getHtml(), mail.getHtml().contains("Hello  Meena Das"));
    }

    @Test
    public void adminAccessCodeLinksAdminToEmployersData() throws Exception {
        // The same map is reused for both admin codes with only emailId changed. The last
        // assertion checks that the first code still holds its own email, so the code whose email
        // differs from the signed-in one is refused and left in place.
        Map<String, Object> access = new HashMap<>();
        access.put("employerId", "emp1");
        access.put("adminId", "a1");
        access.put("emailId", "other@example.com");
        put("AdminAccess/ADMINCODE1", access);
        access.put("emailId", "admin@example.com");
        put("AdminAccess/ADMINCODE2", access);

        Activity onboarding = start("n4", "admin@example.com", "Anil Admin");
        onboarding.findViewById(R.id.adminIcon).performClick();
        EditText code = onboarding.findViewById(R.id.employeeAccessCode);
        assertEquals("Enter Admin Access Code", submitCode(onboarding, code, ""));
        assertEquals("Email Id mismatch. Contact Employer", submitCode(onboarding, code, "ADMINCODE1"));
        submitCode(onboarding, code, "ADMINCODE2");
        Activity screen = runner.current();

        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
        // An admin runs as the employer, so the cached app user carries the employer's uid, not
        // the admin's own.
        assertEquals("emp1", AMApp.getAppUser().getUid());
        assertEquals("Admin", at("Profile/n4/userType"));
        assertEquals("n4", at("AppUser/emp1/Admins/a1/appUserId"));
        assertNull(at("AdminAccess/ADMINCODE2"));
        assertEquals("other@example.com", at("AdminAccess/ADMINCODE1/emailId"));
    }

    // ---- trial and subscription expiry ----

    @Test
    public void employerStartsTrialThenMain() throws Exception {
        // The backend clock is set ten days behind the device, so the trial length must be
        // measured from the backend's time.
        ReplacementServers.setClockOffset(-10 * DAY); // a device date ahead of the backend's must not lengthen the trial
        Activity trial = start("emp1", "owner@example.com", "Owner");
        assertTrue(String.valueOf(trial), trial instanceof TrialActivity);
        click(trial, "Start Free Trial");
        Activity screen = runner.settle();

        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
        JSONObject sub = (JSONObject) at("AppUser/emp1/Subscription");
        assertEquals("am_trial_subscription", sub.get("subscriptionType"));
        assertEquals("Active", sub.get("subscriptionStatus"));
        // Measures the trial length in tenths of a day from the backend's now (device now minus
        // ten days). A 15-day trial gives 15 × DAY / (DAY / 10) = 150; the 149 lower bound allows
        // for time passing while the test runs.
        long days = (sub.getLong("subscriptionEndDate") - (now() - 10 * DAY)) / (DAY / 10);
        assertTrue("end in " + days + "/10 days", days >= 149 && days <= 150);
        assertEquals("am_trial_subscription", DBUtil.getUserSubscription().getSubscriptionType());
    }

    @Test
    public void serverClockPastEndExpiresEmployerAndClosesMain() throws Exception {
        // The trial ends one day after the device's now, but with the backend two days ahead it is
        // already over when the app checks.
        put("AppUser/emp1/Subscription", subscription("am_trial_subscription", "Active", now() + DAY));
        ReplacementServers.setClockOffset(2 * DAY); // the backend's clock is two days on: the trial has ended
        Activity screen = start("emp1", "owner@example.com", "Owner");
        // Waits for the expiry mail first, because the expiry work finishes asynchronously; only
        // after that does settle show the final screen.
        awaitMail();
        screen = runner.settle();

        assertFalse(String.valueOf(screen), screen instanceof MainActivity);
        assertEquals("Expired", at("AppUser/emp1/Subscription/subscriptionStatus"));
        assertEquals("Expired", DBUtil.getUserSubscription().getSubscriptionStatus());
        // ExpiredSubscription is keyed first by a grouping key and then by employer id; the test
        // takes whichever first-level key exists instead of building it.
        JSONObject days = (JSONObject) at("ExpiredSubscription");
        JSONObject report = days.getJSONObject(days.keys().next()).getJSONObject("emp1");
        assertEquals("am_trial_subscription", report.get("subscriptionType"));
        assertEquals("owner@example.com", report.get("emailId"));
        Mail mail = ReplacementServers.mails().get(0);
        assertEquals("Subscription Expired", mail.getSubject());
        assertEquals("support@workforce.example", mail.getRecipients().get(0));
    }

    @Test
    public void expiredEmployerSubscriptionBlocksAdmin() throws Exception {
        put("Profile/a9/userType", "Admin");
        put("Profile/a9/employerId", "emp1");
        // The employer's subscription is already expired, so the admin reaches the main screen but
        // gets a blocking dialog. Its positive button closes the screen, and unlike employer
        // expiry no mail is sent.
        put("AppUser/emp1/Subscription", subscription("am_pro_yearly", "Expired", now() - DAY));
        Activity screen = start("a9", "ad@example.com", "Admin Nine");

        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
        assertEquals("Subscription Not Active", dialogTitle());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(0, ReplacementServers.mails().size());
    }

    // ---- shift reminders ----

    @Test
    public void shiftRemindersNotifyOnCh002AndAreSetAgainAfterBoot() throws Exception {
        // Signing in as a linked employee with a shift is what creates the notification channels
        // and schedules both reminder alarms.
        start("u1", "asha@example.com", "Asha Rao");
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("ch001"));
        assertNotNull(notifications.getNotificationChannel("ch002"));
        assertReminders(alarms);

        // a reminder opens Splash on channel ch002; none once punched in today
        ShadowAlarmManager.ScheduledAlarm punchIn = reminder(alarms, PunchInNotificationReceiver.class);
        // Sending the alarm's PendingIntent delivers its broadcast directly, standing in for the
        // alarm firing.
        punchIn.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("ch002", posted.get(0).getChannelId());
        assertEquals("Punch In Reminder", shadowOf(posted.get(0)).getContentTitle());
        assertEquals(Splash.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        notifications.cancelAll();
        Calendar today = Calendar.getInstance();
        // Writes a punch-in for today under Attendance, keyed by year plus two-digit month and
        // then D with the unpadded day; for month 3, day 7 that is "<year>03/D7". With it present,
        // the punch-in reminder must post nothing.
        put(String.format("AppUser/emp1/Employees/e1/Attendance/%d%02d/D%d/punchInTime", today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)), String.valueOf(now()));
        punchIn.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // after a boot BootReceiver starts BootupService, which sets both alarms again
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        // Clears the record of started services so the next started service read afterwards is the
        // one the boot broadcast caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BootupService.class.getName(), service.getComponent().getClassName());
        // The service start is only recorded here, not run, so the service is built and its start
        // command invoked by hand with the captured intent.
        Robolectric.buildService(BootupService.class, service).create().startCommand(0, 1);
        assertReminders(alarms);
    }

    /**
     * Expects exactly two scheduled alarms, punch-in and punch-out, at fixed times derived from
     * the seeded shift.
     */
    private static void assertReminders(AlarmManager alarms) {
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertAt(reminder(alarms, PunchInNotificationReceiver.class), 8, 45); // 09:00 shift start - 15 min
        assertAt(reminder(alarms, PunchOutNotificationReceiver.class), 18, 15); // 18:00 shift end + 15 min
    }

    /**
     * Checks that an alarm first fires tomorrow at the given hour and minute, repeats daily and
     * wakes the device. Only day of year, hour and minute are compared; seconds are ignored.
     */
    private static void assertAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    }

    /**
     * Finds the alarm whose PendingIntent targets the given receiver class, and fails the test if
     * no scheduled alarm does.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminder(AlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    // ---- helpers ----

    private Activity start(String uid, String email, String name) {
        // Sets the account the sign-in step will return (all nulls give none), then launches
        // through a new runner that replaces any earlier one.
        FirebaseAuth.setSignInAccount(uid, email, name);
        runner = new AppRunner();
        return runner.start();
    }

    private static long now() {
        return Clock.systemUTC().millis(); // the real clock, as the bucket server and the app's Calendar use
    }

    /**
     * Writes a value and idles the main looper so database listeners have run before the next
     * step.
     */
    private static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value at a database path (JSONObject for a node), or null when absent. */
    private static Object at(String path) throws Exception {
        // Walks the whole database dump one path segment at a time. It returns null as soon as a
        // segment is missing or the walk reaches a non-object, so a path running past a leaf also
        // gives null.
        Object node = new JSONObject(FirebaseDatabase.toJson());
        for (String key : path.split("/")) {
            if (!(node instanceof JSONObject) || !((JSONObject) node).has(key)) {
                return null;
            }
            node = ((JSONObject) node).get(key);
        }
        return node;
    }

    /** A subscription as stored on the server; only test code seeds a paid one. */
    private static Map<?, ?> subscription(String type, String status, long end) {
        // Builds a yearly subscription whose start is 365 days before its end, e.g. an end 30 days
        // from now gives a start 335 days ago, owned by emp1, and stores it as the map form.
        return new UserSubscription(type, status, "Yearly", end - 365 * DAY, end, 50, 50, "emp1").convertToMap();
    }

    private static Intent failure(int code) throws Exception {
        // The response is built through its declared constructor made accessible, then attached
        // under the extra key the login screen reads.
        Constructor<IdpResponse> response = IdpResponse.class.getDeclaredConstructor(FirebaseUiException.class);
        response.setAccessible(true);
        return new Intent().putExtra("extra_idp_response",
                (Serializable) response.newInstance(new FirebaseUiException(code, "sign-in failed")));
    }

    private static String snackbar(Activity activity) {
        // Idles first so a snackbar posted from a callback exists before the view lookup; gives
        // null when no snackbar text is found.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static String dialogTitle() {
        // The first non-empty text found in depth-first order through the dialog's views is taken
        // as its title. It fails if no dialog is showing, and throws if the dialog has no text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.get(0);
    }

    private String submitCode(Activity onboarding, EditText code, String value) {
        // Types the code, submits, confirms the dialog and settles, then returns the latest toast.
        // After a successful link that may still be an earlier toast, so tests ignore the result
        // there.
        code.setText(value);
        onboarding.findViewById(R.id.submitButton).performClick();
        confirm();
        runner.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Assumes the latest dialog is an AlertDialog and presses its positive button.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Clicks the first view whose text exactly equals the given text; throws if none is found.
     */
    private static void click(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        found.get(0).performClick();
    }

    private static void find(View view, String text, List<View> found) {
        // contentEquals compares the characters of the view's CharSequence, so styled text still
        // matches. Children are searched only under view groups.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        // Empty TextViews are skipped so blank labels do not count as the first text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits (real time, running the main looper) for the mail API to receive a message. */
    private static Mail awaitMail() throws InterruptedException {
        // Polls for up to 10 seconds of real time in 20 ms steps, idling the main looper each time
        // so callbacks that send mail can run, then returns the first captured mail.
        long end = System.currentTimeMillis() + 10000;
        while (ReplacementServers.mails().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse("no mail sent", ReplacementServers.mails().isEmpty());
        return ReplacementServers.mails().get(0);
    }
}
