/*
 * Sets up process-wide state when the app starts: it installs MultiDex first, stores the
 * application context and resources in static fields, and counts started activities so it can
 * report when the app as a whole becomes visible or hidden. The count rises on each activity start
 * and falls on each stop. The listener therefore hears true only on the step from 0 to 1, and
 * false only on the step from 1 to 0. After registering those callbacks, onCreate runs startup
 * tasks, initializes app services and configures the rating prompt.
 */
package com.wellevex.djhaninglagudayak;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
	
	public interface VisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

    /**
     * Counts activities that are between onStarted and onStopped, so 0 means none is visible. When
     * A opens B, Android starts B before it stops A. The count goes 1, 2, 1, and no false event
     * fires mid-switch.
     */
    public int startedActivityCount = 0;
    /**
     * Static and optional: events that fire while it is null are dropped.
     */
    public static VisibilityListener visibilityListener;
    private static Context appContext;
    private static Resources resources;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext(){
        return appContext;
    }
    /**
     * The background branch passes the stored application context, which is set only in onCreate.
     */
    static void dispatchVisibility(boolean visible) {
        if (visible) {
            AppVisibility.onForeground();
        } else {
            AppVisibility.onBackground(appContext);
        }
    }
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}	

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (startedActivityCount == 1) {
                    if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    if (visibilityListener != null) visibilityListener.onVisibilityChanged(false);
                }
            }
        });
        
        resources = this.getResources();
        appContext = this.getApplicationContext();
        StartupTasks.run();
        AppServices.init(this);

        AppRate rateManager = AppRate.with(this);

        rateManager.setInstallDays(1);
        rateManager.setLaunchTimes(0);
        rateManager.setRemindInterval(3);
        rateManager.setMessage(R.string.rate_popup_text);
        // Stores the install date on the first launch and counts this launch: once per process
        // start, not per activity. apply() writes asynchronously.
        rateManager.monitor();
    }

}
