/*
 * Lists the signed-in user's employees for payments and keeps that list live. onCreateView builds
 * the RecyclerView and an adapter over a static shared list, wires the paysheet button, then
 * starts TaskGetEmployees. The task registers a value listener on the user's Employees node. Each
 * change refills the list without removed employees, sorts it, toggles the empty placeholder and
 * refreshes the adapter. onDestroyView detaches that listener. The three static show methods swap
 * any fragment tagged dialog for a new pay slip, finance or bulk pay slip dialog.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.PaymentEmpListAdapter;
import com.taltetro.am4aib.dialog.BulkSalaryDialogFragment;
import com.taltetro.am4aib.dialog.FinancialsDialogFragment;
import com.taltetro.am4aib.dialog.PaySalaryDialogFragment;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PaymentEmpListFragment extends Fragment{
    private static final String TAG = "AttendanceFragment";
    private RecyclerView mRecycler;
    /**
     * Static: every instance of this fragment shares one adapter and one list, and the list object
     * is cleared and refilled in place, never replaced.
     */
    private static PaymentEmpListAdapter mAdapter;
    private static List<Employee> mEmployeeList = new ArrayList<>();
    private AppUser mAppUser;
    /**
     * Static, set in onCreateView; the paysheet click casts it to FragmentActivity to reach the
     * fragment manager.
     */
    static Context mContext;
    View layout;
    EditText employeeSearch;
    /**
     * Kept so onDestroyView can detach the listener that TaskGetEmployees registers; both stay
     * null if the task registered nothing.
     */
    private DatabaseReference employeesRef;
    private ValueEventListener employeesListener;

    public PaymentEmpListFragment() {
    }

    public static PaymentEmpListFragment getInstance(){
        return new PaymentEmpListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_payments_emplist, container, false);
        mAppUser = AMApp.getAppUser();
        mContext = getContext();
        mRecycler = layout.findViewById(R.id.listServants);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new PaymentEmpListAdapter(getActivity());
        mRecycler.setAdapter(mAdapter);
        // The adapter gets the shared list before any data arrives, so it may first show whatever
        // an earlier instance left in it.
        mAdapter.setEmployeeList(mEmployeeList);
        employeeSearch = layout.findViewById(R.id.employeeSearchView);

        // Download Paysheet
        layout.findViewById(R.id.downloadPaySheet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the shared list as it stands at the click; it may still be empty if
                // no data has arrived yet.
                showBulkPaySlipDialog(mEmployeeList, (FragmentActivity) mContext);
            }
        });
        GAUtil.trackScreen(getActivity(),"PaymentEmpList");
        // Firebase delivers listener callbacks on the main thread, which is why onDataChange can
        // touch views even though registration happens inside the task.
        new TaskGetEmployees().execute();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the task skipped registration (no adapter or no user); then nothing is
        // removed.
        if (employeesListener != null) {
            employeesRef.removeEventListener(employeesListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static void showPaySlipDialog(Employee employee, FragmentActivity context) {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        // Removing any earlier dialog tagged dialog in the same transaction keeps at most one such
        // dialog. Because of addToBackStack, Back undoes both the show and that removal.
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        PaySalaryDialogFragment dialogFragment = PaySalaryDialogFragment.newInstance(employee);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Same replace-and-show pattern as showPaySlipDialog, with the finance dialog for one
     * employee.
     */
    public static void showFinanceDialog(Employee employee, FragmentActivity context) {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        FinancialsDialogFragment dialogFragment = FinancialsDialogFragment.newInstance(employee);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Same pattern again, but the bulk dialog receives a whole employee list instead of a single
     * employee.
     */
    public static void showBulkPaySlipDialog(List<Employee> employeeList, FragmentActivity context) {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        BulkSalaryDialogFragment dialogFragment = BulkSalaryDialogFragment.newInstance(employeeList);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * doInBackground only registers the database listener and returns null at once; the list is
     * filled later by the listener's callbacks.
     */
    public class TaskGetEmployees extends AsyncTask<Void, Void, Void> {
        public TaskGetEmployees(){
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Falls back to the app-wide user if onCreateView did not get one.
            if(mAppUser == null){
                mAppUser = AMApp.getAppUser();
            }
            // Without an adapter or a user no listener is registered, and the list and placeholder
            // stay as they were.
            if(mAdapter != null && mAppUser != null){
                String path = "AppUser/" + mAppUser.getUid() + "/Employees";
                // The listener stays registered until onDestroyView, so it fires once with the
                // current data and again on every later change to the employee list.
                employeesRef = FirebaseDatabase.getInstance().getReference(path);
                employeesListener = employeesRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Clearing first makes every callback rebuild the list from the full
                        // snapshot instead of appending to it.
                        mEmployeeList.clear();
                        for(DataSnapshot data: dataSnapshot.getChildren()){
                            Employee employee = data.getValue(Employee.class);

                            // Children whose status is Removed are skipped. Each kept employee
                            // takes its child key as its id: a child stored under key k1 gets
                            // employeeId k1.
                            if(!StringUtils.equals(employee.getStatus(), "Removed")){
                                employee.setEmployeeId(data.getKey());
                                mEmployeeList.add(employee);
                            }
                        }

                        // With no employees, the placeholder becomes a shortcut that opens
                        // AddEmployeeActivity.
                        if(mEmployeeList.isEmpty()){
                            // No Employee Found
                            layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.noRecordFound).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(getContext(), AddEmployeeActivity.class));
                                }
                            });
                        } else {
                            // Sort Employee List
                            Collections.sort(mEmployeeList);
                            // Employees Found
                            layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
                            // Clearing the listener stops the hidden placeholder from still
                            // opening the add screen.
                            layout.findViewById(R.id.noRecordFound).setOnClickListener(null);
                        }
                        // Runs in both branches, so an emptied list also clears the rows shown
                        // before.
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On failure the list, adapter and placeholder keep their previous
                        // contents.
                        Log.e(TAG, "Error while fetching Data");
                    }
                });

            }
            return null;
        }
    }

}
