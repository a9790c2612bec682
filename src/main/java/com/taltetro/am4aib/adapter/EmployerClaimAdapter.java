/*
 * Lists employees' claims for the employer in item_employer_claim rows. Each row shows the
 * claimant, type, description, amount with currency, expense date, a status colour and the
 * employer comment or "NA". A row click checks the claim's status when the click happens. A
 * Pending or Approved claim opens EmployerClaimListFragment.showDialog; any other status is only
 * reported through L.T. The claim list is the caller's object, read by reference.
 */
package com.taltetro.am4aib.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.EmployerClaimListFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the employees' claims of one month for the employer. A pending or approved claim opens
 * the action dialog; any other only reports its status.
 */
public class EmployerClaimAdapter extends RecyclerView.Adapter<EmployerClaimAdapter.ClaimViewHolder> {

    private List<Claim> claimList;
    private LayoutInflater mInflater;
    /**
     * Serves as the inflater source, the currency context, the dialog host and the message
     * context.
     */
    private FragmentActivity mActivity;

    public EmployerClaimAdapter(FragmentActivity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Keeps the caller's list object; the caller refills it and calls notifyDataSetChanged.
     */
    public void setClaimList(List<Claim> claimList) {
        this.claimList = claimList;
        notifyDataSetChanged();
    }

    @Override
    public ClaimViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employer_claim, viewGroup, false);
        return new ClaimViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClaimViewHolder holder, int i) {
        final Claim claim = claimList.get(i);

        holder.name.setText(claim.getEmployeeName());
        holder.type.setText(claim.getType());
        holder.desc.setText(claim.getDesc());
        // Amount and currency are joined by one space, so an amount of 120 reads "120 " followed
        // by the currency.
        holder.amount.setText(claim.getAmount() + " " + CurrencyUtil.getCurrency(mActivity));
        // The expense date is a millisecond timestamp turned into a Date, then prefixed with
        // "Expense Date | ".
        holder.expenseDate.setText("Expense Date | " + DateUtil.getReadableDate(new Date(claim.getExpenseDate())));
        holder.status.setText(claim.getStatus());
        // Exact, case-sensitive match: Approved is green, Rejected red and Paid teal; Pending and
        // any unknown or null status fall to yellow.
        if (StringUtils.equals(claim.getStatus(), "Approved")) {
            holder.status.setTextColor(Color.parseColor("#4CAF50"));
        } else if (StringUtils.equals(claim.getStatus(), "Rejected")) {
            holder.status.setTextColor(Color.parseColor("#F90101"));
        } else if (StringUtils.equals(claim.getStatus(), "Paid")) {
            holder.status.setTextColor(Color.parseColor("#009688"));
        } else {
            holder.status.setTextColor(Color.parseColor("#FDD835"));
        }
        // Always visible in this layout, with "NA" standing in for a null or empty comment.
        holder.employerComment.setText("Employer Comment : "
                + (StringUtils.isNotEmpty(claim.getEmployerComment()) ? claim.getEmployerComment() : "NA"));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read when the click happens, not at bind time. For a Rejected
                // claim the message reads "Claim is already Rejected"; a Paid claim gives "Claim
                // is already Paid".
                if (StringUtils.equals(claim.getStatus(), "Pending") || StringUtils.equals(claim.getStatus(), "Approved")) {
                    EmployerClaimListFragment.showDialog(claim, mActivity);
                } else {
                    L.T(mActivity, "Claim is already " + claim.getStatus());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (claimList != null) ? claimList.size() : 0;
    }

    static class ClaimViewHolder extends RecyclerView.ViewHolder {
        TextView name, type, desc, amount, expenseDate, status, employerComment;

        ClaimViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            type = itemView.findViewById(R.id.type);
            desc = itemView.findViewById(R.id.desc);
            amount = itemView.findViewById(R.id.amount);
            expenseDate = itemView.findViewById(R.id.expenseDate);
            status = itemView.findViewById(R.id.status);
            employerComment = itemView.findViewById(R.id.employerComment);
        }
    }
}
