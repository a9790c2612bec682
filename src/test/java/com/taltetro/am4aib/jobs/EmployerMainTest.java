/*
 * Shared helpers plus Robolectric tests of the employer's main screen: toolbar, tabs and drawer
 * header, home tiles, badges, update and revocation prompts, admin limits, linking and admins,
 * business units, shifts, and the employer's own punches. `start` resets the backend replacement,
 * loads sample.json, writes a key, an optional subscription and the caller's pairs, signs the uid
 * in and only then starts the AppRunner, so the app reads seeded data from its first screen. The
 * other helpers act on views and dialogs and call `settle`, whose return value is the front
 * activity. `db` reads results back as JSON. EmployeesTest imports these helpers statically.
 */
package com.taltetro.am4aib.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taltetro.am4aib.*;
import com.taltetro.am4aib.employee.SupervisorQRScanner;
import com.taltetro.am4aib.pojo.UserSubscription;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.*;

import cn.nekocode.badge.BadgeDrawable;
import stubserver.Mail;
import stubserver.ReplacementServers;

/** The main screen, linking and admins, business units and shifts, the employer's own attendance. */
@RunWith(RobolectricTestRunner.class)
public class EmployerMainTest {

    /**
     * The positive-button id of DialogInterface, used by both the androidx and the platform
     * dialogs that `button` presses.
     */
    static final int OK = android.content.DialogInterface.BUTTON_POSITIVE;

    /** Seeds the sample, "path", value pairs and (limit > 0) a paid subscription; signs uid in and starts the app. */
    static AppRunner start(String uid, int limit, Object... extra) throws Exception {
        // The backend is cleared first, so nothing written by an earlier test is left when the
        // sample and the pairs are seeded.
        AppRunner.freshBackend();
        FirebaseDatabase.seedFromFile("src/test/resources/sample.json");
        set("SparkKey/key", "test-key");
        long now = System.currentTimeMillis();
        // A limit of 0 seeds no subscription. Otherwise the yearly subscription is Active, began
        // one day ago, ends 30 days ahead and carries `limit` as its employee limit.
        if (limit > 0) {
            set("AppUser/emp1/Subscription", new UserSubscription("am_paid_yearly", "Active", "Yearly",
                    now - 86400000L, now + 30 * 86400000L, limit, 5, "emp1"));
        }
        // Pairs are read two at a time, so an odd count throws. A pair deeper under a sample node
        // changes one field, for example "AppUser/emp1/Employees/e2/businessUnitId".
        for (int i = 0; i < extra.length; i += 2) {
            set((String) extra[i], extra[i + 1]);
        }
        // Sign-in comes after all seeding and before start, so the app's first reads already see
        // the seeded account and data.
        FirebaseAuth.setSignInAccount(uid, uid + "@example.com", "Owner");
        AppRunner runner = new AppRunner();
        runner.start();
        return runner;
    }

    static void set(String path, Object value) {
        // The tests pass null here to delete a node while a screen is shown.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    static Map<String, Object> map(Object... kv) {
        // LinkedHashMap keeps the argument order, so seeded children keep the order in which they
        // are written.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The value at a path of the database replacement, or null. */
    static Object db(String path) throws Exception {
        // Each call takes a fresh JSON snapshot of the whole database and walks the path one key
        // at a time. A missing key or a leaf met partway makes the result null. For example,
        // "Profile/u1" gives null after a delete, and a leaf gives its bare value.
        Object node = new JSONObject(FirebaseDatabase.toJson());
        for (String key : path.split("/")) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        }
        return node;
    }

    static Activity click(AppRunner runner, View view) {
        // performClick is true only when a click listener ran, so a view with nothing attached
        // fails here. Settling then returns the front activity.
        assertTrue(view.performClick());
        return runner.settle();
    }

    /** The controller of an activity the runner opened, to destroy or recreate it as the system does. */
    static ActivityController<?> controller(Activity activity) {
        // The private "controller" field is read from the activity's shadow, so tests can drive
        // pause, stop, destroy or recreate on the same controller.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void button(AppRunner runner, int which) {
        Dialog d = dialog(); // the app's dialogs are androidx ones, the date picker a platform one
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        // Settling lets the dialog's button handler and its database writes finish before the test
        // reads results.
        runner.settle();
    }

    static View row(RecyclerView list, int position) {
        // The list is measured at 1080 px wide and laid out 4000 px tall, so the adapter binds
        // view holders. Without a layout, findViewHolderForAdapterPosition gives null and
        // `.itemView` throws, as it also does for a row outside the laid-out area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Object root, int id) {
        // The root must be an Activity or a View; anything else throws ClassCastException, as does
        // a view that is not a TextView.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static Fragment shown(Activity activity) {
        // This is the fragment placed in R.id.container of a hosting activity, as used for tiles
        // that open a SecondaryActivity.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The view of the main screen's (or My Employees') tab fragment at index. */
    static View tab(Activity activity, int index) {
        // The index follows the fragment manager's list order, not the on-screen tab order.
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(index).getView();
    }

    static View home(AppRunner runner) {
        return tab(runner.current(), 0);
    }

    /** Waits (real time) until the mail server holds n mails; returns the last. */
    static Mail mail(int n) throws Exception {
        // The loop runs at most 500 rounds of 20 ms, about ten seconds. Each round idles the main
        // looper so posted callbacks that send mail can run. Too few or too many mails then fail
        // the equality check.
        for (int i = 0; i < 500 && ReplacementServers.mails().size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(n, ReplacementServers.mails().size());
        return ReplacementServers.mails().get(n - 1);
    }

    static int badge(View root, int id) {
        // The badge count comes from the first ImageSpan's BadgeDrawable. The text must be Spanned
        // and hold such a span, or the cast or the index fails.
        Spanned text = (Spanned) ((TextView) root.findViewById(id)).getText();
        return ((BadgeDrawable) text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable()).getNumber();
    }

    // ---- main screen ----

    @Test
    public void mainScreenShowsToolbarTabsDrawerHeaderAndStoresTheToken() throws Exception {
        // A limit of 50 gives room for every employee the test needs.
        AppRunner runner = start("emp1", 50);
        Activity main = runner.current();
        assertEquals("AI Workforce", ((AppCompatActivity) main).getSupportActionBar().getTitle().toString()); // setupToolbar joined
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertNotNull(tabs.getTabAt(0).getIcon());
        // the Home tab is only an icon: selected, it is tinted in a colour that shows on the bar
        assertNotEquals(main.getColor(R.color.colorPrimary),
                tabs.getTabIconTint().getColorForState(new int[]{android.R.attr.state_selected}, 0));
        assertEquals("Messages", tabs.getTabAt(1).getText().toString());
        assertEquals("My Attendance", tabs.getTabAt(2).getText().toString());
        assertEquals("Acme Works", text(main, R.id.companyName));
        assertEquals("Owner", text(main, R.id.userName));
        // The device token must be written under the employer's AppUser node.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), db("AppUser/emp1/fcmIdToken"));
        // the employer, not an employee yet, gets the record behind the tab
        String employeeId = (String) db("Profile/emp1/employeeId");
        assertEquals("emp1", db("Profile/emp1/employerId"));
        assertEquals("Employer As Employee", db("AppUser/emp1/Employees/" + employeeId + "/workDesc"));
        assertEquals("emp1", db("AppUser/emp1/Employees/" + employeeId + "/appUserId"));

        // Both the picture and the profile text open EmployerProfileFragment. Each screen is
        // finished before the next click.
        for (int id : new int[]{R.id.profilePicture, R.id.profile}) {
            Activity profile = click(runner, main.findViewById(id));
            assertTrue(shown(profile) instanceof EmployerProfileFragment);
            profile.finish();
        }
        assertTrue(click(runner, main.findViewById(R.id.settingIcon)) instanceof SettingsActivity);
        runner.current().finish();
        // The options menu item reaches Settings as well as the gear icon does.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        assertTrue(runner.settle() instanceof SettingsActivity);
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        AppRunner runner = start("emp1", 50);
        // The array holds pairs of a tile id and the class it must open. For a SecondaryActivity
        // the class of the hosted fragment is compared instead.
        Object[] tiles = {R.id.employees, MyEmployeesActivity.class, R.id.qrScan, SupervisorQRScanner.class,
                R.id.support, ContactUs.class, R.id.holidays, HolidayActivity.class, R.id.feedback, FeedbackActivity.class,
                R.id.linkEmployee, LinkEmployeeFragment.class, R.id.attendance, ReportsFragment.class,
                R.id.payments, PaymentEmpListFragment.class, R.id.manageAdmin, ManageAdminFragment.class,
                R.id.leaveApplications, EmployerLeaveListFragment.class, R.id.claims, EmployerClaimListFragment.class,
                R.id.businessUnits, BusinessUnitFragment.class, R.id.tripLog, EmployerTripLogFragment.class,
                R.id.shifts, ShiftFragment.class, R.id.reports, DownloadReportFragment.class};
        View home = home(runner);
        for (int i = 0; i < tiles.length; i += 2) {
            Activity opened = click(runner, home.findViewById((Integer) tiles[i]));
            assertEquals(tiles[i + 1], (opened instanceof SecondaryActivity ? shown(opened) : opened).getClass());
            // Finishing and settling brings the main screen back before the next tile is clicked.
            opened.finish();
            runner.settle();
        }
        // For this tile the test only checks that some activity was started.
        home.findViewById(R.id.whatsAppUs).performClick();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void badgesCountPendingLeavesAndThisMonthsPendingClaims() throws Exception {
        // Claims are keyed by the month of the current date in yyyyMM form.
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        Object pending = map("status", "Pending");
        // There are 2 pending leaves. This month has pending c1 and c3, so also 2. Rejected c2 and
        // the pending claim under 200001 are not counted.
        AppRunner runner = start("emp1", 50,
                "Leaves/emp1", map("l1", pending, "l2", map("status", "Approved"), "l3", pending),
                "Claims/emp1/" + month, map("u1", map("c1", pending, "c2", map("status", "Rejected")), "u2", map("c3", pending)),
                "Claims/emp1/200001/u1/c9", pending);
        View home = home(runner);
        assertEquals(2, badge(home, R.id.leaveBadge));
        assertEquals(2, badge(home, R.id.claimsBadge));
        set("Leaves/emp1/l4", pending);
        runner.settle();
        assertEquals(3, badge(home, R.id.leaveBadge));
        // This screen is destroyed through its controller.
        controller(runner.current()).pause().stop().destroy(); // a closed screen stops counting
        set("Leaves/emp1/l5", pending);
        runner.settle();
        // After the destroy, the fifth leave is not counted.
        assertEquals(3, badge(home, R.id.leaveBadge));
    }

    @Test
    public void updatePromptOnlyForAHigherVersion() throws Exception {
        // The seeded value raises no dialog. A higher value written later brings up the update
        // prompt while the app runs.
        AppRunner runner = start("emp1", 50, "AppConfig/android", 106);
        assertNull(dialog());
        set("AppConfig/android", 107);
        runner.settle();
        assertTrue(runner.screenTexts().contains("Update Available"));
    }

    @Test
    public void revokedEmployerIsToldAndClosed() throws Exception {
        // An accessStatus of "Revoked" shows the revocation dialog, and OK finishes the main
        // screen.
        AppRunner runner = start("emp1", 50, "Profile/emp1/accessStatus", "Revoked");
        Activity main = runner.current();
        assertTrue(runner.screenTexts().contains("Access Revoked"));
        button(runner, OK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void adminIsRefusedManageAdminsAndGetsOwnAttendanceRecord() throws Exception {
        // No subscription is seeded. ad1 is an Admin of emp1 through its Profile node.
        AppRunner runner = start("ad1", 0, "Profile/ad1", map("userType", "Admin", "employerId", "emp1"));
        Activity main = runner.current();
        // For an admin the tile stays on the main screen and only toasts.
        assertSame(main, click(runner, home(runner).findViewById(R.id.manageAdmin)));
        assertEquals("This option not available to Admin", ShadowToast.getTextOfLatestToast());
        // The admin gets its own Employees record under emp1, which backs the "My Attendance" tab.
        assertEquals("Admin As Employee", db("AppUser/emp1/Employees/" + db("Profile/ad1/employeeId") + "/workDesc"));
        assertEquals("My Attendance", ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).getText().toString());
    }

    // ---- linking and admins ----

    @Test
    public void linkingOverviewCountsFiltersAndResendsTheInvitation() throws Exception {
        // Meena is added as an invited employee with a code and an email, making four rows in the
        // linking list.
        AppRunner runner = start("emp1", 50, "AppUser/emp1/Employees/e3", map("name", "Meena Das", "status", "Active",
                "linkingStatus", "Invited", "accessCode", "QRSTUVW789", "emailId", "meena@example.com"));
        View layout = shown(click(runner, home(runner).findViewById(R.id.linkEmployee))).getView();
        RecyclerView list = layout.findViewById(R.id.listServants);
        assertEquals(4, list.getAdapter().getItemCount());
        // The "not linked" filter leaves only Meena's row.
        click(runner, layout.findViewById(R.id.notLinkedEmployees));
        assertEquals(1, list.getAdapter().getItemCount());
        View meena = row(list, 0);
        assertEquals("Access Code : QRSTUVW789", text(meena, R.id.accessCode));
        // The invite button mails the access code again to her address.
        click(runner, meena.findViewById(R.id.inviteButton));
        Mail mail = mail(1);
        assertEquals("meena@example.com", mail.getRecipients().get(0));
        assertTrue(mail.getHtml().contains("QRSTUVW789"));
        // "Total employees" restores the full list before the search is tried.
        click(runner, layout.findViewById(R.id.totalEmployees));
        ((EditText) layout.findViewById(R.id.employeeSearchView)).setText("ravi");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ravi Kumar", text(row(list, 0), R.id.name));
        controller(runner.current()).pause().stop().destroy(); // a closed screen stops listening
        set("AppUser/emp1/Employees", null);
        runner.settle();
        // After the destroy, deleting all employees must not flip the screen to its "no record"
        // view.
        assertEquals(View.GONE, layout.findViewById(R.id.noRecordFound).getVisibility());
    }

    @Test
    public void manageAdminsListsAndInvitesAnAdmin() throws Exception {
        // a1 is active and a2 removed; only a1 is listed.
        AppRunner runner = start("emp1", 50, "AppUser/emp1/Admins", map(
                "a1", map("emailId", "old@example.com", "status", "Active"), "a2", map("status", "Removed")));
        View layout = shown(click(runner, home(runner).findViewById(R.id.manageAdmin))).getView();
        RecyclerView list = layout.findViewById(R.id.listServants);
        assertEquals(1, list.getAdapter().getItemCount());
        ((AHBottomNavigation) layout.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        runner.settle();
        ((EditText) dialog().findViewById(R.id.emailId)).setText("new@example.com");
        click(runner, dialog().findViewById(R.id.submitButton));
        assertEquals("Admin Invitation Sent Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
        JSONObject admins = (JSONObject) db("AppUser/emp1/Admins");
        // The seeded ids are dropped, so the only key left is the new admin's generated id.
        admins.remove("a1");
        admins.remove("a2");
        String adminId = admins.keys().next();
        JSONObject admin = admins.getJSONObject(adminId);
        assertEquals("Invited", admin.get("linkingStatus"));
        String code = admin.getString("accessCode");
        assertEquals(10, code.length());
        JSONObject access = (JSONObject) db("AdminAccess/" + code);
        assertEquals("new@example.com", access.get("emailId"));
        assertEquals("emp1", access.get("employerId"));
        assertEquals(adminId, access.get("adminId"));
        Mail mail = mail(1);
        assertEquals("new@example.com", mail.getRecipients().get(0));
        assertTrue(mail.getHtml().contains(code));
        controller(runner.current()).pause().stop().destroy(); // a closed screen stops listening
        set("AppUser/emp1/Admins", null);
        runner.settle();
        // After the destroy, clearing all admins leaves the shown list at 2.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    // ---- business units and shifts ----

    @Test
    public void businessUnitIsAddedAndTagsOnlyItsOwnEmployees() throws Exception {
        AppRunner runner = start("emp1", 50);
        // List items read as "name\naddress\nEmployees : count".
        View layout = shown(click(runner, home(runner).findViewById(R.id.businessUnits))).getView();
        ListView list = layout.findViewById(R.id.buList);
        assertEquals("Head Office\nMG Road\nEmployees : 0", list.getAdapter().getItem(0));

        click(runner, layout.findViewById(R.id.addBUFAB));
        Dialog add = dialog();
        ((EditText) add.findViewById(R.id.buName)).setText("Dep");
        click(runner, add.findViewById(R.id.submitButton));
        assertEquals("Enter more than 4 letters for Name", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.buName)).setText("Warehouse");
        // This opens the employee picker; clicking item 0 picks Asha Rao.
        click(runner, add.findViewById(R.id.selectEmployees));
        ListView names = ((AlertDialog) dialog()).getListView();
        assertEquals("Asha Rao", names.getAdapter().getItem(0));
        names.performItemClick(names.getChildAt(0), 0, 0);
        button(runner, OK);
        ((EditText) add.findViewById(R.id.lat)).setText("-");
        click(runner, add.findViewById(R.id.submitButton));
        assertEquals("Enter valid Latitude and Longitude", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.lat)).setText("");
        click(runner, add.findViewById(R.id.submitButton));
        assertEquals("Business Unit Added Successfully", ShadowToast.getTextOfLatestToast());
        // e1 now carries the new unit's key, and that unit counts one employee.
        String warehouse = (String) db("AppUser/emp1/Employees/e1/businessUnitId");
        assertEquals("Warehouse", db("BusinessUnits/emp1/" + warehouse + "/buName"));
        assertEquals(1, db("BusinessUnits/emp1/" + warehouse + "/empCount"));

        // a pick left in a closed dialog is dropped: the next unit, with nobody picked, tags nobody
        click(runner, layout.findViewById(R.id.addBUFAB));
        // This is the second add dialog, in which a pick is made and then cancelled.
        add = dialog();
        click(runner, add.findViewById(R.id.selectEmployees));
        names = ((AlertDialog) dialog()).getListView();
        names.performItemClick(names.getChildAt(0), 0, 0);
        button(runner, OK);
        click(runner, add.findViewById(R.id.cancelButton));
        // A third dialog saves "Factory" with nobody picked. e1 must keep the Warehouse key.
        click(runner, layout.findViewById(R.id.addBUFAB));
        ((EditText) dialog().findViewById(R.id.buName)).setText("Factory");
        click(runner, dialog().findViewById(R.id.submitButton));
        assertEquals(warehouse, db("AppUser/emp1/Employees/e1/businessUnitId"));
        // Three units now exist. Factory, saved without coordinates, shows "NA" as its address and
        // comes first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Factory\nNA\nEmployees : 0", list.getAdapter().getItem(0));
    }

    @Test
    public void shiftsScreenListsTheShifts() throws Exception {
        // Times are minutes from midnight: 1320 shows as 22:00 and 360 as 06:00, which checks a
        // shift past midnight.
        AppRunner runner = start("emp1", 50, "Shifts/emp1/s2", map("shiftName", "Night", "punchInTime", 1320, "punchOutTime", 360));
        ListView list = shown(click(runner, home(runner).findViewById(R.id.shifts))).getView().findViewById(R.id.shiftList);
        assertEquals("General\nIn 09:00  -  Out 18:00", list.getAdapter().getItem(0));
        assertEquals("Night\nIn 22:00  -  Out 06:00", list.getAdapter().getItem(1));
    }

    // ---- the employer's own attendance ----

    @Test
    public void employerPunchesInTakesBreaksAndPunchesOut() throws Exception {
        // The Profile already points at e9, so start must not add another employer record;
        // Employees stays at 3 (e1, e2, e9).
        AppRunner runner = start("emp1", 50, "Profile/emp1/employeeId", "e9", "Profile/emp1/employerId", "emp1",
                "AppUser/emp1/Employees/e9", map("name", "Owner", "status", "Active", "shiftId", "s1"));
        Activity main = runner.current();
        assertEquals(3, ((JSONObject) db("AppUser/emp1/Employees")).length()); // no second record
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        runner.settle();
        View tab = tab(main, 2);
        // Shift s1 shows as "General", "9:00 AM" and "18:00 PM".
        assertEquals("General 9:00 AM 18:00 PM", text(tab, R.id.shiftName) + " " + text(tab, R.id.shiftFrom) + " " + text(tab, R.id.shiftTo));

        // Without a location permission and fix, punching in is refused with the GPS toast.
        click(runner, tab.findViewById(R.id.punchIn));
        assertEquals("Location not Available. Check your GPS and Mobile Data Settings", ShadowToast.getTextOfLatestToast());
        // The permission is granted, GPS enabled and a fix simulated. Refresh then shows "Unknown
        // Location" for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
        click(runner, tab.findViewById(R.id.refreshLocation));
        assertEquals("Unknown Location", text(tab, R.id.address));

        // With a fix, punching in asks for confirmation, and OK writes today's record.
        click(runner, tab.findViewById(R.id.punchIn));
        assertTrue(runner.screenTexts().contains("Continue to Punch In"));
        button(runner, OK);
        Date now = new Date();
        // The day path is month then "D" plus the day without a leading zero, for example
        // "202401/D5".
        String day = "AppUser/emp1/Employees/e9/Attendance/" + new SimpleDateFormat("yyyyMM/'D'd").format(now);
        JSONObject record = (JSONObject) db(day);
        assertEquals("P", record.get("status"));
        assertEquals("Employee", record.get("markedBy"));
        assertTrue(record.has("punchInTime") && record.has("arrival"));
        assertTrue(text(tab, R.id.punchInText).startsWith("In Time : "));

        // A lunch break is started, and punch out is refused while it lasts.
        click(runner, tab.findViewById(R.id.onLunchBreak));
        button(runner, OK);
        click(runner, tab.findViewById(R.id.punchOut));
        assertEquals("Please complete Lunch Break before Punch Out", ShadowToast.getTextOfLatestToast());
        // In turn: lunch is ended, tea is started and ended, and the employee punches out, each
        // step confirmed with OK.
        for (int id : new int[]{R.id.onLunchBreak, R.id.onTeaBreak, R.id.onTeaBreak, R.id.punchOut}) {
            click(runner, tab.findViewById(id));
            button(runner, OK);
        }
        record = (JSONObject) db(day);
        for (String key : new String[]{"lunchStartTime", "lunchEndTime", "teaStartTime", "teaEndTime", "punchOutTime", "departure"}) {
            assertTrue(key, record.has(key));
        }
        // The punch-out address stored is the same "Unknown Location" shown for the fix.
        assertEquals("Unknown Location", record.get("punchOutAddress"));
        assertTrue(text(tab, R.id.punchOutText).startsWith("Out Time : "));
    }

    @Test
    public void employerPunchGoesToTheDayItIsMadeOnAndTheScreenLetsGoOfWhatItHeld() throws Exception {
        // The default zone is saved, so the finally block can restore it for the other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // the screen opens on one day (UTC-11) and the punch comes on the next (UTC+14), as past midnight
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
            AppRunner runner = start("emp1", 50, "Profile/emp1/employeeId", "e9", "Profile/emp1/employerId", "emp1",
                    "AppUser/emp1/Employees/e9", map("name", "Owner", "status", "Active", "shiftId", "s1"));
            FragmentManager fm = ((FragmentActivity) runner.current()).getSupportFragmentManager();
            Fragment tab = fm.getFragments().get(2);
            // This is the day path as seen when the screen opened, in UTC-11.
            String opened = "AppUser/emp1/Employees/e9/Attendance/" + new SimpleDateFormat("yyyyMM/'D'd").format(new Date());

            // two refreshes before a fix: only the last one's callback waits, and the fix ends it
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager lm = (LocationManager) runner.current().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // The static sRegistrations map is read by reflection to count registered location
            // callbacks before the refreshes.
            Field registrations = FusedLocationProviderClient.class.getDeclaredField("sRegistrations");
            registrations.setAccessible(true);
            int callbacks = ((Map<?, ?>) registrations.get(null)).size();
            click(runner, tab.getView().findViewById(R.id.refreshLocation));
            click(runner, tab.getView().findViewById(R.id.refreshLocation));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(location);
            runner.settle();
            // After two refreshes and one fix, the count is back to its starting size, so no
            // request is left registered.
            assertEquals(callbacks, ((Map<?, ?>) registrations.get(null)).size());

            // In UTC+14 the current time falls on the next calendar day.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            click(runner, tab.getView().findViewById(R.id.punchIn));
            button(runner, OK);
            // The punch lands under the new day's path, and the day path from opening stays empty.
            assertNull(db(opened));
            assertTrue(((JSONObject) db("AppUser/emp1/Employees/e9/Attendance/"
                    + new SimpleDateFormat("yyyyMM/'D'd").format(new Date()))).has("punchInTime"));

            // its view made again (as by a pager): one listener
            fm.beginTransaction().detach(tab).commitNow();
            // Detaching then attaching destroys and recreates the fragment's view.
            fm.beginTransaction().attach(tab).commitNow();
            runner.settle();
            // A count of 1 shows the old view's listener was let go.
            assertEquals(1, AttendanceReportsTest.listeners(EmployerPunchInOutFragment.class));
        } finally {
            // The zone is restored even when an assertion above fails.
            TimeZone.setDefault(zone);
        }
    }
}
