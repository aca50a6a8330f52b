/*
 * Runs an ordered list of steps as a wizard, moving a current index through them and reporting the
 * end to one listener. Adding a step registers this wizard as its listener and owner, and each add
 * or remove recomputes which step is first and last. A single static JSON object holds the answers
 * of the running wizard; setJsonData replaces it, destroy clears it, and completion hands it to
 * the listener.
 */
package com.telvilix.wizards;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Wizard implements WizardStepListener {
    /**
     * Static, so every Wizard instance shares one object, and a new wizard's setJsonData replaces
     * another's data.
     */
    private static JSONObject sJsonData;
    private final ArrayList<WizardStep> mSteps;
    private WizardCompleteListener mListener;
    /**
     * -1 means no step shown yet, so the first showNextWizardStep lands on index 0.
     */
    private int mCurrentStepIndex;

    public Wizard() {
        this.mSteps = new ArrayList<WizardStep>();
        this.mCurrentStepIndex = -1;
    }

    public static JSONObject getJsonData() {
        return sJsonData;
    }

    public static void setJsonData(final JSONObject pJsonData) {
        sJsonData = pJsonData;
    }

    public void addWizardStep(final WizardStep pStep) {
        // Duplicates are found with equals, so a step already in the list is not registered twice.
        if (pStep == null || this.mSteps.contains(pStep)) {
            return;
        }
        pStep.setWizardStepListener(this);
        pStep.setWizard(this);
        this.mSteps.add(pStep);
        this.setFirstAndLast();
    }

    public void addWizardStep(final int pIndex, final WizardStep pStep) {
        if (pStep == null || this.mSteps.contains(pStep)) {
            return;
        }
        pStep.setWizardStepListener(this);
        pStep.setWizard(this);
        this.mSteps.add(pIndex, pStep);
        this.setFirstAndLast();
    }

    public void cancelWizard() {
        this.mCurrentStepIndex = -1;
        this.destroy();
        if (this.mListener != null) {
            this.mListener.wizardCanceled();
        }
    }

    public void clearWizardSteps() {
        this.mSteps.clear();
    }

    public void destroy() {
        Iterator<WizardStep> iterator = mSteps.iterator();
        while (iterator.hasNext()) {
            iterator.next().destroyStep();
        }
        sJsonData = null;
    }

    public int getCurrentWizardStepIndex() {
        return this.mCurrentStepIndex;
    }

    public int getWizardStepCount() {
        return this.mSteps.size();
    }

    public int getWizardStepIndex(final WizardStep pStep) {
        return this.mSteps.indexOf(pStep);
    }

    public boolean hasWizardSteps() {
        return this.mSteps.size() > 0;
    }

    public void removeWizardStep(final WizardStep pStep) {
        if (pStep == null) {
            return;
        }
        this.mSteps.remove(pStep);
        this.setFirstAndLast();
    }

    public void removeWizardStep(final int pIndex) {
        this.mSteps.remove(pIndex);
        this.setFirstAndLast();
    }

    /**
     * Example: with three steps, index 0 is flagged first only and index 2 last only; a single
     * step is both.
     */
    private void setFirstAndLast() {
        synchronized (this.mSteps) {
            final int lLastIndex = this.mSteps.size() - 1;
            for (int i = 0; i <= lLastIndex; i++) {
                final WizardStep lStep = this.mSteps.get(i);
                lStep.setFirstStep(i == 0);
                lStep.setLastStep(i == lLastIndex);
            }
        }
    }

    public void setWizardCompleteListener(final WizardCompleteListener pListener) {
        this.mListener = pListener;
    }

    /**
     * Callers must stay in range, since List.get throws IndexOutOfBoundsException past either end;
     * the steps offer Previous only when not first and Next only when not last.
     */
    public void showNextWizardStep() {
        this.mCurrentStepIndex++;
        this.mSteps.get(this.mCurrentStepIndex).showStep();
    }

    public void showPreviousWizardStep() {
        this.mCurrentStepIndex--;
        this.mSteps.get(this.mCurrentStepIndex).showStep();
    }

    public void showWizardStep(final int pIndex) {
        this.mCurrentStepIndex = pIndex;
        this.mSteps.get(this.mCurrentStepIndex).showStep();
    }

    public void wizardComplete() {
        if (this.mListener != null) {
            // The data goes out before cancelWizard because destroy nulls it; the listener then
            // also receives wizardCanceled.
            this.mListener.wizardComplete(sJsonData);
        }
        this.cancelWizard();
    }
}
