/*
 * Shows the signed-in user's admins as a live list and lets the user open a dialog to add one.
 * Creating the view registers a Firebase listener on AppUser/<uid>/Admins, and each delivery
 * rebuilds mAdminList, toggles the empty-state view and refreshes the adapter until onDestroyView
 * removes the listener. A bottom bar either finishes the host activity or opens the add-admin
 * dialog, as does a tap on the empty-state view. Static fields keep the last context, activity and
 * adapter so that the static helpers and nested task can reach them without a fragment instance.
 */
package com.taltetro.am4aib;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.LinkAdminAdapter;
import com.taltetro.am4aib.dialog.AddAdminDialogFragment;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.Admin;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.QueueEmail;
import com.taltetro.am4aib.util.EmailUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ManageAdminFragment extends Fragment {

    private static final String TAG = "ManageAdmin";
    /**
     * The listener clears and refills this list in place, so it only ever holds the latest
     * delivery's admins; the instance handed to the adapter in onCreateView is never replaced.
     */
    private List<Admin> mAdminList = new ArrayList<Admin>();
    View layout;
    private AppUser mAppUser;
    private DatabaseReference adminsRef;
    private ValueEventListener adminsListener;
    /**
     * Static, so it is replaced by each onCreateView and refers to the adapter of the most
     * recently created view.
     */
    private static LinkAdminAdapter mAdapter;
    private RecyclerView mRecycler;
    /**
     * Passed to each new adapter as it stands at the moment the view is created.
     */
    static String addressStr;
    /**
     * Set in onCreateView; showAddAdminDialog casts it to FragmentActivity to reach the support
     * fragment manager, and sendInEmailQueue uses mActivity for tracking.
     */
    static Context mContext;
    static Activity mActivity;

    public static ManageAdminFragment getInstance() {
        return new ManageAdminFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout     = inflater.inflate(R.layout.fragment_link_admin, container, false);
        mAppUser   = AMApp.getAppUser();
        mRecycler  = layout.findViewById(R.id.listServants);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created before any data arrives and is given the still-empty list below;
        // rows appear only after the first delivery.
        mAdapter   = new LinkAdminAdapter(getActivity(), addressStr);
        mRecycler.setAdapter(mAdapter);
        mContext   = getContext();
        mActivity  = getActivity();
        mAdapter.setAdminList(mAdminList);
        GAUtil.trackScreen(getActivity(), TAG);
        // Must run after layout, adapter and list are set up, because the listener's callbacks use
        // all three.
        new TaskLoadAdminUsers().execute();
        setupBottom();
        return layout;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The background task may not have registered yet if the view is destroyed quickly, so
        // both fields are checked before removing.
        if (adminsRef != null && adminsListener != null) {
            adminsRef.removeEventListener(adminsListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The background thread only registers the listener. It stays until onDestroyView, so it
     * fires again on every change under the path. Firebase delivers its callbacks on the main
     * thread, which is why they can touch views.
     */
    public class TaskLoadAdminUsers extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Falls back to the app-wide user in case it was not available when the view was
            // created.
            if (mAppUser == null) {
                mAppUser = AMApp.getAppUser();
            }
            // For a uid "u1" the path becomes "AppUser/u1/Admins"; each child under it is read as
            // one Admin.
            String path = "AppUser" + "/" + mAppUser.getUid() + "/Admins";
            adminsRef = FirebaseDatabase.getInstance().getReference(path);
            // addValueEventListener returns the listener it was given, which is kept so
            // onDestroyView can remove it.
            adminsListener = adminsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each delivery carries every child under the path, so the old entries are
                    // dropped before rebuilding.
                    mAdminList.clear();
                    Admin user = null;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        user = snapshot.getValue(Admin.class);
                        // StringUtils.equals is null-safe, so an admin whose status is null or
                        // anything other than "Removed" is kept, and one marked "Removed" is
                        // hidden.
                        if(!StringUtils.equals(user.getStatus(), "Removed"))
                        mAdminList.add(user);
                    }
                    // When nothing is left after filtering, the empty-state view doubles as a
                    // shortcut to the add-admin dialog; otherwise it is hidden and its click
                    // handler cleared.
                    if(mAdminList.isEmpty()){
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.noRecordFound).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddAdminDialog();
                            }
                        });
                    }else{
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
                        layout.findViewById(R.id.noRecordFound).setOnClickListener(null);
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

    /**
     * The invitation goes out only for a non-empty address, but the tracking event is sent either
     * way; any exception from either call is caught and ignored, so the caller gets no failure
     * signal.
     */
    public static void sendInEmailQueue(String emailId, String inviteCode) {
        try {
            if (StringUtils.isNotEmpty(emailId)) {
                EmailUtil.sendAdminInvitationEmail(emailId, inviteCode);
            }
            GAUtil.trackEvent(mActivity, "sendAdminInvitationEmail");

        } catch (Exception e) {
        }
    }

    public void setupBottom() {
        AHBottomNavigation bottomNavigation = layout.findViewById(R.id.bottom_navigation);
        AHBottomNavigationItem item1 = new AHBottomNavigationItem("Home", R.mipmap.ic_home, R.color.colorLightGray);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem("Add Admin", R.mipmap.ic_person_pin_white_48dp, R.color.colorLightGray);
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Set before the tab listener is attached, so selecting Home here does not finish the
        // activity.
        bottomNavigation.setCurrentItem(0);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Returning true accepts the selection for both tabs.
                if (position == 0) {
                    getActivity().finish();
                } else if (position == 1) {
                    showAddAdminDialog();
                }
                return true;
            }
        });
    }

    private void showAddAdminDialog() {
        // The "Add Admin" tag finds any dialog still showing, which is removed in the same
        // transaction so only one is open; adding to the back stack lets Back dismiss it.
        FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("Add Admin");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = AddAdminDialogFragment.newInstance(this);
        newFragment.show(ft, "Add Admin");
    }

    /**
     * Queues a "LinkAdmin" email by pushing a QueueEmail under EmailQueue, where push() gives each
     * entry its own generated key.
     */
    static class SendEmailTask extends AsyncTask<Void, Void, Void> {

        private String mEmailId;

        public SendEmailTask(String emailId) {
            this.mEmailId = emailId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppUser mAppUser = AMApp.getAppUser();
            // Nothing is queued without a signed-in user or with an empty address.
            if (mAppUser == null || StringUtils.isEmpty(mEmailId)) return null;
            QueueEmail queueEmail = new QueueEmail();
            queueEmail.setEmailType("LinkAdmin");
            queueEmail.setEmployerId(mAppUser.getUid());
            queueEmail.setEmailId(mEmailId);
            FirebaseDatabase.getInstance().getReference("EmailQueue").push().setValue(queueEmail);
            return null;
        }
    }
}
