/*
 * A version of the prompt-row spinner adapter whose drop-down shows the prompt text in its own
 * layout in place of the parent's empty placeholder view, and which makes every row, including the
 * prompt, selectable.
 */
package com.selvomex.readyapp.utils.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvomex.readyapp.R;

import java.util.List;

public class NothingSelectedDropdownSpinnerAdapter extends NothingSelectedSpinnerAdapter {
	public NothingSelectedDropdownSpinnerAdapter(int spinnerPrompt, List<SpinnerItem> adapter, Context context) {
		super(spinnerPrompt, adapter, context);
	}

    @Override
	protected View createPlaceholderView(ViewGroup parent) {
    	View view = inflater.inflate(R.layout.spinner_dropdown_nothing_selected, parent, false);
    	TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // If the layout lacks text1, the row shows without prompt text instead of crashing.
        if (textView != null)
        	textView.setText(promptResId);
    	return view;
	}

	/**
	 * This overrides the parent's rule that disables position 0, so the prompt row can also be
	 * picked from the drop-down.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
}
