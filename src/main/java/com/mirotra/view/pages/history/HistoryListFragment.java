/*
 * Builds its NotificationRepository and TrackingPreferences in onCreate, before onCreateView reads
 * history through them. onCreateView fills the list, empty panel, clear button and totals once.
 * refresh and reload repeat the load later and push new groups into the existing
 * HistoryGroupAdapter. The adapter calls deletePackage to delete a single package, and the
 * confirmed clear action deletes everything and then refreshes.
 */
package com.mirotra.view.pages.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.notic.R;
import com.mirotra.dal.NotificationRepository;
import com.mirotra.dal.history.HistoryItem;
import com.mirotra.model.prefs.TrackingPreferences;
import com.mirotra.view.ViewStyler;
import com.mirotra.view.rules.Refreshable;
import com.mirotra.view.rules.Reloadable;

import java.util.List;

/**
 * Shows history grouped by package, an empty-state panel, a totals line, and a confirmed
 * "clear all" action.
 */
public class HistoryListFragment extends Fragment implements Reloadable, Refreshable, HistoryGroupAdapter.PackageHistoryRemover
{
	private RecyclerView listView;
	private LinearLayout emptyView;
	private HistoryGroupAdapter adapter;
	/**
	 * Source of the grouped history and target of both single-package and full deletes.
	 */
	private NotificationRepository historyStore;
	/**
	 * Supplies the total and blocked counts shown in the statistics line.
	 */
	private TrackingPreferences statsStore;
	private TextView statisticsView;

	/**
	 * Runs only after the confirmation dialog's OK; refresh then re-queries, so the empty panel
	 * appears.
	 */
	private void clearAll ()
	{
		historyStore.deleteAllHistory();
		refresh();
	}

	private List<HistoryItem> loadHistory ()
	{
		return historyStore.getInstalledHistory();
	}

	/**
	 * The styling is applied before the listener is attached.
	 */
	private void setClickAction (TextView view, View.OnClickListener listener)
	{
		ViewStyler.apply(view);
		view.setOnClickListener(listener);
	}

	private void setupClearButton (View view)
	{
		TextView clearView = view.findViewById(R.id.textViewClearAll);
		setClickAction(clearView, new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				new AlertDialog.Builder(getActivity()).setMessage(R.string.history_clear_confirm).setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick (DialogInterface dialog, int which)
							{
								clearAll();
							}
						}).show();
			}
		});
	}

	/**
	 * Zero groups shows the empty panel and hides the list; any other count does the reverse.
	 */
	private void updateEmptyState (List<HistoryItem> groups)
	{
		if (groups.size() == 0)
		{
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The counts come from preferences rather than from the loaded groups, so they are not derived
	 * from the history list.
	 */
	private void updateStatistics ()
	{
		int totalCount = statsStore.getTotalCount();
		int blockedCount = statsStore.getBlockedCount();
		statisticsView.setText(getString(R.string.statistics, totalCount, blockedCount));
	}

	/**
	 * Does nothing until onCreateView has set the adapter and views, so calls made before the view
	 * exists are dropped.
	 */
	@Override
	public void refresh ()
	{
		if (adapter == null || emptyView == null || listView == null)
		{
			return;
		}
		List<HistoryItem> groups = loadHistory();
		updateEmptyState(groups);
		adapter.setGroups(groups);
		updateStatistics();
	}

	/**
	 * The boolean returned here decides whether HistoryGroupAdapter removes the row.
	 */
	@Override
	public boolean deletePackage (String packageName)
	{
		return historyStore.deleteHistoryFor(packageName);
	}

	@Override
	public void reload ()
	{
		refresh();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		historyStore = new NotificationRepository(getActivity());
		statsStore = new TrackingPreferences(getActivity());
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_historyitem_list, container, false);
		emptyView = view.findViewById(R.id.historyInfo);
		listView = view.findViewById(R.id.list);
		statisticsView = view.findViewById(R.id.textViewStatistics);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		List<HistoryItem> groups = loadHistory();
		updateEmptyState(groups);
		setupClearButton(view);
		adapter = new HistoryGroupAdapter(groups, getActivity(), this);
		listView.setAdapter(adapter);
		updateStatistics();
		return view;
	}
}
