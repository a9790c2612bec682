/*
 * ArrayAdapter builds both the closed spinner and its drop-down rows from the platform layouts,
 * and each view's text is then replaced by the unit's name.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taltetro.am4aib.pojo.BusinessUnit;

import java.util.List;

/**
 * Business-unit spinner: each entry shows the unit's name; the position is the list index.
 */
public class BuSpinnerAdapter extends ArrayAdapter<BusinessUnit> {

    public BuSpinnerAdapter(Context context, List<BusinessUnit> buList) {
        super(context, android.R.layout.simple_spinner_item, buList);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform spinner layout's root is a TextView, so the cast holds; the text
        // ArrayAdapter set from the item is overwritten.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getBuName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getBuName());
        return view;
    }
}
