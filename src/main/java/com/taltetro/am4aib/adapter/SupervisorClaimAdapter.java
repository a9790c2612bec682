/*
 * Shows claims with employee name and picture, type, amount followed by the currency text, expense
 * date, description or "NA", a coloured status and the employer's comment when present. The host
 * passes its list through setClaimList. A tap on a Pending or Approved claim hands it and the
 * activity to the static SupervisorClaimListFragment.showDialog. Any other status, null included,
 * only shows a toast naming the status.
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
import com.taltetro.am4aib.employee.SupervisorClaimListFragment;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Claims of one month shown to a supervisor. Tapping a pending claim (approve/reject) or an
 * approved one (pay) opens the action dialog; any other claim only reports its status.
 */
public class SupervisorClaimAdapter extends RecyclerView.Adapter<SupervisorClaimAdapter.ClaimViewHolder> {

    private List<Claim> claimList;
    private LayoutInflater mInflater;
    /**
     * Serves as the context for inflation, the currency lookup and toasts, and is passed on to the
     * dialog.
     */
    private FragmentActivity mActivity;

    public SupervisorClaimAdapter(FragmentActivity activity) {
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
        View view = mInflater.inflate(R.layout.item_sup_claim, viewGroup, false);
        return new ClaimViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClaimViewHolder holder, int i) {
        // Final so the click listener acts on the claim bound to this row.
        final Claim claim = claimList.get(i);

        holder.name.setText(claim.getEmployeeName());
        PictureUtil.setAppUserPicture(holder.profilePicture, claim.getEmployeeAppUserId(), R.drawable.placeholder);
        holder.type.setText(claim.getType());
        // The amount is joined as getAmount returns it, with no formatting: an amount of 250 with
        // currency text C shows "250 C".
        holder.amount.setText(claim.getAmount() + " " + CurrencyUtil.getCurrency(mActivity));
        holder.expenseDate.setText(DateUtil.getReadableDate(new Date(claim.getExpenseDate())));
        holder.desc.setText(StringUtils.isNotEmpty(claim.getDesc()) ? claim.getDesc() : "NA");
        holder.status.setText(claim.getStatus());
        holder.status.setTextColor(Color.parseColor(statusColor(claim.getStatus())));
        // The comment view is hidden again when empty, because a recycled holder may still show a
        // previous claim's comment.
        if (StringUtils.isNotEmpty(claim.getEmployerComment())) {
            holder.employerComment.setVisibility(View.VISIBLE);
            holder.employerComment.setText(claim.getEmployerComment());
        } else {
            holder.employerComment.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // equalsAny handles null: a null status matches neither value and falls to the
                // toast branch.
                if (StringUtils.equalsAny(claim.getStatus(), "Pending", "Approved"))
                    SupervisorClaimListFragment.showDialog(claim, mActivity);
                else
                    L.T(mActivity, "Claim is already " + claim.getStatus());
            }
        });
    }

    /**
     * Gives four outcomes: Approved, Paid and Rejected each have a colour, and Pending, unknown or
     * null statuses share the last one.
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
        // Zero until setClaimList gives a non-null list.
        return (claimList != null) ? claimList.size() : 0;
    }

    static class ClaimViewHolder extends RecyclerView.ViewHolder {
        TextView name, type, amount, expenseDate, desc, status, employerComment;
        ImageView profilePicture;

        ClaimViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            type = itemView.findViewById(R.id.claimType);
            amount = itemView.findViewById(R.id.claimAmount);
            expenseDate = itemView.findViewById(R.id.expenseDate);
            desc = itemView.findViewById(R.id.claimDesc);
            status = itemView.findViewById(R.id.claimStatus);
            employerComment = itemView.findViewById(R.id.employerComment);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }
}
