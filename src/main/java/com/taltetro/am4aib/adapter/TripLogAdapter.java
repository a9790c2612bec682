/*
 * Binds trip rows with type, purpose, status, distance in " Kms", claim amount with the currency
 * text, and start and end times, using "0.00" or "NA" when a value is missing. The host sets the
 * rows through setTripLogList and the employee through setEmployee, in either order. A tap passes
 * the row's trip, the activity and the current employee to the static
 * EmployeeTripLogFragment.showAdapterDialog.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.employee.EmployeeTripLogFragment;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.TripLog;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the signed-in employee's trips of one day. Tapping a row opens the trip's action dialog
 * (start, stop, remove or submit as claim, by status) with the loaded employee record.
 */
public class TripLogAdapter extends RecyclerView.Adapter<TripLogAdapter.TripViewHolder> {

    private List<TripLog> tripLogList;
    private LayoutInflater mInflater;
    /**
     * Used for inflation and the currency lookup, while mActivity goes to the dialog. The two may
     * be the same object.
     */
    private Context mContext;
    private AppCompatActivity mActivity;
    /**
     * Null until the host has loaded the employee record.
     */
    private Employee mEmployee;

    public TripLogAdapter(Context context, AppCompatActivity appCompatActivity) {
        this.mContext = context;
        this.mActivity = appCompatActivity;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the shown list and redraws every row.
     */
    public void setTripLogList(List<TripLog> tripLogList, CalendarDay day) {
        this.tripLogList = tripLogList;
        notifyDataSetChanged();
    }

    /**
     * Does not redraw rows. The listeners read mEmployee only when tapped, so setting it later
     * still reaches rows already bound.
     */
    public void setEmployee(Employee employee) {
        this.mEmployee = employee;
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employee_triplog, viewGroup, false);
        return new TripViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, int i) {
        // Final so the click listener keeps the trip bound to this row.
        final TripLog tripLog = tripLogList.get(i);

        holder.tripType.setText(tripLog.getType());
        holder.tripPurpose.setText(tripLog.getPurpose());
        holder.status.setText(tripLog.getStatus());
        // Distance and claim are stored as text; empty shows as zero.
        if (StringUtils.isNotEmpty(tripLog.getDistanceTravelled()))
            holder.distanceTravelled.setText(tripLog.getDistanceTravelled() + " Kms");
        else
            holder.distanceTravelled.setText("0.00 Kms");
        if (StringUtils.isNotEmpty(tripLog.getClaimAmount()))
            holder.claimAmount.setText(tripLog.getClaimAmount() + " " + CurrencyUtil.getCurrency(mContext));
        else
            holder.claimAmount.setText("0.00 " + CurrencyUtil.getCurrency(mContext));
        // Times are nullable epoch milliseconds, and null shows "NA". A trip with only a start
        // time shows its end as "NA".
        if (tripLog.getStartTime() != null)
            holder.startTime.setText(DateUtil.getTime(new Date(tripLog.getStartTime())));
        else
            holder.startTime.setText("NA");
        if (tripLog.getEndTime() != null)
            holder.endTime.setText(DateUtil.getTime(new Date(tripLog.getEndTime())));
        else
            holder.endTime.setText("NA");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mEmployee is read at tap time, so it is still null here if setEmployee has not
                // yet been called.
                EmployeeTripLogFragment.showAdapterDialog(tripLog, mActivity, mEmployee);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero until setTripLogList gives a non-null list.
        return (tripLogList != null) ? tripLogList.size() : 0;
    }

    static class TripViewHolder extends RecyclerView.ViewHolder {
        TextView tripType, tripPurpose, status, distanceTravelled, claimAmount, startTime, endTime;

        TripViewHolder(View itemView) {
            super(itemView);
            tripType = itemView.findViewById(R.id.tripType);
            tripPurpose = itemView.findViewById(R.id.tripPurpose);
            status = itemView.findViewById(R.id.status);
            distanceTravelled = itemView.findViewById(R.id.distanceTravelled);
            claimAmount = itemView.findViewById(R.id.claimAmount);
            startTime = itemView.findViewById(R.id.startTime);
            endTime = itemView.findViewById(R.id.endTime);
        }
    }
}
