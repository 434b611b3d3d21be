/*
 * Lists one row per package, with the app label and icon, an entry count and the last date. A row
 * click opens HistoryForApplicationActivity for that package. The delete menu asks the
 * PackageHistoryRemover to delete the package's history and removes the row only if that call
 * reports success. setGroups replaces the whole list on refresh.
 */
package com.mirotra.view.pages.history;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.notic.R;
import com.mirotra.dal.history.HistoryItem;
import com.mirotra.view.apps.PackageQuery;
import com.mirotra.view.rules.MenuViewHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HistoryGroupAdapter extends RecyclerView.Adapter<HistoryGroupAdapter.GroupViewHolder>
{

	/**
	 * Performs the stored deletion; a false result leaves the row in place.
	 */
	private final PackageHistoryRemover deleter;
	private final DateFormat dateFormat;
	private PackageQuery appHelper;
	private final Context context;
	private List<HistoryItem> groups;

	public interface PackageHistoryRemover
	{
		public boolean deletePackage (String packageName);
	}

	HistoryGroupAdapter (List<HistoryItem> content, Context context, PackageHistoryRemover deleter)
	{
		this.groups = content;
		this.context = context;
		appHelper = new PackageQuery(context);
		// Day-month and time with seconds, without a year.
		dateFormat = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.getDefault());
		this.deleter = deleter;
	}

	public class GroupViewHolder extends MenuViewHolder
	{
		final TextView titleView;
		final TextView contentView;
		final TextView dateView;
		final ImageView iconView;
		HistoryItem item;

		GroupViewHolder (View view)
		{
			super(view, R.id.popupMenu);
			titleView = view.findViewById(R.id.id);
			contentView = view.findViewById(R.id.content);
			dateView = view.findViewById(R.id.date);
			iconView = view.findViewById(R.id.appIcon);
		}

		/**
		 * Looks up the app info on every bind; the label and icon come from PackageQuery, with the
		 * package name passed alongside as well.
		 */
		private void bind (HistoryItem item, PackageQuery query, Context context, DateFormat dateFormat)
		{
			ApplicationInfo info = query.getAppInfo(item.getPackageName());
			this.item = item;
			titleView.setText(query.getAppLabel(info, item.getPackageName()));
			contentView.setText(context.getString(R.string.count, item.getCount()));
			dateView.setText(context.getString(R.string.last_date, dateFormat.format(item.getLastDate().getTime())));
			iconView.setImageDrawable(query.getAppIcon(info));
			// Only the delete item is handled; any other menu id gives false.
			setupMenu(R.menu.delete_menu, new MenuCallback()
			{

				@Override
				public boolean onMenuItem (MenuItem item, int position)
				{
					if (item.getItemId() == R.id.delete)
					{
						return deleteGroup(position);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Positions at or past the end give false. An exception from get (for example a negative
	 * position) or from the deleter also gives false. With two groups and position 1, a successful
	 * delete leaves one group and notifies position 1.
	 */
	private boolean deleteGroup (int position)
	{
		if (position >= groups.size())
		{
			return false;
		}

		try
		{
			HistoryItem item = groups.get(position);
			boolean result = deleter.deletePackage(item.getPackageName());
			if (!result)
			{
				return false;
			}
			// This changes the list passed to the constructor or to setGroups, since the adapter
			// keeps that same object.
			groups.remove(position);
			notifyItemRemoved(position);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private void openApp (HistoryItem item)
	{
		HistoryForApplicationActivity.start(context, item.getPackageName());
	}

	@Override
	public void onBindViewHolder (final GroupViewHolder holder, int position)
	{
		holder.bind(groups.get(position), appHelper, context, dateFormat);
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				openApp(holder.item);
			}
		});
	}

	@Override
	public GroupViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_group_item, parent, false);
		return new GroupViewHolder(view);
	}

	@Override
	public int getItemCount ()
	{
		return groups.size();
	}

	/**
	 * Replaces the list and redraws every row, with no per-item change notices.
	 */
	void setGroups (List<HistoryItem> groups)
	{
		this.groups = groups;
		notifyDataSetChanged();
	}
}
