/*
 * Lists employees for payments, each row showing the salary taken from the employee's finance
 * record, or a note that it is missing. Three buttons per row lead on. The salary slip and
 * financials go to static dialogs on PaymentEmpListFragment. The pay slip button falls back to the
 * financials dialog when there is no finance. Advances start AdvancePaymentActivity with the
 * employee's id, name and picture URL as extras. The list is replaced wholesale through
 * setEmployeeList, which redraws every row.
 */
package com.taltetro.am4aib.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.AdvancePaymentActivity;
import com.taltetro.am4aib.PaymentEmpListFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the payments list: the employee and the salary from their finance, with the salary
 * slip, financials and advances of that employee.
 */
public class PaymentEmpListAdapter extends RecyclerView.Adapter<PaymentEmpListAdapter.PaymentViewHolder> {

    private List<Employee> employeeList;
    private LayoutInflater mInflater;
    /**
     * Serves as context for inflation, currency and toasts, is passed to PaymentEmpListFragment's
     * dialog methods, and starts AdvancePaymentActivity.
     */
    private FragmentActivity mActivity;

    public PaymentEmpListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
        notifyDataSetChanged();
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_payment_employee, viewGroup, false);
        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int i) {
        final Employee employee = employeeList.get(i);
        // May be null; it is final so the click handlers see this row's finance as it was at bind
        // time.
        final Finance finance = employee.getFinance();

        holder.name.setText(employee.getName());
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);
        // A finance with an empty salary amount shows "Financials not updated" here, yet the pay
        // slip button below checks only whether finance is null.
        if (finance != null && StringUtils.isNotEmpty(finance.getSalaryAmount())) {
            // Mode "D" reads per day; any other mode, null included, reads per month, e.g. amount
            // 500 with mode "D" gives "Salary : 500 <currency> / Day".
            holder.salary.setText("Salary : " + finance.getSalaryAmount() + " " + CurrencyUtil.getCurrency(mActivity)
                    + (StringUtils.equals(finance.getSalaryMode(), "D") ? " / Day" : " / Month"));
        } else {
            holder.salary.setText("Financials not updated");
        }

        holder.paySlip.setOnClickListener(v -> {
            // The salary slip dialog reads the finance's salary mode, so it needs financials.
            if (finance == null) {
                // Tells the user why, then opens the financials dialog in place of the slip.
                L.T(mActivity, "Update financials of " + employee.getName() + " first");
                PaymentEmpListFragment.showFinanceDialog(employee, mActivity);
            } else {
                PaymentEmpListFragment.showPaySlipDialog(employee, mActivity);
            }
        });
        // Opens the same dialog whether or not a finance record exists.
        holder.financials.setOnClickListener(v -> PaymentEmpListFragment.showFinanceDialog(employee, mActivity));
        holder.advance.setOnClickListener(v -> {
            // The three extras travel under these keys, so the receiving screen must use the same
            // names.
            Intent intent = new Intent(mActivity, AdvancePaymentActivity.class);
            intent.putExtra("employeeId", employee.getEmployeeId());
            intent.putExtra("employeeName", employee.getName());
            intent.putExtra("profilePicURL", employee.getProfilePicURL());
            mActivity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows.
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        TextView name, salary;
        ImageView profilePicture;
        Button paySlip, financials, advance;

        PaymentViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            salary = itemView.findViewById(R.id.salary);
            profilePicture = itemView.findViewById(R.id.profilePicture);
            paySlip = itemView.findViewById(R.id.paySlipButton);
            financials = itemView.findViewById(R.id.financialsButton);
            advance = itemView.findViewById(R.id.advanceButton);
        }
    }
}
