/*
 * Lists employees for the monthly report and narrows them by business unit. The caller can share
 * its own list through setEmployeeList and notify later. It can also call filter, which swaps in a
 * fresh list built from a source list. After filter the adapter no longer shows the caller's
 * shared list. Tapping a row starts MonthlyReportActivity with the employee id under the extra
 * "employeeId".
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.MonthlyReportActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Employees of the monthly report list. Tapping a row opens that employee's monthly report.
 */
public class MonthlyReportEmpListAdapter extends RecyclerView.Adapter<MonthlyReportEmpListAdapter.EmployeeViewHolder> {

    /**
     * Starts empty rather than null, so a bind before any list arrives shows no rows;
     * setEmployeeList can still set it to null, which getItemCount also handles.
     */
    private List<Employee> employeeList = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context mContext;

    public MonthlyReportEmpListAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself; the caller fills it later and calls notifyDataSetChanged.
     */
    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
    }

    /**
     * Shows the employees of tempList that belong to the business unit (null means every
     * employee). A new list is built, so the caller's lists are left as they are.
     */
    public void filter(BusinessUnit businessUnit, List<Employee> tempList) {
        List<Employee> filteredList = new ArrayList<>();
        // tempList must not be null; an empty one yields an empty screen.
        for (Employee employee : tempList) {
            // businessUnitId may join several unit ids with "_@@@_".
            if (businessUnit == null || StringUtils.contains(employee.getBusinessUnitId(), businessUnit.getUid())) {
                filteredList.add(employee);
            }
        }
        // From here on, changes the caller makes to a list it passed through setEmployeeList no
        // longer reach the screen until setEmployeeList is called again.
        employeeList = filteredList;
        notifyDataSetChanged();
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_monthly_report_employee, viewGroup, false);
        return new EmployeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmployeeViewHolder holder, int i) {
        final Employee employee = employeeList.get(i);
        holder.name.setText(employee.getName());
        holder.workDesc.setText(employee.getWorkDesc());
        // The picture is looked up by app user id, with the placeholder drawable given as the
        // fallback.
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The employee is identified only by id, under the extra key "employeeId"; the
                // receiving screen must read that same key.
                Intent intent = new Intent(mContext, MonthlyReportActivity.class);
                intent.putExtra("employeeId", employee.getEmployeeId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class EmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView name, workDesc;
        ImageView profilePicture;

        public EmployeeViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            workDesc = itemView.findViewById(R.id.workDesc);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }
}
