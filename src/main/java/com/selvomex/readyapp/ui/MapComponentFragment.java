/*
 * Fragment that inflates the map component layout and keeps its mapView child for callers to
 * reach.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;

public class MapComponentFragment extends Fragment {

    private View rootView;

    /**
     * Returns the mapView child rather than the inflated root, and stays null until onCreateView
     * has run.
     */
    public View getRootView() {
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_component, container, false);

        rootView = view.findViewById(R.id.mapView);

        return view;
    }


}
