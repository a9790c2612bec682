/*
 * Turns each Leave in a list owned by the caller into an item_employee_leave row. The row shows
 * the formatted leave and applied dates, a full or half day label, the comment, a coloured status
 * and, when present, the employer's comment. setLeaveList stores the list by reference. Each bind
 * resets every view that depends on the data, so recycled rows carry nothing over. The constructor
 * uses the activity only to build the inflater.
 */
package com.taltetro.am4aib.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.employee.EmployeeLeaveListFragment;
import com.taltetro.am4aib.pojo.Leave;
import com.taltetro.am4aib.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the signed-in employee's own leave requests: leave date, full or half day, comment,
 * applied date, status and the employer's comment. Rows are read only.
 */
public class EmployeeLeaveAdapter extends RecyclerView.Adapter<EmployeeLeaveAdapter.LeaveViewHolder> {

    /**
     * Null until setLeaveList is called; getItemCount returns zero in that case.
     */
    private List<Leave> leaveList;
    private LayoutInflater mInflater;

    public EmployeeLeaveAdapter(FragmentActivity activity, EmployeeLeaveListFragment fragment) {
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Keeps the caller's list object; the caller refills it and calls notifyDataSetChanged.
     */
    public void setLeaveList(List<Leave> leaveList) {
        this.leaveList = leaveList;
        notifyDataSetChanged();
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employee_leave, viewGroup, false);
        return new LeaveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int i) {
        final Leave leave = leaveList.get(i);

        // Both dates are passed to Date as millisecond timestamps and formatted by
        // DateUtil.getReadableDate. The type label that follows shows Half Day only for an exact
        // "H"; any other value, null included, reads Full Day.
        holder.leaveDate.setText(DateUtil.getReadableDate(new Date(leave.getLeaveDate())));
        // "L" is a full day, "H" a half day.
        holder.leaveType.setText(StringUtils.equals(leave.getType(), "H") ? "Half Day" : "Full Day");
        // A null or empty comment shows "NA".
        holder.comment.setText(StringUtils.isNotEmpty(leave.getComment()) ? leave.getComment() : "NA");
        holder.appliedDate.setText("Applied : " + DateUtil.getReadableDate(new Date(leave.getAppliedDate())));
        holder.status.setText(leave.getStatus());
        // The status colour comes from an exact match: Approved is green, Rejected red, and every
        // other value, such as Pending or null, is amber.
        if (StringUtils.equals(leave.getStatus(), "Approved")) {
            holder.status.setTextColor(Color.parseColor("#4CAF50"));
        } else if (StringUtils.equals(leave.getStatus(), "Rejected")) {
            holder.status.setTextColor(Color.parseColor("#E53935"));
        } else {
            holder.status.setTextColor(Color.parseColor("#FF8F00"));
        }
        // The employer's comment is shown only when it is non-empty. Otherwise it is GONE, so a
        // reused row drops the previous leave's comment and takes no space.
        if (StringUtils.isNotEmpty(leave.getEmployerComment())) {
            holder.employerComment.setVisibility(View.VISIBLE);
            holder.employerComment.setText(leave.getEmployerComment());
        } else {
            holder.employerComment.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return (leaveList != null) ? leaveList.size() : 0;
    }

    static class LeaveViewHolder extends RecyclerView.ViewHolder {
        TextView leaveDate, leaveType, comment, appliedDate, status, employerComment;

        LeaveViewHolder(View itemView) {
            super(itemView);
            leaveDate = itemView.findViewById(R.id.leaveDate);
            leaveType = itemView.findViewById(R.id.leaveType);
            comment = itemView.findViewById(R.id.comment);
            appliedDate = itemView.findViewById(R.id.appliedDate);
            status = itemView.findViewById(R.id.status);
            employerComment = itemView.findViewById(R.id.employerComment);
        }
    }
}
