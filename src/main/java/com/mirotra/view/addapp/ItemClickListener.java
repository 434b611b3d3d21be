/*
 * Forwards a click on an app row to its AppViewHolder, which opens a rule dialog for the row's
 * current position.
 */
package com.mirotra.view.addapp;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {

    ItemClickListener(final AppListAdapter.AppViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(final View view) {
        holder.onClick(view);
    }

    private final AppListAdapter.AppViewHolder holder;
}
