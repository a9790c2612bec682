/*
 * Robolectric tests that drive the employer's screens through their views: daily targets (create,
 * update, close with a proof image, move to another day), employee locations on a map, and the day
 * track opened from the attendance report. Each test seeds data with start, acts on views, then
 * checks toasts, records read back with db, mail found through ReplacementServers and map markers
 * or polylines. Each test makes its own AppRunner and calls settle() after every action before
 * asserting; where settle() is cast to an activity, that activity is used as the screen the action
 * opened. Several tests also write new data after a screen or fragment has gone, and assert that
 * the old views did not change.
 */
package com.taltetro.am4aib.jobs;

import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.db;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.lats;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.list;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.map;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.row;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.set;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.start;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.tap;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.text;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.tile;
import static com.taltetro.am4aib.jobs.WorkLeavesClaimsTripsTest.typeIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.storage.FirebaseStorage;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.DailyTargetsActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.util.DateUtil;
import com.vansuita.pickimage.dialog.PickImageDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stubserver.Mail;
import stubserver.ReplacementServers;

/** Daily targets and employee locations and day track, from the employer's main screen. */
@RunWith(RobolectricTestRunner.class)
public class WorkTargetsLocationsTest {

    /**
     * Calendar.add rolls over month and year ends, so an offset of 1 on the last day of a month
     * gives the first of the next. The DateUtil result is the day segment of each
     * "Targets/e1/<day>" and "EmployeeFeed/emp1/<day>" path.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return DateUtil.getYearMonthDay(c);
    }

    /**
     * A target record for employee e1 with status "Open", so it counts as an open target; the id
     * goes into the record as well as into the path key.
     */
    static Map<String, Object> target(String id, String desc) {
        return map("id", id, "employeeId", "e1", "desc", desc, "status", "Open", "phoneNumber", "9800000009",
                "createdOn", System.currentTimeMillis(), "createdByUser", "Employer");
    }

    /**
     * Reads R.id.name from each adapter position in order. findViewHolderForAdapterPosition gives
     * null for a position that is not laid out, so every row must be bound when this runs.
     */
    static List<String> names(Activity a, int listId) {
        RecyclerView rv = list(a, listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(rv.findViewHolderForAdapterPosition(i).itemView, R.id.name));
        }
        return out;
    }

    static View rowNamed(Activity a, int listId, String name) {
        // indexOf gives -1 when the name is not listed, and that -1 is passed on to row, so
        // callers name only an employee they expect on the list.
        return row(a, listId, names(a, listId).indexOf(name));
    }

    static Activity menu(AppRunner runner, Activity main, int id) {
        // The click goes through the main activity's shadow menu; the screen returned is whatever
        // settle() gives once the item has been handled.
        shadowOf(main).clickMenuItem(id);
        return runner.settle();
    }

    /** Daily Targets from the menu, then Asha's targets. */
    static DailyTargetsActivity ashasTargets(AppRunner runner, Activity main) {
        rowNamed(menu(runner, main, R.id.dailyTargets), R.id.listServants, "Asha Rao").performClick();
        return (DailyTargetsActivity) runner.settle();
    }

    /** Opens the first target of the day shown; returns its UpdateTargetDialog. */
    static Dialog openTarget(AppRunner runner, Activity targets) {
        // Always takes position 0, so in a test with several targets the day shown must hold only
        // the target that is wanted.
        row(targets, R.id.targetList, 0).performClick();
        runner.settle();
        // Valid only because settle() ran after the click; otherwise the latest dialog could be an
        // earlier one.
        return ShadowDialog.getLatestDialog();
    }

    /** Removes the screen's fragment, as when its view goes; returns that view. */
    static View dropFragment(Activity a) {
        // The cast requires a FragmentActivity, and the screen's fragment must be the first one
        // the manager lists.
        FragmentManager fm = ((FragmentActivity) a).getSupportFragmentManager();
        Fragment f = fm.getFragments().get(0);
        // The view is taken before removal so the test can later check that the detached view no
        // longer reacts to new data.
        View view = f.getView();
        // commitNow removes the fragment before this returns, so data written next reaches a
        // screen without it.
        fm.beginTransaction().remove(f).commitNow();
        return view;
    }

    static String mailTo(String address) {
        // Gives the first matching mail only; with no match it gives "", so a matches or contains
        // assertion fails instead of throwing.
        for (Mail mail : ReplacementServers.mails()) {
            if (mail.getRecipients().contains(address)) {
                return mail.getSubject() + ": " + mail.getHtml();
            }
        }
        return "";
    }

    static JSONObject onlyChild(JSONObject node) throws Exception {
        Iterator<String> keys = node.keys();
        // keys.next() throws when the node is empty, and the assertFalse then requires exactly one
        // key, so this returns the child only for a node with one child.
        JSONObject child = node.getJSONObject(keys.next());
        assertFalse(keys.hasNext());
        return child;
    }

    @Test
    public void targetIsAssignedWithItsMail() throws Exception {
        AppRunner runner = new AppRunner();
        Activity main = start(runner, "emp1", "Targets/e1/" + day(0) + "/T1", target("T1", "Visit Acme"));
        Activity list = menu(runner, main, R.id.dailyTargets);
        // The count is read from the employee list before Asha's targets are opened, and covers
        // only the seeded T1.
        assertEquals("Today's Targets : 1", text(rowNamed(list, R.id.listServants, "Asha Rao"), R.id.targetCount));
        DailyTargetsActivity targets = ashasTargets(runner, main);

        tile(runner, targets, R.id.addTargetOption);
        assertTrue(targets.getSupportFragmentManager().findFragmentByTag("CreateTarget") != null);
        tap(runner, R.id.createTarget);
        // The first tap is made with the description still empty, so it is refused.
        assertEquals("Enter Target Description", ShadowToast.getTextOfLatestToast());
        typeIn(R.id.targetDesc, "Collect payment");
        tap(runner, R.id.createTarget);

        assertEquals("Target Created Successfully.", ShadowToast.getTextOfLatestToast());
        // Two open targets: the seeded T1 and the one just created.
        assertEquals("2", text(targets, R.id.openTargets));
        JSONObject today = db("Targets/e1/" + day(0));
        // The created target's key is not known to the test, so T1 is removed from the copy to
        // leave the created one as the only child.
        today.remove("T1");
        JSONObject created = onlyChild(today);
        assertEquals("Collect payment", created.getString("desc"));
        for (String to : new String[]{"asha@example.com", "owner@example.com"}) {
            assertTrue(mailTo(to).matches("New Employee Target Created: (?s).*Target : Collect payment.*"));
        }
        // The employee-list screen's fragment is removed and the employees are then cleared;
        // noRecordFound staying GONE shows the removed view was not updated.
        View gone = dropFragment(list);
        set("AppUser/emp1/Employees", null);
        runner.settle();
        assertEquals(View.GONE, gone.findViewById(R.id.noRecordFound).getVisibility());
    }

    @Test
    public void targetIsUpdatedThenClosedWithProofLocationFeedAndMail() throws Exception {
        // Permission and a last known GPS fix are set up first so closing can record 12.9352,
        // 77.6245 as the closed location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9352);
        here.setLongitude(77.6245);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Storage writes into a fresh temporary folder, where the proof is then looked for as
        // targets/T1.jpg.
        File store = Files.createTempDirectory("t9store").toFile();
        System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, store.toString());
        String path = "Targets/e1/" + day(0) + "/T1";
        AppRunner runner = new AppRunner();
        // T2 is for tomorrow, so it is used at the end to try closing a future target.
        Activity main = start(runner, "emp1", path, target("T1", "Visit Acme"),
                "Targets/e1/" + day(1) + "/T2", target("T2", "Demo"));
        // The employer's own location is found on the Employee Locations screen.
        menu(runner, main, R.id.employeeLocations).finish();
        DailyTargetsActivity targets = ashasTargets(runner, main);

        openTarget(runner, targets);
        typeIn(R.id.comment, "Met the buyer");
        tap(runner, R.id.updateTarget);
        assertEquals("Target Updated Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Met the buyer", db(path).getString("comment"));

        // The dialog is opened again after the update, and the proof must be picked in this new
        // dialog before it is closed.
        Dialog update = openTarget(runner, targets);
        update.findViewById(R.id.proofAttachment).performClick();
        runner.settle();
        assertTrue(PickImageDialog.pickShown(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        update.findViewById(R.id.closeTarget).performClick();
        runner.settle();

        assertEquals("Target Closed Successfully.", ShadowToast.getTextOfLatestToast());
        JSONObject closed = db(path);
        assertEquals("Closed", closed.getString("status"));
        assertTrue(closed.getBoolean("proofAttached"));
        assertEquals(12.9352, closed.getJSONObject("closedLocation").getDouble("latitude"), 1e-9);
        assertTrue(new File(store, "targets/T1.jpg").length() > 0);
        assertEquals("Asha Rao closed Target \nVisit Acme\nLocation : 12.9352, 77.6245",
                onlyChild(db("EmployeeFeed/emp1/" + day(0))).getString("feedText"));
        assertTrue(mailTo("owner@example.com").matches("Employee Target Closed: (?s).*Closed Location : 12.9352, 77.6245.*"));
        assertEquals("1", text(targets, R.id.closedTargets));
        // After the filter is chosen, the list is empty because T1, the only target of today, is
        // now closed.
        targets.findViewById(R.id.openTargetsLayout).performClick();
        assertEquals(0, list(targets, R.id.targetList).getAdapter().getItemCount());

        // The next day holds only T2, so openTarget's position 0 is T2.
        tile(runner, targets, R.id.nextDay);
        openTarget(runner, targets);
        tap(runner, R.id.closeTarget); // no proof: asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle();
        assertEquals("Future Targets can not be closed", ShadowToast.getTextOfLatestToast());
        // The confirmation is accepted, yet T2 stays Open because a future day's target is
        // refused.
        assertEquals("Open", db("Targets/e1/" + day(1) + "/T2").getString("status"));
    }

    /** Picks a day in the dialog's date picker; returns the dialog. */
    static Dialog pickDate(AppRunner runner, Dialog update, int offset) {
        update.findViewById(R.id.targetDateContainer).performClick();
        runner.settle();
        // The picker is taken as the latest dialog, so the container click must have shown it
        // during settle().
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Calendar.MONTH is zero-based, as updateDate expects, so the values go over unchanged; an
        // offset of 0 picks today.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The date reaches the target dialog only through the positive button.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle();
        return update;
    }

    @Test
    public void targetIsMovedToAPickedDayWithFeedAndMail() throws Exception {
        String path = "Targets/e1/" + day(0) + "/T1";
        AppRunner runner = new AppRunner();
        DailyTargetsActivity targets = ashasTargets(runner, start(runner, "emp1", path, target("T1", "Visit Acme")));
        Dialog update = openTarget(runner, targets);
        update.findViewById(R.id.moveTarget).performClick();
        assertEquals("Please select new Target Date", ShadowToast.getTextOfLatestToast());
        // Picking today is refused as the same date, so no move happens before the offset of 2.
        pickDate(runner, update, 0).findViewById(R.id.moveTarget).performClick();
        assertEquals("New Date can not be same date", ShadowToast.getTextOfLatestToast());
        pickDate(runner, update, 2).findViewById(R.id.moveTarget).performClick();
        runner.settle();

        assertEquals("Moved", db(path).getString("status"));
        // The moved copy is the only target on the day two days ahead; it is open again and its
        // description carries "[Moved]".
        JSONObject copy = onlyChild(db("Targets/e1/" + day(2)));
        assertEquals("Visit Acme[Moved]", copy.getString("desc"));
        assertEquals("Open", copy.getString("status"));
        assertEquals("Target Moved", onlyChild(db("EmployeeFeed/emp1/" + day(0))).getString("type"));
        assertTrue(mailTo("asha@example.com").contains("Target : Visit Acme"));
        assertEquals("1", text(targets, R.id.movedTargets));

        // The moved copy's dialog starts without a picked date.
        targets.findViewById(R.id.nextDay).performClick();
        // The direct click plus tile make two steps forward, to the day that holds the copy.
        tile(runner, targets, R.id.nextDay);
        openTarget(runner, targets).findViewById(R.id.moveTarget).performClick();
        assertEquals("Please select new Target Date", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProofThatFailsToUploadIsNotRecordedAsAttached() throws Exception {
        File store = Files.createTempDirectory("t9store").toFile();
        // A plain file named targets sits where the proof's folder must go, so the upload fails.
        assertTrue(new File(store, "targets").createNewFile()); // the proof's folder cannot be made
        System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, store.toString());
        String path = "Targets/e1/" + day(0) + "/T1";
        AppRunner runner = new AppRunner();
        Dialog update = openTarget(runner, ashasTargets(runner, start(runner, "emp1", path, target("T1", "Visit Acme"))));
        update.findViewById(R.id.proofAttachment).performClick();
        runner.settle();
        assertTrue(PickImageDialog.pickShown(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        update.findViewById(R.id.closeTarget).performClick();
        runner.settle();
        assertEquals("Proof image could not be uploaded", ShadowToast.getTextOfLatestToast());
        // The close itself still goes through; only proofAttached is left false.
        assertEquals("Closed", db(path).getString("status"));
        assertFalse(db(path).getBoolean("proofAttached"));
    }

    @Test
    public void targetsFollowOnlyTheShownDayAndLetGoWhenTheScreenGoes() throws Exception {
        AppRunner runner = new AppRunner();
        start(runner, "emp1", "Targets/e1/" + day(0) + "/T1", target("T1", "Visit Acme"),
                "Targets/e1/" + day(1) + "/T2", target("T2", "Demo"));
        // The screen is built directly with employeeId e1 so its controller can later recreate it.
        ActivityController<DailyTargetsActivity> screen = Robolectric.buildActivity(DailyTargetsActivity.class,
                new Intent().putExtra("employeeId", "e1")).setup();
        DailyTargetsActivity targets = screen.get();
        // After moving to tomorrow, the count covers only T2.
        tile(runner, targets, R.id.nextDay);
        set("Targets/e1/" + day(0) + "/T3", target("T3", "Call back")); // the day left behind changes
        runner.settle();
        // Still 1 although T3 was added to today, so the screen no longer follows the day it left.
        assertEquals("1", text(targets, R.id.totalTargets));

        openTarget(runner, targets); // shown when the system recreates the screen
        screen.recreate();
        runner.settle();
        // No fragment tagged "dialog" comes back in the recreated screen.
        assertEquals(null, screen.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        set("Targets/e1/" + day(1) + "/T4", target("T4", "Quote")); // the closed screen's day changes
        runner.settle();
        // targets is the instance from before recreate; T4 added to its day leaves its count at 1,
        // so that closed screen stopped following the data.
        assertEquals("1", text(targets, R.id.totalTargets));
    }

    /**
     * Longitude and battery are fixed, so locations differ only by latitude; the lastKnownLocation
     * text is built from the latitude.
     */
    static Map<String, Object> fix(double lat, long time, boolean marked) {
        return map("latitude", lat, "longitude", 77.6, "lastKnownLocationTime", time, "batteryPercentage", 80.0,
                "lastKnownLocation", "near " + lat, "markedLocation", marked);
    }

    static GoogleMap mapOf(FragmentActivity a) {
        // The map fragment is looked for first in the activity itself, then inside the first
        // fragment's child manager.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.map);
        if (f == null) {
            f = a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.map);
        }
        return ((SupportMapFragment) f).getMap();
    }

    static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Cuts the title from " [Last Seen" or " at " to its end, so "Ravi Kumar [Last Seen 5
            // min]" becomes "Ravi Kumar" and names can be compared exactly.
            out.add(m.getTitle().replaceAll(" \\[Last Seen.*| at .*", ""));
        }
        return out;
    }

    @Test
    public void employeesLastLocationsAreFilteredByUnitAndOneIsFollowedLive() throws Exception {
        long now = System.currentTimeMillis();
        AppRunner runner = new AppRunner();
        // Employee e2 is given business unit bu2; u1's location is 10 minutes old and u2's 5
        // minutes.
        Activity main = start(runner, "emp1", "AppUser/emp1/Employees/e2/businessUnitId", "bu2",
                "EmpLocation/u1", fix(12.97, now - 600000, false), "EmpLocation/u2", fix(12.93, now - 300000, false));
        Activity screen = menu(runner, main, R.id.employeeLocations);
        tile(runner, screen, R.id.myLocation); // without the location permission
        assertEquals("Location Permission or GPS missing", ShadowToast.getTextOfLatestToast());
        // The toast is the only response; the latest dialog is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(names(screen, R.id.employeeList).containsAll(Arrays.asList("Asha Rao", "Ravi Kumar")));
        ((AdapterView<?>) screen.findViewById(R.id.buSpinner)).setSelection(1); // Depot: units sorted by name
        runner.settle();
        assertEquals(Arrays.asList("Ravi Kumar"), names(screen, R.id.employeeList));

        rowNamed(screen, R.id.employeeList, "Ravi Kumar").performClick();
        runner.settle();
        GoogleMap map = mapOf((FragmentActivity) screen);
        // The followed employee's marker is taken as the last one on the map.
        Marker ravi = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("Ravi Kumar", titles(map).get(map.getMarkers().size() - 1));
        assertEquals(12.93, ravi.getPosition().latitude, 1e-9);
        set("EmpLocation/u2", fix(12.95, now, false));
        runner.settle();
        // The same marker object moved to the new latitude, so it follows the live location.
        assertEquals(12.95, ravi.getPosition().latitude, 1e-9);

        tile(runner, screen, R.id.trackAll); // the listed (unit's) employees' last locations
        assertTrue(titles(map).contains("Ravi Kumar") && !titles(map).contains("Asha Rao"));
        // Showing every listed location sets zoom 5.
        assertEquals(5f, map.getCameraZoom(), 0f);
        rowNamed(screen, R.id.employeeList, "Ravi Kumar").performClick(); // followed again
        runner.settle();
        set("EmpLocation/u2", fix(12.96, now, false));
        runner.settle();
        // The marker is taken again after trackAll, because the one followed now is the last
        // marker added.
        Marker followed = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(12.96, followed.getPosition().latitude, 1e-9);
        dropFragment(screen);
        set("EmpLocation/u2", fix(12.97, now, false));
        runner.settle();
        // After the fragment is removed, the new 12.97 fix does not move the marker.
        assertEquals(12.96, followed.getPosition().latitude, 1e-9);
    }

    @Test
    public void dailyReportRowOpensTheDayTrackOrTheLiveLocation() throws Exception {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        // Attendance is keyed by year-month and "D" plus the day of the month without zero
        // padding, such as D5 on the fifth.
        String dayKey = "/Attendance/" + DateUtil.getYearMonth(c) + "/D" + c.get(Calendar.DAY_OF_MONTH);
        AppRunner runner = new AppRunner();
        // Asha punched in 8 hours ago and out 10 minutes ago; Ravi punched in an hour ago and has
        // not punched out. Her track points are seven, four and one hour old, and p2 is marked.
        Activity main = start(runner, "emp1",
                "AppUser/emp1/Employees/e1" + dayKey, map("status", "P", "punchInTime", "" + (now - 28800000),
                        "punchOutTime", "" + (now - 600000)),
                "AppUser/emp1/Employees/e2" + dayKey, map("status", "P", "punchInTime", "" + (now - 3600000)),
                "EmployeeTracks/u1/" + day(0), map("p1", fix(12.90, now - 25200000, false),
                        "p3", fix(12.99, now - 3600000, false), "p2", fix(12.95, now - 14400000, true)),
                "EmpLocation/u2", fix(12.93, now - 300000, false));
        Activity report = tile(runner, main, R.id.attendance);

        rowNamed(report, R.id.employeeList, "Asha Rao").performClick();
        FragmentActivity track = (FragmentActivity) runner.settle();
        // The seeded track records no distance, so the report shows zero.
        assertEquals("0.00 Kms", text(track, R.id.travelDistance)); // no distance is recorded for a day
        GoogleMap map = mapOf(track);
        // The points come out as 12.90, 12.95, 12.99; this is both their time order and the order
        // of their keys p1, p2, p3.
        assertEquals(Arrays.asList(12.90, 12.95, 12.99), lats(map.getPolylines().get(0).getPoints()));
        assertEquals(Arrays.asList("Marked Location", "Punch In Location : 80.0% Battery]",
                "Punch Out Location : 80.0% Battery]"), titles(map));
        track.finish();

        rowNamed(report, R.id.employeeList, "Ravi Kumar").performClick();
        track = (FragmentActivity) runner.settle();
        map = mapOf(track);
        // With no punch-out, Ravi's row opens his live location instead of a day track.
        assertEquals(Arrays.asList("Ravi Kumar"), titles(map));
        set("EmpLocation/u2", fix(12.95, now, false));
        runner.settle();
        // The marker at index 1 moved to the new fix, so this map also follows live updates.
        assertEquals(12.95, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        track.finish();

        tile(runner, report, R.id.previousDay);
        rowNamed(report, R.id.employeeList, "Ravi Kumar").performClick();
        runner.settle();
        // Ravi has no attendance on the previous day, and his row now gives this toast instead of
        // opening a map.
        assertEquals("Employee did not Punch Out", ShadowToast.getTextOfLatestToast());
    }
}
