package com.selvomex.readyapp.ui.synchronization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with an optional title, message and buttons. Title, message and buttons are read only in
 * onCreateView, so set them with the chained setters and addButton before the view is created.
 */
public class StatusMessageFragment extends DialogFragment {

    private String title;
    private String message;
    private LinearLayout rootView;
    private List<StatusButton> buttons;
    private boolean dismissing;

    public static StatusMessageFragment newInstance() {
        return new StatusMessageFragment();
    }

    public StatusMessageFragment() {
        // Required empty public constructor
    }

    private class StatusButton {

        public String text;
        public int iconRes;
        public View.OnClickListener listener;

        public StatusButton(String text, int iconRes, View.OnClickListener listener) {
            this.text = text;
            this.iconRes = iconRes;
            this.listener = listener;
        }
    }

    public interface ButtonListener {
        void run();
    }

    /**
     * Each click runs the listener when one is given, then always calls dismiss(). Pass -1 as iconResId
     * for no icon. Returns this for chaining.
     */
    public StatusMessageFragment addButton(String text, int iconResId, final ButtonListener listener) {
        StatusButton button = new StatusButton(text, iconResId, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.run();
                }

                dismiss();
            }
        });

        // The list is created lazily. Without any addButton call it stays null, and addButtons
        // then adds nothing.
        if (buttons == null) {
            buttons = new ArrayList<>();
        }

        buttons.add(button);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_status_message, container, false);

        rootView = (LinearLayout) view.findViewById(R.id.root_view);
        // Without the root view, the title, message and buttons are all skipped and the bare
        // layout is returned.
        if (rootView == null) {
            AppLog.logTrace("StatusMessageFragment", "Failed to initialize root view");
            return view;
        }

        setHeaderText(view, title);
        setDescriptionText(view, message);
        addButtons(inflater, rootView, buttons);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
    }

    private void setHeaderText(View fragmentView, String text) {
        TextView headerTextView = (TextView) fragmentView.findViewById(R.id.header_text_view);
        // Null text makes the view INVISIBLE, so it still takes up its space in the layout.
        if (text != null) {
            headerTextView.setText(text);
        } else {
            headerTextView.setVisibility(View.INVISIBLE);
        }
    }

    public StatusMessageFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public StatusMessageFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    private void setDescriptionText(View fragmentView, String text) {
        TextView descriptionTextView =
                (TextView) fragmentView.findViewById(R.id.description_text_view);
        if (text != null) {
            descriptionTextView.setText(text);
        } else {
            descriptionTextView.setVisibility(View.INVISIBLE);
        }
    }

    // Adds provided buttons as direct children to rootView. If provided buttons are null or not
    // attached to an activity, nothing is added.
    private void addButtons(LayoutInflater inflater, LinearLayout rootView,
            List<StatusButton> buttons) {
        // Buttons are added only while getContext() is non-null and isAdded() is true. Otherwise this is logged
        // and no button is added.
        if (getContext() == null || !isAdded() || inflater == null || rootView == null || buttons == null) {
            AppLog.logTrace("StatusMessageFragment", "Buttons failed to initialize, not added to an activity");
            return;
        }

        for (StatusButton buttonItem : buttons) {
            Button button = (Button) inflater.inflate(R.layout.standard_button, rootView, false);
            // -1 is the marker for no icon.
            if (buttonItem.iconRes != -1) {
                button.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(getContext(), buttonItem.iconRes), null, null, null);
            }
            if (buttonItem.text != null) {
                button.setText(buttonItem.text);
            }
            if (buttonItem.listener != null) {
                button.setOnClickListener(buttonItem.listener);
            }
            rootView.addView(button);
        }
    }

    @Override
    public void onDestroyView() {
        if (this.getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        // Set so that the next enter animation requested in onCreateAnimation() is replaced by R.anim.none.
        dismissing = true;
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // skip the enter animation once after the view has been destroyed
        boolean dismiss = enter && dismissing;
        // The flag is cleared on every call, so only the first animation request after onDestroyView() is
        // affected, and only if it is an enter.
        dismissing = false;

        return dismiss ? AnimationUtils.loadAnimation(getActivity(), R.anim.none) :
                super.onCreateAnimation(transit, enter, nextAnim);
    }
}
