/*
 * Binds employees to rows of a linking overview and narrows them by name. setEmployeeList hands
 * over the list that filter later clears and refills from a separate full list, so the two must be
 * different list objects. Each bind works out a status string and colors it. Share and invite
 * actions appear only for rows that are not "Linked", and the sharing and emailing are left to
 * EmailUtil.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.EmailUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the linking overview: name, linking status, access code and email. An employee not
 * linked yet can be sent the invitation again, by sharing the access code or by email.
 */
public class LinkEmployeeAdapter extends RecyclerView.Adapter<LinkEmployeeAdapter.LinkViewHolder> {

    /**
     * The object filter clears and refills in place, so it must be mutable and must not be the
     * list passed to filter as searchList.
     */
    private List<Employee> employeeList;
    private LayoutInflater mInflater;
    private Context mContext;

    public LinkEmployeeAdapter(Context context, AppUser appUser) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setEmployeeList(List<Employee> employeeList) {
        this.employeeList = employeeList;
        notifyDataSetChanged();
    }

    /**
     * Refills the shown list from the full list with the employees whose name holds the text.
     */
    public void filter(String text, List<Employee> searchList, View noSearchResult) {
        // setEmployeeList must run first, because a null list fails here. Clearing before the loop
        // also needs searchList to be a different object, or the loop would see an empty list.
        employeeList.clear();
        for (Employee employee : searchList) {
            // An empty or null text keeps every employee; otherwise the match is a
            // case-insensitive substring, e.g. "ra" matches "Rahul" and "Kiran". A null name never
            // matches a non-empty text.
            if (StringUtils.isEmpty(text) || StringUtils.containsIgnoreCase(employee.getName(), text)) {
                employeeList.add(employee);
            }
        }
        // The empty-result view is shown only when nothing matched, and is hidden again on the
        // next search that finds rows.
        noSearchResult.setVisibility(employeeList.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_link_employee, viewGroup, false);
        return new LinkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, int i) {
        final Employee employee = employeeList.get(i);

        holder.name.setText(employee.getName());
        // The linked test runs on this shown text, so a null or empty status reads "Not Linked"
        // and counts as not linked.
        String status = StringUtils.isNotEmpty(employee.getLinkingStatus()) ? employee.getLinkingStatus() : "Not Linked";
        holder.linkingStatus.setText(status);
        boolean linked = StringUtils.equals(status, "Linked");
        holder.linkingStatus.setTextColor(Color.parseColor(linked ? "#4CAF50" : "#FF8F00"));
        holder.accessCode.setText("Access Code : " + (StringUtils.isNotEmpty(employee.getAccessCode()) ? employee.getAccessCode() : "NA"));
        // The raw email is still used by the invite click below, which checks it separately.
        holder.emailId.setText(StringUtils.isNotEmpty(employee.getEmailId()) ? employee.getEmailId() : "NA");

        // Both actions are switched together on every bind so a recycled row never keeps the
        // previous employee's buttons.
        holder.share.setVisibility(linked ? View.GONE : View.VISIBLE);
        holder.invite.setVisibility(linked ? View.GONE : View.VISIBLE);
        holder.share.setOnClickListener(v -> EmailUtil.shareAccessCode(mContext, employee));
        holder.invite.setOnClickListener(v -> {
            // An email invitation needs an address; without one only a toast naming the employee
            // appears, and share remains available.
            if (StringUtils.isNotEmpty(employee.getEmailId())) {
                EmailUtil.sendEmployeeInvitationEmail(employee);
                L.T(mContext, "Invitation sent to " + employee.getEmailId());
            } else {
                L.T(mContext, "No email id for " + employee.getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return (employeeList != null) ? employeeList.size() : 0;
    }

    static class LinkViewHolder extends RecyclerView.ViewHolder {
        TextView name, linkingStatus, accessCode, emailId;
        Button share, invite;

        LinkViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            linkingStatus = itemView.findViewById(R.id.linkingStatus);
            accessCode = itemView.findViewById(R.id.accessCode);
            emailId = itemView.findViewById(R.id.emailId);
            share = itemView.findViewById(R.id.shareButton);
            invite = itemView.findViewById(R.id.inviteButton);
        }
    }
}
