/*
 * When the device finishes booting, reads AlarmEnabled from the recite_Preference preferences. If
 * it is set, the alarm is rescheduled through CommonOperation.SetAlarm; otherwise it is cancelled.
 */
package com.sellato.jprecite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.sellato.jprecite.common.CommonOperation;

public class AlarmInitReceiver extends BroadcastReceiver {
	int DEFAULT_FREQUENCY = 30;
	int DEFAULT_DURATION = 7;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) { 
			 SharedPreferences settings = context.getSharedPreferences("recite_Preference", Context.MODE_PRIVATE);
			 boolean bStartService = settings.getBoolean("AlarmEnabled", false);
			 if( bStartService ){
				 int SavedFrequency = settings.getInt("window_frequency", DEFAULT_FREQUENCY); 
				 // The saved window_frequency is multiplied by 1000, so the default of 30 gives
				 // 30000.
				 long time = SavedFrequency * 1000;  
				 CommonOperation.SetAlarm(context,time);
			 } else{
				 CommonOperation.CancelAlarm(context);
			 }  
			 Log.d("ct","com.sellato.jprecite rebooted");
		 }		
	}

}
