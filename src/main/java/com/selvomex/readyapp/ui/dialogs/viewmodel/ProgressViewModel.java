/*
 * Holds progress dialog state. showProgress resets it to an indeterminate display at progress 0
 * and shows the subtitle only when one is given.
 */
package com.selvomex.readyapp.ui.dialogs.viewmodel;

import android.view.View;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

public class ProgressViewModel extends ViewModel {

    public MutableLiveData<String> title = new MutableLiveData<>();
    public MutableLiveData<String> message = new MutableLiveData<>();
    public MutableLiveData<Boolean> indeterminate = new MutableLiveData<>();
    public MutableLiveData<Integer> progress = new MutableLiveData<>();
    public String subtitle;
    public int subtitleVisibility = View.GONE;

    /**
     * Uses setValue on the LiveData fields, so it must be called on the main thread. A null
     * subtitle sets subtitleVisibility to GONE.
     */
    public void showProgress(String title, String message, String subtitle) {
        this.title.setValue(title);
        this.indeterminate.setValue(true);
        this.progress.setValue(0);
        this.message.setValue(message);
        this.subtitle = subtitle;
        this.subtitleVisibility = subtitle != null ? View.VISIBLE : View.GONE;
    }
}
