/*
 * Shows employer-side leave requests in a RecyclerView. Each row gives the employee, business
 * unit, comment, status, dates and employer comment. The constructor loads business units once
 * into a uid-to-name map that is used when binding names. setLeaveList or filter replace the shown
 * list and refresh it; filter narrows a caller-supplied full list by unit and status and toggles
 * an empty-state view. Tapping a pending row opens an action dialog through showDialog, which
 * hands this adapter to the dialog; other statuses only show a toast.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.EmployerLeaveActionDialog;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.db.DBUtil;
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

public class EmployerLeaveAdapter extends RecyclerView.Adapter<EmployerLeaveAdapter.DashboardViewHolder> {

    private List<Leave> leaveList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Maps business unit uid to name and is filled once in the constructor. Units added later are
     * not seen until a new adapter is built, and a duplicate uid keeps the last name read.
     */
    private Map<String, String> buMap;

    public void setLeaveList(List<Leave> leaveList) {
        this.leaveList = leaveList;
        notifyDataSetChanged();
    }

    /**
     * The context must be a FragmentActivity, because the row click casts it to one before opening
     * the dialog.
     */
    public EmployerLeaveAdapter(Context mContext) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        buMap = new HashMap<>();
        List<BusinessUnit> list = DBUtil.getBuList();
        for (BusinessUnit businessUnit : list)
            buMap.put(businessUnit.getUid(), businessUnit.getBuName());
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employer_leave, viewGroup, false);
        return new DashboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder dashboardViewHolder, int i) {
        final Leave leave = leaveList.get(i);

        dashboardViewHolder.desc.setText(leave.getComment());
        dashboardViewHolder.status.setText(leave.getStatus());

        // For unit name "Sales" and employee "A" the row reads "A[ Sales ]". An id missing from
        // the map makes get return null, which the concatenation shows as the text null.
        if(StringUtils.isNotEmpty(leave.getBusinessUnitId()))
            dashboardViewHolder.name.setText(leave.getEmployeeName() + "[ " + buMap.get(leave.getBusinessUnitId()) + " ]");
        else
            dashboardViewHolder.name.setText(leave.getEmployeeName());

        PictureUtil.setAppUserPicture(dashboardViewHolder.profilePicture, leave.getEmployeeAppUserId(), R.drawable.placeholder);

        // "Pending", "Approved" and "Rejected" have their own colour; any other status takes the
        // row's plain text colour. Pending has no employer comment yet, so "NA" is shown.
        if (StringUtils.equals(leave.getStatus(), "Pending")) {
            dashboardViewHolder.status.setTextColor(Color.parseColor("#FDD835"));
            dashboardViewHolder.employerComment.setTextColor(Color.parseColor("#FDD835"));
            dashboardViewHolder.employerComment.setText("Employer Comment : NA");
        } else if (StringUtils.equals(leave.getStatus(), "Approved")) {
            dashboardViewHolder.status.setTextColor(Color.parseColor("#4CAF50"));
            dashboardViewHolder.employerComment.setTextColor(Color.parseColor("#4CAF50"));
            dashboardViewHolder.employerComment.setText(leave.getEmployerComment());
        } else if (StringUtils.equals(leave.getStatus(), "Rejected")) {
            dashboardViewHolder.status.setTextColor(Color.parseColor("#F90101"));
            dashboardViewHolder.employerComment.setTextColor(Color.parseColor("#F90101"));
            dashboardViewHolder.employerComment.setText(leave.getEmployerComment());
        } else {
            // Holders are recycled, so the colour must be reset here or the row would keep the
            // colour of the previous leave it showed; the date view's colours serve as the
            // default.
            dashboardViewHolder.status.setTextColor(dashboardViewHolder.date.getTextColors());
            dashboardViewHolder.employerComment.setTextColor(dashboardViewHolder.date.getTextColors());
            dashboardViewHolder.employerComment.setText(leave.getEmployerComment());
        }

        dashboardViewHolder.date.setText("Leave Date | " + DateUtil.getReadableDate(new Date(leave.getLeaveDate())));

        // Zero stands for a date never set, so "NA" is shown instead of the epoch.
        if (leave.getUpdatedDate() != 0)
            dashboardViewHolder.updatedDate.setText(DateUtil.getReadableDateWithTime(new Date(leave.getUpdatedDate())));
        else
            dashboardViewHolder.updatedDate.setText("NA");

        if (leave.getAppliedDate() != 0)
            dashboardViewHolder.appliedOn.setText(DateUtil.getReadableDateWithTime(new Date(leave.getAppliedDate())));
        else
            dashboardViewHolder.appliedOn.setText("NA");

        // A fresh listener on each bind captures this row's leave, since the recycled holder may
        // have shown another leave before.
        dashboardViewHolder.mListener = new DashboardViewHolder.IMyViewHolderClicks() {
            @Override
            public void onLinearLayoutClick(LinearLayout layout) {
                if (StringUtils.equals(leave.getStatus(), "Pending"))
                    showDialog(leave, (FragmentActivity) mContext);
                else
                    L.T(mContext, "Leave is already " + leave.getStatus());
            }
        };

    }

    @Override
    public int getItemCount() {
        // Zero until setLeaveList is first called.
        return (leaveList != null) ? leaveList.size() : 0;
    }

    static class DashboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public IMyViewHolderClicks mListener;
        TextView desc, status, date, name, updatedDate, appliedOn, employerComment;
        ImageView profilePicture;

        public DashboardViewHolder(View itemView) {
            super(itemView);

            desc = itemView.findViewById(R.id.comment);
            employerComment = itemView.findViewById(R.id.employerComment);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
            name = itemView.findViewById(R.id.name);
            updatedDate = itemView.findViewById(R.id.updatedDate);
            appliedOn = itemView.findViewById(R.id.appliedOn);
            profilePicture = itemView.findViewById(R.id.profilePicture);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The callback fires only when the clicked row view is a LinearLayout. mListener is
            // set in onBindViewHolder, which runs before the row can be tapped.
            if (v instanceof LinearLayout)
                mListener.onLinearLayoutClick((LinearLayout) v);
        }


        public interface IMyViewHolderClicks {
            void onLinearLayoutClick(LinearLayout layout);
        }
    }

    /**
     * Rebuilds the shown list in place from tempList. A null unit matches every unit, and status
     * "All" with no unit takes every leave. With a unit, "All" keeps only Approved, Pending and
     * Rejected; for example, unit U with "All" drops a U leave whose status is "Cancelled", while
     * a null unit keeps it. v is shown only when nothing matched. setLeaveList must have been
     * given a mutable list, and tempList must be a different list, because the shown list is
     * cleared before tempList is read.
     */
    public void filter(BusinessUnit businessUnit, List<Leave> tempList, View v, String status) {
        leaveList.clear();

        if (businessUnit == null) {
            if (StringUtils.equals(status, "All")) {
                leaveList.addAll(tempList);
            } else {
                for (Leave leave : tempList) {
                    if (StringUtils.equals(leave.getStatus(), status))
                        leaveList.add(leave);
                }
            }
        } else {
            if (StringUtils.equals(status, "All")) {
                for (Leave leave : tempList) {
                    if (StringUtils.equals(leave.getBusinessUnitId(), businessUnit.getUid()))
                        if (StringUtils.equals(leave.getStatus(), "Approved") || StringUtils.equals(leave.getStatus(), "Pending") || StringUtils.equals(leave.getStatus(), "Rejected"))
                            leaveList.add(leave);
                }
            } else {
                for (Leave leave : tempList) {
                    if (StringUtils.equals(leave.getBusinessUnitId(), businessUnit.getUid()))
                        if (StringUtils.equals(leave.getStatus(), status))
                            leaveList.add(leave);
                }
            }
        }

        if (leaveList.isEmpty())
            v.setVisibility(View.VISIBLE);
        else
            v.setVisibility(View.GONE);

        notifyDataSetChanged();
    }

    public void showDialog(Leave leave, FragmentActivity fragmentActivity) {
        // Any dialog already tagged "dialog" is removed in the same transaction so two action
        // dialogs never stack. Adding to the back stack lets Back undo the transaction.
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);
        EmployerLeaveActionDialog dialogFragment = EmployerLeaveActionDialog.newInstance(leave, EmployerLeaveAdapter.this);
        dialogFragment.show(ft, "dialog");
    }

}
