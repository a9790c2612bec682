/*
 * Shows one employee's advances, passed in through intent extras. A value listener registered by
 * TaskLoadEmployeeAdvance keeps the list and open balance in step with Advance/<uid>/<employeeId>.
 * Each change clears and rebuilds mAdvanceList in place and then notifies the adapter that was
 * given that list. The floating button opens PayAdvanceDialogFragment, and showManageDialog opens
 * ManageAdvanceDialog for one advance; both first remove any fragment tagged "dialog".
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.AdvancePaymentAdapter;
import com.taltetro.am4aib.dialog.ManageAdvanceDialog;
import com.taltetro.am4aib.dialog.PayAdvanceDialogFragment;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.Advance;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AdvancePaymentActivity extends AppCompatActivity {
    static final String TAG = "AdvancePayment";
    Toolbar mToolbar;
    private String employeeId;
    private String employeeName;
    TextView advanceBalanceText;
    /**
     * Sum of the amounts of advances whose status is "Open", recomputed from zero on each
     * snapshot.
     */
    private Double advanceBalance = 0.0;
    private String profilePicUrl;
    /**
     * Static, so one list is shared by every instance of this activity; the adapter is handed this
     * same list.
     */
    private static List<Advance> mAdvanceList = new ArrayList<>();
    public AdvancePaymentAdapter mAdapter;
    private DatabaseReference advanceRef;
    private ValueEventListener advanceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_payment);

        setupToolbar();

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no employee to show. The return keeps the rest of onCreate from
        // running after finish().
        if (bundle == null || bundle.isEmpty()) {
            finish();
            return;
        }

        // Each extra is read only if present; a missing employeeId leaves the field null, and it
        // goes into the listener path as is.
        if (bundle.containsKey("employeeId")) {
            this.employeeId = bundle.getString("employeeId");
        }

        if (bundle.containsKey("profilePicURL")) {
            this.profilePicUrl = bundle.getString("profilePicURL");
        }

        if (bundle.containsKey("employeeName")) {
            this.employeeName = bundle.getString("employeeName");
        }

        TextView name = findViewById(R.id.name);
        name.setText(employeeName);


        ImageView iconView = findViewById(R.id.profilePic);
        PictureUtil.setPictureSmall(iconView, profilePicUrl, R.drawable.placeholder);

        advanceBalanceText = findViewById(R.id.currentAdvanceBalance);
        // Placeholder until the first snapshot arrives and writes the computed balance.
        advanceBalanceText.setText("0.00");

        RecyclerView recyclerView = findViewById(R.id.listAdvance);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AdvancePaymentAdapter(this);
        recyclerView.setAdapter(mAdapter);
        // The listener refills this same list in place and then calls notifyDataSetChanged.
        mAdapter.setAdvanceList(mAdvanceList);

        GAUtil.trackScreen(this, "AdvancePaymentActivity");
        new TaskLoadEmployeeAdvance().execute();

        setupFab();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is shared with the next screen, so this one stops refilling it.
        if (advanceListener != null) {
            advanceRef.removeEventListener(advanceListener);
        }
    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Employee Advance Payments");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void setupFab() {
        FloatingActionButton fab = findViewById(R.id.payAdvanceFAB);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdvanceDialog(employeeId, employeeName, AdvancePaymentActivity.this);
            }
        });
    }

    /**
     * Any fragment already tagged "dialog" is removed in the same transaction, so the new one
     * replaces it. addToBackStack lets Back undo the transaction.
     */
    public void showAdvanceDialog(String employeeId, String employeeName, Context mContext) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fm.remove(prev);
        }
        fm.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = PayAdvanceDialogFragment.newInstance(employeeId, employeeName, mContext);
        newFragment.show(fm, "dialog");
    }

    /**
     * doInBackground only registers a listener. The list and the balance are rebuilt on every
     * change under Advance/<uid>/<employeeId>, until onDestroy removes it.
     */
    public class TaskLoadEmployeeAdvance extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // No listener is registered without a signed-in user, so advanceRef and
            // advanceListener then stay null.
            if (AMApp.getAppUser() == null) {
                return null;
            }
            String path = "Advance/" + AMApp.getAppUser().getUid() + "/" + employeeId;
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            advanceRef = database.getReference(path);
            advanceListener = advanceRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mAdvanceList.clear();
                    // Reset together with the list, so each snapshot replaces earlier totals
                    // rather than adding to them.
                    advanceBalance = 0.0;
                    for (DataSnapshot advDB : dataSnapshot.getChildren() ) {
                        Advance advance = advDB.getValue(Advance.class);
                        // Only "Open" advances count toward the balance, but every advance is
                        // listed. For example, 500 Open, 200 Closed and 300 Open give 800.0.
                        if(StringUtils.equals(advance.getStatus(), "Open")) {
                            advanceBalance = advanceBalance + advance.getAmount();
                        }
                        mAdvanceList.add(advance);
                    }
                    // Ordered by Advance's natural ordering before the adapter is notified.
                    Collections.sort(mAdvanceList);
                    // String.valueOf on a Double prints a value such as "800.0", not the
                    // two-decimal form of the placeholder.
                    advanceBalanceText.setText(String.valueOf(advanceBalance));
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error while fetching Data");
                }
            });
            return null;
        }
    }

    /**
     * Same replace-by-tag pattern as showAdvanceDialog, passing the adapter along with the
     * advance.
     */
    public void showManageDialog(Advance adv, AdvancePaymentAdapter adapter) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fm.remove(prev);
        }
        fm.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = ManageAdvanceDialog.newInstance(adv, adapter);
        newFragment.show(fm, "dialog");
    }
}
