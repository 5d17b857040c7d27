/*
 * Reschedules the alarm on screen events, but only while the AlarmEnabled preference is true.
 * Screen-on and user-present set the alarm 5 seconds ahead, and screen-off pushes it out to 300
 * seconds. Preferences are reread on every broadcast. Any exception from CommonOperation.SetAlarm
 * is swallowed, so a failed reschedule is silent. Each action string is distinct, so a broadcast
 * triggers at most one branch.
 */
package com.sellato.jprecite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sellato.jprecite.common.CommonOperation;

class ScreenReceiver extends BroadcastReceiver {
	SharedPreferences settings;
	int DEFAULT_FREQUENCY = 1;
	
    @Override
    public void onReceive(Context context, Intent intent) { 
        settings = context.getSharedPreferences("recite_Preference", Context.MODE_PRIVATE);
       final boolean bStartService = settings.getBoolean("AlarmEnabled", false);
       
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && bStartService) 
        { 
            long time = 5 * 1000;   
            try {
    			CommonOperation.SetAlarm(context,time);	
    		} catch (Exception e) {
    		}
        } 
    
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && bStartService)
        { 
            long time = 1000 * 300;   // 5分鐘
            try {
    			CommonOperation.SetAlarm(context,time);	
    		} catch (Exception e) {
     		}
        } 
        
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) && bStartService)
        { 
            long time = 5 * 1000;   
            try {
    			CommonOperation.SetAlarm(context,time);	
    		} catch (Exception e) {
     		}
        }  
    }
}
