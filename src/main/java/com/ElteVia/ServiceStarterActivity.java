package com.ElteVia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

/**
 * Starts the ElteVia service if it isn't already running and registers the broadcast receiver.
 * 
 * If the service is already running, selects the appropriate activity depending on the button
 * selected on the widget.
 */
public class ServiceStarterActivity extends Activity
{	
    private static final String TAG = "F1WidgetBroadcastReceiver";

    private ElteViaBroadcastReceiver broadcastReceiver;
	
    public static boolean isF1ServiceRunning()
    {
		// The service counts as running if it ticked within the last three seconds
    	Long time = new Date().getTime();
    	return (time - ElteViaService.lastTick) <= 3000;
	}
		
	// We want to self-destruct on completion
	@Override       
	public void onCreate(Bundle savedInstanceState) 
	{	      
		super.onCreate(savedInstanceState);	
		
		if ( isF1ServiceRunning() == false )
		{			
			Log.d(TAG, "Service starter activity: start service");
			
			// ACTION_TIME_TICK is delivered only to receivers registered in code, so the receiver
			// is registered here rather than in the manifest, on the application so that it
			// outlives this activity.
			ElteViaService.startService( getApplicationContext() );

			IntentFilter broadcastFilter = new IntentFilter( Intent.ACTION_SCREEN_ON );
			broadcastFilter.addAction( Intent.ACTION_TIME_TICK );	        
			broadcastReceiver = new ElteViaBroadcastReceiver();
			getApplicationContext().registerReceiver(broadcastReceiver, broadcastFilter);
		}
		else
		{
			Bundle extras = getIntent().getExtras();
			if ( extras == null )
				extras = new Bundle();
			// Missing extras give widget id 0 and button 0. Button 1 opens MainActivity, button 2
			// opens the race list, and any other value opens nothing.
			int id = extras.getInt("widget_id", 0);
			int button = extras.getInt("button", 0);
			
			// lauch activity by intent
			Intent activity = null;
			if ( button == 2 )
				activity = new Intent(getApplicationContext(), ElteViaRaceListActivity.class);
			if ( button == 1 )
				activity = new Intent(getApplicationContext(), MainActivity.class);
			if ( activity!=null ) 
			{
				// pass on the widget id to activity
			    activity.putExtra("widget_id", id);
				startActivity(activity);
			}
		}

		// The activity finishes on every path.
		finish();
	}		
}
