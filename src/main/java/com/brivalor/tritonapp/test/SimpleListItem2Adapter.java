/*
 * Array adapter of two-string items shown in the platform's two-line list row: element 0 on the
 * first line, element 1 on the second.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each two-string item in the two lines of android's simple_list_item_2.
 */
class SimpleListItem2Adapter extends ArrayAdapter<String[]>
{

    SimpleListItem2Adapter(Context context, List<String[]> items) {
        // Passing text1 as the field id gives super.getView a TextView to fill.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView recycles or inflates the row and fills text1 with the array's toString;
        // the lines that follow replace both texts.
        final View view = super.getView(position, convertView, parent);
        final String[] item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item[0]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(item[1]);
        return view;
    }
}
