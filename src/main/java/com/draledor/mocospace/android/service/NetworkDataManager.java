/*
 * Caches one value of type T, fetched by the subclass's doRequest on a background task, and tells
 * a UI Handler when the fetch ends. getData returns the cache at once and, when it is stale by the
 * subclass's TTL and a Handler is given, starts a request only if none is in progress, under
 * dataRequestLock. The task stores the result and its time, then posts MESSAGE_RESULT, or
 * MESSAGE_ERROR with the exception as obj, to the weakly held Handler. isDataUpdated and
 * getErrorState each report their state once and then reset it.
 */
package com.draledor.mocospace.android.service;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.draledor.mocospace.android.api.service.impl.ExceptionReportingServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class NetworkDataManager<T>
{
  private static final String LOG_TAG = NetworkDataManager.class.getSimpleName();
  
  /**
   * Message codes for the callback Handler; this class itself sends only RESULT and ERROR.
   */
  public static final int MESSAGE_RESULT = 1;
  public static final int MESSAGE_PROGRESS = 2;
  public static final int MESSAGE_CANCEL = 3;
  public static final int MESSAGE_ERROR = 4;
  
  /**
   * Weak, so a pending request doesn't keep the caller's Handler alive; each stale getData with a
   * callback replaces it, so the result goes to the latest caller.
   */
  private WeakReference<Handler> uiCallback;
  /**
   * Volatile because the background task writes it and getData reads it on other threads.
   */
  private volatile T cachedData;
  /**
   * Uptime in ms of the last successful fetch; -1 means never fetched or marked stale.
   */
  private long lastRequestTime = -1;
  private final Object dataRequestLock = new Object();
  /**
   * Non-null while a request runs; read and written only under dataRequestLock.
   */
  private Future<?> currentRequest;
  private AtomicReference<Exception> currentError = new AtomicReference<Exception>();
  private AtomicBoolean dataUpdated = new AtomicBoolean(false);

  protected NetworkDataManager()
  {
  }
  
  /**
   * Returns TRUE if the cached data was changed from last time that
   * the refresh runnable was run.
   */
  public boolean isDataUpdated()
  {
    // Read-and-clear: true comes back once after a successful fetch, then false until the next
    // one.
    return this.dataUpdated.getAndSet(false);
  }

  public boolean isDataStale()
  {
    long currentTime = SystemClock.uptimeMillis();

    // With a TTL of 60000 and a last fetch at uptime 10000, uptime 69999 is fresh and 70000 is
    // stale; a clock earlier than the fetch time also counts as stale.
    return cachedData == null || lastRequestTime < 0 ||
           currentTime < lastRequestTime ||
           currentTime - lastRequestTime >= getTTL();
  }
  
  public void markDataStale()
  {
    // The next getData with a callback refetches; until then the old data is still returned.
    lastRequestTime = -1;
  }

  protected abstract int getTTL();

  protected abstract T doRequest() throws Exception;
  
  /**
   * Hook for subclasses to attach data to the outgoing message, called for both result and error
   * messages; empty by default.
   */
  protected void addData(Message m)
  {
    
  }

  public boolean isRequestInProgress()
  {
    synchronized (dataRequestLock)
    {
      return currentRequest != null;
    }
  }

  /**
   * Never waits on the network: it returns the current cache, which may be null or stale, and
   * callers learn of fresh data through the Handler. Without a callback, stale data starts no
   * fetch.
   */
  public synchronized T getData(Handler callback)
  {
    if (isDataStale())
    {
      if (callback != null)
      {
        synchronized (dataRequestLock)
        {
          uiCallback = new WeakReference<Handler>(callback);

          if (currentRequest == null)
          {
            // this request's own handle, set under dataRequestLock before the runnable can take it
            final Future<?>[] thisRequest = new Future<?>[1];
            Runnable requestRunnable = new Runnable()
            {
              @Override
              public void run()
              {
                Exception error = null;

                try
                {
                  T data = NetworkDataManager.this.doRequest();
                  // Only a successful fetch replaces the cache and timestamp; after a failure the
                  // old data stays and is still stale.
                  NetworkDataManager.this.dataUpdated.set(true);
                  NetworkDataManager.this.cachedData = data;
                  lastRequestTime = SystemClock.uptimeMillis();
                }
                catch (CancellationException e)
                {
                  Log.w(LOG_TAG, "Pending home tab request canceled");
                  error = e;
                }
                catch (InterruptedException e)
                {
                  Log.w(LOG_TAG, "Pending home tab request interrupted");
                  error = e;
                }
                catch (Exception e)
                {
                  // Only general failures are stored for getErrorState and reported; cancellation
                  // and interruption are just logged.
                  onError(e);
                  error = e;
                  ExceptionReportingServiceImpl.getInstance().reportError("Error rendering home tab for user " + MocoApplication.getLoggedInUserId(), e);
                }
                
                if  (error != null)
                {
                  // An error clears any unread update flag left by an earlier fetch.
                  NetworkDataManager.this.dataUpdated.set(false);
                }

                synchronized (dataRequestLock)
                {
                  // If the Handler was collected, nobody is told, but a successful result is still
                  // cached.
                  if (uiCallback != null)
                  {
                    Handler handler = uiCallback.get();

                    if (handler != null)
                    {
                      Message message;
                      if (error != null)
                      {
                        message = handler.obtainMessage(MESSAGE_ERROR, error);
                      }
                      else
                      {
                        message = handler.obtainMessage(MESSAGE_RESULT);
                      }
                      
                      addData(message);
                        
                      message.sendToTarget();
                    }
                  }

                  // Cleared under the lock so the next stale getData can start a new request, unless
                  // this request was cancelled and a newer one has taken its place.
                  if (currentRequest == thisRequest[0])
                  {
                    currentRequest = null;
                  }
                }
              }
            };

            // Assigned while holding the lock, so the task's final identity check, which needs the
            // same lock, always sees this handle even if the task finishes first.
            currentRequest = thisRequest[0] = MocoApplication.execute(requestRunnable);
          }
        }
      }
    }

    return cachedData;
  }
  
  public Exception getErrorState()
  {
    // Returns the last general error once and clears it; null when none is pending.
    return currentError.getAndSet(null);
  }
  
  public void clearCachedData()
  {
    cachedData = null;
  }
  
  public void cancelPendingRequests()
  {
    synchronized (dataRequestLock)
    {
      if (currentRequest != null)
      {
        // Interrupts the running task; clearing the field lets a new request start before the old
        // task ends, which is why the task clears currentRequest only while it still holds its own
        // handle.
        currentRequest.cancel(true);
        currentRequest = null;
      }
    }
  }

  private void onError(Exception e)
  {
    Log.w(LOG_TAG, "Connectivity error", e);
    currentError.set(e);
  }

}
