/*
 * Buffers listener callbacks as Runnables so callers can record events while holding their own
 * locks and deliver them later through processQueuedEvents. Each add method captures the listener
 * current at that moment and drops the event when there is none. The queue is a LinkedList guarded
 * by synchronizing on the queue itself.
 */
package com.elvovia.ad;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

class ListenerEventManager {
  /**
   * An AtomicReference lets set() swap the listener from any thread without taking the queue lock.
   */
  private final AtomicReference<FiveAdListener> listener;
  private final Queue<Runnable> queue;

  ListenerEventManager(FiveAdListener listener) {
    this.listener = new AtomicReference<FiveAdListener>(listener);
    this.queue = new LinkedList<Runnable>();
  }

  /**
   * Affects only events added afterward; queued Runnables keep the listener they captured.
   */
  public void set(FiveAdListener l) {
    this.listener.set(l);
  }

  public void addOnFiveAdInterstitialReady() {
    // Snapshot taken before queuing, so the callback goes to this listener even if set() changes
    // it later.
    final FiveAdListener l = this.listener.get();
    if (l == null) return;
    synchronized(this.queue) {
      this.queue.add(new Runnable() {
        @Override
        public void run() {
          l.onFiveAdInterstitialReady();
        }
      });
    }
  }

  public void addOnFiveAdInterstitialNotReady(final FiveAdListener.ErrorCode errorCode) {
    final FiveAdListener l = this.listener.get();
    if (l == null) return;
    synchronized(this.queue) {
      this.queue.add(new Runnable() {
        @Override
        public void run() {
          l.onFiveAdInterstitialNotReady(errorCode);
        }
      });
    }
  }

  public void addOnFiveAdRectangleReady() {
    final FiveAdListener l = this.listener.get();
    if (l == null) return;
    synchronized(this.queue) {
      this.queue.add(new Runnable() {
        @Override
        public void run() {
          l.onFiveAdRectangleReady();
        }
      });
    }
  }

  public void addOnFiveAdRectangleNotReady(final FiveAdListener.ErrorCode errorCode) {
    final FiveAdListener l = this.listener.get();
    if (l == null) return;
    synchronized(this.queue) {
      this.queue.add(new Runnable() {
        @Override
        public void run() {
          l.onFiveAdRectangleNotReady(errorCode);
        }
      });
    }
  }

  public void addOnFiveAdInterstitialClosed(final String slotId) {
    final FiveAdListener l = this.listener.get();
    if (l == null) return;
    synchronized(this.queue) {
      this.queue.add(new Runnable() {
        @Override
        public void run() {
          l.onFiveAdInterstitialClosed(slotId);
        }
      });
    }
  }

  public void addOnFiveAdInterstitialTapped(final String slotId) {
    final FiveAdListener l = this.listener.get();
    if (l == null) return;
    synchronized(this.queue) {
      this.queue.add(new Runnable() {
        @Override
        public void run() {
          l.onFiveAdInterstitialTapped(slotId);
        }
      });
    }
  }

  public void addOnFiveAdRectangleTapped(final FiveAdRectangle fiveAdRectangle) {
    final FiveAdListener l = listener.get();
    if (l == null) return;
    synchronized (queue) {
      queue.add(new Runnable() {
          @Override
          public void run() {
            l.onFiveAdRectangleTapped(fiveAdRectangle);
          }
        });
    }
  }

  /**
   * Drains in FIFO order and runs each callback on the calling thread while holding the queue
   * lock. Because monitors are reentrant, an event a callback adds on the same thread runs in this
   * same drain, while other threads block until the drain ends.
   */
  public void processQueuedEvents() {
    synchronized(this.queue) {
      while (true) {
        Runnable runnable = this.queue.poll();
        if (runnable == null) {
          break;
        }
        runnable.run();
      }
    }
  }
}
