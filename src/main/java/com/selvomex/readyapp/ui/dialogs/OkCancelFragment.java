/*
 * Shows a confirm/cancel button bar and reports the two button taps back to the host activity. The
 * bar's text and visibility come from an OkCancelViewModel scoped to that activity. The host must
 * implement OkCancelListener. onAttach captures it, the click handlers set up in onCreateView call
 * it, and onDetach clears it, so the listener is only set between attach and detach.
 */
package com.selvomex.readyapp.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.databinding.ButtonBarBaseBinding;
import com.selvomex.readyapp.ui.dialogs.viewmodel.OkCancelViewModel;

public class OkCancelFragment extends Fragment {

    private OkCancelFragment.OkCancelListener listener;

    public static OkCancelFragment newInstance() {
        return new OkCancelFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Scoping the view model to the activity means this fragment binds the same instance the
        // activity filled through setDialogContent or setDialogMessage.
        OkCancelViewModel viewModel = new ViewModelProvider(getActivity()).get(OkCancelViewModel.class);

        ButtonBarBaseBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_ok_cancel, container, false);
        binding.setLifecycleOwner(this);
        binding.setViewModel(viewModel);
        binding.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOkClicked();
            }
        });
        binding.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClicked();
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is rejected with a RuntimeException at attach time.
        if (context instanceof OkCancelFragment.OkCancelListener) {
            listener = (OkCancelFragment.OkCancelListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OkCancelListener");
        }
    }

    public interface OkCancelListener {
        void onOkClicked();
        void onCancelClicked();
    }
}
