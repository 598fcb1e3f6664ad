package com.selvomex.readyapp.ui.dialogs.viewmodel;

import android.view.View;

import androidx.lifecycle.a0;
import androidx.lifecycle.t;

public class ProgressViewModel extends a0 {

    public t<String> title = new t<>();
    public t<String> message = new t<>();
    public t<Boolean> indeterminate = new t<>();
    public t<Integer> progress = new t<>();
    public String subtitle;
    public int subtitleVisibility = View.GONE;

    /**
     * Each call starts over as indeterminate at progress 0. The subtitle is shown only when it is
     * not null.
     */
    public void showProgress(String title, String message, String subtitle) {
        this.title.b(title);
        this.indeterminate.b(true);
        this.progress.b(0);
        this.message.b(message);
        this.subtitle = subtitle;
        this.subtitleVisibility = subtitle != null ? View.VISIBLE : View.GONE;
    }
}
