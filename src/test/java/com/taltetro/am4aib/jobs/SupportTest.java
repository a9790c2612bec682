/*
 * Drives the app's support features end to end under Robolectric, using the shared UI and backend
 * helpers from CommerceTest. Each test starts from the data that CommerceTest.seed writes before
 * it. It then signs a user in, clicks through screens and checks the visible rows, toasts and
 * dialogs, the database JSON, stored files and the mails that the stub mail server caught. Two
 * pieces of state sit outside the screens: the mail list in ReplacementServers, which background
 * sending fills and mails polls, and the application's queue of started intents, which nextStarted
 * drains one at a time.
 */
package com.taltetro.am4aib.jobs;

import static com.taltetro.am4aib.jobs.CommerceTest.db;
import static com.taltetro.am4aib.jobs.CommerceTest.menu;
import static com.taltetro.am4aib.jobs.CommerceTest.only;
import static com.taltetro.am4aib.jobs.CommerceTest.picture;
import static com.taltetro.am4aib.jobs.CommerceTest.press;
import static com.taltetro.am4aib.jobs.CommerceTest.put;
import static com.taltetro.am4aib.jobs.CommerceTest.root;
import static com.taltetro.am4aib.jobs.CommerceTest.row;
import static com.taltetro.am4aib.jobs.CommerceTest.rows;
import static com.taltetro.am4aib.jobs.CommerceTest.signIn;
import static com.taltetro.am4aib.jobs.CommerceTest.stored;
import static com.taltetro.am4aib.jobs.CommerceTest.tab;
import static com.taltetro.am4aib.jobs.CommerceTest.tap;
import static com.taltetro.am4aib.jobs.CommerceTest.text;
import static com.taltetro.am4aib.jobs.CommerceTest.today;
import static com.taltetro.am4aib.jobs.CommerceTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.ContactUs;
import com.taltetro.am4aib.FeedbackActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ReferNEarnActivity;
import com.taltetro.am4aib.SecondaryActivity;
import com.taltetro.am4aib.util.DateUtil;
import com.vansuita.pickimage.dialog.PickImageDialog;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Mail;
import stubserver.ReplacementServers;

/** Messages and FAQ, feedback, contact, refer and earn, WhatsApp help, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * JUnit creates a fresh folder for every test and deletes it afterwards, so each seed works in
     * its own directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so every test gets its own runner, which
     * is passed around to settle the app and reach the front activity.
     */
    final AppRunner runner = new AppRunner();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so no test depends on data an earlier one wrote.
        CommerceTest.seed(tmp);
    }

    /** The mails received, once count have arrived (they go out in the background) or 5 s passed. */
    static List<Mail> mails(int count) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps and stops as soon as at least count mails
        // exist. For mails(3) with the third mail landing after about 120 ms, it returns after
        // three sleeps. If fewer arrive, it still returns the shorter list, so the callers'
        // assertions catch the shortfall.
        for (int i = 0; i < 100 && ReplacementServers.mails().size() < count; i++) {
            Thread.sleep(50);
        }
        return ReplacementServers.mails();
    }

    static Intent nextStarted() {
        // Each call removes the intent it returns from the shadow's queue, so consecutive calls
        // see consecutive launches, and it yields null when nothing was launched.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void logOutAndSignIn(AppRunner runner, String uid, String email) {
        // The new account is set before logging out, so it is already in place when the app signs
        // in again after the logout.
        FirebaseAuth.setSignInAccount(uid, email, uid);
        // Closes the screen the test left open, such as the FAQ list or the referral screen, so
        // the settings menu opens on the screen beneath it.
        runner.current().finish();
        runner.settle();
        tap(root(menu(runner, R.id.action_setting)), "Logout");
        runner.settle();
    }

    // ---- messages ----

    @Test
    public void messagesTabShowsTheDayAndDownloadsIt() throws Exception {
        Map<String, Object> feed = new HashMap<>();
        feed.put("timeStamp", System.currentTimeMillis());
        feed.put("type", "Punch In");
        feed.put("feedText", "Asha Rao punched in");
        put("EmployeeFeed/emp1/" + today() + "/f1", feed);
        signIn(runner, "emp1");
        View page = tab(runner, "Messages");
        // The first row of the feed list shows the entry just written under today.
        assertEquals("Asha Rao punched in", text(row(page, R.id.listNotifications, 0), R.id.feedText));

        // The download writes an .xls into the public Downloads folder under Reports, named with
        // today's readable date, which is why the expected path is rebuilt from new Date().
        tap(page, R.id.downloadFeed);
        File xls = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Reports/EmployeeFeeds" + DateUtil.getReadableDateForFile(new Date()) + ".xls");
        StringBuilder cells = new StringBuilder();
        try (FileInputStream in = new FileInputStream(xls)) {
            // Every cell of the first sheet is appended followed by '|'. The check below therefore
            // passes only when the type and the text sit in neighbouring cells in that order,
            // after at least one other cell.
            for (Row row : new HSSFWorkbook(in).getSheetAt(0)) {
                for (Cell cell : row) {
                    cells.append(cell).append('|');
                }
            }
        }
        assertTrue(cells.toString().contains("|Punch In|Asha Rao punched in|"));

        // The feed was written only for today, so yesterday's list is empty.
        tap(page, R.id.previousDay);
        runner.settle();
        assertEquals(0, rows(page, R.id.listNotifications));
        put("EmployeeFeed/emp1/" + today() + "/f2", feed); // the day left behind changes
        // Writing to today after moving back a day must not add rows, so the page is expected to
        // stop reacting to the day it left.
        runner.settle();
        assertEquals(0, rows(page, R.id.listNotifications));
    }

    @Test
    public void announcementWithPictureGoesToAllEmployeesAndIsMailed() throws Exception {
        signIn(runner, "emp1");
        View page = tab(runner, "Messages");
        tap(page, R.id.newAnnouncementActivity);
        tap(page, R.id.sendAll);
        assertEquals("3", text(page, R.id.empCount)); // Asha, Ravi and the owner's own employee record
        type(page, R.id.statusText, "Office closed tomorrow");
        tap(page, R.id.attachImage);
        runner.settle();
        assertTrue(PickImageDialog.pickShown(picture()));
        tap(page, R.id.postButton);
        runner.settle();

        assertEquals(2, db("EmployeeFeed/emp1/" + today()).length()); // the announcement and the owner's copy
        // Exactly one file lands under announcements in storage, the uploaded picture, and its
        // name is then looked for in every copy's URL.
        String[] pictures = stored("announcements").list();
        assertEquals(1, pictures.length);
        // The owner emp1 and the employees u1 and u2 each get a copy in their own feed for today,
        // and the first child of each day node is checked.
        for (String uid : new String[]{"emp1", "u1", "u2"}) {
            JSONObject feeds = db("EmployeeFeed/" + uid + "/" + today());
            JSONObject copy = feeds.getJSONObject(feeds.keys().next());
            assertEquals("Announcement", copy.getString("type"));
            assertEquals("Announcement \nOffice closed tomorrow", copy.getString("feedText"));
            // The picture's path appears URL-encoded in the link, with %2F standing for the slash
            // after announcements.
            assertTrue(copy.getString("feedUrl").contains("announcements%2F" + pictures[0]));
        }
        assertEquals("Announcement \nOffice closed tomorrow", text(row(page, R.id.listNotifications, 0), R.id.feedText));

        List<String> to = new ArrayList<>();
        // Waits for three mails and pools the recipients of all caught mails, so the count of
        // three holds whether the mails come separately or share one message.
        for (Mail mail : mails(3)) {
            assertEquals("Employer Announcement", mail.getSubject());
            assertTrue(mail.getHtml().contains("Office closed tomorrow"));
            to.addAll(mail.getRecipients());
        }
        assertEquals(3, to.size());
        assertTrue(to.containsAll(Arrays.asList("owner@example.com", "asha@example.com", "ravi@example.com")));

        tap(page, R.id.newAnnouncementActivity);
        tap(page, R.id.sendAll);
        type(page, R.id.statusText, "No picture this time");
        tap(page, R.id.postButton);
        runner.settle();
        assertEquals(1, stored("announcements").list().length); // the first picture is not sent again
    }

    @Test
    public void announcementChecksItsInputAndGoesOnlyToChosenEmployees() throws Exception {
        signIn(runner, "emp1");
        View page = tab(runner, "Messages");
        tap(page, R.id.newAnnouncementActivity);
        tap(page, R.id.sendAll);
        type(page, R.id.statusText, "Hi");
        tap(page, R.id.postButton);
        // "Hi" has two characters, below the required length, so posting stops with a toast.
        assertEquals("Enter Message more than 5 characters", ShadowToast.getTextOfLatestToast());
        assertEquals("Hi", text(page, R.id.statusText)); // kept for correcting

        tap(page, R.id.newAnnouncementActivity); // opening the form again clears the recipients
        type(page, R.id.statusText, "Stock count at 5 pm");
        tap(page, R.id.postButton);
        assertEquals("No Employee Selected", ShadowToast.getTextOfLatestToast());

        tap(page, R.id.newAnnouncementActivity);
        tap(page, R.id.selectEmployees);
        runner.settle();
        // The employee picker is the latest dialog, and its list is searched by label for the
        // second employee rather than assuming a position.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int ravi = 0;
        while (!"Ravi Kumar".equals(choices.getAdapter().getItem(ravi).toString())) {
            ravi++;
        }
        // Clicking the item selects it, and the positive button confirms the choice, so the count
        // then reads 1.
        choices.performItemClick(null, ravi, ravi);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", text(page, R.id.empCount));
        type(page, R.id.statusText, "Stock count at 5 pm");
        tap(page, R.id.postButton);
        runner.settle();

        // Only u2 receives the announcement. u1 gets no feed node at all, and with no picture
        // attached nothing is written under announcements.
        assertEquals("Announcement \nStock count at 5 pm", only(db("EmployeeFeed/u2/" + today())).getString("feedText"));
        assertNull(db("EmployeeFeed/u1"));
        assertFalse(stored("announcements").exists());
        // Waits for the one expected mail, then sleeps 300 ms more so a stray second mail would
        // have time to arrive and fail the size check.
        mails(1);
        Thread.sleep(300);
        assertEquals(1, ReplacementServers.mails().size());
        assertEquals(Arrays.asList("ravi@example.com"), ReplacementServers.mails().get(0).getRecipients());
    }

    // ---- FAQ, feedback, contact, refer and earn ----

    @Test
    public void faqsListTheEmployersAndTheEmployeesOwn() throws Exception {
        // One question is written to each FAQ list, so the rows shown tell which list a user sees.
        put("EmployerFAQs/q1/question", "How do I add employees?");
        put("EmployeeFAQs/q1/question", "How do I punch in?");
        signIn(runner, "emp1");
        Activity faqs = menu(runner, R.id.faq);
        assertTrue(faqs instanceof SecondaryActivity);
        // The owner sees the employer list.
        assertEquals("How do I add employees?", text(row(root(faqs), R.id.shiftList, 0), R.id.question));

        // After the switch to employee u1, the same menu item shows only the employee list, with
        // one row.
        logOutAndSignIn(runner, "u1", "asha@example.com");
        faqs = menu(runner, R.id.faq);
        assertEquals(1, rows(root(faqs), R.id.shiftList));
        assertEquals("How do I punch in?", text(row(root(faqs), R.id.shiftList, 0), R.id.question));
    }

    @Test
    public void feedbackIsFiledAndMailedToSupport() throws Exception {
        tap(root(signIn(runner, "emp1")), R.id.feedback);
        Activity form = runner.settle();
        assertTrue(form instanceof FeedbackActivity);
        // The form is prefilled with the signed-in owner's email.
        assertEquals("owner@example.com", text(root(form), R.id.emailId));
        tap(root(form), "Submit");
        // Submitting with an empty description is refused with a toast and files nothing.
        assertEquals("Message can not be blank", ShadowToast.getTextOfLatestToast());
        type(root(form), R.id.desc, "Reports are slow");
        tap(root(form), "Submit");
        runner.settle();

        // only() expects a single feedback entry under today's date, and that entry is stored as
        // Open and tied to the owner's uid.
        JSONObject request = only(db("Feedback/" + today()));
        assertEquals("Reports are slow", request.getString("desc"));
        assertEquals("emp1", request.getString("uId"));
        assertEquals("Open", request.getString("status"));
        Mail mail = mails(1).get(0);
        assertEquals("support@workforce.example", mail.getRecipients().get(0));
        assertTrue(mail.getHtml().contains("Reports are slow"));
        // Dismissing the dialog shown after submitting, with its negative button, closes the form.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void contactUsAndWhatsAppHelpOpenTheirApps() {
        View home = root(signIn(runner, "emp1"));
        tap(home, R.id.whatsAppUs);
        // The WhatsApp button starts a view intent on the api.whatsapp.com send link, which
        // nextStarted picks up directly.
        Intent whatsApp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertTrue(whatsApp.getData().toString().startsWith("https://api.whatsapp.com/send?phone="));

        tap(home, R.id.support);
        Activity contact = runner.settle();
        assertTrue(contact instanceof ContactUs);
        // Buttons on the contact screen are found by their visible text, so the label here must
        // match it exactly.
        tap(root(contact), "Call +910000000000");
        Intent call = nextStarted();
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+910000000000", call.getData().toString());
        tap(root(contact), "Email support@workforce.example");
        assertEquals("mailto:support@workforce.example", nextStarted().getData().toString());
    }

    @Test
    public void referNEarnKeepsOneWalletAcrossSignInsAndSharesTheCode() throws Exception {
        signIn(runner, "emp1");
        Activity refer = menu(runner, R.id.referNEarn);
        assertTrue(refer instanceof ReferNEarnActivity);
        String code = text(root(refer), R.id.referralCode);
        // The referral code has eight characters. A new wallet starts at 0.00 and is stored under
        // that code with the owner's uid.
        assertEquals(8, code.length());
        assertEquals("0.00", text(root(refer), R.id.balance));
        assertEquals("emp1", db("Wallet/" + code).getString("uid"));

        tap(root(refer), R.id.shareCode);
        // Sharing goes through a chooser, which wraps the real share intent in EXTRA_INTENT, and
        // the inner intent's text must carry the code.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // Signing out and back in as the same owner must reuse the stored wallet: the code is
        // unchanged and the Wallet node still has a single child.
        logOutAndSignIn(runner, "emp1", "owner@example.com");
        refer = menu(runner, R.id.referNEarn);
        assertEquals(code, text(root(refer), R.id.referralCode));
        assertEquals(1, db("Wallet").length());
    }
}
