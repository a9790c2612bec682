/*
 * Backs the active employees tab. Each Employee becomes an item_employee_manage row with name,
 * phone, linking status and picture, and every control on the row calls back into
 * ActiveEmployeesFragment or its static dialogs. The displayed list is the caller's object, set
 * through setEmployeeList. filter rebuilds that same object from a separate full list using
 * matches, which ExEmployeeAdapter reuses for the same rule. The context must be a
 * FragmentActivity, because binding casts it to one for the dialogs.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.ActiveEmployeesFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the active employees tab. A row opens the manage dialog; its picture, linking status,
 * deactivate and delete controls call back the fragment.
 */
public class EmployeeManageAdapter extends RecyclerView.Adapter<EmployeeManageAdapter.EmployeeViewHolder> {

    private List<Employee> employeeList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Receives the row click, deactivate and delete actions; the picture and linking dialogs are
     * static members of the same fragment class.
     */
    private ActiveEmployeesFragment mFragment;

    public EmployeeManageAdapter(Context context, ActiveEmployeesFragment fragment) {
        this.mContext = context;
        this.mFragment = fragment;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list object; filter() clears and refills this same list.
     */
    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
        notifyDataSetChanged();
    }

    /**
     * Refills the shown list from searchList with the employees whose name holds the text and,
     * when a unit is given, whose "_@@@_"-joined unit ids include it.
     */
    public void filter(String text, BusinessUnit businessUnit, List<Employee> searchList, View noRecordFound) {
        // setEmployeeList must have run first, and searchList must be a different list from the
        // shown one. Otherwise clearing the shown list would empty the source before the loop
        // reads it.
        employeeList.clear();
        for (Employee employee : searchList) {
            if (matches(employee, text, businessUnit)) {
                employeeList.add(employee);
            }
        }
        // The empty-state view is toggled here so it follows each filter result, shown only when
        // nothing matched.
        noRecordFound.setVisibility(employeeList.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    static boolean matches(Employee employee, String text, BusinessUnit businessUnit) {
        if (StringUtils.isNotEmpty(text) && !StringUtils.containsIgnoreCase(employee.getName(), text)) {
            return false;
        }
        return businessUnit == null || ArrayUtils.contains(
                StringUtils.splitByWholeSeparator(employee.getBusinessUnitId(), "_@@@_"), businessUnit.getUid());
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employee_manage, viewGroup, false);
        return new EmployeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmployeeViewHolder holder, int i) {
        final Employee employee = employeeList.get(i);
        // Cast once per bind; a context that is not an activity fails here with
        // ClassCastException.
        final FragmentActivity activity = (FragmentActivity) mContext;

        holder.name.setText(employee.getName());
        holder.phoneNumber.setText(StringUtils.isNotEmpty(employee.getPhoneNumber()) ? employee.getPhoneNumber() : "NA");
        // Only the exact string "Linked" counts as linked. A null or empty status is displayed as
        // "Not Linked".
        final boolean linked = StringUtils.equals(employee.getLinkingStatus(), "Linked");
        holder.linkingStatus.setText(StringUtils.isNotEmpty(employee.getLinkingStatus()) ? employee.getLinkingStatus() : "Not Linked");
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);

        // All listeners are reassigned on each bind, so a reused holder acts on the employee this
        // row now shows.
        holder.itemView.setOnClickListener(v -> mFragment.showDialog(employee, activity));
        holder.profilePicture.setOnClickListener(v -> ActiveEmployeesFragment.showImageDialog(employee, activity));
        // Only an employee not linked yet needs the linking steps.
        holder.linkingStatus.setOnClickListener(linked ? null : (View.OnClickListener) v -> ActiveEmployeesFragment.showLinkingStepsDialog(employee, activity));
        holder.deactivate.setOnClickListener(v -> mFragment.confirmDeactivate(employee));
        holder.delete.setOnClickListener(v -> mFragment.confirmDelete(employee));
    }

    @Override
    public int getItemCount() {
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class EmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView name, phoneNumber, linkingStatus;
        ImageView profilePicture;
        Button deactivate, delete;

        EmployeeViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            linkingStatus = itemView.findViewById(R.id.linkingStatus);
            profilePicture = itemView.findViewById(R.id.profilePicture);
            deactivate = itemView.findViewById(R.id.deactivateButton);
            delete = itemView.findViewById(R.id.deleteButton);
        }
    }
}
