/*
 * Turns step-based progress into one overall percentage and pushes it to a CommandListener with a
 * fixed maximum of 100. start sets the step count, nextStep advances, and setStepProgress fills
 * the current step. Each step is worth 1/total of the whole, so start must come before any report.
 */
package com.selvomex.readyapp.order.status;

import com.selvomex.readyapp.c2.CommandListener;

public class ProgressTracker {
    private int stepPercent = 0;
    private CommandListener reporter = null;
    private int total = 0;
    private boolean indeterminate = false;

    private int currentStep = 0;
    private int titleResId;
    private int msgResId;

    public ProgressTracker(CommandListener reporter) {
        this.reporter = reporter;
    }

    private int firstStepPercent(){
        return percentOf(1, total);
    }

    /**
     * The result is truncated to an integer, so percentOf(1, 3) is 33.
     */
    private int percentOf(int portion, int total){
        return (int)(((double)portion / total) * 100);
    }

    private int completedStepsPercent(){
        if(currentStep <= 1){
            return 0;
        } else {
            return percentOf(currentStep - 1, total);
        }
    }

    /**
     * Scales the current step's own percentage to its share of the whole. For example, with total
     * 4, step 3 and stepPercent 50, completed steps give 50 and the step's share is 25 * 50 / 100
     * = 12, so totalPercent reports 62.
     */
    private int stepFractionPercent(){
        return (int) ((double)(firstStepPercent()) / 100 * stepPercent);
    }

    private int totalPercent(){
        // Step progress outside 1 to 100 contributes nothing, so only finished steps count.
        if(stepPercent > 0 && stepPercent <= 100){
            return completedStepsPercent() + stepFractionPercent();
        } else {
            return completedStepsPercent();
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        reporter.onProgress(indeterminate, totalPercent(), 100, titleResId, msgResId);
    }

    /**
     * Takes effect with the next report, since no report is sent here.
     */
    public void setTitleResId(int titleResId){
        this.titleResId = titleResId;
    }

    public void refresh() {
        reporter.onProgress(indeterminate, totalPercent(), 100, titleResId, msgResId);
    }

    /**
     * Sends no report itself; the first report comes from the next call that invokes onProgress.
     */
    public void start(int totalSteps){
        this.total = totalSteps;
        currentStep = 1;
    }

    public void nextStep(){
        // Steps never pass total, so extra nextStep calls keep reporting the same completed share.
        if (currentStep < total){
            currentStep++;
        }
        stepPercent = 0;

        reporter.onProgress(indeterminate, totalPercent(), 100, titleResId, msgResId);
    }

    /**
     * Is percent of step. Not total!
     */
    public void setStepProgress(int value, int max){
        stepPercent = percentOf(value, max);
        reporter.onProgress(indeterminate, totalPercent(), 100, titleResId, msgResId);
    }

    /**
     * The message is kept and sent with every later report, not only this one.
     */
    public void setStepProgressWithMessage(int value, int max, int msgResId){
        this.msgResId = msgResId;
        setStepProgress(value, max);
    }
}
