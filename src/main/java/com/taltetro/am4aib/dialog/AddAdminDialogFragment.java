/*
 * Shows a dialog that invites an admin by email on behalf of the signed-in employer. On submit it
 * creates an invitation record under the employer's Admins branch in Firebase. Only after that
 * write succeeds does it index the invitation under AdminAccess by its access code. When that
 * second write completes, it hands the email and code to ManageAdminFragment.sendInEmailQueue and
 * closes the dialog. A progress dialog covers the first write.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.ManageAdminFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.UtilActions;

import java.util.HashMap;
import java.util.Map;

public class AddAdminDialogFragment extends DialogFragment {
    private Button closeButton;
    private Button submitUpdateButton;
    private EditText emailId;
    ManageAdminFragment mFragment;

    public static AddAdminDialogFragment newInstance(ManageAdminFragment fragment) {
        AddAdminDialogFragment dialogFragment = new AddAdminDialogFragment();
        dialogFragment.mFragment = fragment;
        return dialogFragment;
    }
    /**
     * Inflates the email form; Submit starts addAdminInvite and Cancel only dismisses.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View view = getActivity().getLayoutInflater().inflate(R.layout.add_admin_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setTitle(getActivity().getString(R.string.add_admin)).setCancelable(true);
        emailId = view.findViewById(R.id.emailId);
        submitUpdateButton = view.findViewById(R.id.submitButton);
        closeButton = view.findViewById(R.id.cancelButton);
        submitUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAdminInvite();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void addAdminInvite() {
        AMApp.getAppUser().getUid();
        // The code sits in a one-element final array so the nested completion listeners can read
        // it.
        final String[] accessCodeStr = {UtilActions.generateRandomString()};
        // Access code is the first 7 characters of a random string plus a number from
        // getRandomMinMax(100, 999), e.g. "k3Xa9Qp" + 512 gives "k3Xa9Qp512". generateRandomString
        // must return at least 7 characters or substring throws.
        accessCodeStr[0] = (accessCodeStr[0].substring(0,7) + UtilActions.getRandomMinMax(100,999));
        LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();
        // push() creates a new child key on the client, so adminID is known before any write and
        // is also stored inside the record as adminId.
        DatabaseReference empProfileReference =
                FirebaseDatabase.getInstance().getReference("AppUser/" + AMApp.getAppUser().getUid() + "/Admins").push();
        Map<String, Object> empProfileMap = new HashMap<>();
        String adminID = empProfileReference.getKey();
        empProfileMap.put("accessCode", accessCodeStr[0]);
        // The invitation starts as Invited, with appUserId left empty.
        empProfileMap.put("linkingStatus", "Invited");
        empProfileMap.put("userType", "Admin");
        empProfileMap.put("appUserId", "");
        empProfileMap.put("emailId", emailId.getText().toString());
        empProfileMap.put("status", "Active");
        empProfileMap.put("employerId", AMApp.getAppUser().getUid());
        empProfileMap.put("adminId", adminID);
        // On failure the user sees a toast and the dialog stays open; the AdminAccess entry is
        // written only in the success branch, so this path never indexes a code whose invitation
        // failed.
        empProfileReference.updateChildren(empProfileMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    L.T(getContext(), "Something went wrong. Please try later");
                } else {
                    L.T(getContext(), "Admin Invitation Sent Successfully" );
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    DatabaseReference userBranch =
                            FirebaseDatabase.getInstance().getReference("AdminAccess/");
                    // AdminAccess/<code> maps the code back to the invitation, e.g.
                    // AdminAccess/k3Xa9Qp512 holds emailId, employerId and adminId.
                    userBranch = userBranch.child(accessCodeStr[0]);
                    Map<String, Object> profileValues = new HashMap<>();
                    profileValues.put("emailId", emailId.getText().toString());
                    profileValues.put("employerId", AMApp.getAppUser().getUid());
                    profileValues.put("adminId", adminID);
                    // The email is queued and the dialog closed once this second write completes.
                    userBranch.updateChildren(profileValues, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            ManageAdminFragment.sendInEmailQueue(emailId.getText().toString(), accessCodeStr[0]);
                            dismiss();
                        }
                    });
                }
            }
        });
    }
}
