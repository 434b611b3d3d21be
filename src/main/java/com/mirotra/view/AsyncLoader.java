package com.mirotra.view;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * <p>
 * An <code>AsyncTask</code> that keeps only a <b>weak</b> reference to its adapter.
 * </p>
 *
 * <p>
 * If the adapter has been disposed of before the task runs or completes, this is detected
 * and the loading or the delivery of the result is skipped.
 * </p>
 *
 * @param <Res>         The type of the result
 * @param <ViewHolder>  The type of the view holder
 * @param <Adapter>     The type of the <b>Recycler View Adapter</b> of the list view the data is loading to
 */
public abstract class AsyncLoader<Res, ViewHolder extends RecyclerView.ViewHolder,
                                       Adapter extends RecyclerView.Adapter<ViewHolder>>
        extends AsyncTask<Void, Void, Res> {
    /**
     * Weak reference to <code>Adapter</code>
     */
    private final WeakReference<Adapter> adapterRef;

    /**
     * Constructs an {@code AsyncLoader} holding a weak reference to the adapter.
     *
     * @param adapter    A reference to the parent adapter
     */
    protected AsyncLoader(final Adapter adapter) {
        super();
        // Only a weak reference is kept, so a pending task does not keep the adapter alive.
        adapterRef = new WeakReference<Adapter>(adapter);
    }

    /**
     * Check if the adapter has been disposed of, and if it hasn't proceed loading the data.
     *
     * Invoked on the background thread.
     *
     * @param params Empty parameters
     *
     * @return   If the adapter hasn't been disposed of, the final data
     */
    @Override
    protected Res doInBackground(final Void... params) {
        final Adapter adapter = adapterRef.get();

        if (adapter == null) {
            // A cleared weak reference never becomes non-null again, so onPostExecute will also
            // skip delivering this null result.
            return null;
        }

        return loadData(adapter);
    }

    /**
     * Loads the data on the worker thread.
     *
     * @param adapter    The parent adapter
     *
     * @return     The final data
     */
    protected abstract Res loadData(final Adapter adapter);

    /**
     * Assigns the final data to the adapter
     * if it's still alive and terminates the loading operation
     *
     * Invoked on the UI thread.
     *
     * @param result   The returned data
     */
    @Override
    protected void onPostExecute(final Res result) {
        // The adapter may have been disposed of by now
        final Adapter adapter = adapterRef.get();

        // Checked again because the adapter can be collected between the background step and this
        // callback.
        if (adapter == null) {
            return;
        }
        // Runs on the UI thread, so implementations may update the adapter and notify it.
        onDataLoaded(adapter, result);
    }

    /**
     * Assigns the loaded data to the adapter.
     *
     * @param adapter    The parent adapter
     * @param result     The final data
     */
    protected abstract void onDataLoaded(final Adapter adapter, final Res result);

}
