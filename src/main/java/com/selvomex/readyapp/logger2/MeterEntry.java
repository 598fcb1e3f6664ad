package com.selvomex.readyapp.logger2;

import com.selvomex.readyapp.db.model.LoggerType;
import kmp.message.RegisterId;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures available and selected registers for a meter model
 */
public class MeterEntry {

    public final LoggerType model;
    public int position;
    public List<RegisterId> candidates;
    public List<RegisterId> selected;

    public MeterEntry(LoggerType model) {
        this.model = model;
    }

    /**
     * Gets registers that are common for both selected and candidate values.
     *
     * @return registers
     */
    public List<RegisterId> getRegisters() {
        // Returns a new list of candidates, in candidate order, kept only if also selected; empty
        // when either list is null.
        List<RegisterId> select = new ArrayList<RegisterId>();

        if (candidates != null) {
            select = new ArrayList<RegisterId>(candidates);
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
