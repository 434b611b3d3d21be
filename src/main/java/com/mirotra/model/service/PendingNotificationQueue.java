/*
 * Delays notification dismissals. schedule puts a PendingNotification into a priority queue
 * ordered by due time and, unless a drain is already running, sets a Timer task for the delay.
 * drainQueue then keeps firing the earliest entry once it is due, until the queue is empty or the
 * interceptor has been collected. queueLock guards the queue, and runLock guards the running flag
 * that tells schedule whether a drain will pick up the new entry.
 */
package com.mirotra.model.service;

import com.mirotra.model.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

public class PendingNotificationQueue {
    private final Object runLock = new Object();
    private final Object queueLock = new Object();
    private boolean running = false;
    private TimerTask restartTask = new TimerTask() {
        @Override
        public void run() {
            drainQueue();
        }
    };

    private Timer timer;
    private PriorityQueue<PendingNotification> pending;
    private WeakReference<NotificationInterceptor> interceptorRef;

    public PendingNotificationQueue(NotificationInterceptor interceptor) {
        // The earliest due time sits at the head, so only the head needs checking.
        this.pending = new PriorityQueue<>(11, new Comparator<PendingNotification>() {
            @Override
            public int compare(PendingNotification o1, PendingNotification o2) {
                return Long.compare(o1.getDueTime(), o2.getDueTime());
            }
        });

        interceptorRef = new WeakReference<>(interceptor);
        timer = new Timer();
    }

    private boolean fireNextDue(NotificationInterceptor interceptor) {
        if (isPendingEmpty()) {
            return false;
        }

        final long nowInMillis = Calendar.getInstance().getTimeInMillis();
        synchronized (queueLock) {
            try {
                // Emptiness was checked outside the lock; peek() gives null if the queue has
                // emptied since.
                PendingNotification top = pending.peek();
                // fireIfDue dismisses through the interceptor while queueLock is held, and the
                // entry is removed only after it has fired.
                if (top != null && top.fireIfDue(nowInMillis, interceptor)) {
                    pending.poll();
                    return true;
                }
            } catch (NoSuchElementException ex) {
                Logger.logException(ex);
            }

            return false;
        }
    }

    private void drainQueue() {
        synchronized (runLock) {
            running = true;
        }

        try {
            // When the head is not yet due, the inner loop stops and the outer one checks again,
            // so a drain keeps running until every entry has fired.
            while (!isPendingEmpty()) {
                NotificationInterceptor interceptor = interceptorRef.get();
                if (interceptor == null) {
                    break;
                }

                boolean fired = fireNextDue(interceptor);
                while (fired) {
                    fired = fireNextDue(interceptor);
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        synchronized (runLock) {
            running = false;
        }
        // An entry scheduled after the loop saw an empty queue, but before `running` was cleared,
        // started no timer task, so it is drained here.
        if (!isPendingEmpty() && interceptorRef.get() != null) {
            drainQueue();
        }
    }

    private boolean isPendingEmpty() {
        synchronized (queueLock) {
            return pending.isEmpty();
        }
    }

    public void schedule(String packageName, int id, String key, long delay) {
        synchronized (queueLock) {
            PendingNotification pendingNotification = new PendingNotification(packageName, id, key, delay);
            pending.add(pendingNotification);
        }

        // if the queue is already being drained, no new timer task is needed
        synchronized (runLock) {
            // A running drain loops until the queue is empty, so it also fires the entry just
            // added.
            if (running) {
                return;
            }
        }
        // java.util.Timer runs its tasks one after another on a single thread, so drains started
        // from here never overlap each other.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                drainQueue();
            }
        }, delay);
    }
}
