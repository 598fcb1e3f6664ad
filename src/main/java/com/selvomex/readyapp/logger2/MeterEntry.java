package com.selvomex.readyapp.logger2;

import com.selvomex.readyapp.db.model.LoggerType;
import kmp.message.SignalWarningFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures available and selected registers for a meter model
 */
public class MeterEntry {

    public final LoggerType model;
    public int position;
    public List<SignalWarningFragment> candidates;
    public List<SignalWarningFragment> selected;

    public MeterEntry(LoggerType model) {
        this.model = model;
    }

    /**
     * Gets registers that are common for both selected and candidate values.
     *
     * @return registers
     */
    public List<SignalWarningFragment> getRegisters() {
        // Returns a new list of candidates, in candidate order, kept only if also selected; empty
        // when either list is null.
        List<SignalWarningFragment> select = new ArrayList<SignalWarningFragment>();

        if (candidates != null) {
            select = new ArrayList<SignalWarningFragment>(candidates);
        }
        if (selected != null) {
            // Duplicate candidates stay, as retainAll only tests membership.
            select.retainAll(selected);
        }
        else {
            select.clear();
        }

        return select;
    }
}
