/*
 * Lists a user's report schedules and removes one after confirmation. setScheduleList shares the
 * caller's list without notifying, so the caller redraws after filling it. Each bind shows the
 * schedule's fields as stored. The remove button opens a dialog whose positive action changes only
 * the schedule's status in the database, under the signed-in user from AMApp. Rows are never
 * dropped here; the screen changes only when the caller's list and notify do.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.ReportSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the scheduled report list. Removing a schedule marks it "Removed"; the list's live
 * listener then drops it from the screen and from the limit count.
 */
public class ScheduledReportAdapter extends RecyclerView.Adapter<ScheduledReportAdapter.ScheduleViewHolder> {

    /**
     * Starts empty rather than null, so a bind before any list arrives shows no rows.
     */
    private List<ReportSchedule> scheduleList = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context mContext;

    public ScheduledReportAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * No notify here: the caller changes the list and refreshes the view itself.
     */
    public void setScheduleList(List<ReportSchedule> scheduleList) {
        this.scheduleList = scheduleList;
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_scheduled_report, viewGroup, false);
        return new ScheduleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int i) {
        final ReportSchedule reportSchedule = scheduleList.get(i);
        holder.reportType.setText(reportSchedule.getReportType());
        // Day and time are concatenated as stored, so a missing value shows as "null".
        holder.delivery.setText("Delivery : " + reportSchedule.getDeliveryDay() + " at " + reportSchedule.getDeliveryTime());
        holder.recipients.setText("To : " + reportSchedule.getRecipients());
        // Shows the stored status text unchanged.
        holder.status.setText(reportSchedule.getStatus());
        // Reset on every bind so a recycled row removes the schedule it now shows.
        holder.removeSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemove(reportSchedule);
            }
        });
    }

    private void confirmRemove(final ReportSchedule reportSchedule) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Remove " + reportSchedule.getReportType());
        builder.setCancelable(true);
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // updateChildren with a one-entry map changes only "status" and leaves the
                // schedule's other fields in place, whereas setValue on the path would replace the
                // whole node.
                Map<String, Object> statusMap = new HashMap<>();
                statusMap.put("status", "Removed");
                // The path combines the signed-in user's uid with the schedule id, so only that
                // user's entry is touched.
                String path = "ReportSchedules/" + AMApp.getAppUser().getUid() + "/" + reportSchedule.getScheduleId();
                FirebaseDatabase.getInstance().getReference(path).updateChildren(statusMap);
                // The toast does not wait for the write to finish.
                L.T(mContext, "Schedule Removed");
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows.
        return (scheduleList != null) ? scheduleList.size() : 0;
    }

    static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        TextView reportType, delivery, recipients, status, removeSchedule;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            reportType = itemView.findViewById(R.id.reportType);
            delivery = itemView.findViewById(R.id.delivery);
            recipients = itemView.findViewById(R.id.recipients);
            status = itemView.findViewById(R.id.status);
            removeSchedule = itemView.findViewById(R.id.removeSchedule);
        }
    }
}
