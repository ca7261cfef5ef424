package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Reminder;
import com.teltarel.rxpharmacy.db.asynctask.DeleteReminderTask;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

/**
 * This class encapsulates the business logic needed for deleting a reminder.
 * A class that wishes to leverage this logic can use the {@link #showDeleteDialog()}
 * method to display a confirmation dialog with 'Delete' (confirm) and 'Cancel'
 * buttons.
 *
 * By default, the deletion logic will update the visibility of the view supplied
 * in the constructor when deleting the reminder.
 */
public class DeleteReminderController
{
    /**
     * Visibility applied to the view once the delete task completes. Defaults to View.GONE.
     */
    private int visibility;
    /**
     * When true, the activity is finished after the delete task completes. Defaults to false.
     */
    private boolean finishAfterDelete;
    private Activity activity;
    private Reminder reminder;
    private View view;
    private DeleteCallback callback;



    /**
     * Builds a controller with no callback, so cancel and bail-out paths notify nobody.
     */
    public DeleteReminderController(Activity activity, Reminder reminder, View view)
    {
        this(activity, reminder, view, null);
    }
    public DeleteReminderController(Activity activity, Reminder reminder, View view,
            DeleteCallback callback)
    {
        this.activity = activity;
        this.reminder = reminder;
        this.view = view;
        this.callback = callback;

        this.visibility = View.GONE;
        this.finishAfterDelete = false;
    }



    /**
     * Hides or shows the progress view with the configured visibility after deletion. Does nothing
     * without a view.
     */
    private void updateVisibility()
    {
        if (this.view == null)
        {
            return;
        }

        this.view.setVisibility(this.visibility);
    }
    /**
     * Runs on cancel and on every early bail-out. It is not called after a successful delete.
     */
    private void invokeCallback()
    {
        if (this.callback == null)
        {
            return;
        }

        this.callback.onCancelled();
    }
    /**
     * The view doubles as a busy flag: VISIBLE means a delete is already running. A second
     * confirmation is then ignored without calling the callback.
     */
    private void deleteReminder()
    {
        // Ensure the activity is still active.
        if (this.activity == null || this.activity.isFinishing())
        {
            invokeCallback();
            return;
        }

        // Ensure we can safely work with the reminder and/or view.
        if (this.reminder == null || this.view == null)
        {
            invokeCallback();
            return;
        }

        // If we are already deleting...bail now!
        if (this.view.getVisibility() == View.VISIBLE)
        {
            return;
        }

        // Otherwise...kick off the delete task.
        this.view.setVisibility(View.VISIBLE);

        // Send the Snowplow event.
        SnowplowAnalyticsTracker.getInstance().trackStructured(
                TrackingEvents.ConversationAction.DELETE_REMINDER);

        // Completion first resets the view, then finishes the activity only if that was requested
        // and an activity is still held.
        DeleteReminderTask task = new DeleteReminderTask(this.activity, new DeleteReminderTask.Callback(){
            @Override public void onComplete()
            {
                updateVisibility();

                if (finishAfterDelete && activity != null)
                {
                    activity.finish();
                }
            }
        });

        // The reminder is handed to the background task. This method returns before the delete
        // finishes.
        task.execute(this.reminder);
    }



    /**
     * @param visibility The visibility to use on the view provided during construction.
     *                   For example, View.GONE, View.INVISIBLE or View.VISIBLE. If unset,
     *                   default is View.GONE.
     */
    public void setVisibility(int visibility)
    {
        this.visibility = visibility;
    }
    /**
     * @param finishAfterDelete If set to true, will finish the activity provided during
     *                          construction after deleting the reminder. Otherwise it will
     *                          not. If unset, default is false.
     */
    public void setFinishAfterDelete(boolean finishAfterDelete)
    {
        this.finishAfterDelete = finishAfterDelete;
    }
    /**
     * Shows the confirmation dialog when the activity is live and both reminder and view are set.
     * Otherwise the callback is invoked straight away, so the caller always hears back when no
     * delete starts.
     */
    public void showDeleteDialog()
    {
        // Ensure the activity is still active.
        if (this.activity == null || this.activity.isFinishing())
        {
            invokeCallback();
            return;
        }

        // Ensure we can safely work with the reminder and/or view.
        if (this.reminder == null || this.view == null)
        {
            invokeCallback();
            return;
        }

        // Create the confirmation/delete dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this.activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.delete_reminder_dialog_title);
        builder.setMessage(R.string.delete_reminder_dialog_message);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteReminder();
            }
        });
        // Both the Cancel button and dismissing the dialog (back or outside touch) report through
        // the callback. Only the Delete button avoids it.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                invokeCallback();
            }
        });

        // Show the dialog.
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fires when the dialog is dismissed without a button, for example with the back key.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                invokeCallback();
            }
        });
        dialog.show();
    }



    /**
     * Signals that no deletion will happen from this dialog. Successful deletes are reported
     * through the configured visibility and finish flag instead.
     */
    public interface DeleteCallback
    {
        /**
         * Called when the dialog is cancelled or the reminder cannot be deleted.
         */
        void onCancelled();
    }
}
