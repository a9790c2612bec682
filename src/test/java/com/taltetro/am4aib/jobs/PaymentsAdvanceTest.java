/*
 * Robolectric tests for employee financials and advances, run against the FirebaseDatabase class
 * seeded by the shared setup and read back as JSON through toJson. Each test seeds advances with
 * the helpers borrowed from PaymentsSalaryTest, opens the payments list from the home screen, and
 * clicks buttons on an employee's row. It then lets the runner or the main looper settle and
 * checks toasts, the views on screen and the stored JSON. The helpers in this class find the
 * fragment tagged "dialog", the advance list rows and the Advance/emp1/e1 subtree. Several tests
 * close a screen through its controller and then change the data, to show the closed screen no
 * longer updates.
 */
package com.taltetro.am4aib.jobs;

import static com.taltetro.am4aib.jobs.PaymentsSalaryTest.advance;
import static com.taltetro.am4aib.jobs.PaymentsSalaryTest.idle;
import static com.taltetro.am4aib.jobs.PaymentsSalaryTest.openPayments;
import static com.taltetro.am4aib.jobs.PaymentsSalaryTest.row;
import static com.taltetro.am4aib.jobs.PaymentsSalaryTest.setDate;
import static com.taltetro.am4aib.jobs.PaymentsSalaryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AdvancePaymentActivity;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.EditEmployeeInfo;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.UpdateFinancials;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/** Financials (view and set) and advances (list with open balance, pay, close or change). */
@RunWith(RobolectricTestRunner.class)
public class PaymentsAdvanceTest {

    /**
     * One runner per test; settle() is used here to return whichever activity is in front once
     * pending work has run.
     */
    AppRunner runner = new AppRunner();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the same seeded backend with emp1 signed
        // in and a subscription that is current.
        PaymentsSalaryTest.employerWithPaidSubscription();
    }

    /**
     * Casts the fragment tagged "dialog"; it throws if no dialog is showing, so callers run idle()
     * first so the fragment transaction has committed.
     */
    static View dialogView(FragmentActivity a) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .getWindow().getDecorView();
    }

    static JSONObject advances() throws Exception {
        // The JSON is re-read on every call, so it reflects the latest writes; it throws if e1 has
        // no advances yet.
        return new JSONObject(FirebaseDatabase.toJson()).getJSONObject("Advance").getJSONObject("emp1").getJSONObject("e1");
    }

    static View advanceRow(Activity a, int i) {
        RecyclerView list = a.findViewById(R.id.listAdvance);
        // Without a measure and layout pass nothing is bound under Robolectric, and
        // findViewHolderForAdapterPosition would return null; a 4000-pixel height leaves room for
        // every row these tests create.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // i is an adapter position; tests show the newest advance at position 0.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void financialsAreShownAndSetForAnEmployee() throws Exception {
        FragmentActivity payments = openPayments(runner);
        row(payments, "Asha Rao").findViewById(R.id.financialsButton).performClick();
        idle();
        View dialog = dialogView(payments);
        // The 30000 salary comes from the seeded sample data, not from this test.
        assertTrue(((TextView) dialog.findViewById(R.id.financeDetails)).getText().toString().contains("Salary : 30000"));

        dialog.findViewById(R.id.updateButton).performClick();
        Activity form = runner.settle();
        assertTrue(form instanceof UpdateFinancials);
        assertEquals("30000", text(form, R.id.salaryAmount));
        ArrayList<View> found = new ArrayList<>();
        // Save is found by its text, and the first match is taken.
        form.getWindow().getDecorView().findViewsWithText(found, "Save", View.FIND_VIEWS_WITH_TEXT);
        View save = found.get(0);
        save.performClick();
        // Saving before a start date is picked is refused with a toast, and the form stays open.
        assertEquals("Select Start Date", ShadowToast.getTextOfLatestToast());

        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -2);
        form.findViewById(R.id.startDateContainer).performClick();
        setDate((DatePickerDialog) ShadowDialog.getLatestDialog(), start);
        // The daily option is stored as salary mode "D", as checked below.
        form.findViewById(R.id.daily).performClick();
        ((EditText) form.findViewById(R.id.salaryAmount)).setText("900");
        ((EditText) form.findViewById(R.id.numLeaves)).setText("2");
        save.performClick();
        // A successful save closes the form and returns to the payments list.
        assertEquals(payments, runner.settle());

        assertEquals("Financials saved Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject finance = new JSONObject(FirebaseDatabase.toJson()).getJSONObject("AppUser").getJSONObject("emp1")
                .getJSONObject("Employees").getJSONObject("e1").getJSONObject("Finance");
        assertEquals("D", finance.getString("salaryMode"));
        assertEquals("900", finance.getString("salaryAmount"));
        assertEquals("2", finance.getString("numLeaves"));
        assertFalse(finance.has("hourlyOverTimeAmount")); // left empty: not stored
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(finance.getLong("startDate"));
        // Only the day is compared, because the picker sets year, month and day while the stored
        // time of day may differ.
        assertEquals(start.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        // The row re-reads the saved finance; the trailing space separates the amount from the
        // text that follows it.
        assertTrue(((TextView) row(payments, "Asha Rao").findViewById(R.id.salary)).getText().toString()
                .startsWith("Salary : 900 "));
    }

    @Test
    public void advancesListOpenBalanceAndANewAdvanceIsPaid() throws Exception {
        advance("e1", "a1", 2000, "Open", 1000L);
        // a2 is the later and closed advance: it counts in the list but not in the balance.
        advance("e1", "a2", 1000, "Closed", 2000L);
        FragmentActivity payments = openPayments(runner);
        row(payments, "Asha Rao").findViewById(R.id.advanceButton).performClick();
        FragmentActivity screen = (FragmentActivity) runner.settle();

        assertTrue(screen instanceof AdvancePaymentActivity);
        assertEquals("2000.0", text(screen, R.id.currentAdvanceBalance)); // the closed one is left out
        // Position 0 holds a2, the advance with the later date, so the list runs newest first.
        assertEquals("Closed", ((TextView) advanceRow(screen, 0).findViewById(R.id.status)).getText().toString());

        screen.findViewById(R.id.payAdvanceFAB).performClick();
        idle();
        View dialog = dialogView(screen);
        dialog.findViewById(R.id.payButton).performClick();
        // An empty amount is rejected with a toast, and the dialog stays open for the second try.
        assertEquals("Enter Advance Amount", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.amount)).setText("500");
        ((EditText) dialog.findViewById(R.id.comment)).setText("Festival");
        dialog.findViewById(R.id.payButton).performClick();
        idle();

        assertEquals("Advance Paid Successfully", ShadowToast.getTextOfLatestToast());
        // The open balance becomes 2000 + 500 = 2500; the closed 1000 is still excluded.
        assertEquals("2500.0", text(screen, R.id.currentAdvanceBalance));
        assertEquals(3, advances().length());
        // The new advance has the latest date, so it is listed first.
        View newest = advanceRow(screen, 0);
        assertEquals("Festival", ((TextView) newest.findViewById(R.id.comment)).getText().toString());
        assertEquals("Open", ((TextView) newest.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void anAdvanceIsClosedOrChanged() throws Exception {
        advance("e1", "a1", 2000, "Open", 1000L);
        advance("e1", "a2", 500, "Open", 2000L);
        FragmentActivity payments = openPayments(runner);
        row(payments, "Asha Rao").findViewById(R.id.advanceButton).performClick();
        FragmentActivity screen = (FragmentActivity) runner.settle();
        // Both advances are open: 2000 + 500 = 2500.
        assertEquals("2500.0", text(screen, R.id.currentAdvanceBalance));

        advanceRow(screen, 1).performClick(); // a1, the older
        idle();
        dialogView(screen).findViewById(R.id.closeAdvanceButton).performClick();
        idle();
        assertEquals("Advance Closed", ShadowToast.getTextOfLatestToast());
        assertEquals("Closed", advances().getJSONObject("a1").getString("status"));
        // With a1 closed only a2 stays open: 2500 - 2000 = 500.
        assertEquals("500.0", text(screen, R.id.currentAdvanceBalance));

        advanceRow(screen, 0).performClick(); // a2
        idle();
        View dialog = dialogView(screen);
        ((EditText) dialog.findViewById(R.id.amount)).setText("700");
        dialog.findViewById(R.id.updateButton).performClick();
        idle();
        assertEquals("Advance Updated", ShadowToast.getTextOfLatestToast());
        // The update overwrites the amount of the existing a2 entry instead of adding a new
        // advance.
        assertEquals(700.0, advances().getJSONObject("a2").getDouble("amount"), 0.001);
        assertEquals("700.0", text(screen, R.id.currentAdvanceBalance));

        advanceRow(screen, 1).performClick(); // a closed advance can be changed but not closed again
        idle();
        // For a closed advance the close button is hidden, while the dialog still opens.
        assertEquals(View.GONE, dialogView(screen).findViewById(R.id.closeAdvanceButton).getVisibility());
    }

    /** The advance screen of a row, opened by a controller that can close it. */
    static ActivityController<AdvancePaymentActivity> advanceScreen(AppRunner runner, FragmentActivity payments, String name) {
        row(payments, name).findViewById(R.id.advanceButton).performClick();
        // The click only records the intent on the shadow application; it is taken here and the
        // activity is built under a controller, so the test can later destroy it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AdvancePaymentActivity> screen = Robolectric.buildActivity(AdvancePaymentActivity.class, intent).setup();
        // Lets the new screen load its advances before it is returned.
        runner.settle();
        return screen;
    }

    @Test
    public void aClosedAdvanceScreenNoLongerFillsTheNextOne() throws Exception {
        advance("e1", "a1", 2000, "Open", 1000L);
        advance("e2", "b1", 700, "Open", 2000L);
        FragmentActivity payments = openPayments(runner);
        // Asha's screen is opened and fully destroyed before Ravi's is opened.
        advanceScreen(runner, payments, "Asha Rao").pause().stop().destroy();
        AdvancePaymentActivity ravi = advanceScreen(runner, payments, "Ravi Kumar").get();

        advance("e1", "a2", 300, "Open", 3000L); // Asha's advances change
        idle();
        // The write to Asha's advances must not reach Ravi's open screen: it keeps his one advance
        // and the 700 balance.
        assertEquals(1, ((RecyclerView) ravi.findViewById(R.id.listAdvance)).getAdapter().getItemCount());
        assertEquals("700.0", text(ravi, R.id.currentAdvanceBalance));
    }

    static ActivityController<EditEmployeeInfo> financeForm(AppRunner runner, String employeeId) {
        // Opens the edit form directly in finance mode for the given employee id, without going
        // through the payments list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditEmployeeInfo.class)
                .putExtra("employeeId", employeeId).putExtra("action", "EditFinance");
        ActivityController<EditEmployeeInfo> form = Robolectric.buildActivity(EditEmployeeInfo.class, intent).setup();
        runner.settle();
        return form;
    }

    @Test
    public void financeFormStopsListeningWhenClosedAndSavesNothingWithoutItsEmployee() throws Exception {
        openPayments(runner);
        ActivityController<EditEmployeeInfo> asha = financeForm(runner, "e1");
        TextView name = asha.get().findViewById(R.id.name);
        // The form has loaded the employee's name from the seeded record.
        assertEquals("Asha Rao", name.getText().toString());
        asha.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Employees/e1/name").setValue("Asha R");
        idle();
        // The rename made after destroy is not shown, so the form's listener was removed when it
        // closed.
        assertEquals("Asha Rao", name.getText().toString());

        // the form of an employee whose record is gone: Save writes nothing
        EditEmployeeInfo gone = financeForm(runner, "e9").get();
        pickDate(gone, R.id.startDateContainer, Calendar.getInstance());
        ((EditText) gone.findViewById(R.id.salaryAmount)).setText("900");
        ArrayList<View> found = new ArrayList<>();
        gone.getWindow().getDecorView().findViewsWithText(found, "Save", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        // No e9 node exists after the save, so the form wrote nothing for an employee it never
        // loaded.
        assertFalse(new JSONObject(FirebaseDatabase.toJson()).getJSONObject("AppUser").getJSONObject("emp1")
                .getJSONObject("Employees").has("e9"));
    }

    static void pickDate(Activity form, int container, Calendar date) {
        form.findViewById(container).performClick();
        // The picker is shown through posted work, so the looper must run before the latest dialog
        // can be taken.
        idle();
        setDate((DatePickerDialog) ShadowDialog.getLatestDialog(), date);
    }

    @Test
    public void financeFormOfTheNextEmployeeSavesNoneOfTheLastOnesDates() throws Exception {
        openPayments(runner);
        ActivityController<EditEmployeeInfo> asha = financeForm(runner, "e1");
        // Asha's form gets an end date and is then destroyed without saving.
        pickDate(asha.get(), R.id.endDateContainer, Calendar.getInstance());
        asha.pause().stop().destroy();

        // Ravi has no finance yet: his form is saved with a start date only
        EditEmployeeInfo ravi = financeForm(runner, "e2").get();
        pickDate(ravi, R.id.startDateContainer, Calendar.getInstance());
        ((EditText) ravi.findViewById(R.id.salaryAmount)).setText("900");
        ArrayList<View> found = new ArrayList<>();
        ravi.getWindow().getDecorView().findViewsWithText(found, "Save", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        JSONObject finance = new JSONObject(FirebaseDatabase.toJson()).getJSONObject("AppUser").getJSONObject("emp1")
                .getJSONObject("Employees").getJSONObject("e2").getJSONObject("Finance");
        assertEquals("900", finance.getString("salaryAmount"));
        assertTrue(finance.has("startDate"));
        // Ravi's save carries the start date picked on his own form but not the end date picked on
        // Asha's.
        assertFalse(finance.has("endDate"));
    }
}
