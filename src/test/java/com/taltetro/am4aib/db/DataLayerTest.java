/*
 * Tests the data layer against an in-process database that setUp empties before each test. DBUtil
 * is checked to keep a single locally saved user and one subscription per uid. Objects written
 * with setValue are checked to keep their fields when updateChildren later adds nested children.
 * AttendanceDao is checked to write a punch-in under the employee's month and day, with the
 * arrival judged against the latest allowed time.
 */
package com.taltetro.am4aib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.dao.AttendanceDao;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.AttendanceRequest;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Before
    public void setUp() {
        // Every test starts from an empty database tree, so earlier tests' writes can't leak into
        // the assertions.
        FirebaseDatabase.reset();
    }

    private static AppUser user(String uid) {
        AppUser appUser = new AppUser();
        appUser.setUid(uid);
        appUser.setUserType("Employer");
        return appUser;
    }

    @Test
    public void keepsOneAppUserAcrossSaveRemoveSave() {
        DBUtil.saveAppUser(user("first"));
        DBUtil.removeAppUser();
        DBUtil.saveAppUser(user("second"));
        DBUtil.saveAppUser(user("third"));

        // Two saves after a removal still leave one row, the last user saved, so a save replaces
        // the stored user rather than adding one.
        assertEquals("third", DBUtil.getAppUser().getUid());
        assertEquals(1, AppUser.count(AppUser.class));
    }

    @Test
    public void keepsOneSubscriptionPerUid() {
        // The current user's uid decides which subscription getUserSubscription returns.
        AMApp.setAppUser(user("emp1"));
        DBUtil.saveUserSubscription(new UserSubscription("am_trial_subscription", "Active", "Trial", 1L, 2L, 5, 1, "emp1"));
        DBUtil.saveUserSubscription(new UserSubscription("am_paid", "Active", "Paid", 1L, 3L, 50, 5, "emp1"));
        DBUtil.saveUserSubscription(new UserSubscription("am_trial_subscription", "Active", "Trial", 1L, 2L, 5, 1, "other"));

        // Two rows: the paid save replaced emp1's trial, and the row for "other" is kept apart;
        // emp1's paid plan gives the limit of 50.
        assertEquals(2, UserSubscription.count(UserSubscription.class));
        assertEquals(50, DBUtil.getUserSubscription().getEmployeeLimit());
    }

    /**
     * The one-element array lets the listener hand back its value, since the anonymous class can't
     * assign a local variable.
     */
    private static Object[] read(String path, Class<?> type) {
        final Object[] result = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener is delivered on the main looper; without idling it here, result[0] would
        // still be null on return.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void employeeKeepsItsFieldsAndUpdatedChildren() {
        Employee employee = new Employee();
        employee.setName("Asha");
        employee.setSupervisor(true);
        // The id holds "_" and "@@@" and must come back unchanged.
        employee.setBusinessUnitId("-Nb_1_@@@_-Nb_2");
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Employees/e1").setValue(employee);

        Finance finance = new Finance();
        finance.setSalaryAmount("30000");
        finance.setSalaryMode("Monthly");
        Map<String, Object> update = new HashMap<>();
        update.put("Finance", finance);
        update.put("Attendance/202403/D5/status", "P");
        // The slash path writes a single nested field, Attendance → 202403 → D5 → status, next to
        // the Finance object, without replacing the fields set above.
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Employees/e1").updateChildren(update);

        Employee back = (Employee) read("AppUser/emp1/Employees/e1", Employee.class)[0];
        assertEquals("Asha", back.getName());
        assertTrue(back.isSupervisor());
        assertEquals("-Nb_1_@@@_-Nb_2", back.getBusinessUnitId());
        assertEquals("30000", back.getFinance().getSalaryAmount());
        assertEquals("P", ((Map<?, ?>) ((Map<?, ?>) back.getAttendance().get("202403")).get("D5")).get("status"));
    }

    @Test
    public void punchIsWrittenUnderMonthAndDayOfTheEmployee() throws Exception {
        AttendanceRequest request = new AttendanceRequest();
        request.setEmployerId("emp1");
        request.setEmployeeId("e1");
        request.setBucket("202403");
        request.setKey("D5");
        // Action 1 is the punch-in, so only punchInTime is expected and no punchOutTime.
        request.setAction(1);
        request.setTimeZoneId("UTC");
        // 9 * 60 = 540 minutes, i.e. 09:00; the punch at 09:20 UTC is 560 minutes, after that
        // limit, so the test expects "Late Punch In".
        request.setMaxInTime(9 * 60);
        HashMap<String, Object> record = new HashMap<>();
        record.put("status", "P");
        request.setAttendanceMetaData(record);
        long nineTwenty = 1709630400000L; // 2024-03-05 09:20 UTC
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        // The punch time is passed in the array, and the activity and dialog are those the DAO's
        // caller would supply.
        AttendanceDao.updateAttendance(request, new long[]{nineTwenty}, activity, new LoadingProcessDialog(activity));
        shadowOf(Looper.getMainLooper()).idle();

        // The written tree is read back as JSON and walked down to the day node,
        // AppUser/emp1/Employees/e1/Attendance/202403/D5.
        JSONObject day = new JSONObject(FirebaseDatabase.toJson()).getJSONObject("AppUser").getJSONObject("emp1")
                .getJSONObject("Employees").getJSONObject("e1").getJSONObject("Attendance")
                .getJSONObject("202403").getJSONObject("D5");
        assertEquals(String.valueOf(nineTwenty), day.getString("punchInTime"));
        assertEquals("Late Punch In", day.getString("arrival"));
        assertEquals("P", day.getString("status"));
        assertFalse(day.has("punchOutTime"));
    }
}
