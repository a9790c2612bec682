/*
 * Lists employees one per row, showing name, phone ("NA" when empty), work description and profile
 * picture, and opens a transfer dialog for an employee when the row is tapped. The host passes the
 * unit when it builds the adapter and the list through setEmployeeList. Rows are bound from that
 * list by position, and every dialog opened gets the same unit.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.dialog.SupUpdateProjectDialogFragment;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Employees of the supervisor's business unit. Tapping a row opens the dialog that transfers the
 * employee to another business unit.
 */
public class SupEmployeeManageAdapter extends RecyclerView.Adapter<SupEmployeeManageAdapter.EmployeeViewHolder> {

    private List<Employee> employeeList;
    private LayoutInflater mInflater;
    /**
     * Cast to FragmentActivity on each tap, so the adapter has to be built with an activity of
     * that type, not an application or other plain context.
     */
    private Context mContext;
    /**
     * The supervisor's unit, the one employees are transferred from.
     */
    private BusinessUnit mBusinessUnit;

    public SupEmployeeManageAdapter(Context context, BusinessUnit businessUnit) {
        this.mContext = context;
        this.mBusinessUnit = businessUnit;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the reference and does not notify, so the caller must trigger a redraw after
     * setting or changing the list. A null list shows no rows.
     */
    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_sup_manage_employee, viewGroup, false);
        return new EmployeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmployeeViewHolder holder, int i) {
        // Final so the click listener made below keeps the employee bound to this row. A recycled
        // holder gets a fresh listener on its next bind.
        final Employee employee = employeeList.get(i);
        holder.name.setText(employee.getName());
        holder.phoneNumber.setText(StringUtils.isNotEmpty(employee.getPhoneNumber()) ? employee.getPhoneNumber() : "NA");
        holder.workDesc.setText(employee.getWorkDesc());
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(employee, (FragmentActivity) mContext);
            }
        });
    }

    /**
     * Removes any fragment tagged "dialog" first, so only one dialog is open; Back dismisses it.
     */
    private void showDialog(Employee employee, FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        // Popping this back-stack entry reverses the whole transaction, closing the dialog along
        // with any removal done here.
        ft.addToBackStack(null);
        SupUpdateProjectDialogFragment.newInstance(employee, mBusinessUnit).show(ft, "dialog");
    }

    @Override
    public int getItemCount() {
        // Zero until a non-null list has been set.
        return (employeeList != null) ? employeeList.size() : 0;
    }

    /**
     * Looks up the row's views once per holder, so each bind only sets values.
     */
    static class EmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView name, phoneNumber, workDesc;
        ImageView profilePicture;

        EmployeeViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            workDesc = itemView.findViewById(R.id.workDesc);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }
}
