/*
 * Shows the welcome layout as a frameless dialog whose OK button only dismisses it.
 */
package com.selvomex.readyapp.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;

public class WelcomeDialogFragment extends DialogFragment
{
	Button okButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_welcome, container, false);

		TextView availableOrdersView = v.findViewById(R.id.txt_dialog);

		okButton = v.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// Unlike the other dialogs here, setCancelable is never called, so the back key can also
		// close this one.
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set in onCreate, before the dialog is created, so the frameless theme takes effect.
		setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
	}
}
