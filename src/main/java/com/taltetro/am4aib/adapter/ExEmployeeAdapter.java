/*
 * Backs the ex-employees tab. Each Employee in a list owned by the caller becomes an
 * item_ex_employee row with picture, name and phone, plus activate, delete, attendance report and
 * timesheet buttons. Every control forwards the row's employee to ExEmployeesFragment, which
 * handles the confirmations and downloads. filter narrows the shown list with
 * EmployeeManageAdapter.matches, so the search and unit rules are the same on both tabs.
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

import com.taltetro.am4aib.ExEmployeesFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the ex-employees tab: picture, name and phone, with activate, delete, attendance report
 * and timesheet controls that call back the fragment.
 */
public class ExEmployeeAdapter extends RecyclerView.Adapter<ExEmployeeAdapter.ExEmployeeViewHolder> {

    private List<Employee> employeeList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Handles every action on the row, including the picture dialog.
     */
    private ExEmployeesFragment mFragment;

    public ExEmployeeAdapter(Context context, ExEmployeesFragment fragment) {
        this.mContext = context;
        this.mFragment = fragment;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list object; filter later clears and refills this same object.
     */
    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
        notifyDataSetChanged();
    }

    /**
     * Same rule as the active tab: name holds the text, and the unit (if any) is one of the
     * employee's units.
     */
    public void filter(String text, BusinessUnit businessUnit, List<Employee> searchList, View noRecordFound) {
        // Needs setEmployeeList first, and searchList must not be the shown list, since clearing
        // it would empty the source before the loop reads it.
        employeeList.clear();
        for (Employee employee : searchList) {
            if (EmployeeManageAdapter.matches(employee, text, businessUnit)) {
                employeeList.add(employee);
            }
        }
        // The no-record view is shown only when nothing matched, for example when no name contains
        // the search text.
        noRecordFound.setVisibility(employeeList.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public ExEmployeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_ex_employee, viewGroup, false);
        return new ExEmployeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExEmployeeViewHolder holder, int i) {
        final Employee employee = employeeList.get(i);

        holder.name.setText(employee.getName());
        // A null or empty phone number shows "NA".
        holder.phoneNumber.setText(StringUtils.isNotEmpty(employee.getPhoneNumber()) ? employee.getPhoneNumber() : "NA");
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);

        // mContext is cast only when the picture is tapped. A context that is not a
        // FragmentActivity therefore fails at that tap, not at bind.
        holder.profilePicture.setOnClickListener(v -> mFragment.showImageDialog(employee, (FragmentActivity) mContext));
        // Listeners are replaced on each bind, so a reused holder always acts on the employee it
        // now shows.
        holder.activate.setOnClickListener(v -> mFragment.confirmActivate(employee));
        holder.delete.setOnClickListener(v -> mFragment.confirmDelete(employee));
        holder.attendanceReport.setOnClickListener(v -> mFragment.showAttendanceDownloadDialog(employee));
        holder.timeSheet.setOnClickListener(v -> mFragment.showTimeSheetDownloadDialog(employee));
    }

    @Override
    public int getItemCount() {
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class ExEmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView name, phoneNumber;
        ImageView profilePicture;
        Button activate, delete, attendanceReport, timeSheet;

        ExEmployeeViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            profilePicture = itemView.findViewById(R.id.profilePicture);
            activate = itemView.findViewById(R.id.activateButton);
            delete = itemView.findViewById(R.id.deleteButton);
            attendanceReport = itemView.findViewById(R.id.attendanceReportButton);
            timeSheet = itemView.findViewById(R.id.timeSheetButton);
        }
    }
}
