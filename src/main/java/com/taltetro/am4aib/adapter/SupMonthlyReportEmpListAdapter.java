/*
 * Lists employees by name, work description and picture, and a tap starts SupMonthlyReportActivity
 * with the employee's id. The host sets the list through setEmployeeList. Each bind reads the
 * row's employee by position and attaches a listener that keeps that employee.
 */
package com.taltetro.am4aib.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.employee.SupMonthlyReportActivity;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;

/**
 * Employees of the supervisor's business unit. Tapping a row opens that employee's monthly report.
 */
public class SupMonthlyReportEmpListAdapter extends RecyclerView.Adapter<SupMonthlyReportEmpListAdapter.EmployeeViewHolder> {

    private List<Employee> employeeList;
    private LayoutInflater mInflater;
    /**
     * Serves as the context for inflation and for starting the report activity.
     */
    private FragmentActivity mActivity;

    public SupMonthlyReportEmpListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Keeps the caller's list itself; the caller refills it and calls notifyDataSetChanged.
     */
    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
        notifyDataSetChanged();
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_sup_monthly_report_employee, viewGroup, false);
        return new EmployeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmployeeViewHolder holder, int i) {
        // Final so the click listener keeps this row's employee even after later binds.
        final Employee employee = employeeList.get(i);
        holder.name.setText(employee.getName());
        holder.workDesc.setText(employee.getWorkDesc());
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SupMonthlyReportActivity.class);
                // Only the id travels to the report screen, under the key "employeeId", so that
                // key has to match the one the activity reads.
                intent.putExtra("employeeId", employee.getEmployeeId());
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero until setEmployeeList gives a non-null list.
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class EmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView name, workDesc;
        ImageView profilePicture;

        EmployeeViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            workDesc = itemView.findViewById(R.id.workDesc);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }
}
