/*
 * Shows the employee's Finance record as one block of labelled lines, or a single notice when
 * there is none. The Update button starts UpdateFinancials with the employee's id and name as
 * extras and closes this dialog.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.UpdateFinancials;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.util.CurrencyUtil;

import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows an employee's financials; Update opens UpdateFinancials for that employee.
 */
public class FinancialsDialogFragment extends DialogFragment {
    /**
     * Must be non-null: onCreateDialog reads the name and finance without a check.
     */
    Employee mEmployee;

    public static FinancialsDialogFragment newInstance(Employee employee) {
        FinancialsDialogFragment fragment = new FinancialsDialogFragment();
        fragment.mEmployee = employee;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_financials_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Financials").setCancelable(true);

        ((TextView) view.findViewById(R.id.name)).setText(mEmployee.getName());
        Finance finance = mEmployee.getFinance();
        TextView details = view.findViewById(R.id.financeDetails);
        if (finance == null) {
            details.setText("Financials not updated");
        } else {
            // The currency from CurrencyUtil is appended only after the salary amount; the other
            // amounts are shown bare.
            String currency = CurrencyUtil.getCurrency(getActivity());
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
            // Only "D" counts as daily; any other mode, including null, shows Monthly. A missing
            // start date shows NA instead of being formatted.
            details.setText("Salary Mode : " + (StringUtils.equals(finance.getSalaryMode(), "D") ? "Daily" : "Monthly")
                    + "\nSalary : " + text(finance.getSalaryAmount()) + " " + currency
                    + "\nStart Date : " + (finance.getStartDate() != null ? formatter.format(finance.getStartDate()) : "NA")
                    + "\nLeaves : " + text(finance.getNumLeaves())
                    + "\nOvertime / Hour : " + text(finance.getHourlyOverTimeAmount())
                    + "\nTA : " + text(finance.getMonthlyTA())
                    + "\nDA : " + text(finance.getMonthlyDA())
                    + "\nMobile Allowance : " + text(finance.getMonthlyMobileAllowance())
                    + "\nFuel / Km : " + text(finance.getFuelExpensePerKmAmount()));
        }

        view.findViewById(R.id.updateButton).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), UpdateFinancials.class);
            // Only the employee id and name are passed; the Finance object is not sent with the
            // intent.
            intent.putExtra("employeeId", mEmployee.getEmployeeId());
            intent.putExtra("name", mEmployee.getName());
            startActivity(intent);
            // Dismissed right after startActivity, so this dialog does not stay behind the new
            // screen.
            dismiss();
        });
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
        return builder.create();
    }

    /**
     * Returns NA for a null or empty value, so an unset field reads, for example, "TA : NA".
     */
    private static String text(String value) {
        return StringUtils.isNotEmpty(value) ? value : "NA";
    }
}
