/*
 * Shows one trip log in a dialog and moves it through its statuses: a Not Started trip can be
 * started or removed, an In Progress trip can be stopped, and a Complete trip can be submitted as
 * a fuel claim. Every action addresses the trip's node under TripLogs by employer, creation day,
 * app user and trip id. Stopping hands off to a background task. That task sums the distance
 * between the locally stored location points and prices it with the employee's per-km rate. It
 * then writes the completed trip and uploads the points. Submitting marks the trip and then pushes
 * a new Claim record.
 */
package com.taltetro.am4aib.employee;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.pojo.EmpFuelLocation;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.pojo.TripLog;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.UtilActions;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EmpTripActionDialog extends DialogFragment {

    /**
     * The trip shown and acted on. Only newInstance sets it, so it is null after the system
     * recreates the fragment, which onCreate checks.
     */
    TripLog mTripLog;

    /**
     * Signed-in user. It supplies the employer id for every path, and the uid and employee id for
     * a claim. newInstance reads it again when the dialog is created.
     */
    AppUser mAppUser = AMApp.getAppUser();

    /**
     * Source of the per-km fuel rate and of the name written on a submitted claim.
     */
    Employee mEmployee;

    /**
     * Callers must create this dialog through this factory; one recreated by the system without
     * it closes in onCreate. setupData reads mEmployee without a null check.
     */
    public static EmpTripActionDialog newInstance(TripLog tripLog,Employee employee) {
        EmpTripActionDialog frag = new EmpTripActionDialog();
        frag.mTripLog = tripLog;
        frag.mAppUser = AMApp.getAppUser();
        frag.mEmployee = employee;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mTripLog == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.emp_trip_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Trip Action").setCancelable(true);

        setupData(view);

        Button startTripButton = view.findViewById(R.id.startTrip);
        Button stopTripButton = view.findViewById(R.id.stopTrip);
        Button submitToClaim = view.findViewById(R.id.submitToClaim);
        Button removeButton = view.findViewById(R.id.removeTrip);
        Button cancelButton = view.findViewById(R.id.cancelButton);

        // The status picks which action buttons show. Any other status, such as Submitted in
        // Claims, matches no branch and leaves every button as the layout defines it.
        if(StringUtils.equals(mTripLog.getStatus(), "In Progress")){
            startTripButton.setVisibility(View.GONE);
            stopTripButton.setVisibility(View.VISIBLE);
            submitToClaim.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        } else if(StringUtils.equals(mTripLog.getStatus(), "Not Started")){
            startTripButton.setVisibility(View.VISIBLE);
            stopTripButton.setVisibility(View.GONE);
            submitToClaim.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
        } else if(StringUtils.equals(mTripLog.getStatus(), "Complete")){
            startTripButton.setVisibility(View.GONE);
            stopTripButton.setVisibility(View.GONE);
            submitToClaim.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
        }

        // All four action buttons route into tripAction, which tells them apart by view id.
        startTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripAction(v);
            }
        });

        stopTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripAction(v);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripAction(v);
            }
        });

        submitToClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripAction(v);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void tripAction(View view){

        // One progress dialog covers every action. Each branch closes it, either at once or in the
        // write's completion listener.
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();

        // now is used only by the start branch, as the start time; the path below does not depend
        // on it.
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        Calendar created = Calendar.getInstance();
        created.setTimeInMillis(mTripLog.getCreatedOn());
        String pathDate = DateUtil.getYearMonthDay(created);

        // The date segment is the trip's creation day, the day it was stored under.
        String path = "TripLogs"
                + "/" + mAppUser.getEmployerId()
                + "/" + pathDate
                + "/" + mTripLog.getAppUserId()
                + "/" + mTripLog.getTripId();

        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(path);

        Map<String, Object> updates = new HashMap<String,Object>();


        // Starting writes only status and startTime and leaves the rest of the node intact. The
        // location service starts right away, without waiting for the write to complete.
        if(view.getId() == R.id.startTrip){
            updates.put("status", "In Progress");
            updates.put("startTime", now.getTimeInMillis());
            dbRef.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if(databaseError != null){
                        L.T(getActivity(), "Something went wrong. Please try later");
                    } else {
                        L.T(getActivity(), "Trip Updated Successfully");
                    }
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    dismiss();
                }
            });
            UtilActions.startTripService(getContext(),mTripLog.getTripId());
        } else if(view.getId() == R.id.stopTrip){
            // The task gets the application context because this dialog is dismissed right after,
            // before the task finishes. The task changes this same mTripLog object.
            new TaskCalculateDistance(mTripLog, mEmployee, getContext().getApplicationContext()).execute();
            UtilActions.stopTripService(getContext());
            loadingProcessDialog.dismissLoadingProcessDialog();
            dismiss();
        } else if(view.getId() == R.id.removeTrip){
            // Writing null deletes the whole trip node. No completion listener is attached, so the
            // dialog closes without waiting for or reporting the result.
            dbRef.setValue(null);
            loadingProcessDialog.dismissLoadingProcessDialog();
            dismiss();
        } else if(view.getId() == R.id.submitToClaim){
            // The claim is pushed only after this status write succeeds. On failure the trip keeps
            // its status and no claim is created.
            updates.put("status", "Submitted in Claims");
            dbRef.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if(databaseError != null){
                        L.T(getActivity(), "Something went wrong. Please try later");
                    } else {
                        L.T(getActivity(), "Trip Updated Successfully");
                        submitClaim();
                    }

                    loadingProcessDialog.dismissLoadingProcessDialog();
                    dismiss();
                }
            });
        }
    }

    /**
     * Files the trip's claim amount as a new Pending claim under
     * Claims/<employerId>/<yearMonth>/<uid>, with the year-month taken from today, not from the
     * trip. EmployeeClaimActionDialog rebuilds the year-month from the claim date set below, which
     * is also now, so both land on the same month node.
     */
    public void submitClaim(){

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(new Date());
        String pathDate = DateUtil.getYearMonth(currentDate);

        // The dialog is dismissed before the write completes, so the toast uses the application.
        final Context context = getContext().getApplicationContext();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Claims/"+mAppUser.getEmployerId()+"/"+pathDate+"/"+mAppUser.getUid());
        // push() adds a child with a generated key. The key is copied into the claim's id so the
        // record can later be addressed by that id.
        ref = ref.push();

        Claim claim = new Claim();
        claim.setId(ref.getKey());
        claim.setEmployeeName(mAppUser.getName());
        claim.setDesc("Claim from Trip Log. "+mTripLog.getPurpose());
        // claimAmount is the string the stop task stored through formatDouble. A null or
        // non-numeric value makes parseDouble throw before anything is written.
        claim.setAmount(Double.parseDouble(mTripLog.getClaimAmount()));
        // The expense date is when the trip log was created, while the claim date below is the
        // submission time.
        claim.setExpenseDate(mTripLog.getCreatedOn());
        claim.setEmployeeId(mAppUser.getEmployeeId());
        claim.setEmployeeAppUserId(mAppUser.getUid());
        claim.setStatus("Pending");
        claim.setType("Fuel Claim : "+mTripLog.getType());
        claim.setClaimDate(new Date().getTime());
        // This second setEmployeeName overwrites the app user's name set above with the employee
        // record's name.
        claim.setEmployeeName(mEmployee.getName());


        ref.setValue(claim, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError != null){
                    L.T(context, "Something went wrong. Please try later");
                } else {
                    L.T(context, "Fuel Claim Submitted Successfully");
                }
            }
        });
    }

    /**
     * Fills the detail views from mTripLog. Stored distance and claim amount show with a Kms or
     * currency suffix, or 0.00 when empty, and unset times show NA. For a trip still in progress,
     * distance and amount are recomputed live from the local location points.
     */
    private void setupData(View view) {

        TextView tripType = view.findViewById(R.id.tripType);
        TextView tripPurpose = view.findViewById(R.id.tripPurpose);
        TextView distance = view.findViewById(R.id.distanceTravelled);
        TextView claimAmount = view.findViewById(R.id.claimAmount);
        TextView startTime = view.findViewById(R.id.startTime);
        TextView endTime = view.findViewById(R.id.endTime);
        TextView status = view.findViewById(R.id.status);

        tripType.setText(mTripLog.getType());
        tripPurpose.setText(mTripLog.getPurpose());
        status.setText(mTripLog.getStatus());
        if(StringUtils.isNotEmpty(mTripLog.getDistanceTravelled())){
            distance.setText(mTripLog.getDistanceTravelled()+" Kms");
        } else {
            distance.setText("0.00 Kms");
        }
        if(StringUtils.isNotEmpty(mTripLog.getClaimAmount())){
            claimAmount.setText(mTripLog.getClaimAmount()+" "+ CurrencyUtil.getCurrency(getContext()));
        } else {
            claimAmount.setText("0.00 "+CurrencyUtil.getCurrency(getContext()));
        }

        if(mTripLog.getStartTime()!=null){
            startTime.setText(DateUtil.getTime(new Date(mTripLog.getStartTime())));
        } else {
            startTime.setText("NA");
        }

        if(mTripLog.getEndTime()!=null){
            endTime.setText(DateUtil.getTime(new Date(mTripLog.getEndTime())));
        } else {
            endTime.setText("NA");
        }

        if(StringUtils.equals(mTripLog.getStatus(), "In Progress")) {
            double tripDistance = 0.0;
            // This trip's points are read from the local store and sorted by EmpFuelLocation's own
            // ordering, so each consecutive pair forms one leg of the route.
            List<EmpFuelLocation> fuelLocationList = EmpFuelLocation.find(EmpFuelLocation.class, "trip_Id = ?", mTripLog.getTripId());
            if (!fuelLocationList.isEmpty()) {
                Collections.sort(fuelLocationList);
            }

            // Starting at 1 pairs each point with the one before it, so zero or one point leaves
            // the distance at 0. Example: legs of 1200 m and 800 m sum to 2000 m, which is 2 km
            // after the division below.
            for (int ii = 1; ii < fuelLocationList.size(); ii++) {
                EmpFuelLocation p1 = fuelLocationList.get(ii - 1);
                EmpFuelLocation p2 = fuelLocationList.get(ii);

                Location l1 = new Location("l1");
                l1.setLatitude(p1.getLatitude());
                l1.setLongitude(p1.getLongitude());

                Location l2 = new Location("l2");
                l2.setLatitude(p2.getLatitude());
                l2.setLongitude(p2.getLongitude());

                // distanceTo returns the distance in metres, hence the division by 1000 after the
                // loop.
                float dist = l1.distanceTo(l2);
                tripDistance += dist;
            }

            tripDistance = tripDistance / 1000;

            distance.setText(UtilActions.formatDouble(tripDistance) + " Kms");

            Finance finance = mEmployee.getFinance();
            // Without a per-km rate, the claim amount keeps the stored value or 0.00.
            // A rate that is not a number keeps it too; stopping the trip then reports the failure.
            if (finance != null && StringUtils.isNotEmpty(finance.getFuelExpensePerKmAmount())) {
                try {
                    // Example: 2 km at a rate of 3.5 gives 7.0, shown with the currency suffix.
                    double fuelExpenseAmount = tripDistance * Double.parseDouble(finance.getFuelExpensePerKmAmount());
                    claimAmount.setText(UtilActions.formatDouble(fuelExpenseAmount) + " " + CurrencyUtil.getCurrency(getContext()));
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * Completes a trip off the main thread. It computes distance and claim amount the same way
     * setupData previews them, sets the end time and the Complete status on the trip log, and
     * writes it. It holds the application context so its toasts still work after the dialog is
     * gone.
     */
    static class TaskCalculateDistance extends AsyncTask<Void, Void, Void> {
        TripLog tripLog;
        Employee employee;
        Context context;
        /**
         * Set on the background thread when anything before the write throws. onPostExecute reads
         * it on the main thread to report the failure.
         */
        boolean failed;

        public TaskCalculateDistance(TripLog tripLog,Employee employee,Context context) {
            this.tripLog = tripLog;
            this.employee = employee;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... inputData) {

            try {
                AppUser appUser = AMApp.getAppUser();
                Calendar now = Calendar.getInstance();
                // The moment the task runs becomes the trip's end time.
                now.setTime(new Date());
                Calendar created = Calendar.getInstance();
                created.setTimeInMillis(tripLog.getCreatedOn());
                String pathDate = DateUtil.getYearMonthDay(created);
                double tripDistance = 0.0;

                final List<EmpFuelLocation> fuelLocationList = EmpFuelLocation.find(EmpFuelLocation.class,"trip_Id = ?", tripLog.getTripId());
                if(!fuelLocationList.isEmpty()){
                    Collections.sort(fuelLocationList);
                }

                // With fewer than two points there is no leg, so the distance stays 0.0 and the
                // claim is priced at zero too.
                if(fuelLocationList.size() > 1){
                    for(int ii = 1; ii < fuelLocationList.size(); ii++){
                        EmpFuelLocation p1 = fuelLocationList.get(ii - 1);
                        EmpFuelLocation p2 = fuelLocationList.get(ii);

                        Location l1 = new Location("l1");
                        l1.setLatitude(p1.getLatitude());
                        l1.setLongitude(p1.getLongitude());

                        Location l2 = new Location("l2");
                        l2.setLatitude(p2.getLatitude());
                        l2.setLongitude(p2.getLongitude());

                        float dist = l1.distanceTo(l2);

                        tripDistance += dist;
                    }
                }

                tripDistance = tripDistance / 1000;
                tripLog.setDistanceTravelled(UtilActions.formatDouble(tripDistance));

                Finance finance = employee.getFinance();
                // A rate that fails to parse throws here. The catch below turns that into the
                // failure toast, with nothing written.
                if(finance!=null && StringUtils.isNotEmpty(finance.getFuelExpensePerKmAmount())){
                    double fuelExpenseAmount = tripDistance * Double.parseDouble(finance.getFuelExpensePerKmAmount());
                    tripLog.setClaimAmount(UtilActions.formatDouble(fuelExpenseAmount));
                } else {
                    // With no finance record or no rate, the claim amount is stored as a formatted
                    // zero.
                    tripLog.setClaimAmount(UtilActions.formatDouble(0.0));
                }

                tripLog.setEndTime(now.getTimeInMillis());
                tripLog.setStatus("Complete");

                String path = "TripLogs"
                        + "/" + appUser.getEmployerId()
                        + "/" + pathDate
                        + "/" + tripLog.getAppUserId()
                        + "/" + tripLog.getTripId();

                DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(path);
                // setValue replaces the whole trip node with the updated tripLog, not just the
                // changed fields. The local points are uploaded and deleted only once it is stored,
                // so a failed stop can be tried again.
                dbRef.setValue(tripLog, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if(databaseError != null){
                            L.T(context, "Trip could not be stopped. Please try again");
                            return;
                        }
                        // The points go under TripLocations keyed by trip id alone, outside the
                        // employer and date levels used for the trip log.
                        saveTripOnServer(tripLog.getTripId(),fuelLocationList);
                        // This deletes every stored EmpFuelLocation, not only this trip's.
                        EmpFuelLocation.deleteAll(EmpFuelLocation.class);
                    }
                });

            } catch(Exception e){
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only failures before the write are reported here; a failed write reports itself from
            // its completion listener.
            if(failed){
                L.T(context, "Trip could not be stopped. Please try again");
            }
        }
    }

    /**
     * Uploads the points as a map keyed S_0, S_1 and so on in list order, which the caller has
     * already sorted. setValue replaces whatever was stored for this trip id, and with no
     * completion listener the result is not reported.
     */
    private static void saveTripOnServer(String tripId, List<EmpFuelLocation> fuelLocations){
        Map<String, EmpFuelLocation> locMap = new HashMap<String,EmpFuelLocation>();
        int ii = 0;
        for(EmpFuelLocation emp : fuelLocations){
            locMap.put("S_"+ii, emp);
            ii = ii+1;
        }
        FirebaseDatabase.getInstance().getReference("TripLocations/"+tripId).setValue(locMap);
    }
}
