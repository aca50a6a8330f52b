package com.telvilix.wizards;

/**
 * What a step calls when one of its buttons is pressed. Wizard is the listener of every step it
 * holds.
 */
public interface WizardStepListener {
    void cancelWizard();

    void showNextWizardStep();

    void showPreviousWizardStep();

    void wizardComplete();
}
