/*
 * Inflates the progress layout and binds it to the ProgressViewModel shared at activity scope.
 * Progress set through that view model's showProgress appears here, and this fragment holds no
 * state of its own.
 */
package com.selvomex.readyapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.databinding.ProgressFragmentBinding;
import com.selvomex.readyapp.ui.dialogs.viewmodel.ProgressViewModel;

public class ProgressFragment extends Fragment {

    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ProgressViewModel viewModel = new ViewModelProvider(getActivity()).get(ProgressViewModel.class);
        ProgressFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_progress, container, false);

        // Giving the binding this lifecycle owner lets the layout follow the view model's LiveData
        // fields while this fragment is active.
        binding.setLifecycleOwner(this);
        binding.setViewModel(viewModel);

        return binding.getRoot();
    }
}
