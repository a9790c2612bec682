/*
 * Fills a profile layout once, when the view is created, from the signed-in user held by AMApp,
 * then reports the screen to analytics. No listener is attached, so later edits to the user show
 * only when the view is built again.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.util.PictureUtil;

/**
 * The employer's (or admin's) own profile: name, organisation, email, mobile and picture of the
 * signed-in user. Opened from the drawer header through SecondaryActivity.
 */
public class EmployerProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_employer_profile, container, false);
        AppUser appUser = AMApp.getAppUser();
        // With no signed-in user the fields keep what the layout defines, but the screen is still
        // tracked and the layout returned.
        if (appUser != null) {
            ((TextView) layout.findViewById(R.id.name)).setText(appUser.getName());
            ((TextView) layout.findViewById(R.id.organizationName)).setText(appUser.getOrganizationName());
            ((TextView) layout.findViewById(R.id.emailId)).setText(appUser.getEmailId());
            ((TextView) layout.findViewById(R.id.mobileNumber)).setText(appUser.getMobileNumber());
            // The picture helper is given only the image view; the user object is not passed to
            // it.
            PictureUtil.setAppUserPicture((ImageView) layout.findViewById(R.id.profilePicture));
        }
        GAUtil.trackScreen(getActivity(), "Employer Profile");
        return layout;
    }
}
