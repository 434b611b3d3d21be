/*
 * Passes a row's popup menu choice and position to ItemViewHolder.onMenuItemSelected and returns
 * its result; each bind creates a new one.
 */
package com.mirotra.view.pages.history;

import android.view.MenuItem;

import com.mirotra.view.rules.MenuViewHolder;

public final class HistoryMenuForwarder implements MenuViewHolder.MenuCallback {
   public final HistoryAdapter.ItemViewHolder holder;

   public HistoryMenuForwarder(HistoryAdapter.ItemViewHolder holder) {
      this.holder = holder;
   }

   @Override
   public final boolean onMenuItem(MenuItem item, int position) {
      return this.holder.onMenuItemSelected(item, position);
   }
}
