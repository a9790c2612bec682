/*
 * Drives the employee's main screen under Robolectric against a seeded backend: tabs and menu
 * screens, the supervisor's tab and the refusal to punch without location permission, punch in and
 * out with a selfie and shift status, breaks, location sharing, the tracker service and the live
 * map. setUp resets the backend and loads the sample data; tests that need more call seed again
 * with path and JSON pairs, which rebuilds the whole data set from the file. Time checks set the
 * server clock to 09:20 UTC through ReplacementServers, and tearDown clears that offset and zone
 * so later tests see the real clock.
 */
package com.taltetro.am4aib.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.EmployeeMainActivity2;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.employee.*;
import com.taltetro.am4aib.pojo.Shift;
import com.taltetro.am4aib.services.EmployeeTrackerService;
import com.vansuita.pickimage.dialog.PickImageDialog;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.util.*;

import stubserver.ReplacementServers;

/** The employee's main screen; punch in/out, breaks, sharing the location, the location service. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeAppTest {

    /**
     * Its root is used directly as the storage folder, so selfie files are looked up relative to
     * tmp.getRoot().
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    AppRunner runner = new AppRunner();
    /**
     * Kept for reaching the shadows of started services and system services.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before freshBackend and cleared in tearDown.
        System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, tmp.getRoot().getPath());
        AppRunner.freshBackend();
        // With no pairs this loads the sample data unchanged.
        seed();
    }

    @After
    public void tearDown() {
        // ReplacementServers settings are static; without resetting them the 09:20 clock would
        // carry into other tests.
        ReplacementServers.setClockOffset(null);
        ReplacementServers.setZone(null);
        System.clearProperty(FirebaseStorage.STORAGE_DIR_PROPERTY);
    }

    /** The sample data plus, in pairs, a path and the JSON to put there. */
    static void seed(String... pathsAndJson) throws Exception {
        // Reads the file again on every call, so the pairs given to an earlier call are lost when
        // seed is called again.
        JsonObject root = JsonParser.parseReader(new FileReader("src/test/resources/sample.json")).getAsJsonObject();
        for (int i = 0; i < pathsAndJson.length; i += 2) {
            JsonObject node = root;
            String[] keys = pathsAndJson[i].split("/");
            // Creates any missing intermediate objects; an intermediate key that already holds a
            // non-object makes getAsJsonObject throw.
            for (int k = 0; k < keys.length - 1; k++) {
                if (!node.has(keys[k])) {
                    node.add(keys[k], new JsonObject());
                }
                node = node.getAsJsonObject(keys[k]);
            }
            // The last key is replaced outright; Gson's parseString is lenient, so callers can
            // write single quotes and unquoted keys.
            node.add(keys[keys.length - 1], JsonParser.parseString(pathsAndJson[i + 1]));
        }
        // The edited tree replaces the whole database.
        FirebaseDatabase.seedFromJson(root.toString());
    }

    static Activity startAsAsha(AppRunner runner) {
        // Granted before start, so the main screen finds location, camera and storage allowed;
        // supervisorGetsToolsAndMissingPermissionsAreReported starts without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FirebaseAuth.setSignInAccount("u1", "asha@example.com", "Asha");
        Activity a = runner.start();
        // The message prints the activity reached if it is not the employee's main screen.
        assertTrue(String.valueOf(a), a instanceof EmployeeMainActivity2);
        return a;
    }

    static List<String> tabTitles(Activity a) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        List<String> titles = new ArrayList<>();
        // Titles come from the pager's adapter, so the list follows page order.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    /**
     * Collects texts depth-first in layout order, a parent's text before its children's.
     */
    static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The database node at the path, or null. */
    static JSONObject json(String path) throws Exception {
        // Walks the exported database by path segment; a missing segment or a non-object value
        // gives null.
        JSONObject node = new JSONObject(FirebaseDatabase.toJson());
        for (String key : path.split("/")) {
            node = node == null ? null : node.optJSONObject(key);
        }
        return node;
    }

    static void tap(AppRunner runner, View root, int id) {
        root.findViewById(id).performClick();
        // Settles after every click so the click's effects are in place before the next step.
        runner.settle();
    }

    /** Answers the latest alert dialog with its positive button. */
    static void confirm(AppRunner runner) {
        // Settles first so a dialog opened by the previous step is the latest one.
        runner.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The screens use both the AppCompat and the framework AlertDialog; either one is answered
        // with its positive button.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        runner.settle();
    }

    /** A photo taken in the picker on screen. */
    static void pickPhoto(AppRunner runner) {
        runner.settle();
        // Stops the test if no picker is showing; otherwise a blank 40 by 30 bitmap is handed over
        // as the photo.
        assertTrue("picker shown", PickImageDialog.pickShown(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        runner.settle();
    }

    /** The device's position, handed on by the fused location stand-in. */
    void setDeviceLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // The provider is enabled first so the simulated fix reaches the app's listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
        // Settles so listeners process the new position before the caller reads the screen or the
        // database.
        runner.settle();
    }

    /** The server clock (UTC) set to today's 09:20: the shift (09:00-18:00) has begun. */
    static long serverAtNineTwenty() {
        // Today's date in UTC at 09:20; seconds and milliseconds keep their current values.
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 20);
        ReplacementServers.setZone("UTC");
        // The offset is target minus now: at 14:00 UTC it is about minus 4 hours 40 minutes, so
        // the server reads 09:20.
        ReplacementServers.setClockOffset(at.getTimeInMillis() - System.currentTimeMillis());
        return at.getTimeInMillis();
    }

    static String attendancePath(long serverTime) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(serverTime);
        // Employee e1's attendance for the day: year and two-digit month, then "D" and the day
        // without padding, so the 5th gives D5.
        return String.format("AppUser/emp1/Employees/e1/Attendance/%tY%<tm/D%d", c, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void mainScreenShowsTabsAndMenuScreens() throws Exception {
        Activity a = startAsAsha(runner);
        // A regular employee sees these ten tabs, in this order.
        assertEquals("[Attendance, Notifications, Monthly Report, Leaves, Claims, Trips, Orders, Products, Targets, Profile]",
                tabTitles(a).toString());
        // the advances follow the data while shown and let go of it once closed
        ActivityController<EmployeeAdvancePaymentActivity> advances = Robolectric.buildActivity(EmployeeAdvancePaymentActivity.class).setup();
        runner.settle();
        // The advances screen holds one listener while open and none after destroy.
        assertEquals(1, AttendanceReportsTest.listeners(EmployeeAdvancePaymentActivity.class));
        advances.pause().stop().destroy();
        assertEquals(0, AttendanceReportsTest.listeners(EmployeeAdvancePaymentActivity.class));
        // Parallel arrays: each menu item and the screen it must open.
        int[] items = {R.id.action_id_card, R.id.action_holidays, R.id.action_advances, R.id.action_profile};
        Class<?>[] screens = {ActivityEmpId.class, EmpHolidayListActivity.class, EmployeeAdvancePaymentActivity.class,
                EmployeeDetailActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            assertEquals(screens[i], runner.settle().getClass());
            // Each opened screen is finished so the next click starts from the main screen.
            runner.current().finish();
            runner.settle();
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so starting tracking goes ahead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(a).clickMenuItem(R.id.action_start_tracking);
        // Tracking stays on the main screen and starts the tracker service.
        assertSame(a, runner.settle());
        assertEquals(EmployeeTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void supervisorGetsToolsAndMissingPermissionsAreReported() {
        // Signed in without startAsAsha, so no permissions are granted.
        FirebaseAuth.setSignInAccount("u2", "ravi@example.com", "Ravi");
        Activity a = runner.start();
        assertTrue(tabTitles(a).contains("Supervisor"));
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast names the missing fine location permission.
        assertTrue(toast, toast.startsWith("Permission Denied") && toast.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // no location permission, so no location: the punch is refused
        a.findViewById(R.id.punchIn).performClick();
        assertEquals("Location not Available. Check your GPS and Mobile Data Settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void punchInAndOutWithSelfieLocationAndShift() throws Exception {
        long nineTwenty = serverAtNineTwenty();
        // several units, the first one the employee's own; their ids hold '_'
        seed("AppUser/emp1/Employees/e1/businessUnitId", "'-Nb_1_@@@_-Nb_2'", "BusinessUnits/emp1", "{'-Nb_1':{uid:'-Nb_1',"
                + "buName:'Head Office',lat:12.9716,lng:77.5946},'-Nb_2':{uid:'-Nb_2',buName:'Depot',lat:13.0,lng:77.6}}");
        Activity a = startAsAsha(runner);
        setDeviceLocation(12.9761, 77.5946); // about 500 m north of Head Office
        String distance = text(a.getWindow().getDecorView(), R.id.latLong);
        // Three digits, optionally with decimals, then the unit name; the device is placed so the
        // distance stays in that range.
        assertTrue(distance, distance.matches("\\d{3}(\\.\\d+)? Meters +from Head Office"));

        tap(runner, a.getWindow().getDecorView(), R.id.punchIn);
        pickPhoto(runner);
        String day = attendancePath(nineTwenty);
        JSONObject record = json(day);
        // 09:20 is after the shift start, so the record is present and late, at the nearer unit,
        // marked by the employee.
        assertEquals("P Late Punch In Head Office Employee", record.getString("status") + " " + record.getString("arrival")
                + " " + record.getString("buName") + " " + record.getString("markedBy"));
        // Allows two minutes between the server time set and the stored time.
        assertEquals(nineTwenty, Long.parseLong(record.getString("punchInTime")), 120000);
        // Selfies are stored by UTC date; the punch-in photo is u1.jpg and the punch-out photo
        // u1_1.jpg.
        String folder = String.format("selfieImages/%tY%<tm%<td/", Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        assertTrue(new File(tmp.getRoot(), folder + "u1.jpg").isFile());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EmployeeTrackerService.class.getName(), service.getComponent().getClassName());
        // The tracker gets the employee's shift id s1.
        assertEquals("s1", service.getStringExtra("shiftId"));
        assertTrue(text(a.getWindow().getDecorView(), R.id.punchInText).contains("(Late Punch In)"));
        tap(runner, a.getWindow().getDecorView(), R.id.punchIn); // already in: no camera
        assertFalse(PickImageDialog.cancelShown());

        // Drains earlier stop events so the next one read is the punch out's.
        while (shadowOf(app).getNextStoppedService() != null) {
            // the stops from before the punch in
        }
        tap(runner, a.getWindow().getDecorView(), R.id.punchOut);
        pickPhoto(runner);
        record = json(day);
        // 09:20 is before the shift's end, so the departure is early.
        assertEquals("Early Punch Out", record.getString("departure"));
        assertTrue(record.has("punchOutTime"));
        assertTrue(new File(tmp.getRoot(), folder + "u1_1.jpg").isFile());
        // Punching out stops the tracker.
        assertEquals(EmployeeTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void breaksShareLocationAndTrackerRecordsTheTrack() throws Exception {
        // Punched in a minute before the server's 09:20.
        long punchIn = serverAtNineTwenty() - 60000;
        String day = attendancePath(punchIn);
        // An attendance record already open for today, so the breaks and punch out are allowed.
        seed(day, "{status:'P',punchInTime:'" + punchIn + "'}");
        // the shift cached on the device (looked up by the employee's shift id) is used
        Shift cached = new Shift();
        cached.setUid("s1");
        cached.setShiftName("Cached Shift");
        DBUtil.saveShift(cached);
        // s1 is removed from the database, so "Cached Shift" can only come from the device cache.
        FirebaseDatabase.getInstance().getReference("Shifts/emp1/s1").setValue(null);
        Activity main = startAsAsha(runner);
        View a = main.getWindow().getDecorView();
        // The message lists the screen's texts if the shift name is missing.
        assertTrue(runner.screenTexts().toString(), runner.screenTexts().contains("Cached Shift"));
        setDeviceLocation(12.9716, 77.5946);

        tap(runner, a, R.id.onLunchBreak);
        confirm(runner);
        assertTrue(json(day).has("lunchStartTime"));
        a.findViewById(R.id.punchOut).performClick();
        // Punch out is refused while the lunch break is open.
        assertEquals("Please complete Lunch Break before Punch Out", ShadowToast.getTextOfLatestToast());
        tap(runner, a, R.id.onLunchBreak);
        confirm(runner);
        tap(runner, a, R.id.onTeaBreak);
        confirm(runner);
        // Ending lunch and starting tea each store their times.
        assertTrue(json(day).has("lunchEndTime") && json(day).has("teaStartTime"));

        tap(runner, a, R.id.locationSender);
        confirm(runner);
        // Feed entries are keyed by today's date in the default zone; the shared entry is the
        // first child.
        JSONObject feed = json(String.format("EmployeeFeed/emp1/%tY%<tm%<td", Calendar.getInstance()));
        JSONObject shared = feed.getJSONObject(feed.keys().next());
        assertEquals("Location", shared.getString("type"));
        assertTrue(shared.getString("feedText").startsWith("Asha Rao shared Location"));

        // the location service the punch screen started records the track, with the shared location
        Robolectric.buildService(EmployeeTrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        setDeviceLocation(12.98, 77.60);
        // A new fix is written to both locations.
        assertEquals(12.98, json("EmpLocation/u1").getDouble("latitude"), 1e-9);
        assertEquals(77.60, json("AppUser/u1/EmpLocation").getDouble("longitude"), 1e-9);
        JSONObject track = json(String.format("EmployeeTracks/u1/%tY%<tm%<td", punchIn));
        int marked = 0;
        for (Iterator<String> it = track.keys(); it.hasNext(); ) {
            marked += track.getJSONObject(it.next()).optBoolean("markedLocation") ? 1 : 0;
        }
        // Exactly one track point is marked as the shared location; the track holds at least two
        // points.
        assertEquals(1, marked);
        assertTrue(track.length() >= 2);
        // and the live map shows where the employee is
        shadowOf(main).clickMenuItem(R.id.action_my_location);
        FragmentActivity map = (FragmentActivity) runner.settle();
        // The map marker shows the latest position.
        Marker marker = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0);
        assertEquals(12.98, marker.getPosition().latitude, 1e-9);
        // the closed map no longer follows the location
        map.finish();
        // Destroyed explicitly so its listeners are removed before the change below.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(map);
        runner.settle();
        FirebaseDatabase.getInstance().getReference("AppUser/u1/EmpLocation/latitude").setValue(13.5);
        runner.settle();
        // The marker keeps the old latitude after the database changes.
        assertEquals(12.98, marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void profileWithNoEmployeeRecordOpens() {
        Activity a = startAsAsha(runner);
        // The employee record is removed after start, before the profile opens.
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Employees/e1").setValue(null);
        runner.settle();
        shadowOf(a).clickMenuItem(R.id.action_profile);
        assertEquals(EmployeeDetailActivity.class, runner.settle().getClass());
    }

    @Test
    public void mapWithNoSignedInUserOpensEmpty() {
        // With no one signed in, the map screen still opens.
        assertTrue(runner.launch(new Intent(app, EmpTracking.class)) instanceof EmpTracking);
    }
}
