/*
 * Small view helpers: two-column table rows inflated from a layout, fragment replacement in a
 * container with or without slide animations, and spinner setup with an optional preselected item.
 */
package com.selvomex.readyapp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.R;

import java.util.List;

public final class UiUtils {

    @SuppressLint("InflateParams")
    public static LinearLayout createTableRow(Context context, String leftText) {
        // Same row with an empty right column.
        return createTableRow(context, leftText, "");
    }

    public static void replaceFragmentSlideLeft(FragmentManager fragmentManager, int contentViewId, Fragment fragment){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The arguments are the enter, exit, pop-enter and pop-exit animations, in that order.
        ft.setCustomAnimations(R.anim.slide_in_from_left, R.anim.pop_slide_out_to_right,
                R.anim.pop_slide_in_from_left, R.anim.pop_slide_out_to_right);
        ft.replace(contentViewId, fragment);
        // commit() schedules the transaction rather than running it at once. It throws
        // IllegalStateException if the activity's state has already been saved.
        ft.commit();
    }

    public static void replaceFragmentSlideRight(FragmentManager fragmentManager, int contentViewId, Fragment fragment){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.pop_slide_in_from_right, R.anim.pop_slide_out_to_left);
        ft.replace(contentViewId, fragment);
        ft.commit();
    }

    @SuppressLint("InflateParams")
    public static LinearLayout createTableRow(Context context, String leftText, String rightText) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so layout params from the row's root are not applied until the
        // caller adds the row to a container. The lint suppression covers this null root.
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.tablerow_item, null);

        final TextView leftColumn = (TextView) contentView.findViewById(R.id.textViewLeftColumn);
        TextView rightColumn = (TextView) contentView.findViewById(R.id.textViewRightColumn);

        leftColumn.setText(leftText);
        rightColumn.setText(rightText);

        rightColumn.setSelected(true); // to enable marquee
        return contentView;
    }

    public static void replaceFragment(FragmentManager fragmentManager, int contentViewId, Fragment fragment){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(contentViewId, fragment);
        ft.commit();
    }


    /**
     * Selects the first item equal to selectedItem; with null or no match, the spinner keeps the
     * adapter's default selection. Items must not contain null when selectedItem is given, since
     * equals is called on each item.
     */
    public static void setupSpinner(Context context, Spinner spinner, List<String> items, String selectedItem, int itemLayout, int dropDownResLayout) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, itemLayout, items);
        adapter.setDropDownViewResource(dropDownResLayout);
        spinner.setAdapter(adapter);

        if (selectedItem != null) {
            for (int i = 0; i < items.size(); i++) {
                String s = items.get(i);
                if (s.equals(selectedItem)) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }
    }
}
