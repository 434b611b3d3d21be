/*
 * Forwards a row click to HistoryAdapter.onItemClick with the holder it was made for;
 * onBindViewHolder installs a new one on each bind.
 */
package com.mirotra.view.pages.history;

import android.view.View;

public final class HistoryItemClickListener implements View.OnClickListener {
   public final HistoryAdapter adapter;
   public final HistoryAdapter.ItemViewHolder holder;

   public HistoryItemClickListener(HistoryAdapter adapter, HistoryAdapter.ItemViewHolder holder) {
      this.adapter = adapter;
      this.holder = holder;
   }

   @Override
   public final void onClick(View view) {
      this.adapter.onItemClick(this.holder, view);
   }
}
