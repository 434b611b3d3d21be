/*
 * Shows the history entries of one app in a RecyclerView and reacts to row clicks and popup menu
 * choices. allItems holds the full list and visibleItems the shown one. setQuery starts a
 * HistoryFilterTask whose result replaces visibleItems; deletes remove an entry from both lists
 * under the same adapter lock that filter takes. The osIdsByHistoryId map records which entries
 * still have a live notification; it is reloaded from NotificationIdStore on construction, after
 * each delete and on each click. Clicking a live entry sends a remove broadcast; any other click
 * opens the app.
 */
package com.mirotra.view.pages.history;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.notic.R;
import com.mirotra.dal.dao.entity.HistoryEntry;
import com.mirotra.model.service.NotificationCommandReceiver;
import com.mirotra.model.service.NotificationIdStore;
import com.mirotra.view.AsyncLoader;
import com.mirotra.view.apps.PackageQuery;
import com.mirotra.view.rules.MenuViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ItemViewHolder>
{

	/**
	 * Keeps the query it was created with, so a later setQuery call does not change what this task
	 * filters; both callbacks receive the owning adapter from AsyncLoader.
	 */
	static class HistoryFilterTask extends AsyncLoader<List<HistoryEntry>, HistoryAdapter.ItemViewHolder, HistoryAdapter>
	{
		private final String query;

		HistoryFilterTask (HistoryAdapter owner, String query)
		{
			super(owner);
			this.query = query;
		}

		@Override
		protected List<HistoryEntry> loadData (HistoryAdapter owner)
		{
			return owner.filter(query);
		}

		@Override
		protected void onDataLoaded (HistoryAdapter owner, List<HistoryEntry> result)
		{
			// With an empty query this is the allItems list itself, not a copy. Entries deleted
			// while the task ran are left out.
			result.retainAll(owner.allItems);
			owner.visibleItems = result;
			owner.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the views of one row and the entry last bound to it; menu actions receive the row
	 * position and check it against visibleItems before acting.
	 */
	public class ItemViewHolder extends MenuViewHolder
	{
		final TextView titleView;
		final TextView contentView;
		final TextView dateView;
		final ImageView iconView;
		final ImageView activeIcon;
		public HistoryEntry item;

		ItemViewHolder (View view)
		{
			super(view, R.id.popupMenu);
			titleView = view.findViewById(R.id.id);
			contentView = view.findViewById(R.id.content);
			dateView = view.findViewById(R.id.additionalContent);

			iconView = view.findViewById(R.id.appIcon);
			activeIcon = view.findViewById(R.id.imageActiveNotification);
		}

		private void requestAddRule (HistoryEntry currentEntry, int position)
		{
			if (isInvalidPosition(position))
			{
				return;
			}
			listener.onShowDetails(currentEntry);
		}

		/**
		 * Negative positions are not checked here, because onMenuSelected already rejects them
		 * before any action runs.
		 */
		private boolean isInvalidPosition (int position)
		{
			return listener == null || visibleItems.size() <= position;
		}

		/**
		 * The clip uses the entry title as its label and the message as its text; the toast
		 * repeats the message after the copy_to_clipboard string.
		 */
		private void copyToClipboard (HistoryEntry currentEntry, int position)
		{
			if (isInvalidPosition(position))
			{
				return;
			}

			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard == null)
			{
				return;
			}

			ClipData clip = ClipData.newPlainText(currentEntry.getTitle(), currentEntry.getMessage());
			clipboard.setPrimaryClip(clip);
			Toast.makeText(context, context.getString(R.string.copy_to_clipboard) + ": " + currentEntry.getMessage(), Toast.LENGTH_SHORT).show();
		}

		/**
		 * The listener deletes from storage first, then both in-memory lists are updated. With an
		 * empty query both fields refer to the same list, so the second remove finds nothing and
		 * has no effect.
		 */
		private void deleteItem (HistoryEntry currentEntry, int position)
		{
			if (isInvalidPosition(position))
			{
				return;
			}
			listener.onDelete(currentEntry);
			// Taken with filter's lock, so a filter task never reads a list mid-change.
			synchronized (HistoryAdapter.this)
			{
				visibleItems.remove(currentEntry);
				allItems.remove(currentEntry);
			}
			// Reloaded so a deleted entry no longer counts as live in later binds and clicks.
			reloadActiveIds();
			HistoryAdapter.this.notifyItemRemoved(position);
		}

		/**
		 * Returns false in every case, including after a handled action. For example, position 3
		 * with three visible entries is rejected and nothing runs.
		 */
		private boolean onMenuSelected (MenuItem item, int position)
		{
			if (position < 0 || position >= visibleItems.size())
			{
				return false;
			}
			HistoryEntry currentEntry = visibleItems.get(position);
			int clickedItem = item.getItemId();
			if (clickedItem == R.id.delete)
			{
				deleteItem(currentEntry, position);
			}
			else if (clickedItem == R.id.add_rule)
			{
				requestAddRule(currentEntry, position);
			}
			else if (clickedItem == R.id.copy_to_clipboard)
			{
				copyToClipboard(currentEntry, position);
			}
			return false;
		}

		/**
		 * INVISIBLE keeps the icon's space so rows stay aligned, while an empty message uses GONE
		 * to collapse the content line.
		 */
		private void bindActive (HistoryEntry item, boolean isActive)
		{
			activeIcon.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
			if (item.getMessage().length() == 0)
			{
				contentView.setVisibility(View.GONE);
			}
			else
			{
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(item.getMessage());
			}
		}

		/**
		 * The live marker uses the map as loaded at the last reload, and a fresh
		 * HistoryMenuForwarder is attached on every bind.
		 */
		private void bind (HistoryEntry item, Drawable appIcon, DateFormat dateFormat)
		{
			this.item = item;
			titleView.setText(item.getTitle());
			bindActive(item, isMarked(item));
			dateView.setText(dateFormat.format(item.getTimestamp().getTime()));
			iconView.setImageDrawable(appIcon);
			setupMenu(R.menu.history_item_menu, new HistoryMenuForwarder(this));
		}

		@Override
		public String toString ()
		{
			return "" + item.getId();
		}

		public boolean onMenuItemSelected (MenuItem item, int position)
		{
			return onMenuSelected(item, position);
		}
	}

	public interface HistoryActionListener
	{
		void onShowDetails (HistoryEntry currentEntry);

		void onDelete (HistoryEntry currentEntry);
	}

	private String query = "";
	private final HistoryActionListener listener;

	private final List<HistoryEntry> allItems;
	private List<HistoryEntry> visibleItems;
	private final DateFormat dateFormat;
	private final Context context;
	private final Drawable appIcon;
	/**
	 * Filled from store.getOsIdsByHistoryId() and looked up by entry id. Its values are what
	 * removeNotification passes on.
	 */
	private Map<Long, Integer> osIdsByHistoryId;

	/**
	 * The list is not copied: allItems and visibleItems start as the same object passed in. The id
	 * map is loaded here because isMarked reads it during the first bind.
	 */
	HistoryAdapter (List<HistoryEntry> content, Context context, ApplicationInfo appInfo, HistoryActionListener callback)
	{
		this.context = context;
		allItems = content;
		visibleItems = content;
		listener = callback;
		appIcon = new PackageQuery(context).getAppIcon(appInfo);
		// Short date style with medium time style, so seconds are shown.
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		reloadActiveIds();
	}

	/**
	 * Takes the adapter lock that deleteItem also takes. An empty query returns allItems itself.
	 * Any other query keeps entries whose lowercased title or message contains it: "mail" matches
	 * the title "New Mail".
	 */
	private synchronized List<HistoryEntry> filter (String query)
	{
		if (query.length() == 0)
		{
			return allItems;
		}

		List<HistoryEntry> result = new ArrayList<HistoryEntry>();
		for (HistoryEntry entry : allItems)
		{
			if (entry.getTitle().toLowerCase().contains(query) || entry.getMessage().toLowerCase().contains(query))
			{
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Gives -1 when the entry has no stored OS id.
	 */
	private int getOsId (HistoryEntry item)
	{
		Integer osId = osIdsByHistoryId.get(item.getId());
		if (osId == null)
		{
			return -1;
		}
		return osId;
	}

	private boolean isMarked (HistoryEntry item)
	{
		return osIdsByHistoryId.containsKey(item.getId());
	}

	/**
	 * Reloads the map first, so a click acts on the store's current state rather than on the state
	 * at bind time.
	 */
	private boolean refreshAndCheck (HistoryEntry item)
	{
		reloadActiveIds();
		return isMarked(item);
	}

	private void handleItemClick (ItemViewHolder holder, View view)
	{
		if (refreshAndCheck(holder.item))
		{
			removeNotification(holder.item);
		}
		else
		{
			openLaunchIntent(holder.item);
		}
	}

	/**
	 * A NullPointerException raised in this block is printed and otherwise ignored, so the click
	 * has no further effect.
	 */
	private void openLaunchIntent (HistoryEntry item)
	{
		try
		{
			PackageManager manager = context.getPackageManager();
			Intent launchIntent = manager.getLaunchIntentForPackage(item.getPackageName());
			context.startActivity(launchIntent);
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}
	}

	private void removeNotification (HistoryEntry item)
	{
		NotificationCommandReceiver.sendRemoveBroadcast(context, item.getPackageName(), getOsId(item));
	}

	private void reloadActiveIds ()
	{
		NotificationIdStore store = new NotificationIdStore(context);
		osIdsByHistoryId = store.getOsIdsByHistoryId();
	}

	/**
	 * The query is lowercased before the comparison, so "Mail" followed by "mail" starts only one
	 * task.
	 */
	void setQuery (String query)
	{
		query = query.toLowerCase();
		if (this.query.equals(query))
		{
			return;
		}
		this.query = query;
		new HistoryFilterTask(this, query).execute();
	}

	public void onItemClick (final ItemViewHolder holder, View view)
	{
		handleItemClick(holder, view);
	}

	/**
	 * Each bind installs a new click listener tied to this holder, so a recycled row forwards
	 * clicks for its current entry.
	 */
	@Override
	public void onBindViewHolder (final HistoryAdapter.ItemViewHolder holder, int position)
	{
		holder.bind(visibleItems.get(position), appIcon, dateFormat);
		holder.itemView.setOnClickListener(new HistoryItemClickListener(this, holder));
	}

	@Override
	public HistoryAdapter.ItemViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public int getItemCount ()
	{
		return visibleItems.size();
	}
}
