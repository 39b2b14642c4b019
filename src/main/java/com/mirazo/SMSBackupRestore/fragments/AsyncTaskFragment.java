/*
 * Runs one piece of background work per fragment instance on a shared thread pool and brings the
 * outcome back to the main thread through a Handler. The result, its failed flag and the finished
 * and delivered flags are written only from tasks posted to the main thread, where onAttach and
 * deliverResult also read them. The result waits in mResult until a callback is present, and
 * mResultDelivered lets it be delivered at most once. Retaining the instance keeps this state when
 * the activity is recreated.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Retained, headless fragment that runs doInBackground once on a background thread. It starts
 * after the fragment is created and reports to its parent fragment, or else to its activity, when
 * that implements IAsyncTaskCallBacks. Callbacks run on the UI thread with the fragment's tag.
 * A result that arrives while no callback is attached, such as during a configuration change, is
 * delivered once one attaches again.
 */
public abstract class AsyncTaskFragment<Params, Progress, Result> extends Fragment {

    public interface IAsyncTaskCallBacks {
        void onAsyncTaskPreExecute(String tag);

        void onAsyncTaskProgressUpdate(String tag, Integer... values);

        void onAsyncTaskPostExecute(String tag, Object result);

        /**
         * Called instead of onAsyncTaskPostExecute when doInBackground ended with an exception.
         */
        void onAsyncTaskCancelled(String tag, Object result);
    }

    /**
     * Shared by all task fragments; a cached pool starts a new thread when none is idle, so tasks
     * never queue behind one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IAsyncTaskCallBacks mCallbacks;
    /**
     * Set before the first post, so a second onCreate on the same instance does not start the work
     * again.
     */
    private boolean mStarted;
    private boolean mFinished;
    private boolean mResultDelivered;
    private boolean mFailed;
    private Object mResult;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof IAsyncTaskCallBacks) {
            mCallbacks = (IAsyncTaskCallBacks) parentFragment;
        } else if (context instanceof IAsyncTaskCallBacks) {
            mCallbacks = (IAsyncTaskCallBacks) context;
        }

        // A task that finished while nothing was attached has its result waiting; posting it makes
        // delivery run after onAttach returns, not during it.
        if (mFinished && !mResultDelivered) {
            mHandler.post(this::deliverResult);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Posted so that a subclass's own onCreate, which runs after this one, has finished before
        // the work starts.
        if (!mStarted) {
            mStarted = true;
            mHandler.post(this::execute);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so nothing reaches a host that is going away; the result stays in mResult for
        // the next attach.
        mCallbacks = null;
        super.onDetach();
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * May be called from doInBackground; the value reaches the callbacks on the UI thread.
     */
    protected void reportProgress(int value) {
        postProgress(value);
    }

    protected void reportProgress(int value, int max) {
        postProgress(value, max);
    }

    private void execute() {
        if (mCallbacks != null) {
            mCallbacks.onAsyncTaskPreExecute(getTag());
        }

        EXECUTOR.execute(() -> {
            Object result = null;
            boolean failed = false;
            try {
                // Called with no arguments, so subclasses receive an empty params array.
                result = doInBackground();
            } catch (Exception e) {
                LogHelper.logError(getContext(), "Task " + getTag() + " failed", e);
                failed = true;
            }

            final Object finalResult = result;
            final boolean finalFailed = failed;
            // Stored on the main thread, where onAttach and deliverResult read these same fields.
            mHandler.post(() -> {
                mResult = finalResult;
                mFailed = finalFailed;
                mFinished = true;
                deliverResult();
            });
        });
    }

    /**
     * Progress is dropped, not queued, when no callback is attached at the moment the posted task
     * runs.
     */
    private void postProgress(Integer... values) {
        mHandler.post(() -> {
            if (mCallbacks != null) {
                mCallbacks.onAsyncTaskProgressUpdate(getTag(), values);
            }
        });
    }

    private void deliverResult() {
        // Returns without setting mResultDelivered, so a result that finds no callback is tried
        // again from onAttach.
        if (mCallbacks == null || mResultDelivered) {
            return;
        }

        mResultDelivered = true;
        if (mFailed) {
            // mResult is null here, since a failed run never gets a result assigned.
            mCallbacks.onAsyncTaskCancelled(getTag(), mResult);
        } else {
            mCallbacks.onAsyncTaskPostExecute(getTag(), mResult);
        }
    }
}
