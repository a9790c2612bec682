/*
 * Onboards a signed-in Firebase user: they pick the employee or admin role, enter a 10-character
 * access code, and the code links their account to an employer record in Firebase Realtime
 * Database. Clicks go through onClick, which stores the chosen role in selectedUser. Submit opens
 * confirmUser, whose Continue button hands off to submitApprovalRequest or
 * submitAdminApprovalRequest. Each of those checks the code locally, then reads the matching
 * EmployeeAccess or AdminAccess node. It then chains asynchronous writes to the employer's AppUser
 * subtree and the user's Profile node, reads the profile back into AMApp, removes the access node
 * and starts the next screen. A LoadingProcessDialog covers the chain from the first read onward.
 */
package com.taltetro.am4aib.employee;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.CompleteUserInfoActivity;
import com.taltetro.am4aib.EmployeeMainActivity2;
import com.taltetro.am4aib.LoginActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.util.EmailUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.UtilActions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity is itself the click listener for all six clickable views, so onClick tells them
 * apart by view id.
 */
public class UserOnboardingActivity extends AppCompatActivity implements View.OnClickListener {

    private View employeeIcon;
    private View adminIcon;
    private LinearLayout accessCodeContainer;
    private TextInputEditText accessCodeEditText;
    /**
     * Holds "Employee", "Admin", or null before any choice and after Cancel; it is read only when
     * Submit is pressed.
     */
    private String selectedUser;

    /**
     * Binds the views and sends every button to onClick. It shows the signed-in user's email, or
     * an empty label when there is no current user or the email is null or empty.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_user_onboarding);


        employeeIcon = findViewById(R.id.employeeIcon);
        adminIcon = findViewById(R.id.adminIcon);
        accessCodeContainer = findViewById(R.id.accessCodeContainer);
        accessCodeEditText = findViewById(R.id.employeeAccessCode);

        View submitButton = findViewById(R.id.submitButton);
        View cancelButton = findViewById(R.id.cancelButton);
        View helpButton = findViewById(R.id.helpButton);
        View logoutIcon = findViewById(R.id.logoutIcon);

        employeeIcon.setOnClickListener(this);
        adminIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        logoutIcon.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        TextView emailIdText = findViewById(R.id.emailId);

        if (firebaseUser != null && StringUtils.isNotEmpty(firebaseUser.getEmail())) {
            emailIdText.setText(firebaseUser.getEmail());
        } else {
            emailIdText.setText("");
        }
        GAUtil.trackScreen( this, "OnBoarding");
    }


    /**
     * Picking a role hides the other role's icon and shows the access-code field, so only one icon
     * stays visible. Cancel undoes this: it shows both icons, hides and clears the field, and
     * resets selectedUser.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.employeeIcon) {
            selectedUser = "Employee";
            adminIcon.setVisibility(View.GONE);
            employeeIcon.setVisibility(View.VISIBLE);
            accessCodeContainer.setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.title_text1);
            textView.setText("Selected User Type");
        } else if (view.getId() == R.id.adminIcon) {
            selectedUser = "Admin";
            adminIcon.setVisibility(View.VISIBLE);
            employeeIcon.setVisibility(View.GONE);
            accessCodeContainer.setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.title_text1);
            textView.setText("Selected User Type");
        } else if (view.getId() == R.id.submitButton) {
            // selectedUser is null when no role has been chosen or after Cancel; confirmUser sends
            // that case to its fallback branch.
            confirmUser(selectedUser);
        } else if (view.getId() == R.id.cancelButton) {
            selectedUser = null;
            adminIcon.setVisibility(View.VISIBLE);
            employeeIcon.setVisibility(View.VISIBLE);
            accessCodeContainer.setVisibility(View.GONE);
            accessCodeEditText.setText("");
        } else if (view.getId() == R.id.logoutIcon) {
            confirmLogout();
        } else if (view.getId() == R.id.helpButton) {
            UtilActions.sendWhatsApp(UserOnboardingActivity.this);
        }

    }

    /**
     * Asks for confirmation before anything is written. Continue sends "Employee" and "Admin" to
     * their linking flows. Any other value, null included, opens CompleteUserInfoActivity and
     * finishes this screen. Cancel only closes the dialog and leaves the selection and the typed
     * code as they are.
     */
    public void confirmUser(String userType) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Continue as " + userType);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(true);

        alertDialog
                .setPositiveButton(
                        "Continue",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // StringUtils.equals is null-safe, so a null userType reaches the
                                // final else instead of throwing.
                                if (StringUtils.equals(userType, "Employee")) {
                                    submitApprovalRequest();
                                } else if (StringUtils.equals(userType, "Admin")) {
                                    submitAdminApprovalRequest();
                                } else {
                                    startActivity(new Intent( UserOnboardingActivity.this, CompleteUserInfoActivity.class));
                                    finish();
                                }
                            }
                        })
                .setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

        alertDialog.show();
    }

    /**
     * Links the current account as an employee. After local checks, EmployeeAccess/<code> is read
     * once; its employerId and employeeId identify the employee record under the employer.
     * Completion listeners then run the steps strictly in order: mark the access node linked, copy
     * that to the employer's record, write the profile, read the profile back, and only then
     * delete the access node and open EmployeeMainActivity2.
     */
    private void submitApprovalRequest() {
        String employeeAccessCode = accessCodeEditText.getText().toString();
        // Checks run in order and stop at the first failure with a toast: empty, then length not
        // exactly 10, then forbidden characters. For example, "ABCDE12345" passes all three,
        // "ABCDE1234" fails on length and "ABC.E12345" fails on characters.
        if (StringUtils.isEmpty(employeeAccessCode)) {
            L.T( UserOnboardingActivity.this, "Enter Employee Access Code");
            return;
        } else if (employeeAccessCode.length() != 10) {
            L.T( UserOnboardingActivity.this, "Enter 10 character Employee Access Code");
            return;
        } else if (employeeAccessCode.contains(".") || employeeAccessCode.contains("#") || employeeAccessCode.contains("$") || employeeAccessCode.contains("[") || employeeAccessCode.contains("]") || employeeAccessCode.contains("%")) {
            // The code is used as a database path segment, so reject characters not allowed there
            L.T( UserOnboardingActivity.this, "Invalid Employee Access Code");
            return;
        }

        // Shown before the first database read. The failure branches and the profile write's
        // completion dismiss it.
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog( UserOnboardingActivity.this);
        loadingProcessDialog.showProgressDialog();

        // Captured by the nested listeners below for the uid, email and display name they write
        // and send.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The code becomes the last path segment; for example, code ABCDE12345 reads
        // EmployeeAccess/ABCDE12345. The same ref takes the linking write below.
        String employeeAccessPath = "EmployeeAccess/" + employeeAccessCode;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(employeeAccessPath);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange( DataSnapshot dataSnapshotEmployeeAccess) {
                // A path with no data and a node holding a plain value both give hasChildren
                // false, and both count as an unknown code.
                if (dataSnapshotEmployeeAccess == null || !dataSnapshotEmployeeAccess.hasChildren()) {
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    L.T( UserOnboardingActivity.this, "Invalid Employee Access Code");
                    return;
                }
                // arr[0] receives employerId and arr[1] employeeId. The array lets the loop fill
                // values that the anonymous listeners can still read as an effectively final
                // local. A child that is missing leaves its slot null.
                final String[] arr = new String[2];
                for (DataSnapshot data : dataSnapshotEmployeeAccess.getChildren()) {
                    if (StringUtils.equals(data.getKey(), "employerId"))
                        arr[0] = data.getValue(String.class);
                    if (StringUtils.equals(data.getKey(), "employeeId"))
                        arr[1] = data.getValue(String.class);
                }

                String appUserId = firebaseUser.getUid();
                String key = dataSnapshotEmployeeAccess.getKey();
                Object value = dataSnapshotEmployeeAccess.getValue();
                // The same three fields go to the access node first and, once that succeeds, to
                // the employer's employee record, so both show which app user claimed the code.
                Map<String, Object> map = new HashMap<>();
                map.put("appUserId", appUserId);
                map.put("linkingStatus", "Linked");
                map.put("emailId", firebaseUser.getEmail());
                // updateChildren merges these keys into the node instead of replacing it, so its
                // existing employerId and employeeId children stay in place.
                ref.updateChildren(map, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            // With employerId E1 and employeeId 7, this builds
                            // AppUser/E1/Employees/7.
                            String employerPath = "AppUser/" + arr[0] + "/Employees/" + arr[1];
                            DatabaseReference empRef = FirebaseDatabase.getInstance().getReference(employerPath);
                            // This write has no completion listener. The toast, email and profile
                            // write go ahead without waiting for it or learning its result.
                            empRef.updateChildren(map);
                            L.T( UserOnboardingActivity.this, "Employee Linked with Employer");
                            EmailUtil.sendEmployeeLinkedEmailToEmployee(firebaseUser.getDisplayName(), firebaseUser.getEmail());
                            GAUtil.trackEvent( UserOnboardingActivity.this, "sendEmployeeLinkedEmailToEmployee");
                            // The profile lives at Profile/<uid>. This local ref shadows the
                            // access-node ref from the enclosing method.
                            String empPath = "Profile/" + firebaseUser.getUid();
                            DatabaseReference ref = FirebaseDatabase.getInstance().getReference(empPath);

                            // Stores the code, role and employer link in the profile, so a later
                            // read of Profile/<uid> as an AppUser carries the employee's identity.
                            // appVersion is written as the literal 106.
                            HashMap<String, Object> userMap = new HashMap<>();
                            userMap.put("accessCode", employeeAccessCode);
                            userMap.put("userType", "Employee");
                            userMap.put("employerId", arr[0]);
                            userMap.put("employeeId", arr[1]);
                            userMap.put("appVersion", 106);

                            ref.updateChildren(userMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    // The dialog closes here on both outcomes, before the profile
                                    // read-back starts.
                                    loadingProcessDialog.dismissLoadingProcessDialog();
                                    if (databaseError == null) {
                                        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(empPath);
                                        // Reads back the profile just written and publishes it
                                        // through AMApp.setAppUser before the main screen starts.
                                        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                AppUser appUser = dataSnapshot.getValue(AppUser.class);
                                                // The uid comes from Firebase Auth and is set on the
                                                // deserialized object before it is shared.
                                                appUser.setUid(firebaseUser.getUid());
                                                AMApp.setAppUser(appUser);
                                                UtilActions.setupMacAddress(appUser, UserOnboardingActivity.this);
                                                startActivity(new Intent(UserOnboardingActivity.this, EmployeeMainActivity2.class));

                                                // The access node is deleted only after the
                                                // read-back delivers data. A failure at any earlier
                                                // step leaves the node in place, marked Linked if
                                                // the first write succeeded.
                                                String employeeAccessPath = "EmployeeAccess/" + employeeAccessCode;
                                                DatabaseReference ref = FirebaseDatabase.getInstance().getReference(employeeAccessPath);
                                                ref.setValue(null);
                                                finish();
                                            }

                                            // A cancelled read-back leaves the user on this screen
                                            // with no message; the dialog was already dismissed
                                            // above.
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });

                                    } else {
                                        L.T( UserOnboardingActivity.this, "Internal Error. Please try later");
                                    }
                                }

                            });
                        } else {
                            // Reached when marking the access node as linked fails; nothing else
                            // has been written yet.
                            loadingProcessDialog.dismissLoadingProcessDialog();
                            L.T( UserOnboardingActivity.this, "Internal Error. Please try later");
                        }
                    }
                });
            }

            @Override
            public void onCancelled( DatabaseError databaseError) {
                // The initial access-code read was cancelled, so nothing was written.
                Log.e("Linking", "Error while fetching Data");
                loadingProcessDialog.dismissLoadingProcessDialog();
                L.T( UserOnboardingActivity.this, "Internal Error. Please try later");
            }
        });
        // This event is logged as soon as the read is started, whatever the outcome.
        GAUtil.trackEvent( this, "Linked Employee");
    }


    /**
     * Links the current account as an admin. After the same local checks, AdminAccess/<code> is
     * read for its employerId, adminId and emailId. Linking goes ahead only when that emailId
     * equals the signed-in user's email. The profile is written first, then the employer's admin
     * record. That record's completion deletes the access node, while the profile read-back runs
     * alongside and opens LoginActivity.
     */
    private void submitAdminApprovalRequest() {
        final String adminAccessCode = accessCodeEditText.getText().toString();
        if (StringUtils.isEmpty(adminAccessCode)) {
            L.T( UserOnboardingActivity.this, "Enter Admin Access Code");
            return;
        } else if (adminAccessCode.length() != 10) {
            L.T( UserOnboardingActivity.this, "Enter 10 character Admin Access Code");
            return;
        } else if (adminAccessCode.contains(".") || adminAccessCode.contains("#") || adminAccessCode.contains("$") || adminAccessCode.contains("[") || adminAccessCode.contains("]") || adminAccessCode.contains("%")) {
            // The code is used as a database path segment, so reject characters not allowed there
            L.T( UserOnboardingActivity.this, "Invalid Admin Access Code");
            return;
        }

        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog( UserOnboardingActivity.this);
        loadingProcessDialog.showProgressDialog();

        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        String adminAccessPathStr = "AdminAccess/" + adminAccessCode;
        DatabaseReference adminAccessRef = FirebaseDatabase.getInstance().getReference(adminAccessPathStr);
        adminAccessRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange( DataSnapshot dataSnapshotAdminAccess) {
                if (dataSnapshotAdminAccess == null || !dataSnapshotAdminAccess.hasChildren()) {
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    L.T( UserOnboardingActivity.this, "Invalid Admin Access Code");
                    return;
                }
                // arr[0] receives employerId, arr[1] adminId and arr[2] emailId; a slot stays null
                // when its child is missing.
                final String[] arr = new String[3];
                for (DataSnapshot data : dataSnapshotAdminAccess.getChildren()) {
                    if (StringUtils.equals(data.getKey(), "employerId"))
                        arr[0] = data.getValue(String.class);
                    if (StringUtils.equals(data.getKey(), "adminId"))
                        arr[1] = data.getValue(String.class);
                    if (StringUtils.equals(data.getKey(), "emailId"))
                        arr[2] = data.getValue(String.class);
                }
                // The code must have been issued for this user's email. The comparison is exact
                // and case-sensitive, so a difference in letter case alone rejects the code.
                if (!StringUtils.equals(firebaseUser.getEmail(), arr[2])) {
                    L.T( UserOnboardingActivity.this, "Email Id mismatch. Contact Employer");
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    return;
                }
                final String adminAppUserId = firebaseUser.getUid();
                // Unlike the employee flow, the profile gets the full admin identity, including
                // name, status Active and the access code, before anything under the employer
                // changes.
                Map<String, Object> map = new HashMap<>();
                map.put("appUserId", adminAppUserId);
                map.put("linkingStatus", "Linked");
                map.put("adminId", arr[1]);
                map.put("userType", "Admin");
                map.put("employerId", arr[0]);
                map.put("name", firebaseUser.getDisplayName());
                map.put("status", "Active");
                map.put("accessCode", adminAccessCode);
                map.put("emailId", firebaseUser.getEmail());

                // Builds Profile/<uid>, the same path that is read back after the write.
                String appUserPath = String.format("Profile/%s", adminAppUserId);
                FirebaseDatabase.getInstance().getReference(appUserPath)
                        .updateChildren(
                                map,
                                new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(
                                             DatabaseError databaseError,
                                             DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            // With employerId E1 and adminId 3, this builds
                                            // AppUser/E1/Admins/3.
                                            String adminPath =
                                                    "AppUser/" + arr[0] + "/Admins/" + arr[1];
                                            DatabaseReference adminRef =
                                                    FirebaseDatabase.getInstance()
                                                            .getReference(adminPath);
                                            // Only appUserId and linkingStatus go to the
                                            // employer's admin record. This map shadows the
                                            // profile map of the enclosing listener.
                                            Map<String, Object> map = new HashMap<String, Object>();
                                            map.put("appUserId", adminAppUserId);
                                            map.put("linkingStatus", "Linked");
                                            adminRef.updateChildren(
                                                    map,
                                                    new DatabaseReference.CompletionListener() {
                                                        // This completion ignores databaseError, so the
                                                        // access node is deleted and the dialog dismissed
                                                        // whether or not the admin record was updated.
                                                        @Override
                                                        public void onComplete(
                                                                 DatabaseError databaseError,
                                                                 DatabaseReference databaseReference) {
                                                            String employeeAccessPath =
                                                                    "AdminAccess/" + adminAccessCode;
                                                            DatabaseReference ref =
                                                                    FirebaseDatabase.getInstance()
                                                                            .getReference(
                                                                                    employeeAccessPath);
                                                            ref.setValue(null);
                                                            loadingProcessDialog
                                                                    .dismissLoadingProcessDialog();
                                                        }
                                                    });
                                            // The toast and profile read start right after the
                                            // admin write is issued, without waiting for it.
                                            // LoginActivity can therefore open, and this screen
                                            // finish, before the access node is deleted.
                                            L.T( UserOnboardingActivity.this, "Employee Linked with Employer");
                                            String profilePath =
                                                    String.format("Profile/%s", adminAppUserId);
                                            FirebaseDatabase.getInstance()
                                                    .getReference(profilePath)
                                                    .addListenerForSingleValueEvent(
                                                            new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(
                                                                         DataSnapshot dataSnapshot) {
                                                                    // Name, email, role and appVersion 106 are set on
                                                                    // the object again from Firebase Auth and literals
                                                                    // before it is published through AMApp.setAppUser.
                                                                    AppUser appUser =
                                                                            dataSnapshot.getValue(
                                                                                    AppUser.class);
                                                                    appUser.setName(
                                                                            firebaseUser
                                                                                    .getDisplayName());
                                                                    appUser.setEmailId(
                                                                            firebaseUser
                                                                                    .getEmail());
                                                                    appUser.setUserType("Admin");
                                                                    appUser.setAppVersion(106);
                                                                    AMApp.setAppUser(appUser);
                                                                    // Admins go on to LoginActivity, not to the employee
                                                                    // main screen.
                                                                    startActivity(
                                                                            new Intent(
                                                                                    UserOnboardingActivity.this,
                                                                                    LoginActivity
                                                                                            .class));
                                                                    GAUtil.trackEvent(
                                                                            UserOnboardingActivity
                                                                                    .this,
                                                                            "Linked Admin");
                                                                    finish();
                                                                }

                                                                @Override
                                                                public void onCancelled(
                                                                         DatabaseError
                                                                                 databaseError) {
                                                                    // A cancelled read-back dismisses the dialog and
                                                                    // leaves the user here without a message.
                                                                    loadingProcessDialog
                                                                            .dismissLoadingProcessDialog();
                                                                }
                                                            });
                                        } else {
                                            L.T( UserOnboardingActivity.this, "Error Please try later");
                                            loadingProcessDialog
                                                    .dismissLoadingProcessDialog();
                                        }
                                    }
                                });
            }

            // The initial AdminAccess read was cancelled, so nothing was written.
            @Override
            public void onCancelled( DatabaseError databaseError) {
                loadingProcessDialog.dismissLoadingProcessDialog();
                L.T( UserOnboardingActivity.this, "Error Please try later");
            }
        });
    }

    /**
     * Back asks for confirmation instead of leaving at once. Yes finishes the activity; No, an
     * outside tap or back on the dialog leaves the screen open.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Do you wish to Exit Onboarding?");
        alertDialog.setCancelable(true);

        alertDialog
                .setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                return;
                            }
                        })
                .setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
        alertDialog.show();
    }

    /**
     * Continue runs "pm clear" on this app's own package, which asks the package manager to clear
     * the app's data. UtilActions.logout runs only when exec throws. exec throws only if the
     * command cannot be started, so a command that starts and then fails does not reach the
     * fallback.
     */
    public void confirmLogout() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this);
        alertDialog.setTitle("Logout");
        alertDialog.setMessage("Application will be closed.");

        alertDialog.setCancelable(true);

        alertDialog
                .setPositiveButton(
                        "Continue",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Runtime.getRuntime().exec("pm clear com.taltetro.am4aib");
                                } catch (Exception e) {
                                    UtilActions.logout( UserOnboardingActivity.this);
                                }
                            }
                        })
                .setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

        alertDialog.show();
    }
}
