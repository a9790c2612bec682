/*
 * Lets a user update, close or move one daily target stored in Firebase Realtime Database at
 * Targets/<employeeId>/<day key>/<targetId>, where the day key comes from mCalendarDay. The
 * buttons lead into updateTarget, which writes with updateChildren, then notifies mAdapter and
 * dismisses the dialog. Closing can carry a proof image from the picker, which is uploaded to
 * Firebase Storage once the close has been written. Moving needs a date from the nested
 * DatePickerFragment, which hands it back through the static fields newTargetDate and
 * targetDateText. For that reason onCreateDialog must have run before the picker is shown.
 */
package com.taltetro.am4aib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.DailyTargetsAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Target;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.EmailUtil;
import com.taltetro.am4aib.util.EmployeeFeedUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateTargetDialog extends DialogFragment {

    /**
     * Set by the image picker. When it is non-null, Close skips the confirmation, the record gets
     * proofAttached true, and the image is uploaded after the write.
     */
    Bitmap proofImage;
    /**
     * These are static so the static DatePickerFragment can reach targetDateText. Each
     * onCreateDialog points them at the newest dialog's views.
     */
    static TextView comment;
    static TextView address;
    static TextView targetDateText;

    /**
     * formatter is used both to parse the picked date and to compare dates by day; labelFormatter only
     * formats the date label.
     */
    static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
    static final SimpleDateFormat labelFormatter = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Set only by DatePickerFragment.onDateSet. Null means no date has been picked, and the Move
     * button refuses to act.
     */
    static Date newTargetDate;

    ImageView proofAttachment;

    /**
     * These four are filled only by newInstance and are kept in no Bundle, so a system-recreated
     * instance has them null and onCreate closes it.
     */
    private Target mTarget;
    private CalendarDay mCalendarDay;
    private DailyTargetsAdapter mAdapter;
    private Employee mEmployee;

    public UpdateTargetDialog() {

    }

    public static UpdateTargetDialog newInstance(Target target, CalendarDay calendarDay, Employee employee, DailyTargetsAdapter adapter) {
        UpdateTargetDialog frag = new UpdateTargetDialog();
        frag.mTarget = target;
        frag.mCalendarDay = calendarDay;
        frag.mEmployee = employee;
        frag.mAdapter = adapter;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mTarget == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.update_target, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setTitle(getActivity().getString(R.string.update_target)).setCancelable(true);
        Button closeButton = rootView.findViewById(R.id.closeTarget);
        Button updateButton = rootView.findViewById(R.id.updateTarget);
        Button moveButton = rootView.findViewById(R.id.moveTarget);
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        comment = rootView.findViewById(R.id.comment);
        address = rootView.findViewById(R.id.address);
        // The address is prefilled only when a non-empty last known location exists; otherwise the
        // layout's own text stays.
        if(AMApp.empLocation != null && StringUtils.isNotEmpty(AMApp.empLocation.getLastKnownLocation())) {
            address.setText(AMApp.empLocation.getLastKnownLocation());
        }
        targetDateText = rootView.findViewById(R.id.targetDateText);
        // Each dialog starts without a picked date, as its label shows.
        newTargetDate = null;
        proofAttachment = rootView.findViewById(R.id.proofAttachment);

        // Without a proof image, the user first confirms in confirmCloseTarget, whose Continue
        // button calls updateTarget("Close") as well.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(proofImage != null) {
                    updateTarget("Close");
                }
                else {
                    confirmCloseTarget();
                }
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                updateTarget("Update");
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(newTargetDate == null) {
                    L.T(getContext(), "Please select new Target Date");
                    return ;
                }
                // Both dates are formatted as dd-MM-yyyy, so the time of day is ignored. A picked
                // day equal to today's calendar day is refused, whatever the target's own day is.
                if(StringUtils.equals(formatter.format(newTargetDate), formatter.format(new Date()))) {
                    L.T(getContext(), "New Date can not be same date");
                    return ;
                }
                updateTarget("Move");
            }
        });

        rootView.findViewById(R.id.proofAttachment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker offers gallery and camera, with 500 passed as the maximum size.
                PickSetup setup = new PickSetup()
                        .setMaxSize(500)
                        .setPickTypes(EPickType.GALLERY, EPickType.CAMERA)
                        .setGalleryIcon(R.mipmap.gallery_colored)
                        .setCameraIcon(R.mipmap.camera_colored);

                PickImageDialog.build(setup)
                        .setOnPickResult(new IPickResult() {
                            @Override
                            public void onPickResult(PickResult r) {
                                if(r.getError() == null) {
                                    // Any URI-based image is cleared first, so the new bitmap is
                                    // what the view shows.
                                    proofAttachment.setImageURI(null);
                                    proofAttachment.setImageBitmap(r.getBitmap());
                                    // The bitmap is kept here for uploadTargetImage.
                                    proofImage = r.getBitmap();
                                }
                                else {
                                    L.T(getContext(), r.getError().getMessage());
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

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UpdateTargetDialog.this.dismiss();
            }
        });

        GAUtil.trackScreen(getActivity(), "UpdateDailyTarget");

        setupListeners(rootView);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The action must be exactly "Update", "Close" or "Move"; any other string writes nothing. The
     * old record's path always uses mCalendarDay's day, not the picked date. updateChildren
     * changes only the listed keys and leaves the rest of the target's fields as they were.
     */
    public void updateTarget(final String action) {
        Calendar c = Calendar.getInstance();
        // CalendarDay is copied into a Calendar so DateUtil can build the day key of the path.
        mCalendarDay.copyTo(c);
        String path;
        String ymd = DateUtil.getYearMonthDay(c);
        Map<String, Object> childUpdates = new HashMap<String, Object>();
        if (StringUtils.equals(action, "Update")) {
            GAUtil.trackEvent(getActivity(), "UpdateDailyTarget");
            // Update writes only the comment and an updatedOn timestamp in milliseconds.
            childUpdates.put("comment", comment.getText().toString());
            childUpdates.put("updatedOn", new Date().getTime());
            path = "Targets/" + mTarget.getEmployeeId() + "/" + ymd + "/" + mTarget.getId();

            FirebaseDatabase.getInstance().getReference(path).updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {
                    if (error != null) {
                        Log.e("Update Error", error.getMessage());
                    } else {
                        L.T(getContext(), "Target Updated Successfully.");
                    }
                    // The adapter is notified and the dialog closed even when the write failed;
                    // the error is only logged.
                    mAdapter.notifyDataSetChanged();
                    dismiss();
                }
            });
        } else if (StringUtils.equals(action, "Close")) {
            GAUtil.trackEvent(getActivity(), "CloseDailyTarget");

            // The day's Date is compared with the current instant in milliseconds. A day lying
            // after now is rejected before any write, so nothing changes and the dialog stays
            // open.
            if(mCalendarDay.getDate().getTime() > new Date().getTime()) {
                L.T(getContext(), "Future Targets can not be closed");
                return ;
            }
            childUpdates.put("status", "Closed");
            childUpdates.put("closedOn", new Date().getTime());
            // closedLocation is written, and copied onto mTarget, only when a location is known.
            if(AMApp.empLocation != null) {
                childUpdates.put("closedLocation", AMApp.empLocation);
                mTarget.setClosedLocation(AMApp.empLocation);
            }
            childUpdates.put("closedByUser", AMApp.getAppUser().getUserType());
            childUpdates.put("comment", comment.getText().toString());
            // proofAttached is written true before the image is uploaded. uploadTargetImage sets
            // it back to false if the upload fails.
            if(proofImage != null) {
                mTarget.setProofAttached(true);
                childUpdates.put("proofAttached", true);
            }
            else {
                mTarget.setProofAttached(false);
                childUpdates.put("proofAttached", false);
            }
            path = "Targets/" + mTarget.getEmployeeId() + "/" + ymd + "/" + mTarget.getId();


            FirebaseDatabase.getInstance().getReference(path).updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {
                    if (error != null) {
                        Log.e("Update Error", error.getMessage());
                    } else {
                        // The upload starts only after the database write succeeded, and it gets
                        // that record's ref so it can undo the proof flag.
                        if(proofImage != null) {
                            uploadTargetImage(ref);
                        }
                        L.T(getContext(), "Target Closed Successfully.");
                        EmailUtil.sendTargetClosureEmail(mTarget, mEmployee);
                        GAUtil.trackEvent(getActivity(), "sendTargetClosureEmail");
                    }
                    // The feed entry is added even when the write failed.
                    EmployeeFeedUtil.addTargetClosedFeed(mEmployee, mTarget, AMApp.empLocation);
                    mAdapter.notifyDataSetChanged();
                    dismiss();
                }
            });
        } else if(StringUtils.equals(action, "Move")) {
            GAUtil.trackEvent(getActivity(), "MoveDailyTarget");
            // Move makes two independent writes: it marks this record Moved, and it creates a new
            // Open record under the picked day. Neither write waits for the other, and either can
            // fail alone.
            childUpdates.put("status", "Moved");
            childUpdates.put("updatedOn", new Date().getTime());
            childUpdates.put("comment", comment.getText().toString());
            path = "Targets/" + mTarget.getEmployeeId() + "/" + ymd + "/" + mTarget.getId();

            FirebaseDatabase.getInstance().getReference(path).updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {
                    if (error != null) {
                        Log.e("Update Error", error.getMessage());
                    }
                    else {
                        Log.i("Successful", "Data updated Successfully");
                        L.T(getContext(), "Target Moved to next Day.");
                    }
                    // The feed entry and the assignment email are sent even when the status write
                    // failed.
                    EmployeeFeedUtil.addTargetMovedFeed(mEmployee, mTarget);
                    EmailUtil.sendTargetAssignmentEmail(mTarget, mEmployee);
                    GAUtil.trackEvent(getActivity(), "sendTargetAssignmentEmail");
                    mAdapter.notifyDataSetChanged();
                    dismiss();
                }
            });

            // Create a new open copy of the target on the selected date
            Map<String, Object> postValues = new HashMap<>();
            // "[Moved]" is appended only once. For example, "Visit client" becomes "Visit
            // client[Moved]", and moving that again keeps the text unchanged.
            postValues.put("desc", !mTarget.getDesc().contains("[Moved]")?mTarget.getDesc() + "[Moved]":mTarget.getDesc());
            postValues.put("employeeId", mTarget.getEmployeeId());
            postValues.put("createdOn", new Date().getTime());
            postValues.put("createdByUser", AMApp.getAppUser().getUserType());
            postValues.put("status", "Open");
            postValues.put("phoneNumber", mTarget.getPhoneNumber());

            Calendar c1 = Calendar.getInstance();
            mCalendarDay.copyTo(c1);
            // setTime replaces everything copied from mCalendarDay, so only newTargetDate decides
            // the new day key. newTargetDate is non-null here because the Move button checks it.
            c1.setTime(newTargetDate);

            ymd = DateUtil.getYearMonthDay(c1);
            path = "Targets/" + mTarget.getEmployeeId() + "/" + ymd;

            // push() creates a new unique child key under the picked day. The key is also stored
            // in the record's "id" field.
            DatabaseReference ref1 = FirebaseDatabase.getInstance().getReference(path).push();
            postValues.put("id", ref1.getKey());
            // setValue replaces the whole new node with postValues; the result is only logged.
            ref1.setValue(postValues, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        Log.e("Update Error", databaseError.getMessage());
                    }
                    else {
                        Log.i("Successful", "Data updated Successfully");
                    }
                }
            });

        }
    }

    private void setupListeners(View rootView) {
        rootView.findViewById(R.id.targetDateContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });
    }

    public void showDatePickerDialog(View v) {
        // No result comes back through this call; onDateSet writes the picked date into the outer
        // class's static fields.
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The picker opens on today's date.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months start at 0, so the month is shifted up by one. For example, index
            // 2 becomes 3 and is padded to "03". Day 5 stays "5", which the dd pattern still
            // parses.
            month = month+1;
            try {
                String dateStr = day + "-" + (month<10?"0"+month:month)  + "-" + year;
                newTargetDate = formatter.parse(dateStr);
                targetDateText.setText("Target Date : " + labelFormatter.format(newTargetDate));
            } catch (ParseException e) {
            }
        }
    }

    /**
     * Stores the proof as targets/<targetId>.jpg, so a later upload for the same target replaces
     * the earlier file. The image is JPEG at quality 100. If the upload fails, targetRef's record
     * is set back to no proof attached.
     */
    public void uploadTargetImage(final DatabaseReference targetRef) {
        // The context is captured now because updateTarget dismisses the dialog right after
        // calling this. By the time the upload listener runs, getContext() could return null.
        final Context context = getContext();
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        String path = "targets/" + mTarget.getId() + ".jpg";
        StorageReference imageRef = storageRef.child(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        proofImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The whole compressed image is held in memory as one byte array before putBytes sends it.
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = imageRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                targetRef.child("proofAttached").setValue(false);
                L.T(context, "Proof image could not be uploaded");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            // Nothing more is needed on success, because proofAttached was already written as
            // true.
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

            }
        });
    }

    /**
     * This is only reached when no proof image is picked; Continue closes the target with
     * proofAttached false.
     */
    public void confirmCloseTarget() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle("Close Target");
        dialog.setMessage("Close Target without attachment.");
        dialog.setCancelable(true);
        dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                updateTarget("Close");
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
