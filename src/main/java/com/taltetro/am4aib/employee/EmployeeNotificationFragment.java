/*
 * Shows one day's employee feed from Firebase Realtime Database in a RecyclerView, lets the user
 * step a day back or forward, and lets the user post a status update with an optional picked
 * image. onCreateView wires the views and starts two AsyncTasks whose doInBackground only
 * registers Firebase listeners; the real work happens in the listener callbacks. TaskLoadFeeds
 * attaches a persistent listener on the feed path for the signed-in user and the day in
 * mCalendarDay, detaching the listener held in mFeedRef/mFeedListener first. TaskLoadEmployee
 * reads the employee record once, sets mEmployee, which updateStatus needs before it will post,
 * and then syncs business units into local storage.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.EmployeeFeedAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.EmployeeFeed;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.EmployeeFeedUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmployeeNotificationFragment extends Fragment {

    private static final String TAG = "EmpAnnouncements";  // GA Screen Name
    private RecyclerView mRecycler;
    /**
     * Static, so each onCreateView overwrites it, and the feed callback notifies whichever adapter
     * is held here when the callback runs.
     */
    private static EmployeeFeedAdapter mAdapter;

    private Employee mEmployee;
    /**
     * Refilled in place by the feed callback rather than replaced; the adapter is handed this same
     * object once, in onCreateView.
     */
    private List<EmployeeFeed> mEmployeeFeedList = new ArrayList<>();
    AppUser mAppUser;

    TextView presentDate;
    ImageView prevDay, nextDay;
    /**
     * The day shown; starts as today, is moved by updateData, and is read by TaskLoadFeeds when it
     * builds the feed path.
     */
    CalendarDay mCalendarDay;
    private EditText statusText;

    View layout;
    FloatingActionButton fab;
    Context mContext;
    View formContent;
    View content;
    ImageView attachImage;
    /**
     * Bitmap from the picker, or null when none is attached; sent with the next post and cleared
     * whenever the form is opened or closed.
     */
    Bitmap image;

    // The shown day's feed reference and listener, removed before another day's is added.
    DatabaseReference mFeedRef;
    ValueEventListener mFeedListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_employee_notification, container, false);

        mRecycler = layout.findViewById(R.id.listNotifications);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mAppUser = AMApp.getAppUser();
        mContext = getContext();

        // Adapter
        mAdapter = new EmployeeFeedAdapter(getContext(), getActivity());
        mRecycler.setAdapter(mAdapter);
        mAdapter.setEmployeeFeedList(mEmployeeFeedList);

        // GA Screen Event
        GAUtil.trackScreen(getActivity(), TAG);

        fab = layout.findViewById(R.id.newAnnouncementActivity);

        formContent = layout.findViewById(R.id.formContent);
        content = layout.findViewById(R.id.content);

        prevDay = layout.findViewById(R.id.previousDay);
        nextDay = layout.findViewById(R.id.nextDay);

        // The first feed load below reads this, so it must be set before TaskLoadFeeds runs.
        mCalendarDay = CalendarDay.from(new Date());

        presentDate = layout.findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));

        // Each task only registers a Firebase listener; results arrive later in its callbacks.
        new TaskLoadFeeds().execute();
        new TaskLoadEmployee().execute();

        statusText = layout.findViewById(R.id.statusText);
        layout.findViewById(R.id.postButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is required to post; an image with no text is not sent. The content view is
                // shown even when updateStatus returns early because mEmployee has not arrived,
                // and then the typed text and the form stay as they were.
                if (StringUtils.isNotEmpty(statusText.getText().toString())) {
                    updateStatus();
                    content.setVisibility(View.VISIBLE);
                }
            }
        });


        attachImage = layout.findViewById(R.id.attachImage);

        attachImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a picker offering gallery and camera; setMaxSize(500) is a limit applied
                // by the picker library.
                PickImageDialog.build(new PickSetup().setMaxSize(500).setPickTypes(EPickType.GALLERY, EPickType.CAMERA).setGalleryIcon(R.mipmap.gallery_colored).setCameraIcon(R.mipmap.camera_colored)).setOnPickResult(new IPickResult() {
                    @Override
                    public void onPickResult(PickResult r) {
                        if (r.getError() == null) {
                            // Clearing the URI first drops any earlier image before the new bitmap
                            // is shown.
                            attachImage.setImageURI(null);
                            attachImage.setImageBitmap(r.getBitmap());
                            image = r.getBitmap();
                        } else {
                            L.T(getContext(), r.getError().getMessage());
                        }
                    }
                }).setOnPickCancel(new IPickCancel() {
                    @Override
                    public void onCancelClick() {
                    }
                }).show(getFragmentManager());


            }
        });



        hideSoftKeyboard();

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The fab toggles the post form. Both branches drop any picked image and reset the
                // attach icon, so an image from an earlier draft never carries into a new one.
                if (formContent.getVisibility() == View.VISIBLE) {
                    fab.setImageResource(R.mipmap.ic_pencil_white_24dp);
                    formContent.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    image = null;
                    attachImage.setImageResource(R.mipmap.camera_colored);

                    formContent.animate();

                } else {

                    fab.setImageResource(R.mipmap.ic_cancel_white_24dp);

                    formContent.animate();
                    formContent.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                    image = null;
                    attachImage.setImageResource(R.mipmap.camera_colored);

                }
            }
        });

        // Both arrows share updateData, which tells them apart by view id.
        prevDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                updateData(view);
            }
        });
        nextDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                updateData(view);
            }
        });


        return layout;
    }


    public void updateStatus() {

        // mEmployee is set asynchronously by TaskLoadEmployee; until then posting does nothing and
        // the text is kept.
        if (mEmployee == null)
            return;


        hideSoftKeyboard();
        String text = statusText.getText().toString();
        EmployeeFeedUtil.sendEmployeeStatusUpdateFeed(mEmployee, text, image);
        // Once sent, the draft text is cleared, the form closes and the attach icon is reset.
        statusText.setText("");
        content.setVisibility(View.VISIBLE);
        formContent.setVisibility(View.GONE);
        attachImage.setImageResource(R.mipmap.camera_colored);

    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mFeedRef is null if no feed listener was attached yet; removing the listener stops
        // callbacks from rebuilding the list and touching this destroyed layout.
        if (mFeedRef != null) {
            mFeedRef.removeEventListener(mFeedListener);
        }
    }

    public void hideSoftKeyboard() {
        // With nothing focused there is no window token and no keyboard to hide.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void updateData(View view) {
        // Calendar.add rolls over month and year bounds, e.g. stepping back from the first of a
        // month gives the last day of the previous month.
        Calendar cal = mCalendarDay.getCalendar();

        // Any other view id leaves the day unchanged but still reloads the feed.
        if (view.getId() == R.id.previousDay) {
            cal.add(Calendar.DATE, -1);
        }
        if (view.getId() == R.id.nextDay) {
            cal.add(Calendar.DATE, 1);
        }

        mCalendarDay = CalendarDay.from(cal);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        // The new task detaches the previous day's listener before attaching one for this day.
        new TaskLoadFeeds().execute();
    }

    /**
     * Registers a one-shot read of the employee record; the outcome arrives in onDataChange.
     */
    public class TaskLoadEmployee extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Refreshes the stored app user; with none stored, nothing is loaded and mEmployee
            // stays as it was.
            mAppUser = AMApp.getAppUser();

            if (mAppUser == null)
                return null;

            // Employee record path built from the employer id and employee id of the stored app
            // user.
            String path = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + mAppUser.getEmployeeId();

            FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    mEmployee = dataSnapshot.getValue(Employee.class);

                    // mEmployee is assigned before this check, so a record with an empty name
                    // still enables posting; only the name copy, the preference save and the sync
                    // are skipped.
                    if (mEmployee == null || StringUtils.isEmpty(mEmployee.getName()))
                        return;

                    // Writes the name onto the AppUser object returned by AMApp.getAppUser.
                    mAppUser.setName(mEmployee.getName());

                    if (StringUtils.isNotEmpty(mEmployee.getBusinessUnitId())) {
                        // The business unit id is saved to preferences before the business unit
                        // sync starts.
                        AMApp.saveToPreferences(mContext, "buId", mEmployee.getBusinessUnitId());
                        syncBusinessUnits();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Employee Anouncements", "Error while fetching Data");
                }
            });

            return null;
        }
    }

    public class TaskLoadFeeds extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            String dateUUID = DateUtil.getYearMonthDay(mCalendarDay.getCalendar());
            // Feed path keyed by the Firebase auth uid, then by the day string from
            // DateUtil.getYearMonthDay.
            String path = "EmployeeFeed/" + currentUser.getUid() + "/" + dateUUID;

            // A persistent listener: it fires again on every change under this path and rebuilds
            // the list each time, until another day is shown or the view goes.
            if (mFeedRef != null) {
                mFeedRef.removeEventListener(mFeedListener);
            }
            mFeedRef = FirebaseDatabase.getInstance().getReference(path);
            mFeedListener = mFeedRef.addValueEventListener(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each callback rebuilds the whole list from the snapshot; an empty snapshot
                    // leaves the list empty and shows the no-records view.
                    mEmployeeFeedList.clear();

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        EmployeeFeed employeeFeed = postSnapshot.getValue(EmployeeFeed.class);
                        mEmployeeFeedList.add(employeeFeed);
                    }

                    if (mEmployeeFeedList.isEmpty())
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                    else
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);

                    // Collections.sort uses EmployeeFeed's own compareTo, so display order is
                    // whatever that ordering defines.
                    Collections.sort(mEmployeeFeedList);

                    mAdapter.notifyDataSetChanged();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Employee Anouncements", "Error while fetching Data");
                }
            });

            return null;
        }
    }

    /**
     * One-shot read of every business unit under the employer, stored through DBUtil.saveBUList.
     */
    private void syncBusinessUnits() {

        String path = "BusinessUnits/" + mAppUser.getEmployerId();

        DatabaseReference employeeDatabaseReference = FirebaseDatabase.getInstance().getReference(path);

        employeeDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<BusinessUnit> businessUnitList = new ArrayList<>();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    BusinessUnit businessUnit = postSnapshot.getValue(BusinessUnit.class);
                    businessUnitList.add(businessUnit);
                }

                // An empty result is not saved, so a previously stored list is left untouched.
                if (!businessUnitList.isEmpty()) {
                    DBUtil.saveBUList(businessUnitList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Employee Detail", "Error while fetching Data");
            }

        });

    }
}
