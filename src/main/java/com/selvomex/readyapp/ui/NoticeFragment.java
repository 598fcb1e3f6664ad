/*
 * Shows a notice banner with the text passed to newInstance, and removes the banner from its
 * fragment manager when it is tapped.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;

/**
 * A one-line notice banner showing the text it was created with. A tap removes it.
 */
public class NoticeFragment extends Fragment {
    private static final String ARG_TEXT = "notice_text";

    public static NoticeFragment newInstance(String text) {
        NoticeFragment fragment = new NoticeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        TextView text = view.findViewById(R.id.notice_text);
        // Without arguments the text is set to null, which a TextView shows as empty.
        text.setText(getArguments() != null ? getArguments().getString(ARG_TEXT) : null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isAdded check skips the removal when the fragment is already detached.
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved.
                if (isAdded()) {
                    getParentFragmentManager().beginTransaction().remove(NoticeFragment.this).commitAllowingStateLoss();
                }
            }
        });
        return view;
    }
}
