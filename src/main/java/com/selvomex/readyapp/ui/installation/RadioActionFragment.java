/*
 * Shows a text with buttons to enable the radio or to skip, and forwards each tap to the host
 * activity. newInstance stores the text and a skip flag in the arguments, and onCreate reads them
 * back. onCreateView hides the skip button when skipping is not allowed. The host becomes the
 * listener in onAttach and is dropped in onDetach.
 */
package com.selvomex.readyapp.ui.installation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;

public class RadioActionFragment extends Fragment {

    private String contentText;
    private boolean canSkip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments written by newInstance. A fragment created without them has a null
        // arguments Bundle, and this call fails.
        contentText = getArguments().getString(CONTENT_TEXT_ARG);
        canSkip = getArguments().getBoolean(CAN_SKIP_ARG);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnRadioActionListener {
        void onEnableRadio();
        void onSkip();
    }
    /**
     * Set in onAttach and cleared in onDetach. Button taps call it without a null check, so they
     * rely on the fragment being attached.
     */
    private OnRadioActionListener listener;

    private static String CONTENT_TEXT_ARG = "CONTENT_TEXT_ARG" ;
    private static String CAN_SKIP_ARG = "CAN_SKIP_ARG";
    public static RadioActionFragment newInstance(String contentText, boolean canSkip) {
        RadioActionFragment builder = new RadioActionFragment();
        Bundle args = new Bundle();
        args.putString(CONTENT_TEXT_ARG, contentText);
        args.putBoolean(CAN_SKIP_ARG, canSkip);
        builder.setArguments(args);
        return builder;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_install_meter_select_radio_action, container, false);

        TextView contentTextView = (TextView) layout.findViewById(R.id.content_text_view);
        contentTextView.setText(contentText);

        Button enableRadioButton = (Button) layout.findViewById(R.id.enable_radio);
        enableRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEnableRadio();
            }
        });

        Button skipButton = (Button) layout.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSkip();
            }
        });

        // When canSkip is false, the skip button is removed from the layout, leaving only the
        // enable action.
        if(!canSkip) {
            skipButton.setVisibility(View.GONE);
        }

        return layout;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnRadioActionListener; otherwise the attach fails with a
        // RuntimeException.
        if (context instanceof OnRadioActionListener) {
            listener = (OnRadioActionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnInstallMeterSelectRadioActionListener");
        }
    }
}
