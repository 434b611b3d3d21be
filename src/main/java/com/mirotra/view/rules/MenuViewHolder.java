/*
 * Attaches a popup menu to one view in a list row and reports the chosen item and the row's
 * position to a MenuCallback. Clicking does nothing until a subclass calls setupMenu.
 */
package com.mirotra.view.rules;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row with a menu view that opens a popup menu; the chosen item and the row's adapter position
 * go to a MenuCallback.
 */
public class MenuViewHolder extends RecyclerView.ViewHolder {
    private final View menuView;

    public interface MenuCallback {
        boolean onMenuItem(MenuItem item, int position);
    }

    public MenuViewHolder(View view, int menuViewId) {
        super(view);
        menuView = view.findViewById(menuViewId);
    }

    protected void setupMenu(final int menuRes, final MenuCallback callback) {
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built and inflated again on every click.
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.inflate(menuRes);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The position is read when the item is chosen, not when the menu was set
                        // up, so it follows rows that moved. It is RecyclerView.NO_POSITION if the
                        // row has been removed.
                        return callback.onMenuItem(item, getAdapterPosition());
                    }
                });
                popup.show();
            }
        });
    }
}
