/*
 * Shows every stored history entry for one package, with search and rule creation. start() passes
 * the package name as an intent extra, which onCreate reads once. Each onResume rebuilds the whole
 * screen: it looks up the app info and label, sets the action bar title and builds a new
 * HistoryAdapter from the inherited repository. The adapter calls back into onDelete and
 * onShowDetails; submitting a search pushes the text into the current adapter.
 */
package com.mirotra.view.pages.history;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.notic.R;
import com.mirotra.dal.dao.entity.HistoryEntry;
import com.mirotra.model.util.Logger;
import com.mirotra.view.apps.PackageQuery;
import com.mirotra.view.dialogs.NewRuleDialog;
import com.mirotra.view.dialogs.RulesActivity;

import java.util.List;

public class HistoryForApplicationActivity extends RulesActivity implements HistoryAdapter.HistoryActionListener
{
	private RecyclerView recyclerView;
	private HistoryAdapter adapter;
	private ApplicationInfo appInfo;
	private String title;
	private String packageName;

	/**
	 * The "package_name" key must match the one read in getPackageNameExtra.
	 */
	public static void start (Context context, String packageName)
	{
		Intent starter = new Intent(context, HistoryForApplicationActivity.class);
		starter.putExtra("package_name", packageName);
		context.startActivity(starter);
	}

	/**
	 * Called by the adapter before it drops the entry from its own lists.
	 */
	@Override public void onDelete (HistoryEntry item)
	{
		repository.deleteHistory(item);
	}

	/**
	 * Opens NewRuleDialog prefilled with the entry's package, title and message.
	 */
	@Override public void onShowDetails (HistoryEntry item)
	{
		NewRuleDialog.newUnqueuedRuleDialog(item.getPackageName(), item.getTitle(), item.getMessage()).show(getSupportFragmentManager(),
				NewRuleDialog.class.getName());
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_for_application);
		recyclerView = findViewById(R.id.list);
		// Null when the activity has no intent or no extra; the value is kept for the activity's
		// lifetime.
		packageName = getPackageNameExtra(getIntent());
	}

	/**
	 * Returning false when the search item or its view is missing means the options menu is not
	 * shown.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu searchMenu)
	{
		getMenuInflater().inflate(R.menu.search_menu, searchMenu);
		MenuItem searchItem = searchMenu.findItem(R.id.menu_search);
		if (searchItem == null)
		{
			Logger.logMessage("Search item is null!");
			return false;
		}
		SearchView searchView = (SearchView) searchItem.getActionView();
		if (searchView == null)
		{
			Logger.logMessage("Search view is null!!!");
			return false;
		}

		Logger.logMessage("Init done");
		// Only submitting filters; typing does nothing. Returning false from submit leaves
		// SearchView to perform its default action.
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit (String searchString)
			{
				applySearch(searchString);
				return false;
			}

			@Override
			public boolean onQueryTextChange (String query)
			{
				return false;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		return super.onCreateOptionsMenu(searchMenu);
	}

	/**
	 * The adapter stays null until the first onResume, so an earlier search is ignored.
	 */
	private void applySearch (String text)
	{
		if (adapter != null)
		{
			adapter.setQuery(text);
		}
	}

	/**
	 * Each resume builds a new adapter, so history changes made elsewhere appear, and any earlier
	 * query is dropped because the new adapter starts with an empty query.
	 */
	@Override protected void onResume ()
	{
		super.onResume();
		reload();
	}

	private List<HistoryEntry> loadItems ()
	{
		return repository.getHistoryFor(packageName);
	}

	private String getPackageNameExtra (Intent intent)
	{
		if (intent == null)
		{
			return null;
		}
		return intent.getStringExtra("package_name");
	}

	/**
	 * loadAppInfo must run first: updateTitle needs title, and setupList passes appInfo to the
	 * adapter for the row icon.
	 */
	private void reload ()
	{
		loadAppInfo();
		updateTitle();
		setupList();
	}

	private void loadAppInfo ()
	{
		PackageQuery packageQuery = new PackageQuery(this);
		appInfo = packageQuery.getAppInfo(packageName);
		title = packageQuery.getAppLabel(appInfo, packageName);
	}

	private void setupList ()
	{
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new HistoryAdapter(loadItems(), this, appInfo, this);
		recyclerView.setAdapter(adapter);
	}

	private void updateTitle ()
	{
		if (getSupportActionBar() == null)
		{
			return;
		}
		getSupportActionBar().setTitle(title);
	}
}
