package com.selvomex.readyapp.ui;

/**
 * The group picker with a button under it (NextButtonFragment): a click hands the meters of the
 * selected groups to the host, which implements one of the listeners below.
 */
public class SelectGroupFragment extends NextButtonFragment {

    public interface SelectGroupListener extends NextButtonFragment.ButtonListener {
    }

    public interface DataConfigurationSelectGroupListener extends SelectGroupListener {
    }

    public static SelectGroupFragment newInstance(int icon, String text) {
        SelectGroupFragment fragment = new SelectGroupFragment();
        fragment.setArguments(NextButtonFragment.newInstance(icon, text).getArguments());
        return fragment;
    }
}
