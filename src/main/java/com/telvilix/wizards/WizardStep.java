package com.telvilix.wizards;

import android.content.Context;

/**
 * One page of a Wizard, usually a dialog. The wizard sets the listener and the first/last flags
 * when the step is added; the step writes its choice into Wizard.getJsonData().
 */
public abstract class WizardStep {
    protected final Context mContext;
    protected WizardStepListener mListener;
    protected boolean mIsFirstStep;
    protected boolean mIsLastStep;
    private Wizard mWizard;

    public WizardStep(final Context pContext) {
        this.mContext = pContext;
    }

    public abstract void destroyStep();

    public abstract void showStep();

    public Wizard getWizard() {
        return this.mWizard;
    }

    public void setWizard(final Wizard pWizard) {
        this.mWizard = pWizard;
    }

    public void setWizardStepListener(final WizardStepListener pListener) {
        this.mListener = pListener;
    }

    public void setFirstStep(final boolean pIsFirstStep) {
        this.mIsFirstStep = pIsFirstStep;
    }

    public void setLastStep(final boolean pIsLastStep) {
        this.mIsLastStep = pIsLastStep;
    }

    /**
     * Writes the step's current choice into the shared wizard JSON. Steps that write directly from
     * their listeners keep this empty.
     */
    protected void updateJsonData() {
    }
}
