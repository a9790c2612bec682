package com.taltetro.am4aib.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.DailyTargetsActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of active employees with today's target count. Tapping a row opens that employee's
 * targets in DailyTargetsActivity.
 */
public class DailyTargetEmpListAdapter extends RecyclerView.Adapter<DailyTargetEmpListAdapter.EmployeeViewHolder> {

    private List<Employee> employeeList;
    /**
     * Employee id to today's target count, filled by the fragment as the counts arrive.
     */
    private Map<String, String> countMap;
    private LayoutInflater mInflater;
    private FragmentActivity mActivity;

    public DailyTargetEmpListAdapter(FragmentActivity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Keeps the caller's list and map objects; filter() clears and refills this same list.
     */
    public void setEmployeeList(List<Employee> employeeList, Map<String, String> countMap) {
        this.employeeList = employeeList;
        this.countMap = countMap;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the shown list from searchList with the employees whose name contains text (empty
     * text keeps all). noSearchResult shows when nothing matches.
     */
    public void filter(String text, List<Employee> searchList, View noSearchResult) {
        employeeList.clear();
        for (Employee employee : searchList) {
            if (StringUtils.isEmpty(text) || StringUtils.containsIgnoreCase(employee.getName(), text)) {
                employeeList.add(employee);
            }
        }
        noSearchResult.setVisibility(employeeList.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_daily_target_employee, viewGroup, false);
        return new EmployeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmployeeViewHolder holder, int i) {
        final Employee employee = employeeList.get(i);

        holder.name.setText(employee.getName());
        // The count is shown once its read has come back.
        String count = countMap != null ? countMap.get(employee.getEmployeeId()) : null;
        holder.targetCount.setText("Today's Targets : " + (count != null ? count : "-"));
        PictureUtil.setAppUserPicture(holder.profilePicture, employee.getAppUserId(), R.drawable.placeholder);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, DailyTargetsActivity.class);
                intent.putExtra("employeeId", employee.getEmployeeId());
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class EmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView name, targetCount;
        ImageView profilePicture;

        EmployeeViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            targetCount = itemView.findViewById(R.id.targetCount);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }
}
