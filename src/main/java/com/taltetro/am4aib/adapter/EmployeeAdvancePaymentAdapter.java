/*
 * Binds rows the same way as AdvancePaymentAdapter, but holds a plain context instead of the
 * activity and sets no click listener, so tapping a row does nothing. The list object belongs to
 * the caller and drives both the count and the binding.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Advance;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the signed-in employee's own salary advances: amount, date, comment and status. Rows are
 * read only.
 */
public class EmployeeAdvancePaymentAdapter extends RecyclerView.Adapter<EmployeeAdvancePaymentAdapter.AdvanceViewHolder> {

    /**
     * Null until setAdvanceList is called; no rows are counted then.
     */
    private List<Advance> advanceList;
    private LayoutInflater mInflater;
    private Context mContext;

    public EmployeeAdvancePaymentAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list object; the caller refills it and calls notifyDataSetChanged.
     */
    public void setAdvanceList(List<Advance> advanceList) {
        this.advanceList = advanceList;
        notifyDataSetChanged();
    }

    @Override
    public AdvanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employee_advance, viewGroup, false);
        return new AdvanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdvanceViewHolder holder, int i) {
        final Advance advance = advanceList.get(i);

        // Shows the amount, a space and the currency text; for example, 1000 becomes "1000
        // <currency>".
        holder.amount.setText(advance.getAmount() + " " + CurrencyUtil.getCurrency(mContext));
        // The advance date is read as epoch milliseconds.
        holder.date.setText(DateUtil.getReadableDate(new Date(advance.getAdvanceDate())));
        holder.comment.setText(StringUtils.isNotEmpty(advance.getComment()) ? advance.getComment() : "NA");
        holder.status.setText(advance.getStatus());
        // Only the exact status "Open" is orange; all others, null too, are green.
        holder.status.setTextColor(Color.parseColor(StringUtils.equals(advance.getStatus(), "Open") ? "#FF8F00" : "#4CAF50"));
    }

    @Override
    public int getItemCount() {
        return (advanceList != null) ? advanceList.size() : 0;
    }

    /**
     * Finds the four text views once for each inflated row.
     */
    static class AdvanceViewHolder extends RecyclerView.ViewHolder {
        TextView amount, date, comment, status;

        AdvanceViewHolder(View itemView) {
            super(itemView);
            amount = itemView.findViewById(R.id.amount);
            date = itemView.findViewById(R.id.date);
            comment = itemView.findViewById(R.id.comment);
            status = itemView.findViewById(R.id.status);
        }
    }
}
