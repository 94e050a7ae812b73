/*
 * Application class running on a daemon library base that is configured with two helper processes,
 * each naming a service and a receiver. onCreate registers lifecycle callbacks that record the
 * most recently started activity. It then starts a background thread that sets up the ViWi client
 * library with credential storage, diagnostic logging and ports. Finally it registers a websocket
 * handler and fills static localized option arrays. A configuration change refills those arrays
 * and tells one listener whether the locale is non-Chinese. Low memory closes the map store and
 * navigation databases.
 */
package com.priratia.svwentrynaviapp.about.update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.calendar.alwayshave.ReceiverDO;
import com.priratia.svwentrynaviapp.calendar.alwayshave.ReceiverDT;
import com.priratia.svwentrynaviapp.calendar.alwayshave.ServiceDO;
import com.priratia.svwentrynaviapp.calendar.alwayshave.ServiceDT;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.mapupload.collection.MapCollectionStore;
import com.priratia.svwentrynaviapp.mapupload.connection.MapConnectionManager;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.api.credentials.CredentialsStorageProvider;
import de.tellero.viwi.mib3.library.api.credentials.PersistentCredentials;
import de.tellero.viwi.mib3.library.api.diagnostic.DiagnosticListener;
import de.tellero.viwi.mib3.library.api.diagnostic.LogMessage;
import de.tellero.viwi.mib3.library.core.MIBIdentifier;

import java.util.Map;

public class MyApp extends com.marswin89.marsdaemon.DaemonApplication {
	
	public interface ModeChangeListener {
		/**
		 * 配置变化时的回调
		 * @param languageChanged 当前是否为非中文语言环境
		 */
		void onModeChanged(boolean languageChanged);
	}
	
	/**
	 * Single listener; setListener replaces any earlier one, and when it is null no callback is
	 * made.
	 */
	private ModeChangeListener listener;

	private boolean configured = false;
	
	/**
	 * Holds the activity last passed to onActivityStarted, statically, until another activity
	 * starts.
	 */
	private static Context currentContext;
	
	private String logTag = "MyApp";
	
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.logDebug(logTag, "onActivityStarted.");
            // Each start replaces the stored context, so getCurrentContext returns the latest
            // started activity, even after it stops.
            setCurrentContext(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.logDebug(logTag, "onActivityResumed."+activity.getComponentName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.logDebug(logTag, "onActivityPaused.");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.logDebug(logTag, "onActivityStopped."+activity.getLocalClassName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.logDebug(logTag, "onActivityDestroyed."+activity.getLocalClassName());
        }        
        
    };
    
    /**
     * Set only at the end of onCreate, so getAppContext returns null before that point.
     */
    private static Context appInstance;

	@Override
	public void onCreate() {
		super.onCreate();

        //for activity
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

		// Library setup runs on its own thread and is not ordered with the rest of onCreate. Code
		// on the main thread cannot assume ClientLibrary is ready when onCreate returns.
		new Thread(){
			public void run(){
				super.run();

				// Credential saving and loading both delegate to CommonUtils2, so persistence
				// follows whatever storage those helpers use.
				ClientLibrary.initialize(MyApp.this, new CredentialsStorageProvider()
				{
					public void saveCredentials( final Map< MIBIdentifier, PersistentCredentials > _pcMap )
					{
						Logger.logDebug(logTag, "ConnectViwiMa saveCredentials...1 save");
						CommonUtils2.saveCredentials2(_pcMap);
					}

					public Map< MIBIdentifier, PersistentCredentials > loadCredentials()
					{
						Logger.logDebug(logTag, "ConnectViwiMa saveCredentials...1 get");
						return CommonUtils2.loadCredentials2();
					}

				});

				// Runs after initialize on the same thread, since it depends on
				// ClientLibrary.getInstance.
				ClientLibrary.getInstance().getDiagnosticFacility().addDiagnosticListener(new DiagnosticListener()
				{
					public void log( final LogMessage _lm )
					{
						// Null messages are ignored.
						if( _lm == null )
						{
							return;
						}

						// Each message is logged twice: once through Logger, and once to Logcat
						// below at its own level.
						Logger.logDebug( "example_diag_log", _lm.getFullMessage() );

						String tag = "VIWI-MIB3-LIB";
						Throwable thr = _lm.getThrowable();
						String details = _lm.getFullMessage();

						// A level other than these five reaches no Log call.
						switch( _lm.getLevel() )
						{
							case VERBOSE:
								if( thr != null )
								{
									Log.v( tag, details, thr );
								}
								else
								{
									Log.v( tag, details );
								}
								break;

							case DEBUG:
								if( thr != null )
								{
									Log.d( tag, details, thr );
								}
								else
								{
									Log.d( tag, details );
								}
								break;

							case INFO:
								if( thr != null )
								{
									Log.i( tag, details, thr );
								}
								else
								{
									Log.i( tag, details );
								}
								break;

							case WARN:
								if( thr != null )
								{
									Log.w( tag, details, thr );
								}
								else
								{
									Log.w( tag, details );
								}
								break;

							case ERROR:
								if( thr != null )
								{
									Log.e( tag, details, thr );
								}
								else
								{
									Log.e( tag, details );
								}
								break;
						}
					}
				});

				// Integer.getInteger reads a Java system property, so 443 is used when
				// hu.remote.port is unset or not an integer.
				ClientLibrary.getInstance().getClientConfiguration().setRemotePort( Integer.getInteger( "hu.remote.port", 443 ) );

				// Same lookup for hu.unsecure.port, falling back to 80.
				ClientLibrary.getInstance().getClientConfiguration().setUnsecureRemotePort( Integer.getInteger( "hu.unsecure.port", 80 ) );
			}
		}.start();

		// Registers the map connection manager under key 101 with the ViWi connection manager.
		ConnectViwiMananger.getInstantiation().addWebsocketResonse(101, MapConnectionManager.getInstance(this));
		ConnectUtil.getInstance();
		// Until this runs, repeatOptions and reminderOptions hold only nulls.
		loadStrings();
		// getAppContext returns null until onCreate has reached this line.
		appInstance = this;
	}
	
	
	/**
	 * Strings are reloaded before the listener runs, so a listener that reads the option arrays
	 * sees the new language. The flag passed is true for a non-Chinese locale.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.logDebug( "MyApplication","onConfigurationChanged");

        loadStrings();

        if ( listener != null ) {
            if( CommonUtils2.isNotChineseLocale(getApplicationContext()))
                listener.onModeChanged(true);
            else
                listener.onModeChanged(false);
        }

        // The base class is notified last, after reload and callback.
        super.onConfigurationChanged(newConfig);
		
		
	}

	/**
	 * The reminder text is split on commas into the fixed 11-slot array in place. It must have at
	 * most 11 items; with fewer, the remaining slots keep earlier values.
	 */
	public void loadStrings(  ) {
		String strReminderText = CommonUtils2.getString2(this, R.string.LANG_REMINDER_Text);
		for (int i= 0 ; i < strReminderText.split(",").length; i++) {
			reminderOptions[i] = strReminderText.split(",")[i];
		}//重复设置常数
		 // Unlike reminderOptions, this builds a new 8-entry array, so code holding the old array
		 // reference keeps the old texts.
		 repeatOptions = new String[]{
				 getResources().getString(R.string.LANG_REPEAT2_AD_One_timetrip),
				 getResources().getString(R.string.LANG_REPEAT2_daily),
				 getResources().getString(R.string.LANG_REPEAT1_Weekdays),
				 getResources().getString(R.string.LANG_REPEAT2_Weekend),
				 getResources().getString(R.string.LANG_BEGINTIME_every_week),
				 getResources().getString(R.string.LANG_BEGINTIME_every_mon),
				 getResources().getString(R.string.LANG_BEGINTIME_every_year),
				 getResources().getString(R.string.LANG_REMINDER_self_defined)
				};

	}
	
	/**
	 * Eight null entries until loadStrings first runs.
	 */
	public static String[] repeatOptions= new String[8];
	
	public static String[] reminderOptions = new String[11];
	
	public  void setListener(ModeChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Closes the map collection store and every navigation database handle when the system
		// reports low memory.
		MapCollectionStore.getInstance(this).close();
		NaviDatabaseHelper.getInstance(this).closeAll();
	}
    /**
     * This method is for use in emulated process environments. It will never be called on a production Android device, where processes are removed by simply killing them; no user code (including this callback) is executed when doing so.
     */
	@Override
    public void onTerminate() {
    	super.onTerminate();
    	MapCollectionStore.getInstance(this).close();
		NaviDatabaseHelper.getInstance(this).closeAll();
    }

	@Override
	protected com.marswin89.marsdaemon.DaemonConfigurations getDaemonConfigurations() {
		// process1 is configured with ServiceDT and ReceiverDT, and process2 with ServiceDO and
		// ReceiverDO, all passed by canonical class name.
		com.marswin89.marsdaemon.DaemonConfigurations.DaemonConfiguration configuration1 = new com.marswin89.marsdaemon.DaemonConfigurations.DaemonConfiguration(
				"com.priratia.fvwentrynaviapp:process1",
				ServiceDT.class.getCanonicalName(),
				ReceiverDT.class.getCanonicalName());

		com.marswin89.marsdaemon.DaemonConfigurations.DaemonConfiguration configuration2 = new com.marswin89.marsdaemon.DaemonConfigurations.DaemonConfiguration(
				"com.priratia.fvwentrynaviapp:process2",
				ServiceDO.class.getCanonicalName(),
				ReceiverDO.class.getCanonicalName());


		// The callback only writes log lines.
		DaemonCallback callback = new DaemonCallback();

		return new com.marswin89.marsdaemon.DaemonConfigurations(configuration1, configuration2, callback);
	}

	@Override
	public void attachBaseContextByDaemon(Context base) {
		super.attachBaseContextByDaemon(base);
		Logger.logDebug("MyApp","attachBaseContextByDaemon");
	}

	/**
	 * Each callback only logs; onPersistentStart uses Log directly, while the others go through
	 * Logger.
	 */
	class DaemonCallback implements com.marswin89.marsdaemon.DaemonConfigurations.DaemonListener {

		@Override
		public void onPersistentStart(Context context) {
			Log.d("MyApp","onPersistentStart");

		}

		@Override
		public void onDaemonAssistantStart(Context context) {
			Logger.logDebug("MyApp","onDaemonAssistantStart");
		}

		@Override
		public void onWatchDaemonDaed() {
			Logger.logDebug("MyApp","onWatchDaemonDaed");
		}
	}

	/**
	 * Null until the first activity has started.
	 */
	public static Context getCurrentContext() {
		return currentContext;
	}

	public static void setCurrentContext(Context currentContext) {
		MyApp.currentContext = currentContext;
	}

	public static Context getAppContext(){
		return appInstance;
	}

	@Override
	public Resources getResources() {
		// Every call resets the shared Resources configuration to Configuration defaults and
		// reapplies it. Each lookup made through this object, including those in loadStrings,
		// therefore uses default settings rather than any adjusted ones.
		Resources resource =  super.getResources();
		Configuration conf = new Configuration(); // 新建一个配置对象
		conf.setToDefaults(); //将这个对象转换回未经调整的到默认值
		resource.updateConfiguration(conf, resource.getDisplayMetrics());
		return resource;
	}

}
