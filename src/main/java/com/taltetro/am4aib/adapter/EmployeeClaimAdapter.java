/*
 * Binds each claim in a list owned by the caller to an item_employee_claim row. The amount is
 * shown with the app currency, the expense date goes through DateUtil, and statusColor picks the
 * status colour. setClaimList stores the list by reference, so getItemCount and onBindViewHolder
 * read whatever the caller last put in it. RecyclerView reuses holders, so each bind sets both
 * branches of every conditional view (employer comment, bill icon).
 */
package com.taltetro.am4aib.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.employee.EmployeeClaimListFragment;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the signed-in employee's claims: type, amount, expense date, description, status and
 * the employer's comment. The bill icon is shown only for claims with a bill and opens it.
 */
public class EmployeeClaimAdapter extends RecyclerView.Adapter<EmployeeClaimAdapter.ClaimViewHolder> {

    /**
     * Null until setClaimList is called; getItemCount then reports zero rows, so onBindViewHolder
     * never reads it while null.
     */
    private List<Claim> claimList;
    private LayoutInflater mInflater;
    /**
     * Used both for the currency lookup and as the host passed to the bill dialog.
     */
    private FragmentActivity mActivity;

    public EmployeeClaimAdapter(FragmentActivity activity) {
        this.mActivity = activity;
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
        View view = mInflater.inflate(R.layout.item_employee_claim, viewGroup, false);
        return new ClaimViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClaimViewHolder holder, int i) {
        final Claim claim = claimList.get(i);

        holder.type.setText(claim.getType());
        // The amount and the currency text are joined by one space, so an amount of 250 with
        // currency "USD" reads "250 USD".
        holder.amount.setText(claim.getAmount() + " " + CurrencyUtil.getCurrency(mActivity));
        // The expense date is passed to Date as a millisecond timestamp before DateUtil formats
        // it.
        holder.expenseDate.setText(DateUtil.getReadableDate(new Date(claim.getExpenseDate())));
        // A null or empty description shows "NA" instead of a blank line.
        holder.desc.setText(StringUtils.isNotEmpty(claim.getDesc()) ? claim.getDesc() : "NA");
        holder.status.setText(claim.getStatus());
        // statusColor returns a "#RRGGBB" string for every input, so parseColor always gets a
        // value it can read.
        holder.status.setTextColor(Color.parseColor(statusColor(claim.getStatus())));
        // Visibility is set in both branches so that a recycled row does not keep the previous
        // claim's comment on screen.
        if (StringUtils.isNotEmpty(claim.getEmployerComment())) {
            holder.employerComment.setVisibility(View.VISIBLE);
            holder.employerComment.setText(claim.getEmployerComment());
        } else {
            holder.employerComment.setVisibility(View.GONE);
        }

        // The listener captures this row's claim. The else branch removes it so that a reused
        // holder cannot open another claim's bill.
        if (claim.isBillAttached()) {
            holder.viewBill.setVisibility(View.VISIBLE);
            holder.viewBill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmployeeClaimListFragment.showBillDialog(claim, mActivity);
                }
            });
        } else {
            holder.viewBill.setVisibility(View.GONE);
            holder.viewBill.setOnClickListener(null);
        }
    }

    /**
     * Maps a status to a hex colour by exact, case-sensitive match: Approved is green, Paid teal
     * and Rejected red. Any other value, including Pending or null, falls through to blue.
     * StringUtils.equals is null-safe, so a missing status never throws here.
     */
    private static String statusColor(String status) {
        if (StringUtils.equals(status, "Approved")) {
            return "#4CAF50";
        }
        if (StringUtils.equals(status, "Paid")) {
            return "#009688";
        }
        if (StringUtils.equals(status, "Rejected")) {
            return "#E53935";
        }
        return "#1976D2";
    }

    @Override
    public int getItemCount() {
        return (claimList != null) ? claimList.size() : 0;
    }

    static class ClaimViewHolder extends RecyclerView.ViewHolder {
        TextView type, amount, expenseDate, desc, status, employerComment;
        ImageView viewBill;

        ClaimViewHolder(View itemView) {
            super(itemView);
            type = itemView.findViewById(R.id.claimType);
            amount = itemView.findViewById(R.id.claimAmount);
            expenseDate = itemView.findViewById(R.id.expenseDate);
            desc = itemView.findViewById(R.id.claimDesc);
            status = itemView.findViewById(R.id.claimStatus);
            employerComment = itemView.findViewById(R.id.employerComment);
            viewBill = itemView.findViewById(R.id.viewBill);
        }
    }
}
