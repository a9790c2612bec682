/*
 * Exercises the employer's leave, claim and trip-log screens under Robolectric. Each test calls
 * start, which resets the backend, loads sample data plus a paid subscription, a mail key, the bu2
 * unit and the test's own path/value pairs, then signs a user in and launches the app. The test
 * opens a screen through tile, acts on rows and on the latest dialog, and checks badges, toasts,
 * list contents and the database read back through db. list forces a RecyclerView layout before
 * any row is read, because row holders exist only after layout. badge pulls the BadgeDrawable out
 * of an ImageSpan in a TextView's text.
 */
package com.taltetro.am4aib.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.TripTrackerActivity;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.DateUtil;

import cn.nekocode.badge.BadgeDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Leaves, claims, trip log, from the employer's main screen. */
@RunWith(RobolectricTestRunner.class)
public class WorkLeavesClaimsTripsTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal makes products such as 300 * DAY use
     * long arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /** Sample data, emp1's paid subscription, a mail key, unit bu2, then `extra` (path, value, ...); signs in `uid`. */
    static Activity start(AppRunner runner, String uid, Object... extra) throws Exception {
        // The backend is reset before seeding, so data from an earlier test cannot leak in.
        AppRunner.freshBackend();
        FirebaseDatabase.seedFromFile("src/test/resources/sample.json");
        // The subscription starts 30 days back and ends 300 days ahead, so it stays active for the
        // whole test.
        long now = System.currentTimeMillis();
        set("AppUser/emp1/Subscription", new UserSubscription("am_yearly_subscription", "Active", "Paid",
                now - 30 * DAY, now + 300 * DAY, 50, 5, "emp1"));
        set("SparkKey/key", "local-mail-key");
        set("BusinessUnits/emp1/bu2", map("uid", "bu2", "buName", "Depot"));
        // Pairs are written after the defaults, so an extra path can overwrite one of them. An odd
        // count throws ArrayIndexOutOfBoundsException, and a non-String path throws
        // ClassCastException.
        for (int i = 0; i < extra.length; i += 2) {
            set((String) extra[i], extra[i + 1]);
        }
        // The account is set before the app starts, so the app opens signed in. emp1 gets the
        // owner's address, and any other uid gets an address built from the uid itself.
        FirebaseAuth.setSignInAccount(uid, uid.equals("emp1") ? "owner@example.com" : uid + "@example.com", uid);
        return runner.start();
    }

    static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    static Map<String, Object> map(Object... kv) {
        // Uses the same pairing as start's extras, and a repeated key keeps the later value.
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static JSONObject db(String path) throws Exception {
        // Serializes the whole database on every call, so each read sees the latest writes, then
        // walks the path one key at a time. A missing key makes getJSONObject throw JSONException.
        JSONObject node = new JSONObject(FirebaseDatabase.toJson());
        for (String key : path.split("/")) {
            node = node.getJSONObject(key);
        }
        return node;
    }

    /** Clicks a view of the screen (a dashboard tile) and follows what it opens. */
    static Activity tile(AppRunner runner, Activity screen, int id) {
        // settle returns whatever activity is in front afterwards: the newly opened screen, or the
        // same screen when the click only changed its content, as with previousMonth.
        screen.findViewById(id).performClick();
        return runner.settle();
    }

    static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // A RecyclerView creates view holders only after measure and layout, so the list is laid
        // out at 1080 by 6000 pixels. A row outside that area has no holder, and row would then
        // fail with a NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv;
    }

    static View row(Activity a, int listId, int i) {
        return list(a, listId).findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(Object in, int id) {
        // Accepts either an activity, searched from its decor view, or any view such as a single
        // row.
        View v = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static BadgeDrawable badge(Activity a, int id) {
        // The badge is the drawable of the first ImageSpan in the text, and the cast fails if the
        // text is plain.
        Spanned s = (Spanned) ((TextView) a.findViewById(id)).getText();
        return (BadgeDrawable) s.getSpans(0, s.length(), ImageSpan.class)[0].getDrawable();
    }

    static View dialogView(int id) {
        // Returns the most recently shown dialog, so each call acts on whatever dialog is on top
        // at that moment.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Clicks a view of the dialog on top and lets the app run. */
    static void tap(AppRunner runner, int id) {
        dialogView(id).performClick();
        runner.settle();
    }

    static void typeIn(int id, String value) {
        ((EditText) dialogView(id)).setText(value);
    }

    static Map<String, Object> leave(String name, String appUserId, String bu, String status, long applied) {
        // The leave date falls three days after the applied date, while the comment and type are
        // fixed.
        return map("employeeName", name, "employeeAppUserId", appUserId, "businessUnitId", bu, "status", status,
                "comment", "Family function", "leaveDate", applied + 3 * DAY, "appliedDate", applied, "type", "F");
    }

    @Test
    public void leaveIsApprovedInBothCopiesAndTheBadgeFollows() throws Exception {
        long now = System.currentTimeMillis();
        AppRunner runner = new AppRunner();
        Activity main = start(runner, "emp1",
                "Leaves/u1/L1", leave("Asha Rao", "u1", "bu1", "Pending", now - DAY),
                "Leaves/emp1/L1", leave("Asha Rao", "u1", "bu1", "Pending", now - DAY));
        // One pending leave gives a badge of 1 on the main screen.
        assertEquals(1, badge(main, R.id.leaveBadge).getNumber());

        Activity screen = tile(runner, main, R.id.leaveApplications);
        // A pending row opens the decision dialog.
        row(screen, R.id.listLeave, 0).performClick();
        runner.settle();
        typeIn(R.id.comment, "Enjoy");
        tap(runner, R.id.approveLeave);

        assertEquals("Leave Approved", ShadowToast.getTextOfLatestToast());
        // Both the employer's copy under emp1 and the employee's copy under u1 must hold the new
        // status and comment.
        for (String copy : new String[]{"Leaves/emp1/L1", "Leaves/u1/L1"}) {
            assertEquals("Approved Enjoy", db(copy).getString("status") + " " + db(copy).getString("employerComment"));
            }
        assertEquals("Approved", text(row(screen, R.id.listLeave, 0), R.id.status));
        // With no pending leave left, the main badge drops to 0.
        assertEquals(0, badge(main, R.id.leaveBadge).getNumber());
    }

    @Test
    public void leavesAreFilteredByStatusAndUnitAndOnlyPendingOnesOpen() throws Exception {
        long now = System.currentTimeMillis();
        AppRunner runner = new AppRunner();
        Activity main = start(runner, "emp1",
                "Leaves/emp1/L1", leave("Asha Rao", "u1", "bu1", "Pending", now - DAY),
                "Leaves/emp1/L2", leave("Ravi Kumar", "u2", "bu2", "Rejected", now - 2 * DAY),
                "Leaves/emp1/L3", leave("Ravi Kumar", "u2", "bu2", "Pending", now - 3 * DAY));
        Activity screen = tile(runner, main, R.id.leaveApplications);
        // All three leaves are counted, two of them pending (L1 and L3). The first row is the most
        // recent application, shown as the name followed by the unit name in brackets.
        assertEquals("3", badge(screen, R.id.allLeaves).getText2());
        assertEquals("2", badge(screen, R.id.pendingLeaves).getText2());
        assertEquals("Asha Rao[ Head Office ]", text(row(screen, R.id.listLeave, 0), R.id.name));

        screen.findViewById(R.id.pendingLeaves).performClick();
        // The pending filter keeps L1 and L3, and choosing the Depot unit then leaves only L3.
        assertEquals(2, list(screen, R.id.listLeave).getAdapter().getItemCount());
        ((AdapterView<?>) screen.findViewById(R.id.buSpinner)).setSelection(1); // Depot: units sorted by name
        runner.settle();
        assertEquals(1, list(screen, R.id.listLeave).getAdapter().getItemCount());
        assertEquals("Ravi Kumar[ Depot ]", text(row(screen, R.id.listLeave, 0), R.id.name));

        screen.findViewById(R.id.approvedLeaves).performClick();
        // No approved leave exists, so the empty-state view shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noRecordFound).getVisibility());
        screen.findViewById(R.id.rejectedLeaves).performClick();
        // A row that is not pending does not open a dialog and only toasts its status.
        row(screen, R.id.listLeave, 0).performClick();
        assertEquals("Leave is already Rejected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowReusedForALeaveOfAnotherStatusShowsOnlyThatLeave() throws Exception {
        long now = System.currentTimeMillis();
        Map<String, Object> rejected = leave("Ravi Kumar", "u2", "bu2", "Rejected", now - DAY);
        rejected.put("employerComment", "Short staffed");
        AppRunner runner = new AppRunner();
        Activity screen = tile(runner, start(runner, "emp1", "Leaves/emp1/L1", rejected,
                "Leaves/emp1/L2", leave("Asha Rao", "u1", "bu1", "Cancelled", now - 2 * DAY)), R.id.leaveApplications);
        // The order of the two leaves is not assumed: other is the position of the cancelled
        // leave. If row 0 is rejected, other is 1, so the holder at position 0 is taken and
        // rebound with position 1. Otherwise the holder at position 1 gets position 0. Either way
        // the rejected leave's row is reused for the cancelled one.
        int other = text(row(screen, R.id.listLeave, 0), R.id.status).equals("Rejected") ? 1 : 0;
        RecyclerView.ViewHolder holder = list(screen, R.id.listLeave).findViewHolderForAdapterPosition(1 - other);
        list(screen, R.id.listLeave).getAdapter().bindViewHolder(holder, other); // the rejected leave's row, recycled
        assertEquals("Cancelled", text(holder.itemView, R.id.status));
        // Nothing from the rejected leave may remain in the reused row: its comment must be
        // cleared, and the status must be coloured like the date.
        assertEquals("", text(holder.itemView, R.id.employerComment));
        assertEquals(((TextView) holder.itemView.findViewById(R.id.date)).getCurrentTextColor(),
                ((TextView) holder.itemView.findViewById(R.id.status)).getCurrentTextColor());
    }

    static Map<String, Object> claim(String id, String status, double amount, long claimDate, boolean bill) {
        // The amount and dates are stored as given, and billAttached decides whether the dialog
        // shows a bill.
        return map("id", id, "employeeAppUserId", "u1", "employeeName", "Asha Rao", "type", "Travel", "desc",
                "Cab", "amount", amount, "expenseDate", claimDate, "claimDate", claimDate, "status", status,
                "billAttached", bill);
    }

    @Test
    public void claimsShowTotalsAndAreApprovedPaidOrRejectedWithTheBill() throws Exception {
        Calendar mid = Calendar.getInstance();
        mid.set(Calendar.DAY_OF_MONTH, 15); // this month's claims, dated well inside it
        long now = mid.getTimeInMillis();
        // The claims sit under that day's year-month key, so all three fall in the month the
        // screen opens on.
        String base = "Claims/emp1/" + DateUtil.getYearMonth(mid) + "/u1/";
        // Storage is pointed at a fresh temp directory before the bill is uploaded, so C1's dialog
        // loads the file written here.
        System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, Files.createTempDirectory("t9store").toString());
        ByteArrayOutputStream bill = new ByteArrayOutputStream();
        // A 40 by 30 picture, whose width of 40 is checked once the dialog shows it.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bill);
        FirebaseStorage.getInstance().getReference().child("claims/C1.jpg").putBytes(bill.toByteArray());
        AppRunner runner = new AppRunner();
        Activity main = start(runner, "emp1",
                base + "C1", claim("C1", "Pending", 500, now, true),
                base + "C2", claim("C2", "Pending", 250, now - 60000, false),
                base + "C3", claim("C3", "Paid", 100, now - 120000, false));
        // Two pending claims give a badge of 2.
        assertEquals(2, badge(main, R.id.claimsBadge).getNumber());
        Activity screen = tile(runner, main, R.id.claims);
        // The pending tile totals 500 + 250 = 750 over two claims, and the paid tile counts C3.
        assertTrue(badge(screen, R.id.pending).getText1().startsWith("750"));
        assertEquals("2", badge(screen, R.id.pending).getText2());
        assertEquals("1", badge(screen, R.id.paid).getText2());

        // Row 0 is C1, which has the latest claim date. Because it is pending, its dialog shows
        // the bill and hides the pay button.
        row(screen, R.id.listClaims, 0).performClick();
        runner.settle();
        assertEquals(40, ((BitmapDrawable) ((ImageView) dialogView(R.id.billAttachment)).getDrawable())
                .getBitmap().getWidth());
        assertEquals(View.GONE, dialogView(R.id.payClaim).getVisibility());
        typeIn(R.id.comment, "ok");
        tap(runner, R.id.approveClaim);
        assertEquals("Claim Approved", ShadowToast.getTextOfLatestToast());
        assertEquals("ok", db(base + "C1").getString("employerComment"));
        // After approval one claim counts as approved, and only C2 remains behind the main badge,
        // now 1.
        assertEquals("1", badge(screen, R.id.approved).getText2());
        assertEquals(1, badge(main, R.id.claimsBadge).getNumber());

        // Opened again, the approved C1 hides approve and offers pay.
        row(screen, R.id.listClaims, 0).performClick();
        runner.settle();
        assertEquals(View.GONE, dialogView(R.id.approveClaim).getVisibility());
        tap(runner, R.id.payClaim);
        assertEquals("Paid", db(base + "C1").getString("status"));

        // Row 1 is C2, which has no bill, so the attachment view is hidden.
        row(screen, R.id.listClaims, 1).performClick();
        runner.settle();
        assertEquals(View.GONE, dialogView(R.id.billAttachment).getVisibility());
        tap(runner, R.id.rejectClaim);
        assertEquals("Rejected", db(base + "C2").getString("status"));
        // A rejected claim no longer opens a dialog and only toasts.
        row(screen, R.id.listClaims, 1).performClick();
        assertEquals("Claim is already Rejected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supervisorPaysAnEarlierMonthsClaimUnderItsOwnMonth() throws Exception {
        Calendar earlier = Calendar.getInstance();
        // The claim is dated one month back and stored under that month's key, so it is reached
        // only after stepping back a month.
        earlier.add(Calendar.MONTH, -1);
        String path = "Claims/emp1/" + DateUtil.getYearMonth(earlier) + "/u1/C9";
        AppRunner runner = new AppRunner();
        // Signs in as u2 instead of the owner, while the claim still belongs to emp1's records.
        Activity main = start(runner, "u2", path, claim("C9", "Approved", 80, earlier.getTimeInMillis(), false));
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select(); // Ravi's "Supervisor" tab
        runner.settle();
        Activity screen = tile(runner, main, R.id.empClaims);
        // previousMonth moves the same screen back one month; tile is used here only to click and
        // settle.
        tile(runner, screen, R.id.previousMonth);
        row(screen, R.id.listClaims, 0).performClick();
        runner.settle();
        tap(runner, R.id.payClaim);
        assertEquals("Paid", db(path).getString("status"));
        // A supervisor's payment stores the comment with a Supervisor prefix, and since nothing
        // was typed only the prefix remains.
        assertEquals("Supervisor : ", db(path).getString("employerComment"));
    }

    static Map<String, Object> trip(String id, String status, long start) {
        // The trip ends one hour after it starts, and the distance and claim amount are strings.
        return map("tripId", id, "appUserId", "u1", "name", "Asha Rao", "type", "Bike", "purpose", "Client visit",
                "status", status, "createdOn", start, "startTime", start, "endTime", start + 3600000,
                "distanceTravelled", "12.5", "claimAmount", "125");
    }

    static Map<String, Object> point(double lat, long time) {
        // Every point belongs to T1 and shares one longitude, so only latitude and time differ
        // between points.
        return map("tripId", "T1", "latitude", lat, "longitude", 77.5, "time", time);
    }

    static List<Double> lats(List<LatLng> points) {
        List<Double> out = new ArrayList<>();
        for (LatLng p : points) {
            out.add(p.latitude);
        }
        return out;
    }

    @Test
    public void tripOfTheDayOpensItsRouteOnTheMap() throws Exception {
        long now = System.currentTimeMillis();
        // Trips are filed under today's year-month-day key.
        String day = "TripLogs/emp1/" + DateUtil.getYearMonthDay(Calendar.getInstance()) + "/u1/";
        AppRunner runner = new AppRunner();
        // T1 started two hours ago and T2 two and a half hours ago. T1 appears in row 0, and T2,
        // which has no locations, appears in row 1.
        Activity main = start(runner, "emp1",
                day + "T1", trip("T1", "Complete", now - 7200000),
                day + "T2", trip("T2", "Not Started", now - 9000000),
                // S_10 sorts before S_2 by key; the route follows the times.
                "TripLocations/T1", map("S_0", point(12.90, now - 7200000), "S_10", point(12.99, now - 3600000),
                        "S_2", point(12.95, now - 5400000)));
        Activity screen = tile(runner, main, R.id.tripLog);
        // The distance string is shown with a Kms suffix.
        assertEquals("12.5 Kms", text(row(screen, R.id.tripList, 0), R.id.distanceTravelled));

        row(screen, R.id.tripList, 0).findViewById(R.id.tripOnMap).performClick();
        Activity map = runner.settle();
        assertTrue(map instanceof TripTrackerActivity);
        GoogleMap googleMap = ((SupportMapFragment) ((TripTrackerActivity) map).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        // Ordered by time, the points run 12.90, 12.95, 12.99; ordered by key, they would run
        // 12.90, 12.99, 12.95.
        assertEquals(Arrays.asList(12.90, 12.95, 12.99), lats(googleMap.getPolylines().get(0).getPoints()));
        // The first marker marks the trip start, and the second sits on the last point, at 12.99.
        assertTrue(googleMap.getMarkers().get(0).getTitle().startsWith("Trip Start : "));
        assertEquals(12.99, googleMap.getMarkers().get(1).getPosition().latitude, 1e-9);
        // Closing the map returns to the trip list for the next check.
        map.finish();
        runner.settle();

        // T2 has no TripLocations node, so a toast reports that no data is available.
        row(screen, R.id.tripList, 1).findViewById(R.id.tripOnMap).performClick();
        runner.settle();
        assertEquals("No Trip Data Available", ShadowToast.getTextOfLatestToast());
        // The previous day has no trips, so the empty-state view shows.
        tile(runner, screen, R.id.previousDay);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noRecordFound).getVisibility());
    }
}
