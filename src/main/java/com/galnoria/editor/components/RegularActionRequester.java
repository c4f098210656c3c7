package com.galnoria.editor.components;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer-based action requester. Shows action request when usage timer group
 * reach desired submit point.
 */
public abstract class RegularActionRequester
{
    protected long checkPeriod;         // Activity check period, ms
    protected long requestPeriod;       // Action request period (distance between points), ms
    
    // Usage tracking and saving
    protected Timer timer;              // Timer to show request
    /**
     * Zero means no request point yet, so the first check only records one and shows nothing.
     */
    protected long lastActionRequest = 0;
                                        // Latest request point of action in current run
    protected long usageTime = 0;       // Saved usage time
    protected long usageStartTime = 0;  // Current session start time
    protected SharedPreferences settings;
                                        // App's settings handler
    protected String usageTimeKey = "";
    protected String requestId = "";    // App-specific request ID

    // Control flag for enabling/disabling action request checks
    public boolean isOn = true;

    // Interface to facilitate caller activity control
    protected Handler activityHandler;
    protected ActionRequestShower requestShower;

    // Activity usage tracker
    // If null, behaves like regular usage tracker
    protected UsageTracker usageTracker;

    /**
     * Predefined trial period requester;
     * 
     * @param settings
     *            Preferences storing the usage time
     * @param requestShower
     *            Action request activity calling handler
     * @param checkPeriod
     *            Activity check interval, in ms
     * @param requestPeriod
     *            Time to show action request in app functions
     * @param usageTimeKey
     *            Preferences key of the saved usage time
     */
    public RegularActionRequester(
            SharedPreferences settings,
            ActionRequestShower requestShower,
            long checkPeriod,
            long requestPeriod,
            String usageTimeKey)
    {
        this.settings = settings;
        this.usageTimeKey = usageTimeKey;

        // Restore usage time
        this.usageTime = settings.getLong(usageTimeKey, 0);

        // Timer tasks run off the UI thread, so the request is shown through the shower's handler.
        this.activityHandler = requestShower.getHandler();
        this.requestShower = requestShower;

        this.checkPeriod = checkPeriod;
        this.requestPeriod = requestPeriod;

        this.usageTracker = null;
    }

    /**
     * Whether action requests should be shown.
     * 
     * @return Always true
     */
    public boolean isShowActionRequest()
    {
        return true;
    }

    /**
     * Check if it's time to show action request.
     */
    public void checkAction()
    {
        if(isShowActionRequest())
        {
            long currUsageTime = this.getCurrentUsage();

            // Calculate time since last request
            if(lastActionRequest != 0)
            {
                // With requestPeriod 600000 and a first point at 120000, the request shows at the
                // first check past 720000 of usage, and the point then moves to that usage.
                long trialTime = currUsageTime - lastActionRequest;

                // Check if request period has expired
                if(trialTime > requestPeriod)
                {
                    // Start new action request period
                    lastActionRequest = currUsageTime;

                    // Show action request
                    activityHandler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            requestShower.showActionRequest(getRequestId());
                        }
                        
                    });
                }
            }
            else // Start operation
            {
                lastActionRequest = currUsageTime;
            }
        }
    }

    /**
     * @return App-specific action request ID
     */
    public abstract String getRequestId();

    /**
     * @return Timer-based action period in minutes
     */
    public int getRequestPeriodMinutes() {
        // Integer division drops the remainder, so 150000 ms gives 2.
        return (int)(requestPeriod / 60000);
    }

    /**
     * @return Current app usage time, in ms.
     */
    protected long getCurrentUsage()
    {
        long currUsageTime = 0;

        if(usageTracker == null)
        {
            // Saved usage plus the time elapsed since startUsage set usageStartTime.
            currUsageTime = usageTime + (System.currentTimeMillis() - usageStartTime);
        }
        else
        {
            currUsageTime = usageTracker.getCurrentUsage();
        }

        return currUsageTime;
    }

    /**
     * Calculate usage time in minutes.
     * 
     * @return Usage time in minutes
     */
    public float getCurrentUsageMinutes() {
        // Rounds to the nearest whole minute, so 90000 ms gives 2.0.
        return Math.round(this.getCurrentUsage() / 60000.0F);
    }

    /**
     * Start (resume) usage and action request check, if necessary.
     */
    public void startUsage()
    {
        if(isOn)
        {
            // Start measuring usage time
            if(usageTracker == null)
            {
                usageStartTime = System.currentTimeMillis();
            } 
            else
            {
                usageTracker.startUsage();
            }
            
            // Check action request
            if(timer == null) {
                timer = new Timer();
            }
    
            // A zero delay runs the first check at once, then once every checkPeriod.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    checkAction();
                }
            }, 0, checkPeriod);
        }
    }

    /**
     * Stop (pause) usage and action request check.
     */
    public void stopUsage()
    {
        // Also runs when isOn is false but a timer is still active, so that the timer is stopped
        // and usage is saved.
        if(isOn || timer != null)
        {
            if(timer != null)
            {
                // Stop action request
                timer.cancel();
                // A cancelled Timer accepts no new tasks, so it is cleared and startUsage creates
                // a fresh one.
                timer = null;
            }
    
            // Stop measuring usage time
            if(usageTracker == null)
            {
                // Folds this session's elapsed time into the stored total. When a tracker is set,
                // usageTime is saved unchanged.
                usageTime = this.getCurrentUsage();
            } 
            else
            {
                // Notify tracker
                usageTracker.stopUsage();
            }
    
            // Save usage time
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(usageTimeKey, usageTime);
            // commit writes the preference synchronously before returning.
            editor.commit();
        }
    }

    /**
     * Get current usage tracker, if any
     * 
     * @return Usage tracker or null
     */
    public UsageTracker getUsageTracker() {
        return usageTracker;
    }

    /**
     * Track current app usage time.
     * 
     * @param usageTracker
     *            Checked event source
     */
    public void setUsageTracker(UsageTracker usageTracker) {
        // Once this is set, usage comes from the tracker instead of the local clock, and start and
        // stop calls are forwarded to it.
        this.usageTracker = usageTracker;
    }
}
