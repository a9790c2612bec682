/*
 * Shows FAQs read once from Firebase, taking them from EmployeeFAQs for users whose type is
 * Employee and from EmployerFAQs for everyone else. onCreateView binds the adapter to the static
 * mFaqList and then calls loadFaqs. The listener refills, sorts and re-binds that list, and
 * toggles the no-record view. onDetach removes the listener if it is still registered.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.FAQAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.FAQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FAQFragment extends Fragment {

    private static final String TAG = "FAQs";
    /**
     * Static, so every instance shares this list and its last contents. A recreated fragment shows
     * the previous results until the new read completes.
     */
    private static List<FAQ> mFaqList = new ArrayList<>();
    DatabaseReference mReference;
    ValueEventListener mValueEventListener;
    private View layout;
    private AppUser mAppUser;
    private FAQAdapter mAdapter;

    public static FAQFragment getInstance() {
        return new FAQFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_faqs, container, false);

        RecyclerView rv = layout.findViewById(R.id.shiftList);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new FAQAdapter(getContext());
        rv.setAdapter(mAdapter);
        mAdapter.setFAQList(mFaqList);
        mAppUser = DBUtil.getAppUser();
        GAUtil.trackScreen(getActivity(), TAG);
        loadFaqs();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    public void loadFaqs() {

        String limb = "EmployerFAQs";

        // StringUtils.equals tolerates null, so a null user type selects the employer FAQs.
        // mAppUser itself must not be null here.
        if (StringUtils.equals(mAppUser.getUserType(), "Employee")) {
            limb = "EmployeeFAQs";
        }

        mReference = FirebaseDatabase.getInstance().getReference(limb);

        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                mFaqList.clear();
                for (DataSnapshot values : snapshot.getChildren()) {
                    FAQ faq = values.getValue(FAQ.class);
                    // Children that cannot be mapped to a FAQ are skipped rather than added as
                    // nulls.
                    if (faq != null) {
                        mFaqList.add(faq);
                    }
                }

                if (mFaqList.isEmpty()) {
                    layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                } else {
                    layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
                    Collections.sort(mFaqList);
                    mAdapter.setFAQList(mFaqList);
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error while fetching Data");
            }
        };
        mReference.addListenerForSingleValueEvent(mValueEventListener);
    }


    @Override
    public void onDetach() {
        if (mReference != null && mValueEventListener != null) {
            // Removing the listener stops a pending read from updating layout after the fragment
            // has left its activity.
            mReference.removeEventListener(mValueEventListener);
        }
        super.onDetach();
    }
}
