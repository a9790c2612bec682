/*
 * Binds one employee's targets for one day into item_daily_target rows. The activity sets the
 * target list with its storage day and the owning employee. RecyclerView then binds each target
 * with a status colour, comment, contact and creation line. The action on a tap depends on the
 * target's status at tap time: open targets go to UpdateTargetDialog, which receives the day, the
 * employee and this adapter, while other targets show their proof through the fragment's helper or
 * fall back to a message.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.dialog.UpdateTargetDialog;
import com.taltetro.am4aib.employee.EmployeeDailyTargetFragment;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Target;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of one employee's targets for one day. Tapping an open target opens UpdateTargetDialog;
 * tapping a closed target with a proof photo shows the photo.
 */
public class DailyTargetsAdapter extends RecyclerView.Adapter<DailyTargetsAdapter.TargetViewHolder> {

    /**
     * Null until setTargetList is called; getItemCount then reports no rows.
     */
    private List<Target> targetList;
    private CalendarDay mCalendarDay;
    private Employee mEmployee;
    private LayoutInflater mInflater;
    private Context mContext;
    private AppCompatActivity mActivity;

    public DailyTargetsAdapter(Context context, AppCompatActivity activity) {
        mContext = context;
        mActivity = activity;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * calendarDay is the day the targets are stored under; the update dialog writes there.
     */
    public void setTargetList(List<Target> targetList, CalendarDay calendarDay) {
        // Requests no redraw itself.
        this.targetList = targetList;
        this.mCalendarDay = calendarDay;
    }

    /**
     * The employee the targets belong to, passed on to the update dialog for its mails and feed.
     */
    public void setEmployee(Employee employee) {
        this.mEmployee = employee;
    }

    @Override
    public TargetViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_daily_target, viewGroup, false);
        return new TargetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TargetViewHolder holder, int i) {
        final Target target = targetList.get(i);

        holder.desc.setText(target.getDesc());
        holder.status.setText(target.getStatus());
        // Closed is green, Moved is orange, and every other status, Open and null included, is
        // blue.
        if (StringUtils.equals(target.getStatus(), "Closed")) {
            holder.status.setTextColor(Color.parseColor("#4CAF50"));
        } else if (StringUtils.equals(target.getStatus(), "Moved")) {
            holder.status.setTextColor(Color.parseColor("#FF8F00"));
        } else {
            holder.status.setTextColor(Color.parseColor("#1976D2"));
        }
        holder.comment.setText("Comment : " + (StringUtils.isNotEmpty(target.getComment()) ? target.getComment() : "NA"));
        holder.phoneNumber.setText("Contact : " + (StringUtils.isNotEmpty(target.getPhoneNumber()) ? target.getPhoneNumber() : "NA"));
        // A null creation time shows NA; the creator is appended only when non-empty, for example
        // "Created : <date> by <user>".
        String created = target.getCreatedOn() != null ? DateUtil.getReadableDateWithTime(new Date(target.getCreatedOn())) : "NA";
        holder.createdOn.setText("Created : " + created + (StringUtils.isNotEmpty(target.getCreatedByUser()) ? " by " + target.getCreatedByUser() : ""));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read at tap time from the captured target, with the same exact,
                // case-sensitive comparison used for the colour.
                if (StringUtils.equals(target.getStatus(), "Open")) {
                    showUpdateDialog(target);
                } else if (target.isProofAttached()) {
                    EmployeeDailyTargetFragment.showProof(target, mActivity);
                } else {
                    // For a target that is neither open nor has proof, L.T is given a message
                    // naming the status.
                    L.T(mContext, "Target is already " + target.getStatus());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (targetList != null) ? targetList.size() : 0;
    }

    /**
     * Removes any fragment tagged "dialog" first, so one update dialog is open at a time.
     */
    private void showUpdateDialog(Target target) {
        // Uses the activity's fragment manager, so mActivity must be set; mContext serves only
        // inflation and the message.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets the back button pop it, dialog included.
        ft.addToBackStack(null);
        // show commits the transaction under the tag "dialog", the same tag looked up above.
        UpdateTargetDialog.newInstance(target, mCalendarDay, mEmployee, this).show(ft, "dialog");
    }

    static class TargetViewHolder extends RecyclerView.ViewHolder {
        TextView desc, status, comment, phoneNumber, createdOn;

        TargetViewHolder(View itemView) {
            super(itemView);
            desc = itemView.findViewById(R.id.desc);
            status = itemView.findViewById(R.id.status);
            comment = itemView.findViewById(R.id.comment);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            createdOn = itemView.findViewById(R.id.createdOn);
        }
    }
}
