/*
 * Robolectric tests that drive the employee's tabs and menu screens end to end. Each test seeds
 * the local backend through helpers imported from EmployeeAppTest, starts the app as the employee
 * with startAsAsha, then clicks views and checks the database JSON, files written under the
 * temporary folder, toasts and badge texts. Every test gets a fresh backend and points the storage
 * property at its own temporary folder, so uploads land where the assertions look for them. The
 * small helpers below find a tab's view, force a RecyclerView to lay out so its rows exist, and
 * reach dialogs by their fragment tag.
 */
package com.taltetro.am4aib.jobs;

import static com.taltetro.am4aib.jobs.EmployeeAppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.taltetro.am4aib.*;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.dialog.CreateTargetDialog;
import com.taltetro.am4aib.dialog.ViewBillDialog;
import com.taltetro.am4aib.employee.*;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.pojo.EmpFuelLocation;
import com.taltetro.am4aib.pojo.TripLog;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import cn.nekocode.badge.BadgeDrawable;
import stubserver.Mail;
import stubserver.ReplacementServers;

/** The employee's other tabs and the screens of the menu. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeJobsTest {

    /**
     * A new empty root per test; uploaded images and images seeded with storeImage both live here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds the activity under test; every interaction is followed by settle() before anything is
     * asserted.
     */
    AppRunner runner = new AppRunner();
    /**
     * One timestamp per test, used for every seeded timeStamp, createdOn or date, so seeded
     * records fall on the shown day.
     */
    final long now = System.currentTimeMillis();
    /**
     * Four-digit year, two-digit month and two-digit day with no separators, eight characters in
     * all; the same shape the day keys in the database paths use.
     */
    final String today = String.format("%tY%<tm%<td", Calendar.getInstance());
    /**
     * The first six characters, year and month, which key the Claims paths by month instead of by
     * day.
     */
    final String month = today.substring(0, 6);

    @Before
    public void setUp() {
        // Set before freshBackend so the storage replacement writes under this test's temporary
        // root; checks such as new File(tmp.getRoot(), "claims/...") depend on it.
        System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, tmp.getRoot().getPath());
        AppRunner.freshBackend();
    }

    @After
    public void tearDown() {
        // Cleared so the next test cannot write into a folder the rule has already deleted.
        System.clearProperty(FirebaseStorage.STORAGE_DIR_PROPERTY);
    }

    /**
     * The title must be one of tabTitles, because indexOf gives -1 otherwise. Switching without
     * smooth scroll and then settling lets the page's fragment create its view before it is
     * returned.
     */
    View tab(String title) {
        ViewPager pager = runner.current().findViewById(R.id.viewPager);
        int index = tabTitles(runner.current()).indexOf(title);
        pager.setCurrentItem(index, false);
        runner.settle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /**
     * Robolectric does not lay views out on its own, so the list gets an exact 1080 by 4000 pass
     * here; only rows that fit in that height get view holders, and a row past it would leave
     * findViewHolderForAdapterPosition null.
     */
    static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Walks the adapter positions in order and returns the first row whose texts include the
     * label, so a label shared by two rows finds the upper one.
     */
    static View row(View root, int id, String label) {
        RecyclerView list = list(root, id);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (textsOf(row).contains(label)) {
                return row;
            }
        }
        // Thrown when no row matches, so a missing item fails with the label instead of a null
        // pointer.
        throw new AssertionError("no row with " + label);
    }

    /**
     * The view's text must be a Spanned with at least one ImageSpan whose drawable is a
     * BadgeDrawable, or the cast or the index fails. The result is the trimmed first text, one
     * space, then the second text; a claims badge holding 500 therefore starts with "500 ".
     */
    static String badge(View root, int id) {
        Spanned s = (Spanned) ((TextView) root.findViewById(id)).getText();
        BadgeDrawable b = (BadgeDrawable) s.getSpans(0, s.length(), ImageSpan.class)[0].getDrawable();
        return b.getText1().trim() + " " + b.getText2();
    }

    /** The one child left after removing the given keys. */
    static JSONObject only(JSONObject parent, String... without) throws Exception {
        // Removes the keys from the caller's object itself, so the parent is changed after the
        // call.
        for (String key : without) {
            parent.remove(key);
        }
        // The message is the remaining JSON, which shows which extra children are present when the
        // count is not one.
        assertEquals(parent.toString(), 1, parent.length());
        // With one child left, the first key is that child; for Leaves/u1 holding l0 and a new
        // leave, removing l0 returns the new leave.
        return parent.getJSONObject(parent.keys().next());
    }

    /**
     * Writes a JPEG that is width pixels wide and 20 high at that path under the temporary root. A
     * test later reads the width back with shownWidth, so a distinct width such as 37 proves the
     * dialog showed this exact file.
     */
    void storeImage(String path, int width) throws Exception {
        File file = new File(tmp.getRoot(), path);
        // Creates folders such as claims/ that do not exist in a fresh temporary root.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static int shownWidth(View root, int id) {
        // Expects the ImageView to hold a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    DialogFragment dialog(String tag) {
        // Looks only in the current activity's support fragment manager and returns null when no
        // fragment has the tag.
        return (DialogFragment) ((FragmentActivity) runner.current()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    View dialogView(String tag) {
        // The dialog's window decor view, so child ids inside the dialog can be found or tapped.
        return dialog(tag).getDialog().getWindow().getDecorView();
    }

    void click(View view) {
        // Settling after the click lets listeners, database writes and fragment changes finish
        // before the caller asserts.
        view.performClick();
        runner.settle();
    }

    static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The form's button without an id ("Submit"). */
    void submit(Activity form) {
        // Clicks every touchable Button whose text is exactly "Submit"; if none is found nothing
        // is clicked, but the runner still settles.
        for (View v : form.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && "Submit".contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        runner.settle();
    }

    @Test
    public void notificationsShowTheDayAndPostAStatusWithPhoto() throws Exception {
        // The seed goes under EmployeeFeed/u1 while the post is expected under EmployeeFeed/emp1,
        // so the feed is read and written at different keys.
        seed("EmployeeFeed/u1/" + today + "/a1", "{id:'a1',type:'Announcement',feedText:'Office closed Friday',timeStamp:" + now + "}");
        startAsAsha(runner);
        View v = tab("Notifications");
        assertTrue(runner.screenTexts().contains("Office closed Friday"));
        // Starting the app also stores the business unit id in preferences and loads its record
        // for DBUtil to return.
        assertEquals("bu1", AMApp.readFromPreferences(runner.current(), "buId", ""));
        assertEquals("Head Office", DBUtil.getBuListById("bu1").get(0).getBuName());

        // The tap that follows settles, so the screen opened by this click is ready for it.
        v.findViewById(R.id.newAnnouncementActivity).performClick();
        tap(runner, v, R.id.attachImage);
        pickPhoto(runner);
        setText(v, R.id.statusText, "Reached the client");
        tap(runner, v, R.id.postButton);
        // No keys are removed: the day under emp1 must hold exactly the one new post.
        JSONObject post = only(json("EmployeeFeed/emp1/" + today));
        assertEquals("Status Update", post.getString("type"));
        // The feed text is the employee's name, a space, a newline, then the typed status.
        assertEquals("Asha Rao \nReached the client", post.getString("feedText"));
        // The download URL carries the object path with its slash encoded as %2F, and the image is
        // named by the post id.
        assertTrue(post.getString("feedUrl").contains("statusImages%2F" + post.getString("id") + ".jpg"));
        assertTrue(new File(tmp.getRoot(), "statusImages/" + post.getString("id") + ".jpg").isFile());
    }

    @Test
    public void anEarlierDaysChangeLeavesTheShownDayAlone() throws Exception {
        // Seeds nothing, so each list starts empty.
        seed();
        startAsAsha(runner);
        // Each pair holds a tab title and the path of its current day; Claims uses the month path,
        // and Targets is keyed by e1, not emp1.
        String[][] tabs = {{"Notifications", "EmployeeFeed/u1/" + today}, {"Trips", "TripLogs/emp1/" + today + "/u1"},
                {"Targets", "Targets/e1/" + today}, {"Claims", "Claims/emp1/" + month + "/u1"}};
        int[] lists = {R.id.listNotifications, R.id.tripList, R.id.targetList, R.id.listClaims};
        for (int i = 0; i < tabs.length; i++) {
            View v = tab(tabs[i][0]);
            // Claims steps back a month, the others a day, so the item written next belongs to a
            // period the tab no longer shows.
            click(v.findViewById(i == 3 ? R.id.previousMonth : R.id.previousDay));
            Map<String, Object> item = new HashMap<>();
            item.put("status", "Pending");
            item.put("timeStamp", now);
            // Writes item x9 to the current day or month after the tab has moved away from it.
            FirebaseDatabase.getInstance().getReference(tabs[i][1] + "/x9").setValue(item);
            runner.settle();
            // The tab title is the failure message; an item count of zero shows the tab no longer
            // listens to the period it left.
            assertEquals(tabs[i][0], 0, list(v, lists[i]).getAdapter().getItemCount());
        }
    }

    /** How many lasting database listeners the code of each class (its inner classes) holds. */
    static String listenersOf(Class<?>... owners) throws Exception {
        // One count per class, in argument order, read by AttendanceReportsTest.listeners.
        int[] counts = new int[owners.length];
        for (int i = 0; i < owners.length; i++) {
            counts[i] = AttendanceReportsTest.listeners(owners[i]);
        }
        // Formatted as "[a, b, ...]" so one string compares all counts at once.
        return Arrays.toString(counts);
    }

    @Test
    public void tabsKeepOneListenerWhileShownAndNoneOnceTheirViewsGo() throws Exception {
        seed();
        startAsAsha(runner);
        // Visits every other tab once, so each fragment has had a chance to attach listeners.
        for (String t : new String[] {"Monthly Report", "Leaves", "Claims", "Trips", "Targets", "Profile", "Attendance"}) {
            tab(t);
        }
        // Ends on Notifications and changes its day, so its count also shows the change of day
        // replaces the listener instead of adding one.
        click(tab("Notifications").findViewById(R.id.nextDay));
        // Expected: the punch-in, notification and monthly report classes keep one listener each;
        // leaves, claims, trips and targets keep none.
        assertEquals("[1, 1, 1, 0, 0, 0, 0]", listenersOf(EmployeePunchInOutFragment.class, EmployeeNotificationFragment.class,
                EmployeeMonthlyReportFragment.class, EmployeeLeaveListFragment.class, EmployeeClaimListFragment.class,
                EmployeeTripLogFragment.class, EmployeeDailyTargetFragment.class));
    }

    @Test
    public void aRecreatedScreenClosesTheDialogsItCannotRebuild() throws Exception {
        seed();
        FragmentActivity a = (FragmentActivity) startAsAsha(runner);
        Claim claim = new Claim();
        claim.setId("c1");
        // A null second argument is passed to the bill dialog.
        ViewBillDialog.newInstance(claim, null).show(a.getSupportFragmentManager(), "bill");
        TripLog trip = new TripLog();
        trip.setStatus("Not Started");
        // A trip that has not started, shown through the static helper with a null third argument.
        EmployeeTripLogFragment.showAdapterDialog(trip, a, null);
        runner.settle();
        a.recreate();
        runner.settle();
    }

    @Test
    public void monthlyReportCountsTheShownMonth() throws Exception {
        // Seven days with seven different status codes; the other days of the month have no
        // record.
        seed("AppUser/emp1/Employees/e1/Attendance/" + month, "{D1:{status:'P'},D2:{status:'A'},D3:{status:'L'},"
                + "D4:{status:'H'},D5:{status:'WO'},D6:{status:'HO'},D7:{status:'WP'}}");
        startAsAsha(runner);
        View v = tab("Monthly Report");
        // Days in the current month, which the total and the unmarked count depend on.
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        int[] ids = {R.id.totalDays, R.id.presentDays, R.id.absentDays, R.id.leaveDays, R.id.weekOffDays,
                R.id.holidayDays, R.id.unMarkedDays};
        StringBuilder counts = new StringBuilder();
        for (int id : ids) {
            counts.append(text(v, id)).append(' ');
        }
        // Seven marked days leave days minus seven unmarked. Present 2.5 and leave 1.5 hold if H
        // counts half present and half leave and WP counts as present: P 1, WP 1 and H 0.5 make
        // 2.5, L 1 and H 0.5 make 1.5.
        assertEquals(days + ".0 2.5 1.0 1.5 1.0 1.0 " + (days - 7) + ".0 ", counts.toString());
        ((MaterialCalendarView) v.findViewById(R.id.calendarView)).goToPrevious();
        runner.settle();
        // A month with no records shows "0" as the present count, with no decimal part.
        assertEquals("0", text(v, R.id.presentDays));
        // With no marked days, every day of the month counts as unmarked.
        assertEquals(text(v, R.id.totalDays), text(v, R.id.unMarkedDays));
    }

    @Test
    public void leavesAreListedAndApplied() throws Exception {
        // An approved leave seeded so the form's new leave can be told apart by only.
        seed("Leaves/u1/l0", "{id:'l0',type:'L',status:'Approved',comment:'Wedding',leaveDate:" + now + ",appliedDate:" + now + "}");
        startAsAsha(runner);
        View v = tab("Leaves");
        assertTrue(runner.screenTexts().contains("Wedding"));
        v.findViewById(R.id.newAnnouncementActivity).performClick();
        Activity form = runner.settle();
        submit(form);
        // Without a date the form refuses to submit; the toast text is compared exactly as the app
        // spells it.
        assertEquals("Select Leve Date", ShadowToast.getTextOfLatestToast());
        tap(runner, form.getWindow().getDecorView(), R.id.leaveDateContainer);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        ((ApplyLeaveActivity.DatePickerFragment) dialog("datePicker")).onDateSet(null, tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // Half day makes the stored type H instead of L.
        form.findViewById(R.id.halfDay).performClick();
        setText(form.getWindow().getDecorView(), R.id.comment, "Doctor");
        submit(form);
        assertTrue(form.isFinishing());
        // The new leave sits beside l0 under Leaves/u1 with the business unit id, and a copy with
        // the comment sits under Leaves/emp1 with the same id.
        JSONObject leave = only(json("Leaves/u1"), "l0");
        assertEquals("H Pending bu1", leave.getString("type") + " " + leave.getString("status") + " "
                + leave.getString("businessUnitId"));
        // Only the day of month is compared, so the time of day stored in leaveDate does not
        // matter.
        assertEquals(String.format("%td", tomorrow), String.format("%td", leave.getLong("leaveDate")));
        assertEquals("Doctor", json("Leaves/emp1/" + leave.getString("id")).getString("comment"));
        // The list shows the seeded leave and the new one without being reopened.
        assertEquals(2, list(v, R.id.listLeave).getAdapter().getItemCount());
        // the next leave starts with no date
        v.findViewById(R.id.newAnnouncementActivity).performClick();
        submit(runner.settle());
        assertEquals("Select Leve Date", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void claimsTotalsNewClaimWithBillViewBillAndAction() throws Exception {
        // Claims are grouped by the month they are made in; the new claims land here although
        // their expense dates are fixed values.
        String claims = "Claims/emp1/" + month + "/u1";
        seed(claims + "/c1", "{id:'c1',type:'Food',amount:500,status:'Approved',billAttached:true,expenseDate:" + now
                + ",claimDate:" + now + ",employeeAppUserId:'u1'}");
        // The seeded claim's bill: 37 pixels wide, checked back in the view-bill dialog.
        storeImage("claims/c1.jpg", 37);
        startAsAsha(runner);
        View v = tab("Claims");
        assertTrue(badge(v, R.id.approved), badge(v, R.id.approved).matches("500 .* 1"));
        tap(runner, row(v, R.id.listClaims, "Food"), R.id.viewBill);
        assertEquals(37, shownWidth(dialogView("dialog"), R.id.billAttachment));
        dialog("dialog").dismiss();

        v.findViewById(R.id.newClaim).performClick();
        Activity form = runner.settle();
        submit(form);
        assertEquals("Select Claim Type", ShadowToast.getTextOfLatestToast());
        ((Spinner) form.findViewById(R.id.claimTypeSpinner)).setSelection(1);
        tap(runner, form.getWindow().getDecorView(), R.id.expenseDateContainer);
        ((NewClaimActivity.DatePickerFragment) dialog("datePicker")).onDateSet(null, 2024, 2, 5);
        setText(form.getWindow().getDecorView(), R.id.claimAmout, "250");
        tap(runner, form.getWindow().getDecorView(), R.id.billAttachment);
        pickPhoto(runner);
        submit(form);
        confirm(runner);
        // The claim is stored under the current month's path, not under its expense date's month.
        JSONObject claim = only(json(claims), "c1");
        assertEquals("Travel 250.0 Pending true", claim.getString("type") + " " + claim.getDouble("amount") + " "
                + claim.getString("status") + " " + claim.getBoolean("billAttached"));
        assertTrue(new File(tmp.getRoot(), "claims/" + claim.getString("id") + ".jpg").isFile());
        // The pending badge updates with the new amount without reopening the tab.
        assertTrue(badge(v, R.id.pending), badge(v, R.id.pending).startsWith("250 "));

        // the action dialog writes where the claim lives
        Claim c1 = new Claim();
        c1.setId("c1");
        // The user id and a claim date of now select the u1 and current-month parts of the path
        // the dialog writes to.
        c1.setEmployeeAppUserId("u1");
        c1.setClaimDate(now);
        EmployeeClaimListFragment.showDialog(c1, (FragmentActivity) runner.current());
        runner.settle();
        setText(dialogView("dialog"), R.id.comment, "No receipt");
        tap(runner, dialogView("dialog"), R.id.rejectClaim);
        assertEquals("Rejected No receipt", json(claims + "/c1").getString("status") + " "
                + json(claims + "/c1").getString("employerComment"));

        v.findViewById(R.id.newClaim).performClick();
        form = runner.settle();
        ((Spinner) form.findViewById(R.id.claimTypeSpinner)).setSelection(1);
        submit(form);
        assertEquals("Select Claim Date", ShadowToast.getTextOfLatestToast()); // the next claim starts with no date
        tap(runner, form.getWindow().getDecorView(), R.id.expenseDateContainer);
        ((NewClaimActivity.DatePickerFragment) dialog("datePicker")).onDateSet(null, 2024, 2, 6);
        // An eleven-digit amount is refused with the same toast as a missing one.
        setText(form.getWindow().getDecorView(), R.id.claimAmout, "99999999999");
        submit(form);
        assertEquals("Enter Claim Amount", ShadowToast.getTextOfLatestToast());
        // a bill that cannot be stored: the claim says it has none, and the user is told
        setText(form.getWindow().getDecorView(), R.id.claimAmout, "80");
        tap(runner, form.getWindow().getDecorView(), R.id.billAttachment);
        pickPhoto(runner);
        // Removes the claims folder and puts a plain file at its path, so no bill can be written
        // as claims/<id>.jpg.
        for (File f : new File(tmp.getRoot(), "claims").listFiles()) {
            f.delete();
        }
        new File(tmp.getRoot(), "claims").delete();
        new File(tmp.getRoot(), "claims").createNewFile();
        submit(form);
        confirm(runner);
        // Removes c1 and the earlier new claim, leaving the third.
        claim = only(json(claims), "c1", claim.getString("id"));
        assertEquals("80.0 false", claim.getDouble("amount") + " " + claim.getBoolean("billAttached"));
        assertEquals("Bill upload failed. Claim submitted without Bill", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tripIsCreatedStartedStoppedClaimedAndAnotherRemoved() throws Exception {
        // Trips are kept per day and per user; the seeded t8 lives under yesterday's key.
        String trips = "TripLogs/emp1/" + today + "/u1";
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        String begunYesterday = String.format("TripLogs/emp1/%tY%<tm%<td/u1/t8", day);
        // Also seeds a fuel rate of 10 per km, stored as a string.
        seed(trips + "/t0", "{tripId:'t0',appUserId:'u1',type:'Two Wheeler',purpose:'Old errand',status:'Not Started',createdOn:"
                + (now - 1000) + "}", "AppUser/emp1/Employees/e1/Finance/fuelExpensePerKmAmount", "'10'", begunYesterday,
                "{tripId:'t8',appUserId:'u1',type:'Two Wheeler',status:'In Progress',startTime:" + day.getTimeInMillis()
                + ",createdOn:" + day.getTimeInMillis() + "}");
        startAsAsha(runner);
        View v = tab("Trips");
        v.findViewById(R.id.addTrip).performClick();
        Activity form = runner.settle();
        ((Spinner) form.findViewById(R.id.tripTypeSpinner)).setSelection(2);
        setText(form.getWindow().getDecorView(), R.id.tripPurpose, "Visit depot");
        submit(form);
        confirm(runner);
        // t8 is under yesterday's path, so only t0 needs removing.
        JSONObject trip = only(json(trips), "t0");
        String id = trip.getString("tripId");
        assertEquals("Not Started", trip.getString("status"));

        click(row(v, R.id.tripList, "Visit depot"));
        tap(runner, dialogView("dialog"), R.id.startTrip);
        assertEquals("In Progress", json(trips + "/" + id).getString("status"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Starting a trip starts a service with action startTrip and the trip id as an extra.
        assertEquals("startTrip " + id, service.getAction() + " " + service.getStringExtra("tripId"));

        // two points the location service kept for the trip, about 1 km apart
        for (int i = 0; i < 2; i++) {
            EmpFuelLocation p = new EmpFuelLocation();
            p.setTripId(id);
            // 0.009 degrees of latitude is about 1.0 km, since one degree is about 111 km.
            p.setLatitude(12.9716 + 0.009 * i);
            p.setLongitude(77.5946);
            p.setTime(now + i);
            EmpFuelLocation.save(p);
        }
        tap(runner, v, R.id.stopTripButton);
        tap(runner, dialogView("dialog"), R.id.stopTrip);
        trip = json(trips + "/" + id);
        assertEquals("Complete", trip.getString("status"));
        double km = Double.parseDouble(trip.getString("distanceTravelled"));
        // The stopped trip's distance, taken from the two stored points, is 1.0 km within 0.01.
        assertEquals(1.0, km, 0.01);
        // The claim amount is distance times the rate of 10; the 0.06 tolerance allows for
        // rounding.
        assertEquals(km * 10, Double.parseDouble(trip.getString("claimAmount")), 0.06);
        // Both stored points are uploaded under TripLocations for the trip.
        assertEquals(2, json("TripLocations/" + id).length());
        // Counts today's two trips, t0 and the new one.
        assertEquals("2 Trips " + trip.getString("distanceTravelled") + " Kms", badge(v, R.id.totalTrips) + " "
                + badge(v, R.id.totalDistance));

        click(row(v, R.id.tripList, "Visit depot"));
        tap(runner, dialogView("dialog"), R.id.submitToClaim);
        assertEquals("Submitted in Claims", json(trips + "/" + id).getString("status"));
        // The trip's claim is the only claim this month.
        JSONObject claim = only(json("Claims/emp1/" + month + "/u1"));
        assertEquals("Fuel Claim : Four Wheeler", claim.getString("type"));
        assertEquals(km * 10, claim.getDouble("amount"), 0.06);

        click(row(v, R.id.tripList, "Old errand"));
        tap(runner, dialogView("dialog"), R.id.removeTrip);
        // Removing a trip deletes its node, so the JSON comes back null.
        assertNull(json(trips + "/t0"));

        // a trip begun yesterday is completed where it is stored
        click(v.findViewById(R.id.previousDay));
        tap(runner, v, R.id.stopTripButton);
        tap(runner, dialogView("dialog"), R.id.stopTrip);
        assertEquals("Complete", json(begunYesterday).getString("status"));
        // Stopping it writes its status to yesterday's path and adds nothing under today's.
        assertNull(json(trips + "/t8"));
    }

    @Test
    public void aTripThatCannotBeStoppedIsReportedAndKeepsItsPoints() throws Exception {
        String trip = "TripLogs/emp1/" + today + "/u1/t1";
        seed(trip, "{tripId:'t1',appUserId:'u1',type:'Two Wheeler',status:'In Progress',startTime:" + now + ",createdOn:" + now + "}",
                "AppUser/emp1/Employees/e1/Finance/fuelExpensePerKmAmount", "'.'");
        startAsAsha(runner);
        EmpFuelLocation p = new EmpFuelLocation();
        p.setTripId("t1");
        // One stored location point for t1.
        EmpFuelLocation.save(p);
        View v = tab("Trips");
        tap(runner, v, R.id.stopTripButton);
        tap(runner, dialogView("dialog"), R.id.stopTrip);
        assertEquals("Trip could not be stopped. Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals("In Progress", json(trip).getString("status"));
        // The failed stop keeps the trip's location point.
        assertEquals(1, EmpFuelLocation.count(EmpFuelLocation.class));
    }

    @Test
    public void ordersOfTheDayAndANewOrder() throws Exception {
        String orders = "Orders/emp1/" + today + "/u1";
        // A product of base price 100 with 18 percent GST inside the state and 12 percent across
        // states, and an earlier order of 50.
        seed("Products/emp1/p1", "{productId:'p1',productName:'Tea Pack',basePrice:100,intrastateGST:18,interstateGST:12,status:'Available'}",
                orders + "/o1", "{orderId:'o1',orderName:'Earlier',customerName:'Kiran',totalPrice:50,orderDate:" + now + "}");
        startAsAsha(runner);
        View v = tab("Orders");
        // Badge texts are joined with no space between them.
        assertTrue(badge(v, R.id.totalOrders) + badge(v, R.id.totalPrice), (badge(v, R.id.totalOrders) + badge(v, R.id.totalPrice)).startsWith("1 Orders50.00"));
        v.findViewById(R.id.newOrder).performClick();
        View form = runner.settle().getWindow().getDecorView();
        tap(runner, form, R.id.orderDetails);
        form.findViewById(R.id.placeNewOrder).performClick();
        // An order with no products is refused.
        assertEquals("Select Order Products", ShadowToast.getTextOfLatestToast());
        tap(runner, form, R.id.productDetails);
        tap(runner, form, R.id.addProduct);
        row(dialogView("dialog"), R.id.productList, "Tea Pack").findViewById(R.id.addProduct).performClick();
        assertEquals("Tea Pack added to Order", ShadowToast.getTextOfLatestToast());
        dialog("dialog").dismiss();
        tap(runner, form, R.id.orderDetails);
        setText(form, R.id.orderName, "Festival");
        setText(form, R.id.customerName, "Meera");
        setText(form, R.id.customerPhone, "9800000009");
        tap(runner, form, R.id.placeNewOrder);
        confirm(runner);
        JSONObject order = only(json(orders), "o1");
        // 100 plus 18 percent intrastate GST gives 118.
        assertEquals(118, order.getDouble("totalPrice"), 1e-9);
        assertEquals("Intrastate", order.getString("orderType"));
        // Products are stored under index keys starting at "0".
        assertEquals("Tea Pack", order.getJSONObject("productList").getJSONObject("0").getString("productName"));
        // The earlier 50 plus the new 118 gives 168.00.
        assertTrue((badge(v, R.id.totalOrders) + badge(v, R.id.totalPrice)).startsWith("2 Orders168.00"));
    }

    @Test
    public void targetsCountFilterCreateCloseWithProofAndShowProof() throws Exception {
        String targets = "Targets/e1/" + today;
        // t1 is open and t2 closed with proof, so total, open and closed counts read 2 1 1.
        seed("SparkKey", "{k1:'test-key'}", targets, "{t1:{id:'t1',employeeId:'e1',desc:'Visit client',status:'Open'},"
                + "t2:{id:'t2',employeeId:'e1',desc:'Deliver samples',status:'Closed',proofAttached:true}}");
        // t2's proof is 41 pixels wide, checked back in its dialog.
        storeImage("targets/t2.jpg", 41);
        startAsAsha(runner);
        View v = tab("Targets");
        assertEquals("2 1 1", text(v, R.id.totalTargets) + " " + text(v, R.id.openTargets) + " " + text(v, R.id.closedTargets));
        // The closed filter shows only t2.
        v.findViewById(R.id.closedTargetsLayout).performClick();
        assertEquals(1, list(v, R.id.targetList).getAdapter().getItemCount());
        click(row(v, R.id.targetList, "Deliver samples"));
        assertEquals(41, shownWidth(dialogView("dialog"), R.id.billAttachment));
        dialog("dialog").dismiss();
        // Going back to all targets so the later row lookups see every target.
        v.findViewById(R.id.totalTargetsLayout).performClick();

        // a second tap replaces the create dialog rather than stacking another
        tap(runner, v, R.id.addTargetOption);
        tap(runner, v, R.id.addTargetOption);
        int shown = 0;
        for (Fragment f : ((FragmentActivity) runner.current()).getSupportFragmentManager().getFragments()) {
            shown += f instanceof CreateTargetDialog ? 1 : 0;
        }
        assertEquals(1, shown);
        setText(dialogView("CreateTarget"), R.id.targetDesc, "Call vendor");
        tap(runner, dialogView("CreateTarget"), R.id.createTarget);
        // Removing both seeded targets leaves the new one.
        JSONObject target = only(json(targets), "t1", "t2");
        assertEquals("Call vendor Open Employee", target.getString("desc") + " " + target.getString("status") + " "
                + target.getString("createdByUser"));
        assertEquals("3", text(v, R.id.totalTargets));
        // Only mails sent to the employee's address that mention the new target's text count.
        boolean mailed = false;
        for (Mail mail : ReplacementServers.mails()) {
            mailed |= mail.getRecipients().contains("asha@example.com") && mail.getHtml().contains("Call vendor");
        }
        assertTrue(ReplacementServers.mails().toString(), mailed);

        click(row(v, R.id.targetList, "Visit client"));
        tap(runner, dialogView("dialog"), R.id.proofAttachment);
        pickPhoto(runner);
        tap(runner, dialogView("dialog"), R.id.closeTarget);
        // Closing with a photo stores the status, the proof flag and targets/t1.jpg.
        assertEquals("Closed true", json(targets + "/t1").getString("status") + " " + json(targets + "/t1").getBoolean("proofAttached"));
        assertTrue(new File(tmp.getRoot(), "targets/t1.jpg").isFile());
    }

    @Test
    public void profilePictureIdCardDetailsHolidaysAndAdvances() throws Exception {
        // Two open advances of 100 and 50 and a closed one of 200.
        seed("Holidays/emp1/h1", "{id:'h1',name:'Diwali',date:" + now + "}", "Setting/emp1", "{sundayHoliday:true,saturdayHoliday:false}",
                "Advance/emp1/e1", "{a1:{amount:100,status:'Open'},a2:{amount:50,status:'Open'},a3:{amount:200,status:'Closed'}}");
        Activity main = startAsAsha(runner);
        View v = tab("Profile");
        assertEquals("Asha Rao 30000 AC-01 Linked", text(v, R.id.name) + " " + text(v, R.id.salaryAmount) + " "
                + text(v, R.id.employeeCode) + " " + text(v, R.id.linkingStatus));
        tap(runner, v, R.id.uploadButton);
        pickPhoto(runner);
        // The profile picture is stored under the user id.
        assertTrue(new File(tmp.getRoot(), "profileImages/u1.jpg").isFile());

        shadowOf(main).clickMenuItem(R.id.action_id_card);
        Activity card = runner.settle();
        View c = card.getWindow().getDecorView();
        assertEquals("Asha Rao Acme Works AC-01", text(c, R.id.name) + " " + text(c, R.id.employerName) + " " + text(c, R.id.employeeId));
        // The ID card shows the uploaded picture, 40 pixels wide.
        assertEquals(40, shownWidth(c, R.id.profilePicture));
        c.findViewById(R.id.downloadIdCard).performClick();
        assertEquals("ID Card saved in Pictures > AM_IdCards", ShadowToast.getTextOfLatestToast());
        // The saved file name is the employee's name with its space removed.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AM_IdCards/AshaRao.jpg").isFile());
        c.findViewById(R.id.shareIdCard).performClick();
        // The shared intent is wrapped in the started activity's EXTRA_INTENT, and it must carry a
        // stream.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Each menu screen is finished and settled before the next menu item is clicked on main.
        card.finish();
        runner.settle();

        shadowOf(main).clickMenuItem(R.id.action_profile);
        Activity detail = runner.settle();
        c = detail.getWindow().getDecorView();
        assertEquals("Asha Rao 30000 No", text(c, R.id.name) + " " + text(c, R.id.salaryAmount) + " " + text(c, R.id.isSupervisor));
        detail.finish();
        runner.settle();

        shadowOf(main).clickMenuItem(R.id.action_holidays);
        Activity holidays = runner.settle();
        assertTrue(runner.screenTexts().contains("Diwali"));
        // Sunday and Saturday checkboxes follow the seeded Setting.
        assertTrue(((CheckBox) holidays.findViewById(R.id.checkboxSunday)).isChecked());
        assertFalse(((CheckBox) holidays.findViewById(R.id.checkboxSaturday)).isChecked());
        holidays.finish();
        runner.settle();

        shadowOf(main).clickMenuItem(R.id.action_advances);
        c = runner.settle().getWindow().getDecorView();
        // The balance 150.0 adds only the open advances, 100 and 50, and leaves out the closed
        // 200; the name shows as the upper-case first name.
        assertEquals("ASHA 150.0", text(c, R.id.name) + " " + text(c, R.id.currentAdvanceBalance));
    }
}
