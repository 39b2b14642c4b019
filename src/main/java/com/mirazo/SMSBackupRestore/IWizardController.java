/*
 * Combines a key-value store that every step can read and write with calls that enable the next
 * action, move between steps, or close the wizard.
 */
package com.mirazo.SMSBackupRestore;

/**
 * The activity that hosts the steps of a wizard. Steps share their data through it and move the
 * wizard on or back.
 */
public interface IWizardController {
    Object getWizardData(String key);

    void setWizardData(String key, Object value);

    void setNextState(boolean enabled);

    void showNextStep();

    void showPreviousStep();

    void cancelWizard();

    void finishWizard();
}
