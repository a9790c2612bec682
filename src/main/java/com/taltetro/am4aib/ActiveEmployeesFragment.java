package com.taltetro.am4aib;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.BuSpinnerAdapter;
import com.taltetro.am4aib.adapter.EmployeeManageAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.dialog.LinkEmployeeHelpDialogFragment;
import com.taltetro.am4aib.dialog.ManageDialogFragment;
import com.taltetro.am4aib.dialog.ViewImageDialog;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the signed-in user's employees whose status is "Active", filtered by search text and the
 * business unit spinner. Delete and deactivate update Firebase and both local lists.
 */
public class ActiveEmployeesFragment extends Fragment implements AdapterView.OnItemSelectedListener
{

	private static final String TAG = "ActiveEmployeesFragment";
    public EmployeeManageAdapter mAdapter;
    /**
     * The adapter holds this exact list instance, so it is always refilled in place and never
     * reassigned.
     */
    public List<Employee> mEmployeeList = new ArrayList<Employee>();
    /**
     * The unfiltered set of loaded employees, passed to the adapter's filter as its source. Every
     * removal must hit both lists, or a later filter brings the employee back.
     */
    public List<Employee> searchList = new ArrayList<Employee>();
    private EditText employeeSearch;
    private AppUser mAppUser;
    View layout;
    Context mContext;
    List<BusinessUnit> buList;
    private BusinessUnit mBusinessUnit;

    View noRecordFound;

    /**
     * Fallback limit, used when there is no stored subscription or its limit is 0.
     */
    private int maxEmployees = 5;

    public ActiveEmployeesFragment()
    {

    }

    public static ActiveEmployeesFragment getInstance()
    {
        return new ActiveEmployeesFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_employees, container, false);

        mAppUser = AMApp.getAppUser();

        UserSubscription us = DBUtil.getUserSubscription();

        if (us != null)
        {
            maxEmployees = us.getEmployeeLimit();
            // A stored limit of 0 counts as unset, so it becomes 5.
            if(maxEmployees == 0) {
                maxEmployees = 5;
            }
        }

        RecyclerView mRecyclerView = layout.findViewById(R.id.employeeList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new EmployeeManageAdapter(getContext(), this);
        mRecyclerView.setAdapter(mAdapter);
        mContext = getContext();

        // Wires the adapter to mEmployeeList once. loadEmployees later clears and refills that
        // same list.
        mAdapter.setEmployeeList(mEmployeeList);

        employeeSearch = layout.findViewById(R.id.employeeSearchView);

        noRecordFound = layout.findViewById(R.id.noRecordFound);

        loadEmployees();

        setupFab();

        setupSpinner();

        GAUtil.trackScreen(getActivity(), "ActiveEmployeesFragment");

		return layout;
	}

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    public void setupSearch()
    {
        employeeSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Lowercased with the default locale, the same as in onItemSelected, so both
                // filter paths pass identical text.
                String text = employeeSearch.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.filter(text, mBusinessUnit, searchList, noRecordFound);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });
    }
	
	
	/**
	 * Removes any fragment tagged "dialog" before showing a new one, so only one such dialog
	 * exists at a time.
	 */
	public void showDialog(final Employee employee,FragmentActivity mainActivity)
	{

        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = mainActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ManageDialogFragment.newInstance(employee,mAdapter).show(ft, "dialog");
	
	}

    /**
     * Any exception while building or showing the dialog is caught and ignored.
     */
    public void confirmDelete(final Employee employee)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Employee");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Confirm delete Employee");
            builder.setCancelable(true);
            builder.setPositiveButton("Continue",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deleteEmployee(employee);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        { }
                    });
            builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The three removals are not awaited. The progress dialog closes and the toast shows right
     * after the writes are issued.
     */
    private void deleteEmployee(final Employee employee)
    {
        final LoadingProcessDialog lpDialog = new LoadingProcessDialog(getContext());
        lpDialog.showProgressDialog();

        // Skipped when there is no app user id, so the path always names one child of Profile.
        if(StringUtils.isNotEmpty(employee.getAppUserId())) {
            String profilePath = "Profile/" + employee.getAppUserId();
            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference(profilePath);
            myRef.setValue(null);
        }

        // Uses the signed-in user's uid. deactivateEmployee builds the same path from the employer
        // id instead.
        String employeePath = "AppUser/" + mAppUser.getUid()+"/Employees/"+employee.getEmployeeId();
        DatabaseReference myRef3 = FirebaseDatabase.getInstance().getReference(employeePath);
        myRef3.setValue(null);

        if(StringUtils.isNotEmpty(employee.getAccessCode())) {
            String employeePath1 = "EmployeeAccess/" + employee.getAccessCode();
            DatabaseReference myRef1 = FirebaseDatabase.getInstance().getReference(employeePath1);
            myRef1.setValue(null);
        }

        DBUtil.removeEmployeeProfileById(employee.getEmployeeId());

        lpDialog.dismissLoadingProcessDialog();

        L.T(getContext(), "Employee Deleted Successfully.");
        // Both lists are updated so the deleted employee does not reappear on the next filter.
        mEmployeeList.remove(employee);
        searchList.remove(employee);
        mAdapter.notifyDataSetChanged();
    }

    private void loadEmployees()
    {

			String empPath = "AppUser/" + mAppUser.getUid()+"/Employees";
			DatabaseReference myRef1 = FirebaseDatabase.getInstance().getReference(empPath);
			// Reads once. The refresh button calls this again to reload.
			myRef1.addListenerForSingleValueEvent(new ValueEventListener()
			{
				@Override
				public void onDataChange(DataSnapshot dataSnapshot)
				{
					// Cleared in place rather than replaced, because the adapter keeps a reference
					// to mEmployeeList. searchList is cleared too, so a reload does not duplicate
					// entries.
					while (mEmployeeList.size() > 0)
					{
						mEmployeeList.remove(0);
					}

                    while (searchList.size() > 0)
                    {
                        searchList.remove(0);
                    }


					for (DataSnapshot snapshot : dataSnapshot.getChildren())
					{
                        Employee employee = snapshot.getValue(Employee.class);
                        // StringUtils.equals tolerates a null status. Only exactly "Active" is
                        // kept.
                        if(StringUtils.equals(employee.getStatus(),"Active")) {
                            // The employee id is the Firebase child key, not a stored field.
                            employee.setEmployeeId(snapshot.getKey());
                            mEmployeeList.add(employee);
                        }
					}
			
					if (mEmployeeList.isEmpty())
					{
						noRecordFound.setVisibility(View.VISIBLE);
					}
					else
					{
						Collections.sort(mEmployeeList);
						noRecordFound.setVisibility(View.GONE);

                        // Copied after sorting, so filtered results keep the sorted order.
                        searchList.addAll(mEmployeeList);

                        // Each load that finds employees registers another TextWatcher on the
                        // search box.
                        setupSearch();
					}

					mAdapter.notifyDataSetChanged();
				}
			
				@Override
				public void onCancelled(DatabaseError error)
				{
					// Failed to read value
					Log.e(TAG, "Error while fetching Data");
				}
			});	


    }

    public static void showImageDialog(Employee employee,FragmentActivity mainActivity)
    {

        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = mainActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ViewImageDialog.newInstance(employee).show(ft, "dialog");

    }

    public static void showLinkingStepsDialog(Employee employee,FragmentActivity mainActivity)
    {

        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = mainActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        LinkEmployeeHelpDialogFragment.newInstance(employee).show(ft, "dialog");

    }

     @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Position 0 is the "Select BUnit" placeholder from setupSpinner and means no business
        // unit filter.
        if (position == 0)
        {
            mBusinessUnit = null;
        }
        else
        {
            // Spinner position equals the buList index, because the placeholder sits at index 0 in
            // both.
            mBusinessUnit = buList.get(position);
        }
        String text = employeeSearch.getText().toString().toLowerCase(Locale.getDefault());
        mAdapter.filter(text, mBusinessUnit, searchList,noRecordFound);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {
    }

    private void setupSpinner()
    {
        final Spinner spinner = layout.findViewById(R.id.buSpinner);
        spinner.setOnItemSelectedListener(this);

        final BusinessUnit dummyBu = new BusinessUnit("001", "Select BUnit");

        buList = DBUtil.getBuList();
        // Fetches from Firebase when nothing is cached or no context was captured.
        if (buList == null || buList.isEmpty() || mContext == null)
        {
            buList = new ArrayList<>();
            final String profilePath = "BusinessUnits/" + mAppUser.getUid();
            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference(profilePath);
            // A persistent listener. Every change clears and rebuilds buList and resets the
            // spinner adapter.
            myRef.addValueEventListener(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // This method is called once with the initial value and again
                    // whenever data at this location is updated.
                    buList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren())
                    {
                        BusinessUnit bus = snapshot.getValue(BusinessUnit.class);
                        if (bus != null)
                        {
                            buList.add(bus);
                        }
                    }

                    // Saved before sorting and before the placeholder is inserted, so the cache
                    // holds only real units.
                    DBUtil.saveBUList(buList);

                    Collections.sort(buList);

                    // Inserted after sorting so the placeholder always stays first.
                    buList.add(0, dummyBu);

                    if (mContext != null)
                    {
                        BuSpinnerAdapter buSpinnerAdapter = new BuSpinnerAdapter(mContext, buList);
                        spinner.setAdapter(buSpinnerAdapter);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error)
                {
                    // Failed to read value
                    Log.e(TAG, "Error while fetching Data");
                }
            });
        }
        else
        {
            Collections.sort(buList);

            buList.add(0, dummyBu);

            BuSpinnerAdapter buSpinnerAdapter = new BuSpinnerAdapter(mContext, buList);
            spinner.setAdapter(buSpinnerAdapter);
        }
    }

    public void confirmDeactivate(final Employee employee)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Deactivate Employee");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Employee will be deactivated and marked as ex employee. Confirm to continue?");
            builder.setCancelable(true);
            builder.setPositiveButton("Confirm",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deactivateEmployee(employee);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        { }
                    });
            builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Copies the employee to ExEmployees and the linked profile to ExProfile, then removes the
     * active copies.
     */
    private void deactivateEmployee(final Employee employee)
    {
        final LoadingProcessDialog lpDialog = new LoadingProcessDialog(getContext());
        lpDialog.showProgressDialog();

        employee.setStatus("Deactivated");
        employee.setAccessStatus("Revoked");
        // The employer id set here builds every ExEmployees and Employees path below.
        employee.setEmployerId(mAppUser.getEmployerId());

        if(StringUtils.isNotEmpty(employee.getAppUserId())) {
            String profilePath = "Profile/" + employee.getAppUserId();
            DatabaseReference myRef3 = FirebaseDatabase.getInstance().getReference(profilePath);
            myRef3.addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    AppUser appUser = dataSnapshot.getValue(AppUser.class);

                    // The profile moves only if one exists. The original is deleted once the
                    // ExProfile write has succeeded.
                    if(appUser != null) {
                        appUser.setAccessStatus("Deactivated");
                        appUser.setStatus("Revoked");

                        String profilePath = "ExProfile/" + employee.getAppUserId();
                        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference(profilePath);
                        myRef.setValue(appUser, (e, r) -> {
                            if (e == null) myRef3.setValue(null);
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError error)
                {
                    // Failed to read value
                }
            });

        }

        // Attendance is detached before the first write, so the ExEmployees record is stored
        // without it. It is written separately under Attendance in the callback.
        Map attnMap = employee.getAttendance();

        employee.setAttendance(null);

        DatabaseReference  myRef = FirebaseDatabase.getInstance().getReference("ExEmployees/" + employee.getEmployerId() + "/" + employee.getEmployeeId());
        myRef.setValue(employee,(DatabaseError error,DatabaseReference ref) -> {

            // Restored on the object as well, so the in-memory copy handed to the ex-employees
            // list carries its attendance again.
            employee.setAttendance((HashMap)attnMap);
            if (error != null) {
                lpDialog.dismissLoadingProcessDialog();
                L.T(getContext(), "Something went wrong. Please try later");
                return;
            }
            String employeePath = "AppUser/" + employee.getEmployerId()+"/Employees/"+employee.getEmployeeId();
            DatabaseReference myRef3 = FirebaseDatabase.getInstance().getReference(employeePath);
            // The active record is removed only from inside the write's completion callback, once
            // the copy is stored.
            myRef3.setValue(null);

            DatabaseReference  myRef1 = FirebaseDatabase.getInstance().getReference("ExEmployees/" + employee.getEmployerId() + "/" + employee.getEmployeeId()+"/Attendance");
            myRef1.setValue(attnMap);

            lpDialog.dismissLoadingProcessDialog();

            L.T(getContext(), "Employee Deactivated Successfully.");

        });

        // These local updates run immediately, before the write callback fires. Until then the
        // moved employee has a null attendance.
        mEmployeeList.remove(employee);
        searchList.remove(employee);
        mAdapter.notifyDataSetChanged();

        // The hosting activity must be MyEmployeesActivity. The ex-employees lists are updated
        // locally instead of reloaded.
        if(getActivity() != null) {
            ((MyEmployeesActivity)getActivity()).mExEmployeesFragment.searchList.add(employee);
            ((MyEmployeesActivity)getActivity()).mExEmployeesFragment.mEmployeeList.add(employee);
            ((MyEmployeesActivity) getActivity()).mExEmployeesFragment.mAdapter.notifyDataSetChanged();
        }

    }

    public void setupFab()
    {
        FloatingActionButton refreshFAB = layout.findViewById(R.id.refreshFAB);

        refreshFAB.setOnClickListener((View view) -> loadEmployees());
    }

} // End of Class
