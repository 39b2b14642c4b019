/*
 * Each hook is a veto, checked before the wizard moves forward or back.
 */
package com.mirazo.SMSBackupRestore;

/**
 * One step of a wizard. The step is asked before the wizard leaves it, and returning false keeps
 * the wizard on this step.
 */
public interface IWizardStep {
    boolean onBeforeNextStep();

    boolean onBeforePreviousStep();
}
