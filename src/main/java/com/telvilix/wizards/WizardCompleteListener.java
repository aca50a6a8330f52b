/*
 * Receives a wizard's cancellation, or its completion with the collected JSON.
 */
package com.telvilix.wizards;

import org.json.JSONObject;

public interface WizardCompleteListener {
    void wizardCanceled();

    void wizardComplete(final JSONObject pJsonData);
}
