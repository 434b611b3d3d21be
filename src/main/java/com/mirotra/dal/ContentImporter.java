/*
 * Copies notification rules and history rows from the export content provider at two fixed URIs
 * into this app's database. importAll gets the shared database helper and imports rules, then
 * history. Each step builds a row handler that turns a cursor row into an entity and passes it to
 * importCursor, which walks the cursor and reports progress. The listener is held only weakly, and
 * every callback goes through a synchronized notify method that swallows listener exceptions.
 * setListener can swap the listener while an import runs, because reads and writes share the
 * instance lock.
 */
package com.mirotra.dal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mirotra.dal.dao.NotificationRuleDao;
import com.mirotra.dal.dao.entity.HistoryEntry;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.history.HistoryDao;
import com.mirotra.model.util.Logger;

import java.lang.ref.WeakReference;

public class ContentImporter {

    /**
     * Same authority and paths that ExportContentProvider matches; importCursor queries all
     * columns with no filter or order.
     */
    private static final Uri notificationRulesUri = Uri.parse("content://com.notic.export/notification_rule");
    private static final Uri historyUri = Uri.parse("content://com.notic.export/history");

    /**
     * Weak so the importer does not keep its listener alive; once the reference is cleared, each
     * notify call does nothing.
     */
    private WeakReference<ImportListener> listener;

    public enum ImportTarget {
        Rules,
        History
    }

    public interface ImportListener {
        void onProgress(ImportTarget importTarget, int total, int processed);
        void onComplete();
        void onError(Exception ex);
    }

    /**
     * Receives the cursor already positioned on the current row; it must read the cursor, not move
     * it.
     */
    private interface RowHandler {
        void onRow(Cursor rowCursor);
    }

    private final Context context;

    public ContentImporter(Context context, ImportListener importListener) {
        this.context = context;
        setListener(importListener);
    }


    /**
     * Walks every row, hands it to rowHandler and reports progress about once per 1% of rows. A
     * null cursor ends the step quietly, so importAll still reports completion;
     * ExportContentProvider returns null for refused callers and unmatched URIs.
     */
    private void importCursor(Uri contentUri, ImportTarget importTarget, RowHandler rowHandler) {
        Cursor cursor = context.getContentResolver().query(contentUri,null,null,null,null);

        if (cursor == null)
            return;

        try {
            int recordsTotal = cursor.getCount();
            // Rows per progress report, at least one. With 1,055 rows this is 10, so reports go
            // out at 10, 20 ... 1,050 and the last five rows bring no report; with 40 rows it is
            // 0, raised to 1, so every row reports.
            int reportingTotal = recordsTotal / 100;
            if (reportingTotal == 0)
                reportingTotal = 1;

            if (cursor.moveToFirst()) {
                int processed = 0;
                int reportChunk = 0;
                do {
                    // A row whose handler throws is still counted as processed, so the progress
                    // count moves past it like any other row.
                    try {
                        rowHandler.onRow(cursor);
                    }
                    catch (Exception ex) { /* rows that fail to import are skipped */ }

                    processed++;
                    reportChunk++;
                    // reportChunk resets after each report, so a report comes every reportingTotal
                    // rows and carries the running count.
                    if (reportChunk == reportingTotal) {
                        notifyProgress(importTarget, recordsTotal, processed);
                        reportChunk = 0;
                    }

                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            // Failures after the cursor opens are logged and passed on, so importAll reports
            // onError.
            Logger.logException(ex);
            throw ex;
        }
        finally {
            // Runs on every path, including the rethrow above.
            cursor.close();
        }
    }


    /**
     * Re-inserts each exported row with id -1 so the local table assigns a new id. Rows go
     * straight to HistoryDao rather than through NotificationRepository.addHistoryEntry, so that
     * method's repeat-of-latest check, retention trim and update broadcast do not run here.
     */
    private void importHistory(final DatabaseHelper databaseHelper) {
        final HistoryDao historyDao = new HistoryDao(databaseHelper);

        RowHandler handleHistoryRow = new RowHandler() {
            @Override
            public void onRow(Cursor rowCursor) {
                HistoryEntry oldHist = historyDao.readEntity(rowCursor);
                HistoryEntry newHist = new HistoryEntry(-1,
                        oldHist.getPackageName(),
                        oldHist.getTitle(),
                        oldHist.getMessage(),
                        oldHist.getTimestamp());

                historyDao.insert(newHist);
            }
        };

        importCursor(historyUri, ImportTarget.History, handleHistoryRow);
    }


    /**
     * Uses NotificationRepository.insertRuleIfAbsent, so a rule already present with the same
     * package, title, message and action is not duplicated; unlike NotificationRepository.addRule,
     * no change broadcast is sent.
     */
    private void importRules(final DatabaseHelper databaseHelper) {
        final NotificationRuleDao ruleDao = new NotificationRuleDao(databaseHelper);

        RowHandler handleRuleRow = new RowHandler() {
            @Override
            public void onRow(Cursor rowCursor) {
                NotificationRule oldRule = ruleDao.readEntity(rowCursor);
                NotificationRepository.insertRuleIfAbsent(
                                ruleDao,
                                oldRule.getPackageName(),
                                oldRule.getTitle(),
                                oldRule.getMessage(),
                                oldRule.getAction(),
                                oldRule.isHistorySave(),
                                oldRule.getDelay());
            }
        };

        importCursor(notificationRulesUri, ImportTarget.Rules, handleRuleRow);
    }

    /**
     * Listener exceptions are swallowed here; otherwise they would reach importAll's catch and
     * turn a finished import into an onError call.
     */
    private void notifyComplete() {
        synchronized (this) {
            ImportListener strongRef = listener.get();
            if (strongRef != null) {
                try {
                    strongRef.onComplete();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void notifyError(Exception ex) {
        synchronized (this) {
            ImportListener strongRef = listener.get();
            if (strongRef != null) {
                try {
                    strongRef.onError(ex);
                }
                catch (Exception fatalEx) {
                    fatalEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from inside the cursor loop; a listener exception is printed and swallowed so it
     * cannot abort the walk.
     */
    private synchronized void notifyProgress(ImportTarget importTarget, int total, int processed) {
        ImportListener importListener = listener.get();
        if (importListener == null)
            return;

        try {
            importListener.onProgress(importTarget, total, processed);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rules are imported before history. onComplete fires only if both steps return. Any
     * exception, including one rethrown by importCursor, skips the remaining step and reports
     * onError, and rules already written stay. Both getHelper calls return the same cached helper.
     */
    public void importAll() {
        DatabaseProvider helperProvider = new DatabaseProvider(context);
        try {
            importRules(helperProvider.getHelper());
            importHistory(helperProvider.getHelper());
            notifyComplete();
        }
        catch (Exception ex) {
            notifyError(ex);
        }
    }

    /**
     * Replaces the previous listener; null is accepted, since the WeakReference then yields null
     * and every notify method skips the callback.
     */
    public void setListener(ImportListener listener) {
        synchronized (this) {
            this.listener = new WeakReference<>(listener);
        }
    }
}
