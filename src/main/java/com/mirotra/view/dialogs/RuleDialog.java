/*
 * Base dialog fragment for creating or changing a notification rule for one app, or for all apps
 * when the package is empty. onCreate reads the rule inputs from the arguments, onCreateDialog
 * builds an AlertDialog around the inflated layout, and the Cancel, Block and Allow buttons reach
 * this class through small listener objects. Allow and permitted Block requests go to the hosting
 * activity as a RuleOperator call chosen by the subclass's getOperation; a Block past the free
 * limit opens a LimitDialog instead. The host must implement RuleOperator and RuleProvider.
 */
package com.mirotra.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.notic.R;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.PendingNotification;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.util.Logger;
import com.mirotra.view.DialogHostActivity;
import com.mirotra.view.apps.PackageQuery;
import com.mirotra.view.billing.PurchasePrefs;

public abstract class RuleDialog extends AppCompatDialogFragment {
    private PackageQuery appInfoHelper;
    private PurchasePrefs billingManager;
    /**
     * The view fields below are assigned only in bindFields, so they stay null until the layout is
     * inflated.
     */
    protected EditText delayEdit;
    protected CheckBox delayBox;
    protected CheckBox saveToHistoryBox;
    protected Switch titleSwitch;
    protected Switch messageSwitch;
    protected EditText titleEdit;
    protected EditText messageEdit;
    /**
     * These hold the values read in readArguments. title and message are only the initial texts;
     * submitRule reads the current edit fields instead.
     */
    protected long itemId;
    protected String packageName;
    protected boolean historySave;
    protected long delay;
    protected String message;
    protected String title;

    private void refreshHost() {
        ((DialogHostActivity) getActivity()).onYearlyRequested();
    }

    private void blockRule() {
        // When blocking is not permitted, saveRule opens the LimitDialog instead of dispatching.
        if (canBlock()) {
            submitRule(RuleAction.Block);
        } else {
            saveRule();
        }
    }

    private void setFieldEnabled(String text, EditText editText, Switch toggle) {
        // Empty text both disables the field and unchecks its switch; for example, title "" gives
        // a disabled title field with the title switch off.
        boolean enabled = text.length() > 0;
        editText.setEnabled(enabled);
        toggle.setChecked(enabled);
    }

    private long getDelayMillis() {
        if (!delayBox.isChecked())
            return 0;
        // The delay is entered in minutes
        long minutes = 0;
        try {
            // Empty or non-numeric input leaves minutes at 0.
            minutes = Long.parseLong(delayEdit.getText().toString());
        } catch (NumberFormatException unused) {
        }
        // For example, "15" gives 15 * 1000 * 60 = 900000 milliseconds.
        return minutes * 1000 * 60;
    }

    private void bindAppInfo(View view, String packageName) {
        ImageView imageView = view.findViewById(R.id.appIcon);
        TextView textView = view.findViewById(R.id.appName);
        // An empty package stands for a rule on all apps, so the icon is hidden and the generic
        // label is shown.
        if (packageName == null || packageName.length() == 0) {
            imageView.setVisibility(View.GONE);
            textView.setText(R.string.all_apps_item);
            return;
        }
        ApplicationInfo appInfo = appInfoHelper.getAppInfo(packageName);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(appInfoHelper.getAppIcon(appInfo));
        textView.setText(appInfoHelper.getAppLabel(appInfo, packageName));
    }

    private void bindFields(View view, String title, String message, boolean historySave, long delay) {
        messageEdit = view.findViewById(R.id.editTextMessage);
        titleEdit = view.findViewById(R.id.editTextTitle);
        titleSwitch = view.findViewById(R.id.switchTitle);
        // Switch listeners are attached before the texts and switches are set, so later switch
        // changes keep the edit fields enabled in step.
        titleSwitch.setOnCheckedChangeListener(new TitleSwitchListener(this));
        messageSwitch = view.findViewById(R.id.switchMessage);
        messageSwitch.setOnCheckedChangeListener(new MessageSwitchListener(this));
        titleEdit.setText(title);
        messageEdit.setText(message);
        saveToHistoryBox = view.findViewById(R.id.checkBoxSaveToHistory);
        saveToHistoryBox.setChecked(historySave);
        delayBox = view.findViewById(R.id.checkBoxDelay);
        // delayBox must be assigned before bindDelayBox, which reads it.
        bindDelayBox();
        delayEdit = view.findViewById(R.id.editTextDelay);
        delayEdit.setText(getString(R.string.just_str, delay + ""));
    }

    private void bindDelayBox() {
        // Ticked at start only for a positive delay. This happens before the listener is attached,
        // so it does not trigger the purchase hand-off.
        delayBox.setChecked(delay > 0);
        if (!billingManager.isFullVersionActive()) {
            // Delay needs the full version: undo the check and hand over to the host
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The listener detaches itself before unchecking, so setChecked(false) does
                    // not call it again, then reattaches itself for the next tap.
                    delayBox.setOnCheckedChangeListener(null);
                    delayBox.setChecked(false);
                    delayBox.setOnCheckedChangeListener(this);
                    refreshHost();
                }
            };
            delayBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    /**
     * Starts from an empty bundle; LimitDialog calls applyRuleArgs directly so it can add its own
     * keys first.
     */
    protected static <T extends RuleDialog> T withRuleArgs(T dialog, long itemId, String packageName, String title, String message, boolean historySave, long delay) {
        Bundle bundle = new Bundle();
        applyRuleArgs(dialog, bundle, itemId, packageName, title, message, historySave, delay);
        return dialog;
    }

    protected static <T extends RuleDialog> T applyRuleArgs(T ruleDialog, Bundle bundle, long itemId, String packageName, String title, String message, boolean historySave, long delay) {
        RuleArguments.putItemId(bundle, itemId);
        RuleArguments.putRuleArgs(bundle, packageName, title, message, historySave, delay);
        // Arguments must be set before the fragment is created, because onCreate reads them and
        // throws if they are absent.
        ruleDialog.setArguments(bundle);
        return ruleDialog;
    }

    private boolean isPackageEmpty() {
        return packageName.length() == 0;
    }

    private void handleCancel(DialogInterface dialogInterface, int which) {
        onCancel();
    }

    private void handleBlock(DialogInterface dialogInterface, int which) {
        blockRule();
    }

    private void handleAllow(DialogInterface dialogInterface, int which) {
        submitRule(RuleAction.Allow);
    }

    private void handleTitleToggle(CompoundButton compoundButton, boolean checked) {
        titleEdit.setEnabled(checked);
    }

    private void handleMessageToggle(CompoundButton compoundButton, boolean checked) {
        messageEdit.setEnabled(checked);
    }

    protected abstract void onCancel();

    protected void saveRule() {
        // Passes whether the rule targets all apps, which selects the LimitDialog message.
        showSaveDialog(itemId, packageName, isPackageEmpty());
    }

    protected void showSaveDialog(long itemId, String packageName, boolean packageEmpty) {
        LimitDialog limitDialog;
        // A rule for all apps gets the buy-end message and one for a specific app gets the
        // limitation message. Both carry the current edits, with the delay already converted to
        // milliseconds.
        if (packageEmpty) {
            limitDialog = LimitDialog.newBuyEndDialog(itemId, getOperation(), packageName, textOf(titleEdit), textOf(messageEdit), saveToHistoryBox.isChecked(), getDelayMillis());
        } else {
            limitDialog = LimitDialog.newLimitDialog(itemId, getOperation(), packageName, textOf(titleEdit), textOf(messageEdit), saveToHistoryBox.isChecked(), getDelayMillis());
        }
        limitDialog.show(getFragmentManager(), LimitDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The saved-state bundle is not used; the values come from the fields read in onCreate.
        return createDialog(packageName, title, message, historySave, delay);
    }

    // Full version, or fewer than 10 blocking rules for a specific app
    protected boolean canBlock() {
        // countBlocked asks the host RuleProvider for the number of Block rules. For example, a
        // free user with 9 such rules may add another, while with 10 the limit dialog opens; an
        // all-apps rule is refused on the free version before any counting.
        return billingManager.isFullVersionActive() || (!isPackageEmpty() && getProvider().countBlocked(RuleAction.Block) < ((long) 10));
    }

    public Dialog createDialog(String packageName, String title, String message, boolean historySave, long delay) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.add_rule);
        builder.setView(createView(packageName, title, message, historySave, delay));
        // AlertDialog dismisses itself after each of these button callbacks runs, so the handlers
        // finish before onDismiss.
        builder.setNeutralButton(android.R.string.cancel, new RuleCancelListener(this));
        builder.setNegativeButton(R.string.title_block, new RuleBlockListener(this));
        builder.setPositiveButton(R.string.title_allow, new RuleAllowListener(this));
        return builder.create();
    }

    public View createView(String packageName, String title, String message, boolean historySave, long delay) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_rule_dialog, null);
        // bindViews is the subclass hook; overrides must call super before touching the edit
        // fields, since super assigns them.
        bindViews(view, packageName, title, message, historySave, delay);
        return view;
    }

    protected void submitRule(RuleAction ruleAction) {
        // Reads the current field values: textOf gives "" for a switched-off field, and the delay
        // is converted from minutes to milliseconds.
        dispatchRule(ruleAction, itemId, packageName, textOf(titleEdit), textOf(messageEdit), saveToHistoryBox.isChecked(), getDelayMillis());
    }

    protected void dispatchRule(RuleAction ruleAction, long itemId, String packageName, String title, String message, boolean historySave, long delay) {
        Logger.logStack();
        RuleOperator operator = getOperator();
        // Only the operation decides which RuleOperator method is called; AddRule does not pass
        // itemId.
        switch (getOperation()) {
            case AddRule:
                operator.addRule(packageName, title, message, ruleAction, historySave, delay);
                return;
            case AddRuleFromQueue:
                operator.addFromQueue(itemId, packageName, title, message, ruleAction, historySave, delay);
                return;
            case EditRule:
                operator.editRule(itemId, packageName, title, message, ruleAction, historySave, delay);
                return;
            default:
                return;
        }
    }

    String textOf(EditText editText) {
        // A disabled field, meaning its switch is off, counts as empty text.
        if (!editText.isEnabled()) {
            return "";
        }
        return editText.getText().toString();
    }

    protected abstract RuleOperation getOperation();

    /**
     * Throws unless the hosting activity implements RuleOperator, as RulesActivity does.
     */
    protected RuleOperator getOperator() {
        FragmentActivity activity = getActivity();
        if (activity instanceof RuleOperator) {
            return (RuleOperator) activity;
        }
        throw new RuntimeException("This dialog can be used only from RulesOperator activity");
    }

    protected RuleProvider getProvider() {
        FragmentActivity activity = getActivity();
        // Returns null once the fragment is detached; RuleQueueDialog catches the
        // NullPointerException that follows.
        if (activity == null) {
            return null;
        }
        if (activity instanceof RuleProvider) {
            return (RuleProvider) activity;
        }
        throw new RuntimeException("This dialog can be used only from RulesProvider activity");
    }

    protected void bindViews(View view, String packageName, String title, String message, boolean historySave, long delay) {
        bindAppInfo(view, packageName);
        bindFields(view, title, message, historySave, delay);
    }

    /**
     * Subclasses call this after super.bindViews, since it needs the switches and edit fields that
     * bindFields assigns.
     */
    protected void updateToggles(String title, String message) {
        setFieldEnabled(title, titleEdit, titleSwitch);
        setFieldEnabled(message, messageEdit, messageSwitch);
    }

    /**
     * Overrides must still run this. RuleQueueDialog calls it first because it needs itemId, while
     * LimitDialog reads its own keys before calling it.
     */
    protected void readArguments(Bundle bundle) {
        itemId = RuleArguments.getItemId(bundle);
        title = RuleArguments.getTitle(bundle);
        message = RuleArguments.getMessage(bundle);
        packageName = RuleArguments.getPackageName(bundle);
        historySave = RuleArguments.isHistorySave(bundle);
        delay = RuleArguments.getDelay(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Both helpers are built here, before any view exists, because bindAppInfo and
        // bindDelayBox use them.
        appInfoHelper = new PackageQuery(getContext());
        billingManager = new PurchasePrefs(getContext());
        Bundle arguments = getArguments();
        if (arguments != null) {
            readArguments(arguments);
            return;
        }
        throw new RuntimeException("Empty arguments, can't do operations with rule");
    }

    public void onCancelClick(DialogInterface dialogInterface, int which) {
        handleCancel(dialogInterface, which);
    }

    public void onBlockClick(DialogInterface dialogInterface, int which) {
        handleBlock(dialogInterface, which);
    }

    public void onAllowClick(DialogInterface dialogInterface, int which) {
        handleAllow(dialogInterface, which);
    }

    public void onTitleChanged(CompoundButton compoundButton, boolean checked) {
        handleTitleToggle(compoundButton, checked);
    }

    public void onMessageChanged(CompoundButton compoundButton, boolean checked) {
        handleMessageToggle(compoundButton, checked);
    }

    /**
     * Selects which RuleOperator method dispatchRule calls and, in RuleQueueDialog, what
     * loadQueueItem fetches.
     */
    enum RuleOperation {
        AddRule,
        AddRuleFromQueue,
        EditRule
    }

    /**
     * Implemented by the hosting activity; getOperator throws if it is missing.
     */
    public interface RuleOperator {
        void addFromQueue(long itemId, String packageName, String title, String message, RuleAction ruleAction, boolean historySave, long delay);

        void addRule(String packageName, String title, String message, RuleAction ruleAction, boolean historySave, long delay);

        void editRule(long itemId, String packageName, String title, String message, RuleAction ruleAction, boolean historySave, long delay);
    }

    /**
     * Also implemented by the host; it supplies stored items, queue handling and the blocking-rule
     * count that canBlock uses.
     */
    public interface RuleProvider {
        void completeQueueItem();

        PendingNotification getQueueItem(long itemId);

        NotificationRule getRule(long itemId);

        void removeFromQueue(long itemId);

        long countBlocked(RuleAction ruleAction);
    }
}
