/*
 * Shows the employee home screen: it inflates a layout of tappable tiles, makes this fragment the
 * click listener for each one, and routes every tap to either the QR scanner activity or a
 * secondary activity that is told which tile was tapped. Two nested background tasks read the
 * Firebase Realtime Database for the signed-in user from AMApp.getAppUser(). The first stores the
 * employee's supervisor flag in isSupervisor. The second keeps a live count of pending leaves and
 * draws it as a number badge in the leaveBadge text view, which relies on onCreateView having
 * already set layout.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.nekocode.badge.BadgeDrawable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.employee.SupervisorQRScanner;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Leave;

import org.apache.commons.lang3.StringUtils;

public class EmployeeHomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Used both as the analytics screen name in onCreate and as the log tag in TaskGetBadges.
     */
    final String TAG = "EmployeeHome";
    /**
     * Set in onCreateView and set again at the start of each task, so the UI thread and the
     * background threads share it.
     */
    private AppUser mAppUser;
    private View layout;
    /**
     * Written only by TaskGetEmployee's callback; it stays false if the supervisor node is missing
     * or has not loaded yet.
     */
    private boolean isSupervisor;

    public EmployeeHomeFragment() {

    }

    public static EmployeeHomeFragment getInstance(){
        return new EmployeeHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAUtil.trackScreen(getActivity(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        layout = inflater.inflate(R.layout.fragment_employee_home, container, false);
        mAppUser = AMApp.getAppUser();
        // Must run after layout is assigned, because it looks up the tile views inside layout.
        setupListeners();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Every tile except qrScan opens EmployeeSecondaryActivity with the same intent, differing
     * only in the "viewId" extra. Views with any other id are ignored.
     */
    public void swapFragments(View view){
        if (view.getId() == R.id.qrScan){
            startActivity(new Intent(getContext(), SupervisorQRScanner.class));
        } else if (view.getId() == R.id.dailyAttendance){
            Intent startEmpSecondary = new Intent(getContext(),EmployeeSecondaryActivity.class);
            startEmpSecondary.putExtra("viewId",view.getId());
            getContext().startActivity(startEmpSecondary);
        } else if (view.getId() == R.id.weeklyAttendance){
            Intent startEmpSecondary = new Intent(getContext(),EmployeeSecondaryActivity.class);
            startEmpSecondary.putExtra("viewId",view.getId());
            getContext().startActivity(startEmpSecondary);
        } else if (view.getId() == R.id.monthlyAttendance){
            Intent startEmpSecondary = new Intent(getContext(),EmployeeSecondaryActivity.class);
            startEmpSecondary.putExtra("viewId",view.getId());
            getContext().startActivity(startEmpSecondary);
        } else if (view.getId() == R.id.empClaims || view.getId() == R.id.empLeaves
                || view.getId() == R.id.manageProjectEmployees ){
            Intent startEmpSecondary = new Intent(getContext(),EmployeeSecondaryActivity.class);
            startEmpSecondary.putExtra("viewId",view.getId());
            getContext().startActivity(startEmpSecondary);
        }

    }

    /**
     * A tile id that is absent from fragment_employee_home gives a null view here, and the
     * setOnClickListener call below then throws.
     */
    public void setupListeners(){
        LinearLayout qrScan = layout.findViewById(R.id.qrScan);
        LinearLayout dailyAttendance = layout.findViewById(R.id.dailyAttendance);
        LinearLayout weeklyAttendance = layout.findViewById(R.id.weeklyAttendance);
        LinearLayout monthlyAttendance = layout.findViewById(R.id.monthlyAttendance);
        LinearLayout empClaims = layout.findViewById(R.id.empClaims);
        LinearLayout empLeaves = layout.findViewById(R.id.empLeaves);
        LinearLayout manageProjectEmployees = layout.findViewById(R.id.manageProjectEmployees);
        qrScan.setOnClickListener(this);
        dailyAttendance.setOnClickListener(this);
        weeklyAttendance.setOnClickListener(this);
        monthlyAttendance.setOnClickListener(this);
        manageProjectEmployees.setOnClickListener(this);
        empClaims.setOnClickListener(this);
        empLeaves.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        this.swapFragments(v);
    }

    public class TaskGetEmployee extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mAppUser = AMApp.getAppUser();
            if (mAppUser == null)
                return null;
            // For employer E1 and employee 7 the path is "AppUser/E1/Employees/7/supervisor".
            String ref = "AppUser/"+mAppUser.getEmployerId()+"/Employees/"+mAppUser.getEmployeeId()+"/supervisor";
            // The background thread only registers the listener. Firebase delivers the result
            // once, on the main thread, usually after doInBackground has already returned.
            FirebaseDatabase.getInstance().getReference(ref).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The null check avoids unboxing a null Boolean when the node does not exist.
                    if (dataSnapshot.getValue()!=null)
                        isSupervisor = dataSnapshot.getValue(Boolean.class);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Employee Detail","Error while fetching Data");
                }
            });
            return null;
        }
    }

    public class TaskGetBadges extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mAppUser = AMApp.getAppUser();
            if (mAppUser == null)
                return null;
            // A one-element array lets the anonymous listener change the count, because a captured
            // local variable must be effectively final.
            final int[] badgeCount = new int[1];
            String ref = "Leaves/"+mAppUser.getUid();
            // This listener stays registered and runs again on every change under the user's
            // leaves, so the badge stays current. Nothing here removes it.
            FirebaseDatabase.getInstance().getReference(ref).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Count the leaves still awaiting a decision
                    badgeCount[0] =0;
                    // StringUtils.equals treats a null status as not pending. For example,
                    // children with statuses Pending, Approved and Pending give a count of 2.
                    for(DataSnapshot leaveSnapshot:dataSnapshot.getChildren()){
                        Leave temp = leaveSnapshot.getValue(Leave.class);
                        if (StringUtils.equals(temp.getStatus(),"Pending")){
                            badgeCount[0] =badgeCount[0]+1;
                        }
                    }
                    BadgeDrawable badge = new BadgeDrawable.Builder()
                            .type(BadgeDrawable.TYPE_NUMBER)
                            .number(badgeCount[0])
                            .build();
                    // The label reads "Leaves " followed by the badge span, and it is rewritten
                    // each time the data changes.
                    TextView text = layout.findViewById(R.id.leaveBadge);
                    text.setText(TextUtils.concat("Leaves "  , badge.toSpannable()));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read leaves the badge text unchanged.
                    Log.e(TAG,"Error while fetching Data");
                }
            });
            return null;
        }
    }

}
