/*
 * Shows one button above a GroupPickerFragment child and, on each click, hands that child's
 * filtered meters to the host, which must implement ButtonListener. The button text and left icon
 * come from the arguments set by newInstance and are read in onCreate. The child is looked up by
 * its tag before one is added, so a recreated fragment keeps the single child the FragmentManager
 * restored instead of stacking a second one.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppLog;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;

import java.sql.SQLException;
import java.util.List;

public class NextButtonFragment extends Fragment {

    private static final String TAG = NextButtonFragment.class.getSimpleName();

    private ButtonListener listener;
    private GroupPickerFragment groupsFragment;
    /**
     * Tag used both to find the restored child fragment and to add a new one, so both uses must
     * stay the same value.
     */
    private static String GROUPS_FRAGMENT_TAG = "SELECT_GROUPS_FRAGMENT";

    private static String DRAWABLE_LEFT_ARG = "DRAWABLE_LEFT_RESOURCE";
    private static String BUTTON_TEXT_ARG = "BUTTON_TEXT";
    private String buttonText;
    private int drawableLeftResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, so the fragment has to be created through
        // newInstance; the defaults "" and -1 mean keep the layout's text and show no icon.
        buttonText = getArguments().getString(BUTTON_TEXT_ARG, "");
        drawableLeftResId = getArguments().getInt(DRAWABLE_LEFT_ARG, -1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    public interface ButtonListener {
        void onGroupsSelected(List<CachedMeter> meters);
    }

    public static NextButtonFragment newInstance(int icon, String text) {
        NextButtonFragment fragment = new NextButtonFragment();
        Bundle args = new Bundle();
        args.putInt(DRAWABLE_LEFT_ARG, icon);
        args.putString(BUTTON_TEXT_ARG, text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor that the framework uses to recreate the fragment; its state travels
     * only through the arguments bundle.
     */
    public NextButtonFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_select_group, container, false);
        Button nextButton = (Button) fragmentView.findViewById(R.id.group_selected_btn);
        // An empty text keeps the label defined in the layout.
        if (!buttonText.isEmpty()) {
            nextButton.setText(buttonText);
        }

        // -1 is the default stored in onCreate and means no left icon is set.
        if (drawableLeftResId != -1) {
            Drawable editDrawable = ContextCompat.getDrawable(getContext(), drawableLeftResId);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(editDrawable, null, null, null);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getFilteredMeters may throw SQLException; it is logged and the listener is not
                // called for that click.
                try {
                    // returns all the meters within the currently selected groups
                    listener.onGroupsSelected(groupsFragment.getFilteredMeters());
                } catch (SQLException sqe) {
                    AppLog.logError(TAG, "Could not get meters in selected groups", sqe);
                }
            }
        });

        // try getting the fragment instance
        groupsFragment = (GroupPickerFragment) getChildFragmentManager()
                .findFragmentByTag(GROUPS_FRAGMENT_TAG);
        // After recreation the FragmentManager has already restored the child under this tag, so a
        // new one is added only on first creation.
        if (groupsFragment == null) {
            // add a groups fragment if none exists yet
            groupsFragment = new GroupPickerFragment();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, groupsFragment, GROUPS_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a ButtonListener, otherwise attaching fails at once instead of
        // at the first click.
        if (context instanceof ButtonListener) {
            listener = (ButtonListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SelectGroupListener");
        }
    }
}
