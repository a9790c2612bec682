/*
 * Robolectric tests of the employer's My Employees screen and the screens it opens: adding,
 * deleting, deactivating and reactivating employees, the row and manage-dialog actions, the detail
 * and edit tabs, the ID card, and the employee limits. Each test seeds the database replacement
 * with path/value pairs and signs in `emp1` through the statically imported `start`. It then
 * drives views with `click`, `button` and `manage`, each of which settles the runner and hands
 * back the front activity. Results are read from the database replacement through `db`, from
 * toasts, from the stub mail server and from adapter counts. After start, the seeded sample gives
 * `emp1` three active employees.
 */
package com.taltetro.am4aib.jobs;

import static com.taltetro.am4aib.jobs.EmployerMainTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltetro.am4aib.*;
import com.thomashaertel.widget.MultiSpinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.Mail;

/** The employer's employees. */
@RunWith(RobolectricTestRunner.class)
public class EmployeesTest {

    /** Signs in the employer and opens My Employees from its tile. */
    static AppRunner employees(int limit, Object... extra) throws Exception {
        // `start` also seeds an active subscription whose employee limit is `limit`. The assertion
        // fails here if the employees tile does not lead to MyEmployeesActivity.
        AppRunner runner = start("emp1", limit, extra);
        assertTrue(click(runner, home(runner).findViewById(R.id.employees)) instanceof MyEmployeesActivity);
        return runner;
    }

    /** The list of the Active (0) or Ex (1) employees tab. */
    static RecyclerView list(AppRunner runner, int tab) {
        // `tab` indexes the fragment manager's fragment list, so 0 is Active and 1 is Ex only
        // while the two fragments are added in that order.
        return tab(runner.current(), tab).findViewById(R.id.employeeList);
    }

    /**
     * findViewsWithText matches when a view's text contains the given text, ignoring case, so a
     * label that is part of a longer text also matches.
     */
    static View byText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match in hierarchy order wins. When nothing matches, get(0) throws, which
        // fails the test at the missing button.
        return found.get(0);
    }

    /** Opens the manage dialog of an active employee's row and presses one of its buttons. */
    static Activity manage(AppRunner runner, int position, int button) {
        // The row click opens the manage dialog, and `dialog()` returns that latest dialog, so the
        // button id is looked up inside it.
        click(runner, row(list(runner, 0), position));
        return click(runner, dialog().findViewById(button));
    }

    @Test
    public void listSearchesAndFiltersByBusinessUnit() throws Exception {
        // These pairs add a second unit "Branch", give e2 a "_@@@_"-joined list of two unit ids,
        // and add one ex employee.
        AppRunner runner = employees(50, "BusinessUnits/emp1/-N_b2", map("uid", "-N_b2", "buName", "Branch"),
                "AppUser/emp1/Employees/e2/businessUnitId", "bu1_@@@_-N_b2",
                "ExEmployees/emp1/x1", map("name", "Old Hand", "status", "Deactivated"));
        RecyclerView active = list(runner, 0);
        assertEquals(3, active.getAdapter().getItemCount());
        assertEquals("Asha Rao", text(row(active, 0), R.id.name));
        assertEquals(1, list(runner, 1).getAdapter().getItemCount());
        EditText search = tab(runner.current(), 0).findViewById(R.id.employeeSearchView);
        // The search keeps only rows matching "ravi", leaving one of the three.
        search.setText("ravi");
        assertEquals(1, active.getAdapter().getItemCount());
        // The search is cleared first, so the unit filter below is checked on its own.
        search.setText("");
        Spinner units = tab(runner.current(), 0).findViewById(R.id.buSpinner);
        // The spinner's listener is called directly with position 1. e2's list holds that unit, so
        // Ravi Kumar is the only row left.
        units.getOnItemSelectedListener().onItemSelected(units, null, 1, 1); // "Branch"
        assertEquals(1, active.getAdapter().getItemCount());
        assertEquals("Ravi Kumar", text(row(active, 0), R.id.name));
    }

    @Test
    public void addEmployeeChecksNameThenInvitesAndOpensFinancials() throws Exception {
        // A limit of 4 against 3 active employees leaves room for exactly one more.
        AppRunner runner = employees(4); // 3 active, room for one
        Activity add = click(runner, runner.current().findViewById(R.id.addEmployeeFAB));
        // An empty name keeps the add screen in front and sets the error on the name layout.
        click(runner, byText(add, "Submit"));
        assertSame(add, runner.current());
        assertEquals("Enter Employee Name", ((TextInputLayout) add.findViewById(R.id.inputLayoutName)).getError().toString());
        ((EditText) add.findViewById(R.id.name)).setText("Meena Das");
        ((EditText) add.findViewById(R.id.emailId)).setText("meena@example.com");
        // A valid submit opens UpdateFinancials for the new record, whose generated id arrives as
        // the "employeeId" extra.
        Activity finance = click(runner, byText(add, "Submit"));
        assertTrue(finance instanceof UpdateFinancials);
        assertEquals("Meena Das", text(finance, R.id.name));
        String id = finance.getIntent().getStringExtra("employeeId");
        JSONObject employee = (JSONObject) db("AppUser/emp1/Employees/" + id);
        assertEquals("Active", employee.get("status"));
        assertEquals("Invited", employee.get("linkingStatus"));
        String code = employee.getString("accessCode");
        // The 10-character access code must also key an EmployeeAccess entry that points back at
        // the employee and the employer.
        assertEquals(10, code.length());
        JSONObject access = (JSONObject) db("EmployeeAccess/" + code);
        assertEquals(id, access.get("employeeId"));
        assertEquals("emp1", access.get("employerId"));
        assertEquals("Invited", access.get("linkingStatus"));
        // `mail(1)` waits for exactly one mail on the stub server. The invitation must carry the
        // same access code.
        Mail mail = mail(1);
        assertEquals("meena@example.com", mail.getRecipients().get(0));
        assertTrue(mail.getHtml().contains(code));
    }

    @Test
    public void trialLimitOfFiveCountsExEmployees() throws Exception {
        // A limit of 0 seeds no subscription. Two ex employees are added, and the free trial is
        // started from its screen.
        AppRunner runner = start("emp1", 0, "ExEmployees/emp1", map("x1", map("name", "X1"), "x2", map("name", "X2")));
        click(runner, byText(runner.current(), "Start Free Trial")); // TrialActivity
        click(runner, home(runner).findViewById(R.id.employees));
        // 3 active plus 2 ex makes 5, so the add button stays on the list and shows the
        // trial-limit message.
        click(runner, runner.current().findViewById(R.id.addEmployeeFAB)); // 3 active + 2 ex
        assertTrue(runner.current() instanceof MyEmployeesActivity);
        assertTrue(runner.screenTexts().contains("Trial Version Employee Limit Exceeded "));
    }

    @Test
    public void deleteRemovesRecordProfileAndAccessCode() throws Exception {
        // An access code entry is linked to e1, so the delete has three records to remove: the
        // employee, profile u1 and the code.
        AppRunner runner = employees(50, "EmployeeAccess/ABCDEFG123", map("employeeId", "e1"),
                "AppUser/emp1/Employees/e1/accessCode", "ABCDEFG123");
        click(runner, row(list(runner, 0), 0).findViewById(R.id.deleteButton));
        // OK confirms the delete. The active list then drops from 3 rows to 2.
        button(runner, OK);
        assertEquals("Employee Deleted Successfully.", ShadowToast.getTextOfLatestToast());
        assertNull(db("AppUser/emp1/Employees/e1"));
        assertNull(db("Profile/u1"));
        assertNull(db("EmployeeAccess/ABCDEFG123"));
        assertEquals(2, list(runner, 0).getAdapter().getItemCount());
    }

    @Test
    public void deactivatedEmployeeMovesToExEmployeesCountsToTheLimitAndComesBack() throws Exception {
        // The limit equals the active count. One attendance day is seeded to show that it travels
        // with the employee.
        AppRunner runner = employees(3, "AppUser/emp1/Employees/e1/Attendance/202401/D5/status", "P");
        // Deactivating moves the whole e1 node, attendance included, under ExEmployees. Profile u1
        // moves to ExProfile with its status set.
        click(runner, row(list(runner, 0), 0).findViewById(R.id.deactivateButton));
        button(runner, OK);
        assertNull(db("AppUser/emp1/Employees/e1"));
        assertEquals("Deactivated", db("ExEmployees/emp1/e1/status"));
        assertEquals("P", db("ExEmployees/emp1/e1/Attendance/202401/D5/status"));
        assertNull(db("Profile/u1"));
        assertEquals("Deactivated", db("ExProfile/u1/accessStatus"));
        assertEquals(2, list(runner, 0).getAdapter().getItemCount());
        RecyclerView ex = list(runner, 1);
        assertEquals(1, ex.getAdapter().getItemCount());

        // 2 active plus 1 ex still reaches the limit of 3, so ex employees count and adding is
        // refused.
        click(runner, runner.current().findViewById(R.id.addEmployeeFAB)); // 2 active + 1 ex reach 3
        assertTrue(runner.screenTexts().contains("Max Employee Limit Reached "));
        dialog().dismiss();

        // Activating moves the node and its attendance back and drops the ex entry, bringing the
        // active list back to 3 rows.
        click(runner, row(ex, 0).findViewById(R.id.activateButton));
        button(runner, OK);
        assertEquals("Active", db("AppUser/emp1/Employees/e1/status"));
        assertEquals("P", db("AppUser/emp1/Employees/e1/Attendance/202401/D5/status"));
        assertNull(db("ExEmployees/emp1/e1"));
        assertEquals("Active", db("Profile/u1/accessStatus"));
        assertEquals(3, list(runner, 0).getAdapter().getItemCount());
    }

    @Test
    public void rowAndManageDialogActions() throws Exception {
        // Zoya is added as a fourth active employee, at row position 3.
        AppRunner runner = employees(50, "AppUser/emp1/Employees/e3", map("name", "Zoya", "status", "Active", "accessCode", "QRSTUVW789"));
        View zoya = row(list(runner, 0), 3);
        // The linking status opens a steps dialog naming the employee and showing the access code.
        click(runner, zoya.findViewById(R.id.linkingStatus));
        assertTrue(runner.screenTexts().containsAll(Arrays.asList("Linking Steps for Zoya", "QRSTUVW789")));
        dialog().dismiss();
        click(runner, zoya.findViewById(R.id.profilePicture));
        assertNotNull(dialog().findViewById(R.id.profilePicture));
        dialog().dismiss();

        Activity detail = manage(runner, 3, R.id.detailButton);
        assertTrue(detail instanceof EmployeeDetailActivity);
        set("AppUser/emp1/Employees/e3", null); // gone while shown: the edit tabs and button open nothing
        runner.settle();
        AHBottomNavigation tabs = detail.findViewById(R.id.bottom_navigation);
        tabs.setCurrentItem(2);
        tabs.setCurrentItem(3);
        ((EmployeeDetailActivity) detail).submitForm(null);
        assertSame(detail, runner.settle());
        detail.finish();
        controller(detail).pause().stop().destroy(); // a closed screen stops listening
        set("AppUser/emp1/Employees/e3/name", "Zoya Q");
        runner.settle();
        // The name change made after destroy never reaches the view, which still shows "Zoya".
        assertEquals("Zoya", text(detail, R.id.name));
        // The status dialog for e2 hides "activate" for an active employee. "Remove" writes status
        // Removed and toasts it.
        manage(runner, 2, R.id.statusButton);
        assertEquals(View.GONE, dialog().findViewById(R.id.activateButton).getVisibility());
        click(runner, dialog().findViewById(R.id.removeButton));
        assertEquals("User updated Successfully to : Removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Removed", db("AppUser/emp1/Employees/e2/status"));
        // "Edit" from row 0 opens EditEmployeeInfo with action "EditProfile".
        manage(runner, 0, R.id.statusButton);
        Activity edit = click(runner, dialog().findViewById(R.id.editButton));
        assertTrue(edit instanceof EditEmployeeInfo);
        assertEquals("EditProfile", edit.getIntent().getStringExtra("action"));
    }

    @Test
    public void detailOpensProfileAndFinanceEdits() throws Exception {
        // The same two-unit seeding as the list test, so e2's saved unit list holds two ids.
        AppRunner runner = employees(50, "BusinessUnits/emp1/-N_b2", map("uid", "-N_b2", "buName", "Branch"),
                "AppUser/emp1/Employees/e2/businessUnitId", "bu1_@@@_-N_b2");
        Activity detail = manage(runner, 2, R.id.detailButton);
        assertEquals("Ravi Kumar", text(detail, R.id.name));
        assertEquals("Yes", text(detail, R.id.isSupervisor));
        AHBottomNavigation tabs = detail.findViewById(R.id.bottom_navigation);

        // Tab 2 of the detail screen opens the profile edit, which `settle` returns.
        tabs.setCurrentItem(2);
        Activity edit = runner.settle();
        // both units of the "_@@@_" list are checked, the one whose id holds '_' too
        assertEquals("[true, true]", Arrays.toString(((MultiSpinner) edit.findViewById(R.id.buSpinner)).getSelected()));
        ((EditText) edit.findViewById(R.id.empName)).setText("Ravi K");
        // Saving writes the new name and leaves the joined unit id value exactly as it was.
        click(runner, byText(edit, "Save"));
        assertEquals("Ravi K", db("AppUser/emp1/Employees/e2/name"));
        assertEquals("bu1_@@@_-N_b2", db("AppUser/emp1/Employees/e2/businessUnitId"));

        // Tab 3 opens the finance edit. Saving without a start date is refused with a toast.
        tabs.setCurrentItem(3);
        edit = runner.settle();
        click(runner, byText(edit, "Save"));
        assertEquals("Select Start Date", ShadowToast.getTextOfLatestToast());
        // The date picker is opened and its preset date is accepted with OK.
        click(runner, edit.findViewById(R.id.startDateContainer));
        button(runner, OK);
        // Choosing monthly stores salaryMode "M" next to the typed amount.
        click(runner, edit.findViewById(R.id.monthly));
        ((EditText) edit.findViewById(R.id.salaryAmount)).setText("42000");
        click(runner, byText(edit, "Save"));
        JSONObject finance = (JSONObject) db("AppUser/emp1/Employees/e2/Finance");
        assertEquals("42000", finance.get("salaryAmount"));
        assertEquals("M", finance.get("salaryMode"));
        assertEquals(true, finance.get("financeSaved"));
        // The start date only has to be within 2 × 86400000 ms, that is two days, of now.
        assertTrue(Math.abs(System.currentTimeMillis() - finance.getLong("startDate")) < 2 * 86400000L);
    }

    @Test
    public void idCardShowsTheQrAndIsSavedAndShared() throws Exception {
        AppRunner runner = employees(50);
        // The ID card opens from row 0's manage dialog.
        Activity card = manage(runner, 0, R.id.idCardButton);
        assertEquals("Asha Rao", text(card, R.id.name));
        // The QR image's pixels are read and decoded with ZXing, so the check covers the encoded
        // content and not just that an image is shown.
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        JSONObject payload = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        // The payload holds the employee id, the employer id and the name.
        assertEquals("{\"qrn\":\"e1\",\"qrm\":\"emp1\",\"name\":\"Asha Rao\"}", payload.toString());

        // Download writes to the public Pictures folder under AM_IdCards, naming the file after
        // the employee with the space dropped: "Asha Rao" becomes AshaRao.jpg.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        card.findViewById(R.id.downloadIdCard).performClick();
        assertTrue(new File(pictures, "AM_IdCards/AshaRao.jpg").length() > 0);
        assertEquals("ID Card saved in Pictures > AM_IdCards", ShadowToast.getTextOfLatestToast());
        // Sharing starts a wrapping intent. Its EXTRA_INTENT holds the ACTION_SEND with a JPEG
        // stream.
        card.findViewById(R.id.shareIdCard).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        set("AppUser/emp1/Employees/e1", null); // gone while shown: the switch shows nothing
        runner.settle();
        ((Switch) card.findViewById(R.id.qrSwitch)).toggle();
        controller(card).pause().stop().destroy(); // a closed screen stops listening
        set("AppUser/emp1/Employees/e1/name", "Asha R");
        runner.settle();
        // After destroy, the name change to "Asha R" does not reach the card.
        assertEquals("Asha Rao", text(card, R.id.name));
    }

    @Test
    public void pictureDialogRecreatedWithoutItsEmployeeCloses() throws Exception {
        AppRunner runner = employees(50);
        // This opens the picture dialog of row 0.
        click(runner, row(list(runner, 0), 0).findViewById(R.id.profilePicture));
        // The activity is recreated as on a configuration change. Idling the main looper then runs
        // the restored fragments' pending work.
        Activity recreated = controller(runner.current()).recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt activity must hold no fragment tagged "dialog", because the restored dialog
        // closed itself without its employee.
        assertNull(((FragmentActivity) recreated).getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
