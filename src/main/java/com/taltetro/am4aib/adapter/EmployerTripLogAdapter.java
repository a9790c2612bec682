/*
 * Lists trip logs for the employer, showing employee, trip type, purpose, status, distance, claim
 * amount and start and end times, with defaults for missing values. setTripLogList replaces the
 * list and refreshes it. Only the "trip on map" section of a row is wired for clicks. Its tap goes
 * through the holder's type-based dispatch to a listener rebuilt on each bind, which opens
 * TripTrackerActivity for that trip.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.TripTrackerActivity;
import com.taltetro.am4aib.pojo.TripLog;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmployerTripLogAdapter extends RecyclerView.Adapter<EmployerTripLogAdapter.DashboardViewHolder> {

    private List<TripLog> tripLogList;
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Replaces the shown list and redraws every row.
     */
    public void setTripLogList(List<TripLog> tripLogList, CalendarDay day) {
        this.tripLogList = tripLogList;
        notifyDataSetChanged();
    }

    public EmployerTripLogAdapter(Context mContext, AppCompatActivity appCompatActivity) {
        mInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employer_triplog, viewGroup, false);
        return new DashboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder dashboardViewHolder, int i) {
        final TripLog tripLog = tripLogList.get(i);
        dashboardViewHolder.employeeName.setText(tripLog.getName());
        dashboardViewHolder.tripType.setText(tripLog.getType());
        dashboardViewHolder.tripPurpose.setText(tripLog.getPurpose());
        dashboardViewHolder.status.setText(tripLog.getStatus());
        // Distance is text, so "12.5" shows as "12.5 Kms", while null or empty shows "0.00 Kms".
        if(StringUtils.isNotEmpty(tripLog.getDistanceTravelled()))
            dashboardViewHolder.distanceTravelled.setText(tripLog.getDistanceTravelled()+" Kms");
        else
            dashboardViewHolder.distanceTravelled.setText("0.00 Kms");

        // Claim amount is also text. It is shown as given plus the currency, or as "0.00" plus the
        // currency when null or empty.
        if(StringUtils.isNotEmpty(tripLog.getClaimAmount()))
            dashboardViewHolder.claimAmount.setText(tripLog.getClaimAmount() + " "+CurrencyUtil.getCurrency(mContext));
        else
            dashboardViewHolder.claimAmount.setText("0.00 " + CurrencyUtil.getCurrency(mContext));

        // Start and end times are nullable objects, and a null shows "NA". Otherwise the value is
        // read as epoch milliseconds and formatted by DateUtil.getTime.
        if(tripLog.getStartTime() != null)
            dashboardViewHolder.startTime.setText(DateUtil.getTime(new Date(tripLog.getStartTime())));
        else
            dashboardViewHolder.startTime.setText("NA");

        if(tripLog.getEndTime() != null)
            dashboardViewHolder.endTime.setText(DateUtil.getTime(new Date(tripLog.getEndTime())));
        else
            dashboardViewHolder.endTime.setText("NA");

        // Rebuilt on every bind so the intent uses this row's trip, not one the recycled holder
        // showed before.
        dashboardViewHolder.mListener = new DashboardViewHolder.IMyViewHolderClicks() {
            @Override
            public void onLinearLayoutClick(LinearLayout layout) {
                // Only a click from the tripOnMap section starts the tracker; any other
                // LinearLayout passed here is ignored.
                if(layout.getId() == R.id.tripOnMap){
                    Intent intent = new Intent(mContext, TripTrackerActivity.class);
                    intent.putExtra("tripId", tripLog.getTripId());
                    // The tracker gets the trip id, the trip's start time under "timeStamp", and
                    // the employee name.
                    intent.putExtra("timeStamp", tripLog.getStartTime());
                    intent.putExtra("employeeName", tripLog.getName());
                    mContext.startActivity(intent);
                }
            }

            @Override
            public void onImageClick(ImageView view) {

            }
        };
    }

    @Override
    public int getItemCount() {
        // Zero until setTripLogList supplies a list.
        return (tripLogList != null) ? tripLogList.size() : 0;
    }

    static class DashboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public IMyViewHolderClicks mListener;
        TextView employeeName, tripType, tripPurpose, distanceTravelled, claimAmount, endTime, startTime, status;
        LinearLayout tripOnMap;

        public DashboardViewHolder(View itemView) {
            super(itemView);
            employeeName = itemView.findViewById(R.id.employeeName);
            tripType = itemView.findViewById(R.id.tripType);
            tripPurpose = itemView.findViewById(R.id.tripPurpose);
            distanceTravelled = itemView.findViewById(R.id.distanceTravelled);
            claimAmount = itemView.findViewById(R.id.claimAmount);
            startTime = itemView.findViewById(R.id.startTime);
            endTime = itemView.findViewById(R.id.endTime);
            status = itemView.findViewById(R.id.status);
            tripOnMap = itemView.findViewById(R.id.tripOnMap);

            // Only this section is registered, so taps elsewhere on the row do nothing.
            tripOnMap.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // tripOnMap is a LinearLayout, so its clicks take the first branch.
            if (v instanceof LinearLayout)
                mListener.onLinearLayoutClick((LinearLayout) v);
            if (v instanceof ImageView)
                mListener.onImageClick((ImageView) v);
        }

        public interface IMyViewHolderClicks {
            void onLinearLayoutClick(LinearLayout layout);

            void onImageClick(ImageView view);
        }
    }

}
