/*
 * Shows leave requests to a supervisor, with the employee name (plus the unit name when known),
 * picture, type, comment, leave and applied dates, a coloured status and the employer's comment
 * when there is one. Unit names come from a map built once in the constructor. The host hands over
 * a list with setLeaveList and later narrows it with filter, which refills that same list object
 * from a full list the host keeps. Taps on pending rows go to the SupLeaveListFragment in the
 * activity's fragment manager, and other rows show a toast with their status.
 */
package com.taltetro.am4aib.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.employee.SupLeaveListFragment;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Leave;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Leave requests shown to a supervisor. Tapping a pending leave opens the action dialog through
 * the SupLeaveListFragment on screen; any other leave only reports its status.
 */
public class SupLeaveAdapter extends RecyclerView.Adapter<SupLeaveAdapter.LeaveViewHolder> {

    private List<Leave> leaveList;
    private LayoutInflater mInflater;
    /**
     * Used to inflate rows, find the list fragment and show toasts.
     */
    private FragmentActivity mActivity;
    /**
     * Business-unit uid to unit name, from the units cached when the adapter is built.
     */
    private Map<String, String> buMap = new HashMap<>();

    public SupLeaveAdapter(FragmentActivity activity) {
        this.mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        // Read only here, so units added later are missing from the map until a new adapter is
        // built. A null list leaves the map empty, and names then show without a unit.
        List<BusinessUnit> list = DBUtil.getBuList();
        if (list != null) {
            for (BusinessUnit businessUnit : list)
                buMap.put(businessUnit.getUid(), businessUnit.getBuName());
        }
    }

    /**
     * Keeps the caller's list object; filter() clears and refills this same list.
     */
    public void setLeaveList(List<Leave> leaveList) {
        this.leaveList = leaveList;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the shown list from tempList by business unit (null means any unit) and status
     * ("All" means any status). v is the empty-state view, shown only when nothing matches.
     */
    public void filter(BusinessUnit businessUnit, List<Leave> tempList, View v, String status) {
        // setLeaveList must have been called first, because leaveList is cleared in place.
        // Example: a null unit with status "Approved" keeps every approved leave of tempList in
        // tempList's order, while a unit with "All" keeps every leave of that unit.
        leaveList.clear();
        for (Leave leave : tempList) {
            if (businessUnit != null && !StringUtils.equals(leave.getBusinessUnitId(), businessUnit.getUid()))
                continue;
            if (StringUtils.equals(status, "All") || StringUtils.equals(leave.getStatus(), status))
                leaveList.add(leave);
        }
        // v is shown only when no leave passed both checks, and is hidden otherwise.
        v.setVisibility(leaveList.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_sup_leave, viewGroup, false);
        return new LeaveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int i) {
        final Leave leave = leaveList.get(i);

        // Example: employee name "A" with a unit id mapped to "B" shows "A [ B ]". An empty or
        // unmapped id shows just "A".
        if (StringUtils.isNotEmpty(leave.getBusinessUnitId()) && buMap.containsKey(leave.getBusinessUnitId()))
            holder.name.setText(leave.getEmployeeName() + " [ " + buMap.get(leave.getBusinessUnitId()) + " ]");
        else
            holder.name.setText(leave.getEmployeeName());
        PictureUtil.setAppUserPicture(holder.profilePicture, leave.getEmployeeAppUserId(), R.drawable.placeholder);

        holder.type.setText(leave.getType());
        holder.comment.setText(StringUtils.isNotEmpty(leave.getComment()) ? leave.getComment() : "NA");
        holder.date.setText("Leave Date | " + DateUtil.getReadableDate(new Date(leave.getLeaveDate())));
        // An applied date of 0 is treated as unknown and shown as "NA". The leave date gets no
        // such check.
        holder.appliedOn.setText("Applied On | " + (leave.getAppliedDate() != 0 ? DateUtil.getReadableDateWithTime(new Date(leave.getAppliedDate())) : "NA"));

        holder.status.setText(leave.getStatus());
        // parseColor reads the "#RRGGBB" string that statusColor returns.
        holder.status.setTextColor(Color.parseColor(statusColor(leave.getStatus())));
        if (StringUtils.isNotEmpty(leave.getEmployerComment())) {
            holder.employerComment.setVisibility(View.VISIBLE);
            holder.employerComment.setText(leave.getEmployerComment());
        } else {
            holder.employerComment.setVisibility(View.GONE);
        }

        // The listener keeps the leave bound here, so the status test uses that row's object as it
        // is at tap time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.equals(leave.getStatus(), "Pending"))
                    showDialog(leave);
                else
                    L.T(mActivity, "Leave is already " + leave.getStatus());
            }
        });
    }

    /**
     * The action dialog is opened by the list fragment that shows this adapter.
     */
    private void showDialog(Leave leave) {
        // Only the first SupLeaveListFragment found is used. If none is attached, the tap does
        // nothing.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SupLeaveListFragment) {
                ((SupLeaveListFragment) fragment).showDialog(leave, mActivity);
                return;
            }
        }
    }

    /**
     * Approved and Rejected each have their own colour. Pending, any other status and null all
     * share the last one.
     */
    private static String statusColor(String status) {
        if (StringUtils.equals(status, "Approved")) {
            return "#4CAF50";
        }
        if (StringUtils.equals(status, "Rejected")) {
            return "#F90101";
        }
        return "#F9A825";
    }

    @Override
    public int getItemCount() {
        // Zero until setLeaveList gives a non-null list.
        return (leaveList != null) ? leaveList.size() : 0;
    }

    static class LeaveViewHolder extends RecyclerView.ViewHolder {
        TextView name, type, comment, date, appliedOn, status, employerComment;
        ImageView profilePicture;

        LeaveViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            type = itemView.findViewById(R.id.leaveType);
            comment = itemView.findViewById(R.id.comment);
            date = itemView.findViewById(R.id.date);
            appliedOn = itemView.findViewById(R.id.appliedOn);
            status = itemView.findViewById(R.id.status);
            employerComment = itemView.findViewById(R.id.employerComment);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }
}
