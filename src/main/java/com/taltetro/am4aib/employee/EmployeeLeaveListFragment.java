/*
 * Lists the signed-in user's leave records and keeps them current while the fragment's view
 * exists. onCreateView gives the adapter the same mLeaveList instance that the database listener
 * later refills, then starts TaskGetLeaves. That task attaches a lasting value listener to
 * Leaves/<uid>, and each change clears and rebuilds the list, sorts it, toggles the empty-state
 * view and notifies the adapter. onDestroyView detaches the listener using the reference and
 * listener the task stored. A floating button opens ApplyLeaveActivity.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.ApplyLeaveActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.EmployeeLeaveAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Leave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EmployeeLeaveListFragment extends Fragment {
	private static final String		TAG	= "EmpLeaveList";
	/**
	 * This is static, so each call to onCreateView replaces it with a new adapter bound to the
	 * current view.
	 */
	private static EmployeeLeaveAdapter	mAdapter;
	private RecyclerView			mRecycler;
	private AppUser					mAppUser;

	/**
	 * The adapter holds this same list object, so the listener must mutate it in place rather than
	 * assign a new list.
	 */
	List<Leave>						mLeaveList	= new ArrayList<>();
	FloatingActionButton			fab;
	View							layout;
	static Context					mContext;
	// The leaves' reference and listener, removed when the view goes.
	DatabaseReference				mLeavesRef;
	ValueEventListener				mLeavesListener;

	public static EmployeeLeaveListFragment getInstance() {
		return new EmployeeLeaveListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		layout = inflater.inflate(R.layout.fragment_employees_leaves, container, false);

		mAppUser = AMApp.getAppUser();
		mRecycler = layout.findViewById(R.id.listLeave);
		mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		mAdapter = new EmployeeLeaveAdapter(getActivity(), this);
		mRecycler.setAdapter(mAdapter);
		mContext = getContext();
		// The list is handed over before the task starts, so the first notifyDataSetChanged
		// already refers to it.
		mAdapter.setLeaveList(mLeaveList);
		new TaskGetLeaves().execute();
		setupFAB();
		GAUtil.trackScreen(getActivity(), "EmpLeaveList");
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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The reference stays null when no app user was available, and in that case no listener
		// was registered.
		if (mLeavesRef != null)
			mLeavesRef.removeEventListener(mLeavesListener);
	}

	public void setupFAB() {
		fab = layout.findViewById(R.id.newAnnouncementActivity);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(), ApplyLeaveActivity.class);
				startActivity(intent);
			}
		});
	}

	public class TaskGetLeaves extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mAppUser = AMApp.getAppUser();
			// Without an app user, the task registers no listener and the list stays empty.
			if (mAppUser == null)
				return null;
			String refrence = "Leaves/" + mAppUser.getUid();
			// This listener stays registered until the view goes, so every change under
			// Leaves/<uid> rebuilds the whole list. Firebase calls it on the main thread, so views
			// can be touched here.
			mLeavesRef = FirebaseDatabase.getInstance().getReference(refrence);
			// The returned listener is kept so that onDestroyView can pass the same instance to
			// removeEventListener.
			mLeavesListener = mLeavesRef.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					// Rebuilding from scratch on every change makes deleted records disappear, and
					// prevents records that still exist from being added twice.
					mLeaveList.clear();
					Iterator<DataSnapshot> iterator = snapshot.getChildren().iterator();
					while (iterator.hasNext()) {
						DataSnapshot postSnapshot = iterator.next();
						Leave leave = postSnapshot.getValue(Leave.class);
						// The child's key is copied onto the Leave because it is not part of the
						// stored value.
						leave.setId(postSnapshot.getKey());
						mLeaveList.add(leave);
					}
					// An empty snapshot shows the "no record" view, and any later data hides it
					// again.
					if (mLeaveList.isEmpty()) {
						layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
					} else {
						layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
						// The list is sorted by Leave's natural ordering, which is defined by its
						// compareTo.
						Collections.sort(mLeaveList);
					}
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
}
