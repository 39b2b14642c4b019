package com.mirazo.SMSBackupRestore.activities;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.IWizardController;
import com.mirazo.SMSBackupRestore.IWizardStep;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base for step-by-step screens. Steps are numbered from 1 to getTotalStepsCount(). Each shown
 * step is a fragment tagged "step N" and added to the back stack, so the back stack depth follows
 * the current step.
 */
public abstract class WizardActivityBase extends ProtectedActivity implements IWizardController {

    private static final int CURRENT_STEP_DEFAULT_VALUE = 1;
    private static final String CURRENT_STEP_BUNDLE_NAME = "current_step";
    private int mCurrentStepCount = CURRENT_STEP_DEFAULT_VALUE;
    private HashMap<String, Object> mWizardData = new HashMap<>();
    private TextView mNextActionTextView;
    private TextView mPreviousActionTextView;
    private FragmentManager mFragmentManager;
    // Display of the dots.
    private Drawable mInactiveDot;
    private Drawable mActiveDot;
    private List<ImageView> mDots;
    private SparseArray<Fragment> mStepFragments = new SparseArray<>();
    private boolean mAllowPreviousButton = true;

    /**
     * This method is meant to be used by child fragments/wizard steps to get the
     * data collected from the user.
     *
     * @param key - Key to use to get the fragment data.
     * @return - The object that corresponds to the key passed.
     */
    @Override
    public Object getWizardData(String key) {

        // Return requested value.
        return mWizardData.get(key);
    }

    /**
     * Registers back callback
     */
    private void registerBackCallback() {

        // Enabled while the back stack holds at least one entry, so back moves to the previous
        // step. With an empty stack, back falls through to the default handling.
        final OnBackPressedCallback callback =
                new OnBackPressedCallback(mFragmentManager.getBackStackEntryCount() > 0) {
                    @Override
                    public void handleOnBackPressed() {
                        // Previous step.
                        showPreviousStep();
                    }
                };

        getOnBackPressedDispatcher().addCallback(this, callback);

        mFragmentManager.addOnBackStackChangedListener(
                () -> callback.setEnabled(mFragmentManager.getBackStackEntryCount() > 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // If the "Previous" option is enabled, then cancel the wizard.
                if (mAllowPreviousButton) {
                    // Cancel wizard.
                    cancelWizard();
                } else {
                    // Otherwise behave like the back button.
                    getOnBackPressedDispatcher().onBackPressed();
                }
                // When the previous button is disallowed, home goes through the back dispatcher.
                // While the back stack is not empty, that reaches showPreviousStep through the
                // registered callback.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the "state" of the "Next" button.
     *
     * @param enabled - true will enable the button text, false will disable the button text.
     */
    @Override
    public void setNextState(boolean enabled) {

        // Change the state of the button.
        mNextActionTextView.setEnabled(enabled);

        // Based on whether we are enabling or disabling, change the style
        // for displaying the text.
        mNextActionTextView.setTextAppearance(enabled ? R.style.WizardAction :
                R.style.WizardAction_Disabled);
    }

    @Override
    public void setWizardData(String key, Object value) {

        // Determine if passed data value is null.
        if (value == null) {

            // Remove specified key.
            mWizardData.remove(key);
        } else {

            // Add the data into the map.
            mWizardData.put(key, value);
        }
    }

    @Override
    public void showNextStep() {

        // Determine whether the next step is allowed to be shown.
        final Fragment currentFragment = getFragmentForStep(mCurrentStepCount);

        // The current step can veto the move. In that case the counter and the display stay
        // unchanged.
        if (currentFragment instanceof IWizardStep && !((IWizardStep) currentFragment).onBeforeNextStep()) {
            // Prevent next step from being shown and stop operation.
            LogHelper.logDebug("Step at step " + mCurrentStepCount + " blocked navigation to next step");
            return;
        }

        // Determine if this is the last step.
        int stepCount = getTotalStepsCount();
        // At the last step the counter is not incremented. With 3 steps, Next on step 3 calls
        // finishWizard and the counter stays 3.
        if (mCurrentStepCount >= stepCount) {
            // Last step reached. Finish the wizard.
            finishWizard();
        } else {
            // Increment the step and show the next one.
            mCurrentStepCount++;

            // Show next fragment.
            showStep(mCurrentStepCount);
        }
    }

    @Override
    public void showPreviousStep() {

        // Determine whether the previous step is allowed to be shown.
        Fragment currentFragment = getFragmentForStep(mCurrentStepCount);

        if (currentFragment instanceof IWizardStep && !((IWizardStep) currentFragment).onBeforePreviousStep()) {
            // Prevent previous step from being shown and stop operation.
            LogHelper.logDebug("Step at step " + mCurrentStepCount + " blocked navigation to previous step");
            return;
        }

        // At step 1 there is nothing of ours left to pop, so going back cancels the wizard.
        if (mCurrentStepCount <= 1) {
            // User has tried to go back too far. End the wizard.
            cancelWizard();
        } else {
            // Decrement step count.
            mCurrentStepCount--;

            // Pop the backstack back to the previous screen.
            mFragmentManager.popBackStack();

            // Update the display to account for the fact that we went back to the previous step.
            updateStepDisplay();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Cache the FragmentManager.
        mFragmentManager = getSupportFragmentManager();

        // Set content view.
        setContentView(R.layout.wizard_activity);
        // Must run after mFragmentManager is assigned, because the callback reads it.
        registerBackCallback();

        // Determine if we draw the "Previous" button.
        mAllowPreviousButton = allowPreviousButton();

        // Get references to the text views for the "next" and "previous" actions.
        mNextActionTextView = findViewById(R.id.wizard_action_next_textView);

        // Build the onclick functions for the actions.
        mNextActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextStep();
            }
        });

        mPreviousActionTextView = findViewById(R.id.wizard_action_previous_textView);

        mPreviousActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousStep();
            }
        });

        // Do not allow the previous option the first step, even if enabled in a child of this class.
        mPreviousActionTextView.setVisibility(View.GONE);

        // Initialize the dots.
        addDots();

        // When a rotation occurs and the UI is rebuilt, show the same fragment as before rotation.
        if (savedInstanceState != null) {

            // See if there are fragments we may want to reuse.
            int stepCount = getTotalStepsCount();
            for (int stepNumber = 1; stepNumber <= stepCount; stepNumber++) {

                // Get the Fragment.
                Fragment stepFragment = mFragmentManager.findFragmentByTag("step " + stepNumber);

                if (stepFragment != null) {

                    // Store the Fragment for later use.
                    mStepFragments.put(stepNumber, stepFragment);
                }
            }

            // Now that we have a list of fragments, grab the last step that we were showing.
            mCurrentStepCount = savedInstanceState.getInt(CURRENT_STEP_BUNDLE_NAME,
                    CURRENT_STEP_DEFAULT_VALUE);

            // Update the display.
            updateStepDisplay();

        } else {

            // Add the starting fragment.
            showStep(mCurrentStepCount);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track the current step so that it can be restored.
        outState.putInt(CURRENT_STEP_BUNDLE_NAME, mCurrentStepCount);
    }

    /**
     * Adds the "dots" to display where we are in the workflow.
     */
    private void addDots() {

        int count = getTotalStepsCount();

        // Get reference to the steps layout.
        final LinearLayout dotsLayout = findViewById(R.id.wizard_steps_dots_layout);

        // Determine if we should hide the "dots".
        if (count <= 1) {
            // Hide the dots layout.
            dotsLayout.setVisibility(View.INVISIBLE);
        } else {

            // Cache these values.
            final Resources resources = getResources();
            final Resources.Theme newTheme = getTheme();
            mInactiveDot = resources.getDrawable(R.drawable.wizard_dot_inactive, newTheme);

            // Set proper active dot.
            if (getThemeId() == R.style.BackupRestoreAppThemeDark) {
                mActiveDot = resources.getDrawable(R.drawable.wizard_dot_active_dark,
                        newTheme);
            } else {
                mActiveDot = resources.getDrawable(R.drawable.wizard_dot_active_light,
                        newTheme);
            }

            // Configure dots.
            final int dimension = resources.getDimensionPixelSize(R.dimen.wizard_dot_size);
            final int margin = resources.getDimensionPixelSize(R.dimen.wizard_dot_margin);
            final LinearLayout.LayoutParams layoutParams = // Use the LinearLayout here since we "know" it's an LL.
                new LinearLayout.LayoutParams(dimension, dimension);
            layoutParams.setMargins(margin, margin, margin, margin);

            // Build and add dots.
            mDots = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                final ImageView image = new ImageView(this);
                image.setImageDrawable(mInactiveDot);

                // Add the dot.
                dotsLayout.addView(image, layoutParams);

                // Track the dot.
                mDots.add(image);
            }
        }
    }

    /**
     * The steps ask for permissions through this activity, so their results are passed on to the
     * current step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @Nonnull String[] permissions, @Nonnull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getFragmentForStep(mCurrentStepCount).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the cached fragment for a step. getFragment is called only the first time a step is
     * requested in this activity instance.
     */
    private Fragment getFragmentForStep(int stepNumber) {
        Fragment fragment = mStepFragments.get(stepNumber);

        if (fragment == null) {
            fragment = getFragment(stepNumber);
            mStepFragments.put(stepNumber, fragment);
        }

        return fragment;
    }

    private void showStep(int stepNumber) {

        if (stillExists()) {
            // Update the workflow. At this point, we have a fragment that we can display.
            replaceFragmentSafely(getFragmentForStep(stepNumber), R.id.wizard_content_layout,
                    "step " + stepNumber, true);
            updateStepDisplay();
        }
    }

    /**
     * Updates the text of the "previous" and "next" actions as well as the "dots".
     */
    private void updateStepDisplay() {

        int count = getTotalStepsCount();
        // Determine if this is the last step. Update the "Next" button appropriately.
        if (mCurrentStepCount < count) {
            mNextActionTextView.setText(R.string.next);
        } else {
            mNextActionTextView.setText(getFinishButtonText());
        }

        // Hide the previous button on the first step; otherwise show it if allowed.
        if (mCurrentStepCount <= 1) {
            mPreviousActionTextView.setVisibility(View.INVISIBLE);
        } else if (mAllowPreviousButton) {
            mPreviousActionTextView.setVisibility(View.VISIBLE);
        }

        // Update the dots. Only update if we even have more than 1 step to display.
        if (count > 1) {
            // Dots are 0-based and steps are 1-based. On step 2 of 3, index 1 is active and
            // indexes 0 and 2 are inactive.
            int activeDot = mCurrentStepCount - 1;
            for (int index = 0, max = mDots.size(); index < max; index++) {

                // Cache the ImageView.
                ImageView image = mDots.get(index);
                // Determine if we should use the active dot.
                if (index == activeDot) {
                    image.setImageDrawable(mActiveDot);
                } else {
                    image.setImageDrawable(mInactiveDot);
                }
            }
        }
    }

    /**
     * Whether to allow the previous button.
     *
     * @return -- true if the previous button is allowed, otherwise false.
     */
    protected boolean allowPreviousButton() {
        return true;
    }

    @Override
    public abstract void cancelWizard();

    @StringRes
    protected abstract int getFinishButtonText();

    @Nonnull
    protected abstract Fragment getFragment(int stepNumber);

    /**
     * Finalizes the wizard. This is done once the user clicks next on the last step.
     */
    @Override
    public abstract void finishWizard();

    /**
     * Also read in onCreate, so it must already return the final count when the activity is
     * created.
     */
    protected abstract int getTotalStepsCount();
}
