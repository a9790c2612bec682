/*
 * Binds a list of admin records to rows and turns each row's buttons into actions. A screen hands
 * over the list through setAdminList. Each bind shows the record and offers resend only when the
 * status is not "Linked". Resend queues an email through ManageAdminFragment with the admin's
 * stored access code. Remove opens a confirmation dialog and then makes up to three database
 * writes under the signed-in app user from AMApp. The adapter never drops a removed row itself;
 * the screen changes only when setAdminList is called again.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.ManageAdminFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Admin;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the admin list: email, linking status and access code. An invited admin can be sent
 * the invitation again; any admin can be removed (status "Removed", which the list hides).
 */
public class LinkAdminAdapter extends RecyclerView.Adapter<LinkAdminAdapter.AdminViewHolder> {

    /**
     * Held by reference, not copied, and null until setAdminList runs; getItemCount then reports 0
     * rows.
     */
    private List<Admin> adminList;
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Only the context is kept; it serves inflation, toasts and the removal dialog.
     */
    public LinkAdminAdapter(Context context, String addressStr) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the whole list and redraws every row; passing null shows an empty list.
     */
    public void setAdminList(List<Admin> adminList) {
        this.adminList = adminList;
        notifyDataSetChanged();
    }

    @Override
    public AdminViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_link_admin, viewGroup, false);
        return new AdminViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdminViewHolder holder, int i) {
        // Final so the click lambdas below capture this row's record; rows are recycled, so both
        // listeners are set again on every bind.
        final Admin admin = adminList.get(i);

        holder.emailId.setText(admin.getEmailId());
        // Only the exact, case-sensitive value "Linked" counts as linked; null, empty or any other
        // status takes the second color and keeps the resend button.
        boolean linked = StringUtils.equals(admin.getLinkingStatus(), "Linked");
        holder.linkingStatus.setText(StringUtils.isNotEmpty(admin.getLinkingStatus()) ? admin.getLinkingStatus() : "Invited");
        holder.linkingStatus.setTextColor(Color.parseColor(linked ? "#4CAF50" : "#FF8F00"));
        // A null or empty code shows as "NA" here, but resend still passes the raw value to the
        // email queue.
        holder.accessCode.setText("Access Code : " + (StringUtils.isNotEmpty(admin.getAccessCode()) ? admin.getAccessCode() : "NA"));

        // Set on both branches because a recycled holder keeps the previous row's visibility.
        holder.resend.setVisibility(linked ? View.GONE : View.VISIBLE);
        holder.resend.setOnClickListener(v -> {
            ManageAdminFragment.sendInEmailQueue(admin.getEmailId(), admin.getAccessCode());
            L.T(mContext, "Invitation sent to " + admin.getEmailId());
        });
        holder.remove.setOnClickListener(v -> confirmRemove(admin));
    }

    private void confirmRemove(final Admin admin) {
        new AlertDialog.Builder(mContext)
                .setTitle("Remove Admin")
                .setMessage("Remove admin " + admin.getEmailId() + "?")
                .setPositiveButton("Remove", (dialog, which) -> removeAdmin(admin))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Marks the admin "Removed" under the employer; a linked admin's profile gets access status
     * "Removed" (the main screen then shows access revoked), an unused invitation code is deleted.
     */
    private void removeAdmin(Admin admin) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The status write always happens, whatever the record holds; the toast at the end does
        // not wait for any write to finish.
        database.getReference("AppUser/" + AMApp.getAppUser().getUid() + "/Admins/" + admin.getAdminId() + "/status").setValue("Removed");
        // Skipped when the record holds no app user id, so no profile is touched.
        if (StringUtils.isNotEmpty(admin.getAppUserId())) {
            database.getReference("Profile/" + admin.getAppUserId() + "/accessStatus").setValue("Removed");
        }
        if (StringUtils.isNotEmpty(admin.getAccessCode())) {
            // Writing null deletes the node in Firebase Realtime Database, so the code no longer
            // appears under AdminAccess.
            database.getReference("AdminAccess/" + admin.getAccessCode()).setValue(null);
        }
        L.T(mContext, "Admin Removed");
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows instead of an exception.
        return (adminList != null) ? adminList.size() : 0;
    }

    /**
     * Looks up the row's views once so each bind only sets text, colors and listeners.
     */
    static class AdminViewHolder extends RecyclerView.ViewHolder {
        TextView emailId, linkingStatus, accessCode;
        Button resend, remove;

        AdminViewHolder(View itemView) {
            super(itemView);
            emailId = itemView.findViewById(R.id.emailId);
            linkingStatus = itemView.findViewById(R.id.linkingStatus);
            accessCode = itemView.findViewById(R.id.accessCode);
            resend = itemView.findViewById(R.id.resendButton);
            remove = itemView.findViewById(R.id.removeButton);
        }
    }
}
