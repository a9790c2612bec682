/*
 * Drives the app from sign-in through the product and order screens under Robolectric, then reads
 * the in-process database back as JSON to check what was saved. Each test gets fresh storage and
 * the sample data from setUp, signs in as the employer emp1 or the employee u1, and moves between
 * screens by clicking views, pressing dialog buttons and calling settle so queued work finishes
 * before any assertion. The static helpers find views by id or by visible text, lay out list rows,
 * read badge texts, and write products with fixed tax rates, so each test states only its own
 * steps and expected values.
 */
package com.taltetro.am4aib.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.EditProductActivity;
import com.taltetro.am4aib.EmployeeMainActivity2;
import com.taltetro.am4aib.NewOrderActivity;
import com.taltetro.am4aib.NewProductActivity;
import com.taltetro.am4aib.OrderDetailActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.SecondaryActivity;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.DateUtil;
import com.vansuita.pickimage.dialog.PickImageDialog;

import cn.nekocode.badge.BadgeDrawable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;

/** Products and orders, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CommerceTest {

    /**
     * A new folder for every test, so pictures written by one test are not seen by the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for every test method, so each test starts with its own runner
     * and no screens left from another test.
     */
    final AppRunner runner = new AppRunner();

    @Before
    public void setUp() throws Exception {
        // seed is static and takes the folder as an argument so another test class can prepare the
        // same data without this instance.
        seed(tmp);
    }

    /** Storage in a fresh folder, the sample data, a paid subscription for emp1 and the mail key. */
    static void seed(TemporaryFolder tmp) throws Exception {
        // Storage writes go under the per-test folder; stored() reads the same property back, so
        // the test and the app agree on where picture files land.
        System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, tmp.newFolder("storage").getPath());
        AppRunner.freshBackend();
        // Loaded after freshBackend, so the sample data lands in an empty database rather than on
        // top of another test's writes.
        FirebaseDatabase.seedFromFile("src/test/resources/sample.json");
        // Making day a long keeps 300 * day (25,920,000,000 ms) from overflowing int.
        long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
        // The period runs from 30 days before the test to 300 days after it, so the subscription
        // is current whenever the test runs.
        put("AppUser/emp1/Subscription", new UserSubscription("am_annual_subscription", "Active", "Paid",
                now - 30 * day, now + 300 * day, 50, 5, "emp1"));
        put("SparkKey/key", "mail-key"); // the mail API's key, read by the employer's main screen
    }

    // ---- helpers, also used by SupportTest ----

    static void put(String path, Object value) {
        // Writing null removes the node, which productScreensLeftWithoutTheirProduct uses to
        // delete a product while its screen is open.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /**
     * Serialises the whole database and walks down one key per path segment. A missing segment, or
     * one that holds a string or number instead of an object, makes optJSONObject return null, and
     * null then stays null to the end: db("Products/emp1/p1") gives the product, while
     * db("Products/emp1/p1/status") gives null.
     */
    static JSONObject db(String path) throws Exception {
        JSONObject node = new JSONObject(FirebaseDatabase.toJson());
        for (String key : path.split("/")) {
            node = node == null ? null : node.optJSONObject(key);
        }
        return node;
    }

    /** The only child of a node. */
    static JSONObject only(JSONObject node) throws Exception {
        // Stops the test unless the node has exactly one child; used where the app writes under a
        // generated key the test cannot know in advance.
        assertEquals(1, node.length());
        // With one child, the first key from keys() is that child's key.
        return node.getJSONObject(node.keys().next());
    }

    /** emp1 is the employer Owner; u1 the employee Asha. */
    static Activity signIn(AppRunner runner, String uid) {
        // The uid also serves as the display name; only "emp1" gets the owner's address, any other
        // uid gets Asha's.
        FirebaseAuth.setSignInAccount(uid, uid.equals("emp1") ? "owner@example.com" : "asha@example.com", uid);
        // start returns the screen the app lands on after sign-in, which tests check to tell the
        // employer's screens from the employee's.
        return runner.start();
    }

    /**
     * Clicks the item on whatever activity is current and returns the activity current after
     * settling, which is the screen the item opened.
     */
    static Activity menu(AppRunner runner, int itemId) {
        shadowOf(runner.current()).clickMenuItem(itemId);
        return runner.settle();
    }

    /** Selects the tab and returns its page's view. */
    static View tab(AppRunner runner, String title) {
        // Searches tabs by title with no upper bound; an unknown title walks past the last tab,
        // getTabAt returns null and the test stops with a NullPointerException.
        TabLayout tabs = runner.current().findViewById(R.id.tabs);
        int i = 0;
        while (!title.contentEquals(tabs.getTabAt(i).getText())) {
            i++;
        }
        // Settling after select lets the pager move to the page before its view is read.
        tabs.getTabAt(i).select();
        runner.settle();
        ViewPager pager = runner.current().findViewById(R.id.viewPager);
        // The page is fetched by the same index as the tab, so this relies on the tabs and the
        // pager's pages being in the same order.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    static View root(Activity activity) {
        // The decor view covers the whole window, so searches also reach views outside the content
        // layout.
        return activity.getWindow().getDecorView();
    }

    /** Taps the view showing text (a button with android:onClick, a list item); false when none. */
    static boolean tap(View view, String text) {
        // Buttons are TextViews, so a button's label matches here; contentEquals compares
        // characters only, so styled text still matches its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            return true;
        }
        // Depth-first, in layout order: the first matching view found is the one clicked, and the
        // search stops there; a plain View runs the loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static void tap(View root, int id) {
        // No null check: an id absent from the tree stops the test with a NullPointerException.
        root.findViewById(id).performClick();
    }

    /** Types into EditTexts: id, text, id, text... */
    static void type(View root, Object... idsAndTexts) {
        // Arguments go in pairs, an Integer id followed by a String; an odd count leaves the last
        // id without text and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) root.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View dialogView() {
        // The most recent dialog, whether or not it is still showing, so callers must read it
        // right after the step that opened it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Presses a button of the latest alert dialog. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog handles its buttons through the main looper
    }

    /**
     * A RecyclerView creates row holders only when laid out; measuring and laying it out at a
     * fixed 1080 by 4000 pixels binds the rows that fit, so findViewHolderForAdapterPosition
     * returns a holder instead of null for them.
     */
    static View row(View root, int recyclerId, int position) {
        RecyclerView list = root.findViewById(recyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int rows(View root, int recyclerId) {
        // Reads the adapter's count, which needs no layout, unlike row().
        return ((RecyclerView) root.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /** The two texts of the badge a TextView shows. */
    static String badge(View root, int id) {
        // The badge is drawn by an ImageSpan covering the first character; its two texts are
        // joined with a space, which is how assertions compare values such as "1 Available".
        Spanned text = (Spanned) ((TextView) root.findViewById(id)).getText();
        BadgeDrawable badge = (BadgeDrawable) text.getSpans(0, 1, ImageSpan.class)[0].getDrawable();
        return badge.getText1() + " " + badge.getText2();
    }

    static Bitmap picture() {
        // A 40 by 30 solid red bitmap, used both as a picked photo and as the JPEG written to
        // storage.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    static File stored(String path) {
        // Resolves against the same property seed sets, so paths point into the current test's
        // folder.
        return new File(System.getProperty(FirebaseStorage.STORAGE_DIR_PROPERTY), path);
    }

    static String today() {
        // Orders are stored under a date key; this builds the key for the current day from the
        // default-zone calendar.
        return DateUtil.getYearMonthDay(Calendar.getInstance());
    }

    /** Products/emp1/id at 18% interstate and 9% intrastate GST. */
    static void product(String id, String name, double price, String status) {
        // Built field by field and written straight to the database, skipping the product form.
        // Description copies the name and the HSN code is fixed; at these rates a base price of
        // 1000 totals 1000 + 18% = 1180 on an interstate order and 1000 + 9% = 1090 on an
        // intrastate one, as the order tests check.
        Product product = new Product();
        product.setProductId(id);
        product.setProductName(name);
        product.setProductDesc(name);
        product.setProductHsnSac("8471");
        product.setBasePrice(price);
        product.setInterstateGST(18);
        product.setIntrastateGST(9);
        product.setStatus(status);
        put("Products/emp1/" + id, product);
    }

    // ---- products ----

    @Test
    public void employerAddsProductWithPicture() throws Exception {
        // The employer's menu opens the product list; tapping the add button opens the form.
        signIn(runner, "emp1");
        Activity list = menu(runner, R.id.products);
        assertTrue(list instanceof SecondaryActivity);
        tap(root(list), R.id.addProduct);
        Activity form = runner.settle();
        assertTrue(form instanceof NewProductActivity);
        View root = root(form);
        // The picture is chosen through the picker dialog, which pickShown answers with the red
        // bitmap.
        tap(root, R.id.productImage);
        runner.settle();
        assertTrue(PickImageDialog.pickShown(picture()));
        // Everything is valid except an interstate GST of 100, so the first submit is refused with
        // the GST message.
        type(root, R.id.productName, "Laptop", R.id.productHsnSac, "8471", R.id.productDesc, "14 inch",
                R.id.purchasePrice, "700", R.id.basePrice, "1000", R.id.interstateGST, "100", R.id.intrastateGST, "9");
        tap(root, "Submit");
        assertEquals("Enter Valid Interstate GST/Tax Percentage", ShadowToast.getTextOfLatestToast());
        // Each following submit changes one field: a price of "-" gets the price message, a GST of
        // "." the GST message again.
        type(root, R.id.basePrice, "-");
        tap(root, "Submit");
        assertEquals("Enter Product Price", ShadowToast.getTextOfLatestToast());
        type(root, R.id.basePrice, "1000", R.id.interstateGST, ".");
        tap(root, "Submit");
        assertEquals("Enter Valid Interstate GST/Tax Percentage", ShadowToast.getTextOfLatestToast());
        type(root, R.id.interstateGST, "18");
        tap(root, "Submit");
        // A valid submit asks for confirmation; the positive button saves and returns to the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(runner.settle() instanceof SecondaryActivity);

        JSONObject products = db("Products/emp1");
        JSONObject saved = only(products);
        // The generated key is the product's id, and the stored productId must equal it.
        String id = products.keys().next();
        assertEquals(id, saved.getString("productId"));
        // Status was never typed; a new product is saved as Available.
        assertEquals("Available", saved.getString("status"));
        assertEquals(1000, saved.getDouble("basePrice"), 0);
        assertEquals(18, saved.getDouble("interstateGST"), 0);
        // The picture is stored under products/ named by the generated id.
        assertTrue(stored("products/" + id + ".jpg").length() > 0);
        // The list under the form shows the new product once the form closes.
        assertEquals("Laptop", text(row(root(list), R.id.productList, 0), R.id.productName));
    }

    @Test
    public void productDialogMarksEditsAndRemoves() throws Exception {
        // One product written directly, so the list has exactly one row to click.
        product("p1", "Laptop", 1000, "Available");
        signIn(runner, "emp1");
        Activity list = menu(runner, R.id.products);

        row(root(list), R.id.productList, 0).performClick();
        runner.settle();
        // Both rates are shown as doubles with one decimal, 18 as "18.0".
        assertEquals("18.0% Interstate / 9.0% Intrastate GST", text(dialogView(), R.id.taxPercentage));
        // An available product offers only the action to make it unavailable.
        assertEquals(View.GONE, dialogView().findViewById(R.id.makeAvailable).getVisibility());
        tap(dialogView(), R.id.makeUnavailable);
        runner.settle();
        assertEquals("Not Available", db("Products/emp1/p1").getString("status"));

        row(root(list), R.id.productList, 0).performClick();
        runner.settle();
        // After the change the dialog offers only the opposite action.
        assertEquals(View.GONE, dialogView().findViewById(R.id.makeUnavailable).getVisibility());
        tap(dialogView(), R.id.editProduct);
        Activity edit = runner.settle();
        assertTrue(edit instanceof EditProductActivity);
        // The edit form shows the stored price as a double, "1000.0".
        assertEquals("1000.0", text(root(edit), R.id.basePrice));
        type(root(edit), R.id.basePrice, ".");
        tap(root(edit), "Submit");
        // "." is refused as a price, like "-" on the new product form.
        assertEquals("Enter Product Price", ShadowToast.getTextOfLatestToast());
        type(root(edit), R.id.basePrice, "1200");
        tap(root(edit), "Submit");
        press(DialogInterface.BUTTON_POSITIVE);
        runner.settle();
        assertEquals(1200, db("Products/emp1/p1").getDouble("basePrice"), 0);
        // Editing the price leaves the status set earlier untouched.
        assertEquals("Not Available", db("Products/emp1/p1").getString("status"));

        row(root(list), R.id.productList, 0).performClick();
        runner.settle();
        tap(dialogView(), R.id.removeProduct);
        press(DialogInterface.BUTTON_POSITIVE);
        runner.settle();
        // The only product is removed, so the whole Products/emp1 node goes and the list shows its
        // empty-state view.
        assertNull(db("Products/emp1"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.noRecordFound).getVisibility());
    }

    @Test
    public void productScreensLeftWithoutTheirProduct() throws Exception {
        product("p1", "Laptop", 1000, "Available");
        signIn(runner, "emp1");
        // The viewId extra opens the product list directly, without the main menu, and the
        // controller allows recreating it.
        ActivityController<SecondaryActivity> list = Robolectric.buildActivity(SecondaryActivity.class,
                new Intent().putExtra("viewId", R.id.products)).setup();
        runner.settle();
        row(root(list.get()), R.id.productList, 0).performClick();
        runner.settle();
        list.recreate(); // a rotation: the product dialog comes back without its product and closes
        runner.settle();
        // The closed dialog leaves no fragment under its tag.
        assertNull(list.get().getSupportFragmentManager().findFragmentByTag("dialog"));

        // The edit form is opened on p1, which is then deleted while the form stays open.
        View edit = root(runner.launch(new Intent(list.get(), EditProductActivity.class).putExtra("productId", "p1")));
        put("Products/emp1/p1", null);
        runner.settle();
        // Dialogs are counted before the submit so the check below sees whether it opened a new
        // one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(edit, "Submit");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // nothing to update
    }

    @Test
    public void employeeCatalogueShowsAvailabilityAndPicture() throws Exception {
        product("p1", "Laptop", 1000, "Available");
        product("p2", "Mouse", 20, "Not Available");
        stored("products").mkdirs();
        // Writes the JPEG where the app looks for p1's picture, so the catalogue has a real image
        // to show.
        try (FileOutputStream out = new FileOutputStream(stored("products/p1.jpg"))) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The employee u1 lands on the employee main screen rather than the employer's.
        assertTrue(signIn(runner, "u1") instanceof EmployeeMainActivity2);
        View page = tab(runner, "Products");
        // Two products, one Available and one Not Available, give these three badge counts.
        assertEquals("2 Products", badge(page, R.id.totalProducts));
        assertEquals("1 Available", badge(page, R.id.availableProducts));
        assertEquals("1 Not Available", badge(page, R.id.unavailableProducts));
        assertEquals("Not Available", text(row(page, R.id.productList, 1), R.id.status));

        // Tapping the row's picture opens a dialog showing it.
        tap(row(page, R.id.productList, 0), R.id.productImage);
        runner.settle();
        ImageView shown = dialogView().findViewById(R.id.billAttachment);
        // getCreatedFromResId gives -1 when a drawable was not loaded from a resource.
        assertEquals(-1, shadowOf(shown.getDrawable()).getCreatedFromResId()); // the picture, not the placeholder
    }

    // ---- orders ----

    @Test
    public void employerPlacesInterstateOrderAndSeesItWithTotals() throws Exception {
        product("p1", "Laptop", 1000, "Available");
        product("p2", "Mouse", 20, "Not Available");
        signIn(runner, "emp1");
        // The orders screen is reached from the employer's menu, the new order form from its
        // button.
        Activity orders = menu(runner, R.id.orders);
        tap(root(orders), R.id.newOrder);
        Activity order = runner.settle();
        assertTrue(order instanceof NewOrderActivity);
        View root = root(order);

        // Choosing interstate asks for confirmation; the positive button keeps it.
        tap(root, R.id.interstateOrder);
        press(DialogInterface.BUTTON_POSITIVE);
        tap(root, R.id.addProduct);
        runner.settle();
        // Of the two products only the Available one is offered, so the picker has a single row.
        assertEquals(1, rows(dialogView(), R.id.productList));
        tap(row(dialogView(), R.id.productList, 0), "Add");
        // The picker is closed by hand to return to the order form.
        ShadowDialog.getLatestDialog().dismiss();
        runner.settle();
        assertEquals("1 Products", badge(root, R.id.totalProducts));
        // 1000 plus 18% interstate GST gives 1180.00; the badge may carry more text after the
        // amount.
        assertTrue(badge(root, R.id.totalPayment).startsWith("1180.00"));

        tap(root, R.id.orderDetails);
        runner.settle();
        tap(root, "Place Order");
        // With no order name the first check refuses the order.
        assertEquals("Enter Order Name", ShadowToast.getTextOfLatestToast());
        type(root, R.id.orderName, "First order", R.id.customerName, "Kiran", R.id.customerPhone, "9811111111",
                R.id.shippingCharges, "50", R.id.paymentMode, "Cash", R.id.paymentAmount, "1230");
        tap(root, "Place Order");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(runner.settle() instanceof SecondaryActivity);

        // Orders are stored by employer, then date, then the user who placed the order, then a
        // generated key.
        JSONObject saved = only(db("Orders/emp1/" + today() + "/emp1"));
        assertEquals("Interstate", saved.getString("orderType"));
        // The stored total is the product total with tax, without the shipping charges.
        assertEquals(1180, saved.getDouble("totalPrice"), 0.001);
        assertEquals(50, saved.getDouble("shippingCharges"), 0);
        assertEquals(1230, saved.getDouble("paymentAmount"), 0);

        // Back on the orders screen the day's count and total include the new order.
        assertEquals("1 Orders", badge(root(orders), R.id.totalOrders));
        assertTrue(badge(root(orders), R.id.totalPrice).startsWith("1180.00"));
        row(root(orders), R.id.orderList, 0).performClick();
        Activity detail = runner.settle();
        assertTrue(detail instanceof OrderDetailActivity);
        assertEquals("1 Products", badge(root(detail), R.id.totalProducts));
        tap(root(detail), R.id.orderDetails);
        runner.settle();
        assertEquals("9811111111", text(root(detail), R.id.customerPhone));
        // The detail screen shows the stored amounts as doubles, "50.0" and "1230.0".
        assertEquals("50.0", text(root(detail), R.id.shippingCharges));
        assertEquals("1230.0", text(root(detail), R.id.paymentAmount));
    }

    @Test
    public void newOrderKeepsItsTypeAndTurnsAwayBadAmounts() throws Exception {
        product("p1", "Laptop", 1000, "Available");
        signIn(runner, "emp1");
        tap(root(menu(runner, R.id.orders)), R.id.newOrder);
        View root = root(runner.settle());
        tap(root, R.id.interstateOrder);
        // Declining the interstate confirmation leaves the intrastate button checked.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((RadioButton) root.findViewById(R.id.intrastateOrder)).isChecked());

        tap(root, R.id.addProduct);
        runner.settle();
        tap(row(dialogView(), R.id.productList, 0), "Add");
        ShadowDialog.getLatestDialog().dismiss();
        tap(root, R.id.orderDetails);
        runner.settle();
        // A comma-separated amount, with no payment amount, brings the amounts message.
        type(root, R.id.orderName, "Shop order", R.id.customerName, "Meena", R.id.customerPhone, "98",
                R.id.shippingCharges, "12,5");
        tap(root, "Place Order");
        assertEquals("Enter Valid Shipping Charges and Payment Amount", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderScreensOutliveRotationAndBackground() throws Exception {
        product("p1", "Laptop", 1000, "Available");
        signIn(runner, "emp1");
        // Built through a controller so the test can recreate it.
        ActivityController<NewOrderActivity> order = Robolectric.buildActivity(NewOrderActivity.class).setup();
        runner.settle();
        tap(root(order.get()), R.id.addProduct);
        runner.settle();
        order.recreate(); // the product fragment and its dialog come back without the order
        runner.settle();
        assertNull(order.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        // The recreated order has no products.
        assertEquals("0 Products", badge(root(order.get()), R.id.totalProducts));

        // An order with one empty product written directly, so the detail screen has something to
        // read.
        Order placed = new Order();
        placed.setOrderId("o1");
        placed.setProductList(Collections.singletonList(new Product()));
        put("Orders/emp1/" + today() + "/emp1/o1", placed);
        // The extras name the order, its date key and the user it is stored under, matching the
        // path written above.
        Intent intent = new Intent(order.get(), OrderDetailActivity.class).putExtra("orderId", "o1")
                .putExtra("key", today()).putExtra("orderAppUserId", "emp1");
        ActivityController<OrderDetailActivity> detail = Robolectric.buildActivity(OrderDetailActivity.class, intent)
                .create().start().resume().pause().stop(); // not visible(), which would let the read end
        runner.settle(); // the read ends in the background
        // Back in the foreground, the screen must show what was read while it was stopped.
        detail.restart().resume();
        assertEquals("1 Products", badge(root(detail.get()), R.id.totalProducts));
        // After recreation the same count must come back.
        detail.recreate();
        runner.settle();
        assertEquals("1 Products", badge(root(detail.get()), R.id.totalProducts));
    }

    @Test
    public void employeePlacesIntrastateOrderFromOrdersTab() throws Exception {
        product("p1", "Laptop", 1000, "Available");
        signIn(runner, "u1");
        View page = tab(runner, "Orders");
        // The orders page moves to the day before, so the new order will not appear until it
        // returns to today.
        tap(page, R.id.previousDay);
        tap(page, R.id.newOrder);
        View root = root(runner.settle());

        tap(root, R.id.orderDetails);
        runner.settle();
        tap(root, "Place Order");
        // An order with no products is refused first.
        assertEquals("Select Order Products", ShadowToast.getTextOfLatestToast());
        tap(root, R.id.productDetails);
        runner.settle();
        tap(root, R.id.addProduct);
        runner.settle();
        tap(row(dialogView(), R.id.productList, 0), "Add");
        ShadowDialog.getLatestDialog().dismiss();
        tap(root, R.id.orderDetails);
        runner.settle();
        type(root, R.id.orderName, "Shop order", R.id.customerName, "Meena");
        tap(root, "Place Order");
        // A customer name alone is refused; one of phone, email or address is required.
        assertEquals("Enter Customer Phone or Email or Billing Address", ShadowToast.getTextOfLatestToast());
        type(root, R.id.customerEmail, "meena@example.com");
        tap(root, "Place Order");
        press(DialogInterface.BUTTON_POSITIVE);
        // Placing the order returns to the employee's main screen.
        assertTrue(runner.settle() instanceof EmployeeMainActivity2);

        // Stored under the employer's orders but keyed by the employee u1 who placed it.
        JSONObject saved = only(db("Orders/emp1/" + today() + "/u1"));
        assertEquals("Intrastate", saved.getString("orderType"));
        // 1000 plus 9% intrastate GST gives 1090.
        assertEquals(1090, saved.getDouble("totalPrice"), 0.001);
        assertEquals("0 Orders", badge(page, R.id.totalOrders)); // the day before stays shown
        tap(page, R.id.nextDay);
        runner.settle();
        // Moving to today shows the new order.
        assertEquals("1 Orders", badge(page, R.id.totalOrders));
        row(page, R.id.tripList, 0).performClick();
        Activity detail = runner.settle();
        assertTrue(detail instanceof OrderDetailActivity);
        assertEquals("1 Products", badge(root(detail), R.id.totalProducts));
    }
}
