package com.taltetro.am4aib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.EmployeeLocationFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the linked employees on the location map's list panel. Tapping a row follows that
 * employee live on the map.
 */
public class EmployeeLocationAdapter extends RecyclerView.Adapter<EmployeeLocationAdapter.LocationViewHolder> {

    private List<Employee> employeeList;
    private LayoutInflater mInflater;
    private EmployeeLocationFragment mFragment;

    public EmployeeLocationAdapter(FragmentActivity activity, EmployeeLocationFragment fragment) {
        mInflater = LayoutInflater.from(activity);
        mFragment = fragment;
    }

    /**
     * Keeps the caller's list object; filter() clears and refills this same list.
     */
    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the shown list from tempList with the employees of the business unit (null keeps
     * all). businessUnitId may join several unit ids with "_@@@_".
     */
    public void filter(BusinessUnit businessUnit, List<Employee> tempList) {
        employeeList.clear();
        for (Employee employee : tempList) {
            if (businessUnit == null || StringUtils.contains(employee.getBusinessUnitId(), businessUnit.getUid())) {
                employeeList.add(employee);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employee_location, viewGroup, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int i) {
        final Employee employee = employeeList.get(i);

        holder.name.setText(employee.getName());
        holder.workDesc.setText(StringUtils.isNotEmpty(employee.getWorkDesc()) ? employee.getWorkDesc() : "");
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locations are stored under the employee's app user id (EmpLocation/<appUserId>).
                mFragment.addMarkerForEmployee(employee.getAppUserId(), employee.getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class LocationViewHolder extends RecyclerView.ViewHolder {
        TextView name, workDesc;
        ImageView profilePicture;

        LocationViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            workDesc = itemView.findViewById(R.id.workDesc);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }
}
