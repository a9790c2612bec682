package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Holiday;
import com.taltetro.am4aib.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of a holiday list: the holiday's name and date. Used by the employer's holiday screen and
 * the employee's holiday list.
 */
public class EmpHolidayAdapter extends RecyclerView.Adapter<EmpHolidayAdapter.HolidayViewHolder> {

    private List<Holiday> holidayList = new ArrayList<>();
    private LayoutInflater mInflater;

    public EmpHolidayAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list and redraws; callers hand the same list again after refilling it.
     */
    public void setHolidayList(List<Holiday> holidayList) {
        this.holidayList = holidayList;
        notifyDataSetChanged();
    }

    @Override
    public HolidayViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_holiday, viewGroup, false);
        return new HolidayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HolidayViewHolder holder, int i) {
        Holiday holiday = holidayList.get(i);
        holder.name.setText(holiday.getName());
        // The date is epoch milliseconds.
        holder.date.setText(DateUtil.getReadableDate(new Date(holiday.getDate())));
    }

    @Override
    public int getItemCount() {
        return (holidayList != null) ? holidayList.size() : 0;
    }

    static class HolidayViewHolder extends RecyclerView.ViewHolder {
        TextView name, date;

        public HolidayViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.holidayName);
            date = itemView.findViewById(R.id.holidayDate);
        }
    }
}
