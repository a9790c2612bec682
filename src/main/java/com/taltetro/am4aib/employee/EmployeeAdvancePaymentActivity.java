/*
 * Shows the signed-in employee's advance payments and the total of the open ones. A value listener
 * on Advance/<employerId>/<employeeId> keeps the list live; it is registered when the activity is
 * created and removed when it is destroyed. Every data change rebuilds the list, sorts it,
 * recomputes the balance and refreshes the adapter.
 */
package com.taltetro.am4aib.employee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.EmployeeAdvancePaymentAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.Advance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmployeeAdvancePaymentActivity extends AppCompatActivity {

    static final String TAG = "EmployeeAdvancePayment";

    public EmployeeAdvancePaymentAdapter mAdapter;

    /**
     * Static, so every instance of this activity shares it. The adapter is handed this list once
     * and picks up later changes through notifyDataSetChanged.
     */
    private static List<Advance> mAdvanceList = new ArrayList<Advance>();

    Toolbar mToolbar;
    TextView advanceBalanceText;

    private String employeeName;
    String employeeId;
    /**
     * Sum of the amounts of Open advances in the latest snapshot.
     */
    private Double advanceBalance = 0.0;
    private DatabaseReference dbRef;
    private ValueEventListener advanceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_advance_payment);

        setupToolbar();

        employeeId = AMApp.getAppUser().getEmployeeId();
        employeeName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName().toUpperCase();

        TextView title = findViewById(R.id.name);
        title.setText(employeeName);

        advanceBalanceText = findViewById(R.id.currentAdvanceBalance);
        // Placeholder until the first snapshot arrives.
        advanceBalanceText.setText("0.00");

        RecyclerView recyclerView = findViewById(R.id.listAdvance);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new EmployeeAdvancePaymentAdapter(this);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setAdvanceList(mAdvanceList);

        GAUtil.trackScreen(this, "EmpAdvancePayments");

        new TaskLoadEmployeeAdvance().execute();

    }

    public class TaskLoadEmployeeAdvance extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // With no signed-in app user, no listener is registered. The list stays empty, the
            // balance stays at 0.00, and onDestroy has nothing to remove.
            if (AMApp.getAppUser() == null)
                return null;

            String path = "Advance/"+ AMApp.getAppUser().getEmployerId()
                    +"/"+ AMApp.getAppUser().getEmployeeId();

            dbRef = FirebaseDatabase.getInstance().getReference(path);
            // The listener fires on every change under this path until onDestroy removes it. Each
            // call rebuilds the list and the balance from scratch, hence the clear and the reset.
            advanceListener = dbRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mAdvanceList.clear();
                    advanceBalance = 0.0;
                    for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        Advance model = postSnapshot.getValue(Advance.class);
                        // Every advance is listed, but only Open ones add to the balance. Example:
                        // Open 100, Closed 50 and Open 25 give 125.0.
                        if(StringUtils.equals(model.getStatus(), "Open")){
                            advanceBalance = advanceBalance + model.getAmount();
                        }
                        mAdvanceList.add(model);
                    }
                    Collections.sort(mAdvanceList);
                    // String.valueOf prints the raw double, so 125 appears as 125.0, unlike the
                    // initial 0.00.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbRef is assigned just before the listener, so this check also covers dbRef being set.
        if (advanceListener != null) {
            dbRef.removeEventListener(advanceListener);
        }
    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Advance Payments");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
