/*
 * Lists the stored rules of one RuleAction in a RecyclerView, and each row's popup menu can open
 * an edit dialog, open an add dialog filled from that rule, or delete the rule. newInstance stores
 * the action as an enum name in the fragment arguments. onCreate reads it back and builds the
 * repository and the package lookup that the rows use. reload swaps in a fresh query result and
 * redraws every row. refresh, the delete path and onCreateView all go through reload, so the list
 * is filled before it is first shown. Each row resolves its app label and icon when it is bound.
 */
package com.mirotra.view.rules;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotra.dal.NotificationRepository;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.view.apps.PackageQuery;
import com.mirotra.view.dialogs.AddRuleDialog;
import com.mirotra.view.dialogs.EditRuleDialog;
import com.notic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Allow or the Block rules, one row a rule, each with a menu to edit it, add a similar rule or
 * delete it. The host activity must be a RulesActivity, which the rule dialogs report to.
 */
public class RulesListFragment extends Fragment implements Refreshable, Reloadable {
    /**
     * Bundle key under which newInstance stores the action's enum name as a string.
     */
    private static final String ARG_ACTION = "action";

    /**
     * Set once in onCreate and never changed; it decides which rules reload asks the repository
     * for.
     */
    private RuleAction action;
    private NotificationRepository repository;
    private PackageQuery packageQuery;
    /**
     * Created together with the fragment, so it exists before onCreateView attaches it; its list
     * stays empty until the first reload.
     */
    private final RuleAdapter adapter = new RuleAdapter();

    public static RulesListFragment newInstance(RuleAction action) {
        RulesListFragment fragment = new RulesListFragment();
        Bundle arguments = new Bundle();
        // onCreate turns this string back into the constant with RuleAction.valueOf, so both sides
        // must use name().
        arguments.putString(ARG_ACTION, action.name());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless the fragment was made through newInstance, and then this
        // line throws; an unknown name makes valueOf throw.
        action = RuleAction.valueOf(getArguments().getString(ARG_ACTION));
        repository = new NotificationRepository(getActivity());
        packageQuery = new PackageQuery(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView listView = new RecyclerView(getActivity());
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
        // Runs each time the view is created, so a recreated view queries the repository again
        // instead of showing an old list.
        reload();
        return listView;
    }

    @Override
    public void reload() {
        // Replaces the list reference rather than its contents. notifyDataSetChanged then rebinds
        // every visible row and getItemCount picks up the new size. The query returns its list
        // directly, so it runs on the calling thread.
        adapter.rules = repository.getRulesByAction(action);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        // A database change is handled the same way as a rule change, by querying the rules again.
        reload();
    }

    /**
     * Called from a row's popup menu with that row's adapter position. A position outside the
     * current list, such as -1 or an index past the end after a reload shrank the list, returns
     * false and does nothing. Every other position returns true, even for a menu id that matches
     * none of the three branches.
     */
    private boolean onRuleMenu(MenuItem item, int position) {
        if (position < 0 || position >= adapter.rules.size()) {
            return false;
        }
        NotificationRule rule = adapter.rules.get(position);
        int clicked = item.getItemId();
        if (clicked == R.id.edit) {
            // The class name is the fragment tag. The list is not reloaded here; the rows change
            // only when reload or refresh is called later.
            EditRuleDialog.newEditRuleDialog(rule).show(getParentFragmentManager(), EditRuleDialog.class.getName());
        } else if (clicked == R.id.add_similar) {
            AddRuleDialog.newAddRuleDialog(rule).show(getParentFragmentManager(), AddRuleDialog.class.getName());
        } else if (clicked == R.id.delete) {
            // Deletes at once with no confirmation; the reload after it removes the row straight
            // away.
            repository.deleteRule(rule);
            reload();
        }
        return true;
    }

    /**
     * Holds one rule row's views; MenuViewHolder is given the id of the view that opens the row's
     * popup menu.
     */
    class RuleViewHolder extends MenuViewHolder {
        final ImageView iconView;
        final TextView appView;
        final TextView titleView;
        final TextView messageView;

        RuleViewHolder(View view) {
            super(view, R.id.popupMenu);
            iconView = view.findViewById(R.id.appIcon);
            appView = view.findViewById(R.id.appName);
            // The rule's title goes into the view with id "id" and the message into "content".
            titleView = view.findViewById(R.id.id);
            messageView = view.findViewById(R.id.content);
        }

        void bind(NotificationRule rule) {
            // An empty package name marks a rule for all apps. The package name must not be null,
            // since length() is called on it.
            if (rule.getPackageName().length() == 0) {
                appView.setText(R.string.all_apps_item);
                // INVISIBLE rather than GONE keeps the icon's space, so labels line up. Holders
                // are reused, so the other branch must set VISIBLE again.
                iconView.setVisibility(View.INVISIBLE);
            } else {
                // One ApplicationInfo lookup serves both the label and the icon; the label lookup
                // also gets the package name.
                ApplicationInfo info = packageQuery.getAppInfo(rule.getPackageName());
                appView.setText(packageQuery.getAppLabel(info, rule.getPackageName()));
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(packageQuery.getAppIcon(info));
            }
            titleView.setText(rule.getTitle());
            messageView.setText(rule.getMessage());
            // The menu is set up again on every bind. Its callback passes the click position to
            // onRuleMenu, which reads the rule from the adapter's current list, not the rule bound
            // here.
            setupMenu(R.menu.rule_item_menu, new MenuCallback() {
                @Override
                public boolean onMenuItem(MenuItem item, int position) {
                    return onRuleMenu(item, position);
                }
            });
        }
    }

    /**
     * Adapter over the list that reload replaces; each position indexes straight into it.
     */
    class RuleAdapter extends RecyclerView.Adapter<RuleViewHolder> {
        /**
         * Starts empty, so getItemCount returns 0 until the first reload.
         */
        List<NotificationRule> rules = new ArrayList<>();

        @Override
        public RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false: the RecyclerView supplies the layout params but
            // adds the view itself.
            return new RuleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rule_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RuleViewHolder holder, int position) {
            holder.bind(rules.get(position));
        }

        @Override
        public int getItemCount() {
            return rules.size();
        }
    }
}
