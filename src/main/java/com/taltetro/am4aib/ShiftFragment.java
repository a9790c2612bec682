/*
 * Keeps a live list of the employer's shifts, one text line per shift. On every change the adapter
 * is cleared and refilled with the name and the in and out times as HH:MM, and the empty marker is
 * toggled. The listener is attached once, in onCreateView.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.Shift;

import java.util.Locale;

/**
 * Lists the employer's shifts (Shifts/<uid>) with their punch-in and punch-out times, which are
 * stored as minutes since midnight.
 */
public class ShiftFragment extends Fragment {
    private static final String TAG = "Shifts";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_shifts, container, false);
        // A plain string adapter; each shift becomes a single two-line string rather than a custom
        // row.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) layout.findViewById(R.id.shiftList)).setAdapter(adapter);
        GAUtil.trackScreen(getActivity(), TAG);

        // Needs a signed-in user, because the uid is read here with no null check.
        FirebaseDatabase.getInstance().getReference("Shifts/" + AMApp.getAppUser().getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The snapshot holds every shift each time, so the adapter is emptied
                        // before it is refilled.
                        adapter.clear();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Shift shift = snapshot.getValue(Shift.class);
                            if (shift != null) {
                                // For example, a shift with in 570 and out 1080 shows "In 09:30  -
                                // Out 18:00" under its name.
                                adapter.add(shift.getShiftName() + "\nIn " + time(shift.getPunchInTime())
                                        + "  -  Out " + time(shift.getPunchOutTime()));
                            }
                        }
                        // The empty marker shows only when no shift could be read.
                        layout.findViewById(R.id.noRecordFound).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "Error while fetching Data");
                    }
                });
        return layout;
    }

    /**
     * Splits minutes since midnight into hours and minutes: 570 gives 9 and 30, shown as "09:30".
     * Values of 1440 or more give hours past 23, so 1500 shows "25:00". With the default locale,
     * the digits follow that locale.
     */
    private static String time(long minutes) {
        return String.format(Locale.getDefault(), "%02d:%02d", minutes / 60, minutes % 60);
    }
}
