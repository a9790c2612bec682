/*
 * Shows one day's employee feed for the signed-in user and lets them post an announcement to
 * chosen employees, with an optional picture. On view creation the fragment wires its buttons,
 * then starts two listeners on the realtime database: one keeps the active employee list current,
 * the other fills the feed list for the day being viewed. Static lists and views are shared with
 * the nested dialog, which edits the same selection that the radio buttons set and that
 * sendAnnouncement reads. A post writes one entry under the employer's today node, copies it to
 * each selected employee's node, emails those with an address, and uploads the picked bitmap under
 * the entry's key.
 */
package com.taltetro.am4aib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taltetro.am4aib.adapter.EmployeeFeedAdapter;
import com.taltetro.am4aib.dialog.ViewByUrlDialog;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.EmployeeFeed;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.DownloadFileUtill;
import com.taltetro.am4aib.util.EmailUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmployeeFeedFragment extends Fragment {
    private static final String TAG = "Feeds";

    private RecyclerView mRecycler;
    /**
     * Static so the database callbacks and static helpers reach the same adapter; it is replaced
     * each time setupFeed runs.
     */
    private static EmployeeFeedAdapter mAdapter;
    private AppUser mAppUser;
    /**
     * Static so the static EmployeeListDialog can show the selection count after Done or Cancel.
     */
    static TextView empCount;
    FloatingActionButton fab;
    FloatingActionButton downloadFeed;
    View layout;
    /**
     * The day whose feed is shown; starts as today and moves one day per arrow tap in updateData.
     */
    CalendarDay mCalendarDay;
    TextView presentDate;
    View formContent;
    View content;
    ImageView prevDay;
    ImageView nextDay;
    static Context mContext;
    ImageView attachImage;
    /**
     * Active, named employees from the database, sorted; EmployeeListDialog's row indexes map
     * straight into this list.
     */
    static List<Employee> mEmployeeList = new ArrayList<>();
    /**
     * The adapter is given this same list object, so refilling it in place and notifying is enough
     * to redraw the feed.
     */
    private static List<EmployeeFeed> mEmployeeFeedList = new ArrayList<>();
    /**
     * Recipients of the next announcement; cleared whenever the form opens or closes and on each
     * radio choice.
     */
    static List<Employee> mSelectedItems = new ArrayList<>();

    /**
     * Bitmap picked for the next announcement, or null when none; uploadImage needs it non-null.
     */
    Bitmap image;
    // The day's feed listener, removed when another day is loaded or the view goes.
    DatabaseReference mFeedReference;
    ValueEventListener mFeedListener;


    public static EmployeeFeedFragment getInstance() {
        return new EmployeeFeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Every findViewById below reads from this layout, so it must be inflated first.
        layout = inflater.inflate(R.layout.fragment_employee_feed, container, false);
        mAppUser = AMApp.getAppUser();
        GAUtil.trackScreen(getActivity(), TAG);
        
        empCount = layout.findViewById(R.id.empCount);

        fab = layout.findViewById(R.id.newAnnouncementActivity);
        downloadFeed = layout.findViewById(R.id.downloadFeed);


        formContent = layout.findViewById(R.id.formContent);
        content = layout.findViewById(R.id.content);

        prevDay = layout.findViewById(R.id.previousDay);
        nextDay = layout.findViewById(R.id.nextDay);

        // The date text and the first feed query both use this value, so it is set before
        // setupFeed runs.
        mCalendarDay = CalendarDay.from(new Date());
        presentDate = layout.findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));

        layout.findViewById(R.id.sendAll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });


        layout.findViewById(R.id.selectEmployees).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        // The form is hidden even when sendAnnouncement rejects the input and returns early; the
        // typed message remains in the field.
        layout.findViewById(R.id.postButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendAnnouncement();
                formContent.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
        });


        attachImage = layout.findViewById(R.id.attachImage);
        attachImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gallery and camera are both offered; the 500 size limit is passed to the picker
                // library as is.
                PickSetup setup = new PickSetup()
                        .setMaxSize(500)
                        .setPickTypes(EPickType.GALLERY, EPickType.CAMERA)
                        .setGalleryIcon(R.mipmap.gallery_colored)
                        .setCameraIcon(R.mipmap.camera_colored);

                PickImageDialog.build(setup)
                        .setOnPickResult(new IPickResult() {
                            @Override
                            public void onPickResult(PickResult r) {
                                if (r.getError() == null) {
                                    // Clearing any previous URI first means the new bitmap is what
                                    // the view shows. The same bitmap is kept in image for upload
                                    // after posting, until the announcement is sent.
                                    attachImage.setImageURI(null);
                                    attachImage.setImageBitmap(r.getBitmap());
                                    image=r.getBitmap();
                                } else {
                                    // On a pick error the earlier picture and image are left as
                                    // they were; only the message is shown.
                                    L.T(EmployeeFeedFragment.this.getContext(), r.getError().getMessage());
                                }
                            }
                        })
                        .setOnPickCancel(new IPickCancel() {
                            @Override
                            public void onCancelClick() {
                            }
                        }).show(getFragmentManager());
            }
        });

        // Both arrows share updateData, which reads the tapped view's id to pick the direction.
        prevDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData(v);
            }
        });
        nextDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData(v);
            }
        });


        // The button toggles between the compose form and the feed, switching its icon to cancel
        // or pencil to match. Both branches clear the selection, so recipients chosen before
        // closing the form are never kept.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (formContent.getVisibility() == View.VISIBLE) {
                    fab.setImageResource(R.mipmap.ic_pencil_white_24dp);
                    formContent.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    formContent.animate();
                    mSelectedItems.clear();
                } else {
                    fab.setImageResource(R.mipmap.ic_cancel_white_24dp);
                    formContent.animate();
                    formContent.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                    mSelectedItems.clear();
                }
            }
        });
        downloadFeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GAUtil.trackEvent(getActivity(), "Download Feeds");
                // The name joins the viewed day's readable date, for example EmployeeFeeds plus
                // that date plus .xls; the export is whatever feed list is loaded for that day.
                String fileName = "EmployeeFeeds" + DateUtil.getReadableDateForFile(mCalendarDay.getDate()) + ".xls";
                DownloadFileUtill.downloadFeeds(EmployeeFeedFragment.this.getContext(), mEmployeeFeedList, fileName, mCalendarDay.getDate());
            }
        });

        setupFeed();

        // Employees load independently of the feed; until the first callback fills the list, Send
        // All selects nobody and the dialog is empty.
        new TaskLoadEmployees().execute();

        return layout;
    }


    /**
     * Binds the list view to a fresh adapter sharing mEmployeeFeedList, saves the context used for
     * toasts, then starts the first feed load.
     */
    public void setupFeed() {

        mRecycler = layout.findViewById(R.id.listNotifications);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new EmployeeFeedAdapter(getContext(), getActivity());
        mRecycler.setAdapter(mAdapter);
        mContext = getContext();
        mAdapter.setEmployeeFeedList(mEmployeeFeedList);
        new TaskLoadFeed().execute();

    }

    @Override
    public void onResume() {
        super.onResume();
        GAUtil.trackScreen(getActivity(), TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mFeedReference != null) {
            mFeedReference.removeEventListener(mFeedListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * doInBackground only registers a value listener and returns at once; the database then calls
     * onDataChange with the full Employees node and again on every change. The listener is kept,
     * so the list tracks later edits too.
     */
    public class TaskLoadEmployees extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String eventsQuery = "AppUser/" + AMApp.getAppUser().getUid() + "/" + "Employees";
            FirebaseDatabase.getInstance()
                    .getReference(eventsQuery).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each snapshot holds the whole node, so the list is rebuilt from scratch
                    // rather than appended to.
                    mEmployeeList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        final Employee employee = snapshot.getValue(Employee.class);
                        // Entries that fail to parse, are not marked Active, or have a blank name
                        // are skipped and never appear in the dialog or in Send All.
                        if (employee != null && StringUtils.equals(employee.getStatus(), "Active") && StringUtils.isNotBlank(employee.getName())) {
                            // The database key becomes the employee id, since the stored value
                            // does not provide it.
                            employee.setEmployeeId(snapshot.getKey());
                            mEmployeeList.add(employee);
                        }
                    }
                    if (!mEmployeeList.isEmpty()) {
                        // Sorting uses Employee's own natural order.
                        Collections.sort(mEmployeeList);
                    }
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
     * Points the feed listener at the viewed day's node. A new instance runs on each day change,
     * and the listener swap below keeps only the latest day's data writing into the shared list.
     */
    public class TaskLoadFeed extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // mAppUser is normally set in onCreateView; this refetches it if it is still null.
            if (mAppUser == null) {
                mAppUser = AMApp.getAppUser();
            }

            // The key is derived from mCalendarDay at run time, so a task started after an arrow
            // tap reads the new day.
            Calendar cal = mCalendarDay.getCalendar();
            String yearMonthDay = DateUtil.getYearMonthDay(cal);
            String worklogQuery = "EmployeeFeed/" + mAppUser.getUid() + "/" + yearMonthDay;

            // Detaching the previous day's listener first stops a late update for the old day from
            // overwriting the list with the wrong day's entries.
            if (mFeedReference != null) {
                mFeedReference.removeEventListener(mFeedListener);
            }
            mFeedReference = FirebaseDatabase.getInstance().getReference(worklogQuery);
            mFeedListener = mFeedReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mEmployeeFeedList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        final EmployeeFeed feed = snapshot.getValue(EmployeeFeed.class);
                        // The push key is kept as the feed id, the same key uploadImage uses to
                        // name the picture.
                        feed.setId(snapshot.getKey());
                        mEmployeeFeedList.add(feed);
                    }
                    if (!mEmployeeFeedList.isEmpty()) {
                        Collections.sort(mEmployeeFeedList);
                    }
                    // mAdapter is the static field, so the adapter current at callback time is
                    // notified.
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
     * Only the sendAll and selectEmployees buttons call this. Send All copies every loaded
     * employee, while Select Employees starts empty and lets the dialog fill the selection.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.sendAll:
                if (checked) {
                    mSelectedItems.clear();
                    mSelectedItems.addAll(mEmployeeList);
                    // The count reflects employees loaded so far; with the list still empty it
                    // shows 0.
                    empCount.setText(String.valueOf(mSelectedItems.size()));
                }
                break;
            case R.id.selectEmployees:
                if (checked) {
                    mSelectedItems.clear();
                    DialogFragment newFragment = new EmployeeListDialog();
                    // A framework DialogFragment, so it is shown through the activity's framework
                    // fragment manager, not the support one.
                    newFragment.show(getActivity().getFragmentManager(), "Employees");
                }
                break;
        }
    }

    /**
     * Multi-choice list built from the shared static lists, which lets it be static and recreated
     * without a fragment instance.
     */
    public static class EmployeeListDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int i = 0;
            // Names are copied in list order so that the index given to the click listener finds
            // the matching employee.
            String[] items = new String[mEmployeeList.size()];
            for (Employee employee : mEmployeeList) {
                items[i] = employee.getName();
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.placeholder);
            builder.setTitle("Select Employees")
                    .setMultiChoiceItems(items, null,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which,
                                                    boolean isChecked) {
                                    if (isChecked) {
                                        // If the user checked the item, add it to the selected items
                                        mSelectedItems.add(mEmployeeList.get(which));
                                    } else {
                                        // Else, if the item is already in the selection, remove it
                                        mSelectedItems.remove(mEmployeeList.get(which));
                                    }
                                }
                            })
                    // Set the action buttons
                    .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The selection is only counted here; it stays in mSelectedItems for
                            // the next post.
                            empCount.setText(String.valueOf(mSelectedItems.size()));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel drops every choice, including those made before this dialog
                            // opened.
                            mSelectedItems.clear();
                            empCount.setText(String.valueOf(mSelectedItems.size()));
                        }
                    })
            ;

            return builder.create();
        }
    }

    /**
     * Checks recipients, then an empty message, then length, stopping at the first failure with a
     * toast. Under 5 characters is rejected: "Hi" (2) fails while "Hello" (5) passes.
     */
    public void sendAnnouncement() {
        String message = ((TextView) layout.findViewById(R.id.statusText)).getText().toString();
        long timeStamp = new Date().getTime();
        if (mSelectedItems.isEmpty()) {
            L.t(mContext, "No Employee Selected");
            return;
        }
        if (StringUtils.isEmpty(message)) {
            L.t(mContext, "Enter Message");
            return;
        }
        if (message.length() < 5) {
            L.t(mContext, "Enter Message more than 5 characters");
            return;
        }
        // Cleared only once the message is accepted, so a rejected one stays for correcting.
        ((TextView) layout.findViewById(R.id.statusText)).setText("");

        String employerId;
        // An Admin posts into their employer's feed; any other user type posts into their own
        // uid's feed.
        if (StringUtils.equals(AMApp.getAppUser().getUserType(), "Admin")) {
            employerId = AMApp.getAppUser().getEmployerId();
        } else {
            employerId = AMApp.getAppUser().getUid();
        }

        // The entry goes under today's date, whatever day the feed is showing.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String yearMonthDay = DateUtil.getYearMonthDay(cal);
        String tableName = "EmployeeFeed/" + employerId + "/" + yearMonthDay;
        // push() makes a new key on the client, so the id and picture URL can be set before
        // anything is written.
        final DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference(tableName).push();
        final EmployeeFeed announcement = new EmployeeFeed();
        announcement.setTimeStamp(new Date().getTime());
        announcement.setType("Announcement");
        announcement.setFeedText("Announcement" + " \n" + message);
        announcement.setId(usersRef.getKey());
        // The {{id}} placeholder takes the push key, giving the same announcements/<key>.jpg
        // object path that uploadImage writes.
        announcement.setFeedUrl("https://firebasestorage.googleapis.com/v0/b/am4aib.appspot.com/o/announcements%2F{{id}}.jpg?alt=media".replace("{{id}}",announcement.getId()));

        // Uploads, copies and emails start only after this write succeeds; on error none of them
        // run and the form is already closed.
        usersRef.setValue(announcement, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    L.m("Data could not be saved. " + error.getMessage());
                    L.T(mContext, "Something went wrong. Please try later");
                } else {
                    if (image!=null) {
                        // The key given is this entry's key, so the picture lands where feedUrl
                        // points.
                        uploadImage(ref.getKey());
                        // Sent once: the next announcement starts without a picture.
                        image = null;
                        attachImage.setImageResource(R.drawable.placeholder);
                    }
                    L.T(mContext, "Announcement Sent Successfully");
                    L.m("Announcement Sent Successfully");
                    // Each employee with an app account gets a copy in their own feed, and each
                    // with an email address gets a mail; an employee may get both or neither.
                    for (Employee employee : mSelectedItems) {
                        if (StringUtils.isNotEmpty(employee.getAppUserId())) {
                            pushAnnouncementToEmployee(announcement, employee);
                        }
                        if (StringUtils.isNotEmpty(employee.getEmailId())) {
                            EmailUtil.sendAnnouncementEmail(employee, announcement);
                            GAUtil.trackEvent(getActivity(), "sendAnnouncementEmail");

                        }
                    }

                }
            }
        });

    }

    /**
     * Stamps the entry with the current time and the Announcement type, then writes it to the
     * employee's feed only when the employee has an app user id.
     */
    public static void pushAnnouncementToEmployee(EmployeeFeed feed, Employee employee) {
        feed.setTimeStamp(new Date().getTime());
        feed.setType("Announcement");
        if (StringUtils.isNotEmpty(employee.getAppUserId())) {
            updateStatus(feed, employee);
        }

    }

    /**
     * Writes under the employee's own uid and today's date. The push key replaces the entry's id
     * on the same object before writing, so after a loop each copy carries its own key and the
     * object holds the last one.
     */
    public static void updateStatus(EmployeeFeed feed, Employee employee) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String yearMonthDay = DateUtil.getYearMonthDay(cal);
        String tableName = "EmployeeFeed/" + employee.getAppUserId() + "/" + yearMonthDay;
        final DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference(tableName).push();
        feed.setId(usersRef.getKey());

        // No completion listener is attached, so a failed copy produces no message.
        usersRef.setValue(feed);
    }

    /**
     * Moves the viewed day back or forward by one; Calendar rolls months and years, so one day
     * after 31 December gives 1 January. Any other view id reloads the same day.
     */
    public void updateData(View view) {
        Calendar cal = mCalendarDay.getCalendar();
        if (view.getId() == R.id.previousDay) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        if (view.getId() == R.id.nextDay) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        mCalendarDay = CalendarDay.from(cal);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        // A new task re-points the feed listener at the new day's node.
        new TaskLoadFeed().execute();
    }

    /**
     * Static so feed rows can open an attachment given only an activity; it shows the URL in a
     * ViewByUrlDialog.
     */
    public static void showAttachment(String url, FragmentActivity activity) {

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Removing an existing dialog with the same tag keeps only one open at a time.
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets Back close the dialog and undo the transaction.
        ft.addToBackStack(null);

        // Create and show the dialog.
        ViewByUrlDialog newFragment = ViewByUrlDialog.newInstance(url);
        // show adds the fragment under the dialog tag and commits the transaction itself.
        newFragment.show(ft, "dialog");

    }

    /**
     * Writes the picked bitmap as a JPEG at quality 100 to announcements/<imageName>.jpg in the
     * default storage bucket, the object the announcement's feedUrl names.
     */
    public void uploadImage(String imageName){
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        StorageReference imagesRef = storageRef.child("announcements/" + imageName+".jpg");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole image is encoded into memory first, because putBytes needs the complete byte
        // array.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = imagesRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
            }
        });
    }
}
