/*
 * Checks whether this app is an enabled notification listener and, if not, guides the user to
 * grant access. ensurePermission shows an explanation dialog whose OK button calls
 * requestPermission. That opens the system notification listener settings and a hint screen, and
 * posts a PermissionPoller that checks once a second. Once access is granted, the poller restarts
 * MainActivity as a fresh task. If the settings screen cannot be found, the helper remembers this
 * and shows a plain info dialog instead; checkPermissionResult re-runs ensurePermission when an
 * activity result carries the settings request code.
 */
package com.mirotra.view.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.notic.R;
import com.mirotra.model.prefs.TrackingPreferences;

import java.lang.ref.WeakReference;

public class NotificationPermissionHelper
{
	/**
	 * Set after the first ActivityNotFoundException, so later requests go straight to the info
	 * dialog instead of retrying the settings screen.
	 */
	private boolean settingsActivityMissing = false;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the helper; the poller reschedules itself here.
	 */
	private Handler handler = new Handler();
	/**
	 * Passed to startActivityForResult and matched again in checkPermissionResult.
	 */
	private static int settingsRequestCode = 666;
	/**
	 * Keeps ensurePermission from stacking explanation dialogs: set when one is shown and cleared
	 * by that dialog's dismiss listener.
	 */
	private volatile Boolean dialogShowing = false;

	// Polls every second until notification access is granted, then restarts the main screen
	static class PermissionPoller implements Runnable
	{

		private final Activity activity;
		private final WeakReference<NotificationPermissionHelper> ownerRef;

		PermissionPoller (Activity activity, NotificationPermissionHelper owner)
		{
			this.activity = activity;
			this.ownerRef = new WeakReference<NotificationPermissionHelper>(owner);
		}

		@Override
		public void run ()
		{
			// The helper is held only weakly, so once it has been collected the chain of
			// one-second reposts ends here.
			NotificationPermissionHelper owner = ownerRef.get();
			if (owner == null)
			{
				return;
			}
			if (NotificationPermissionHelper.isNotificationAccessEnabled(activity))
			{
				// Polling stops after this branch, because nothing is reposted once MainActivity
				// is started with a cleared task.
				Intent intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(intent);
			}
			else
			{
				owner.handler.postDelayed(this, 1000);
			}
		}
	}

	private void openNotificationSettings (Activity activity)
	{
		// If this throws ActivityNotFoundException, the poller and hint screen below are not
		// started and requestPermission handles the exception.
		activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), settingsRequestCode);
		PermissionPoller poller = new PermissionPoller(activity, this);
		handler.postDelayed(poller, 1000);
		activity.startActivity(new Intent(activity, HintActivity.class));
	}

	public static boolean isNotificationAccessEnabled (Context context)
	{
		return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
	}

	private void showPermissionInfo (Context context)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(R.string.permission_enable_info)
				.setPositiveButton(android.R.string.ok, null).create();
		alertDialog.show();
	}

	/**
	 * Other request codes only report the current access state; the settings code re-runs
	 * ensurePermission, which may show the explanation dialog again.
	 */
	public boolean checkPermissionResult (Activity activity, int requestCode)
	{
		if (requestCode != settingsRequestCode)
		{
			return isNotificationAccessEnabled(activity);
		}
		return ensurePermission(activity);
	}

	public void requestPermission (final Activity activity)
	{
		try
		{
			if (settingsActivityMissing)
			{
				showPermissionInfo(activity);
			}
			else
			{
				openNotificationSettings(activity);
			}
		}
		catch (ActivityNotFoundException ex)
		{
			settingsActivityMissing = true;
			ex.printStackTrace();
			showPermissionInfo(activity);
		}
	}

	/**
	 * Returns false only when it has just shown the dialog, that is when access is missing, this
	 * is not the first run and no dialog is open. Granted access, a first run or an already open
	 * dialog each give true.
	 */
	public boolean ensurePermission (final Activity activity)
	{
		if (isNotificationAccessEnabled(activity))
		{
			return true;
		}

		TrackingPreferences preferences = new TrackingPreferences(activity);
		if (!preferences.isFirstRun() && !dialogShowing)
		{
			dialogShowing = true;
			new AlertDialog.Builder(activity)
					.setMessage(activity.getString(R.string.enable_permission_message_1) + " " + activity.getString(R.string.enable_permission_message_2))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (DialogInterface dialog, int id)
						{
							requestPermission(activity);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss (DialogInterface dialog)
						{
							dialogShowing = false;
						}
					})
					.create()
					.show();
			return false;
		}
		return true;
	}
}
