/*
 * Shows a floating vocabulary window over other apps each time the scheduled alarm broadcast
 * arrives, and schedules the next broadcast. onReceive first checks the enabled flag and the
 * screen state, then picks a random word and posts closeTask on a main-looper handler. It sets the
 * next alarm, inflates the overlay, styles it from the stored preferences and attaches click and
 * drag handlers. Those handlers share the current word, the preferences and the handler; each
 * interaction pushes the close time back through SetDefaultDelayCloseTimer. CloseWindowProcess
 * removes the window, sets the next alarm and stores how far the window was dragged. Speech
 * buttons create a TextToSpeech engine with this receiver as listener, and onInit speaks the
 * current word once that engine is ready.
 */
package com.sellato.jprecite;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellato.jprecite.common.CommonOperation;

import java.util.Date;
import java.util.Locale;

/**
 * The fields hold the state of the window this instance shows. Click handlers, the touch listener,
 * closeTask and onInit read and change them after onReceive has returned.
 */
public class AlarmReceiver extends BroadcastReceiver implements TextToSpeech.OnInitListener {

	/**
	 * Seconds from a window closing to the next alarm, used when "window_frequency" is not stored.
	 */
	int DEFAULT_FREQUENCY=30;
	/**
	 * Seconds a window stays up untouched, used when "window_duration" is not stored.
	 */
	int DEFAULT_DURATION=7;
	Context mcontext; 
	TextView message_textview;
	WindowManager windowManager;
	private View popwindow;
	/**
	 * Pixel offset of the current touch from where it went down. It is reset to 0 on each down, so
	 * a tap with no move events reads as 0.
	 */
	int deltax;
	int deltay;
	/**
	 * Pixel offset from the first touch-down on this window to the latest move, whatever drags
	 * came between; CloseWindowProcess adds it to the stored position.
	 */
	int accudeltax=0;
	int accudeltay=0;
	int ADRATE=15;
	/**
	 * Set by any move event. CloseWindowProcess writes the position back only when this is true,
	 * then clears it.
	 */
	boolean bWindowsMoved=false;	
	/**
	 * Runs closeTask on the main thread; every change to the close time removes the pending
	 * closeTask and posts it again.
	 */
	Handler mHandler;
	
	Button btn_cancel, btn_rest, btn_translate, btn_speak, btn_setting,btn_translateclose,btn_detail,btn_next,btn_save,btn_goweb;
	LinearLayout extracontrol;
	/**
	 * The word now on screen. The next button replaces it, and save, translate, the web buttons
	 * and onInit read whatever it holds at that moment.
	 */
	WordInfo wordinfo;
	SharedPreferences settings;
	/**
	 * At most one engine is kept: a new one is made only after the old one is shut down, and
	 * CloseWindowProcess shuts it down with the window.
	 */
	TextToSpeech tts;

	RelativeLayout webpanel;
	WebView webview;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(final Context context, Intent intent) {
		mcontext=context;
		// Every setting in this class comes from this private preferences file, including the
		// saved word bank and the window position.
		settings = mcontext.getSharedPreferences("recite_Preference", Context.MODE_PRIVATE);
		boolean bServiceStart = settings.getBoolean("AlarmEnabled", false);
		
		Bundle extras = intent.getExtras();
		// With alarms switched off the receiver returns without showing a window or setting
		// another alarm, so the chain of alarms stops here.
		if(bServiceStart==false)
		{
			return;
		}
		// With no display lit, nothing is shown; the alarm is retried after 5 minutes, and the
		// background service is started if it is not already running. A failure to start it is
		// ignored.
		if(isScreenOn(context)==false)
		{
			//alarm next 5 minutes
			CommonOperation.SetAlarm(mcontext,5*60*1000);
			//Start the background service if it is not running yet
			if(isMyServiceRunning(context,com.sellato.jprecite.BackgroundService.class)==false)
			{
				try{
					context.startService(new Intent(context, com.sellato.jprecite.BackgroundService.class));	
				}catch(Exception ex){}
			}
			
			return;
		}
		
	    
		// Only broadcasts whose "msg" extra carries this exact value open a window; any other
		// value does nothing.
		if(extras.get("msg").equals("alarm_com.sellato.jprecite"))
		{
			wordinfo=CommonOperation.GetRandomWordFromDB(mcontext);
		        
			 
			// closeTask is posted window_duration seconds ahead; a button press or tap replaces it
			// with a new delay.
			mHandler = new Handler(Looper.getMainLooper());
			// window_duration is in seconds; closeTask closes the window when it elapses.
			int windowticks=settings.getInt("window_duration", DEFAULT_DURATION);
		    mHandler.postDelayed(closeTask, 1000*windowticks);
		    
		    int windowfrequency=settings.getInt("window_frequency", DEFAULT_FREQUENCY);
		    // The next alarm counts from now over the display time plus the gap. With the
		    // defaults, 1000*(7+30) = 37000 ms, so it fires 30 s after an untouched window closes
		    // by itself.
		    CommonOperation.SetAlarm(mcontext,1000*(windowticks+windowfrequency));
			

		    String desc;
		    
		    // An empty Chinese description falls back to the English one for the modes that show
		    // desc.
		    if (wordinfo.desc_zh.equals(""))
		    	desc=wordinfo.desc_eng;
		    else
		    	desc=wordinfo.desc_zh;	    
		    String showChinese=settings.getString("saved_showchinese", "中");
		    SpannableString ss;		        	
		        
		    ss=new SpannableString(wordinfo.word + " " + wordinfo.hybrid + " " +desc);
		    
		    // "中", "show" and "hide" show desc, "英" forces the English description, and any other
		    // value shows only the word and its reading.
		    if (showChinese.equals("中") || showChinese.equals("show") || showChinese.equals("hide"))
		 		ss=new SpannableString(wordinfo.word + " " + wordinfo.hybrid+ " " +desc);
		    else if (showChinese.equals("英"))
		    	ss=new SpannableString(wordinfo.word + " " + wordinfo.hybrid+ " " +wordinfo.desc_eng);
		    else
		    	 ss=new SpannableString(wordinfo.word + " " + wordinfo.hybrid);
		    // The word is bold; the hybrid text after the single space is bold and pale yellow.
		    // For a 1-char word and a 2-char hybrid, the spans are [0,1) and [2,4).
		    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, wordinfo.word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ss.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 255, 128)), wordinfo.word.length()+1, wordinfo.word.length()+1+wordinfo.hybrid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ss.setSpan(new StyleSpan(Typeface.BOLD), wordinfo.word.length()+1, wordinfo.word.length()+1+wordinfo.hybrid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    
		    
		    LayoutInflater layoutInflater 
		     = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		   // Inflated with no parent, because its size and position come from the WindowManager
		   // params set further down.
		   popwindow = layoutInflater.inflate(R.layout.floattingpanel, null); 
		   
		   btn_cancel= (Button) popwindow.findViewById(R.id.btn_cancel);
		   btn_rest= (Button) popwindow.findViewById(R.id.btn_rest);
		   message_textview=(TextView) popwindow.findViewById(R.id.message_textview);
		   btn_translate= (Button) popwindow.findViewById(R.id.btn_translate);
		   btn_speak= (Button) popwindow.findViewById(R.id.btn_speak);
		   btn_setting= (Button) popwindow.findViewById(R.id.btn_setting);
		   btn_detail= (Button) popwindow.findViewById(R.id.btn_detail);
		   btn_next= (Button) popwindow.findViewById(R.id.btn_next);
		   btn_save= (Button) popwindow.findViewById(R.id.btn_save);
		   
		   
		   extracontrol=(LinearLayout) popwindow.findViewById(R.id.ll_extrapannel);
		   // The window opens collapsed: extra controls and the rest button stay hidden until a
		   // tap expands it.
		   extracontrol.setVisibility(View.GONE);
		   btn_rest.setVisibility(View.GONE);
		   
		   // "小" gives 15, "大" gives 23, and any other value, including the default "中", gives 19.
		   String floatingtextsize=settings.getString("saved_windowtxtsize", "中");
		   if(floatingtextsize.equals("小"))
			   message_textview.setTextSize(15);
		   else if(floatingtextsize.equals("大"))
			   message_textview.setTextSize(23);
		   else
			   message_textview.setTextSize(19);
		   
		   LinearLayout root_layout=(LinearLayout) popwindow.findViewById(R.id.root_layout);
		   // A color name that matches no branch leaves the layout's own background in place.
		   String windowcolor=settings.getString("saved_windowcolor", "藍");
		   if(windowcolor.equals("藍") ){
			   root_layout.setBackgroundResource(R.drawable.background_kitkat_blue);
		   }
		   else if(windowcolor.equals("紅") ){
			   root_layout.setBackgroundResource(R.drawable.background_kitkat_red);
		   }
		   else if(windowcolor.equals("綠") ){
			   root_layout.setBackgroundResource(R.drawable.background_kitkat_green);
		   }
		   else if(windowcolor.equals("橘") ){
			   root_layout.setBackgroundResource(R.drawable.background_kitkat_orange);
		   }
		   else if(windowcolor.equals("黑") ){
			   root_layout.setBackgroundResource(R.drawable.background_kitkat_black);
		   }
		   else if(windowcolor.equals("紫") ){
			   root_layout.setBackgroundResource(R.drawable.background_kitkat_purple);
		   }
		   else if(windowcolor.equals("灰") ){
			   root_layout.setBackgroundResource(R.drawable.background_kitkat_gray);
		   }
		   else if(windowcolor.equals("自動") ){
		   		Date date= new Date(); 
		   	    // "自動" takes the current time in milliseconds modulo 7. For example, 1000 ms gives
		   	    // 1000 % 7 = 6, which picks gray.
		   	    long todayweek= (date.getTime() % 7);
		   	    if(todayweek==0){
		   	    	root_layout.setBackgroundResource(R.drawable.background_kitkat_blue);
		   	    }
		   	    else if(todayweek==1){
		   	    	root_layout.setBackgroundResource(R.drawable.background_kitkat_red);
		   	    }
		   	    else if(todayweek==2){
		   	    	root_layout.setBackgroundResource(R.drawable.background_kitkat_green);
		   	    }
		   	    else if(todayweek==3){
		   	    	root_layout.setBackgroundResource(R.drawable.background_kitkat_orange);
		   	    }
		   	    else if(todayweek==4){
		   	    	root_layout.setBackgroundResource(R.drawable.background_kitkat_black);
		   	    }
		   	    else if(todayweek==5){
		   	    	root_layout.setBackgroundResource(R.drawable.background_kitkat_purple);
		   	    }
		   	    else if(todayweek==6){
		   	    	root_layout.setBackgroundResource(R.drawable.background_kitkat_gray);
		   	    }
		   }
		   
		   
		   btn_save.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty word is not saved; a toast is shown instead.
					if (wordinfo.word.equals("")) {
						Toast.makeText(mcontext, "無法將該單字加入我的單字庫", Toast.LENGTH_SHORT).show(); //error
						return;
					}
					boolean bExist=false;					
					String MyWordBank=settings.getString("MyWordBank","");								
					// The bank is a flat "●"-joined list of records, each with six fields and a
					// trailing "●". One record "a●b●c●d●e●f●" splits with limit -1 into 7 pieces,
					// the last one empty.
					int iTotal=MyWordBank.split("●",-1).length;
					String []wordlist=MyWordBank.split("●",-1);
					String exist="";
					// The loop steps six pieces at a time and stops when a full record no longer
					// fits. An empty bank splits into one piece, so iTotal>1 skips the loop.
					for(int i=0;(i+5<iTotal && iTotal>1);i=i+6)
					{
						if(wordinfo.word.equals(wordlist[i]) && wordinfo.hybrid.equals(wordlist[i+1]) && 
								wordinfo.desc_eng.equals(wordlist[i+2]) && wordinfo.desc_zh.equals(wordlist[i+3]) && 
								wordinfo.type.equals(wordlist[i+4]) && wordinfo.extra.equals(wordlist[i+5]) ){
							bExist=true;
							exist=wordlist[i]+"●"+wordlist[i+1]+"●"+wordlist[i+2]+"●"+wordlist[i+3]+"●"+wordlist[i+4]+"●"+wordlist[i+5]+"●";
							break;
						}								
					}					
					if(bExist==false){
						// A new word is put at the front of the bank, so the newest saved word
						// comes first.
						MyWordBank=wordinfo.word+"●"+wordinfo.hybrid+"●"+wordinfo.desc_eng+"●"+wordinfo.desc_zh+"●"+wordinfo.type+"●"+wordinfo.extra+"●"+MyWordBank;						
						settings.edit().putString("MyWordBank", MyWordBank).commit();
					}
					else{
						// Pressing save on a word already saved removes it. replace drops every
						// occurrence of that exact record text.
						MyWordBank=MyWordBank.replace(exist, "");						
						settings.edit().putString("MyWordBank", MyWordBank).commit();
					}
					updateSaveButton();
				}
			});
		    // Sets the heart icon for the first word before any click.
		    updateSaveButton();
		   
		   webview=(WebView) popwindow.findViewById(R.id.webview);
		   webpanel=(RelativeLayout) popwindow.findViewById(R.id.rl_webpanel);
		   
		   // The in-window dictionary panel starts hidden; the translate button toggles it.
		   webpanel.setVisibility(View.GONE);
		    
		   
		   btn_translateclose=(Button) popwindow.findViewById(R.id.btn_translateclose);
		   btn_translateclose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					webpanel.setVisibility(View.GONE);
				}
			});
		   

		   btn_goweb=(Button) popwindow.findViewById(R.id.btn_goweb);
		   btn_goweb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i;
					webpanel.setVisibility(View.GONE);
					// Any stored value other than "google" uses the other dictionary site.
					String webdict=settings.getString("saved_webdict", "google");
				    if(webdict.equals("google")){
				    		i= new Intent(Intent.ACTION_VIEW, Uri.parse("https://translate.google.com.tw/m/translate?hl=zh-TW#ja/zh-TW/"+wordinfo.word));
				    		// The context here is not an Activity, so the browser must be started
				    		// in a new task.
				    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    		mcontext.startActivity(i);
				    }
				    else	    {
				   		i= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.weblio.jp/content/"+wordinfo.word));
				   		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   		mcontext.startActivity(i);
				    }
				    
				}
			});
		   
		   
		   windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		   // An overlay window that never takes focus, so key input keeps going to the app
		   // underneath while it is shown.
		   final WindowManager.LayoutParams params=new WindowManager.LayoutParams( 
		         WindowManager.LayoutParams.WRAP_CONTENT, 
		         WindowManager.LayoutParams.WRAP_CONTENT,
		         WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 
		         WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		         PixelFormat.TRANSLUCENT);     
		   
		   
		   params.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
		   int lastdeltax=settings.getInt("lastdeltax", 0);
		   int lastdeltay=settings.getInt("lastdeltay", 0);
		   params.x = lastdeltax;
		   // With bottom gravity, y is the distance up from the bottom edge. The window starts
		   // 70dp up, moved by the stored offsets; a stored downward drag (positive lastdeltay)
		   // lowers it.
		   params.y = DPPixels(70) - lastdeltay;
		   
		   // If addView throws, the handlers in this block are never attached and only the stack
		   // trace is printed; the notification step after the catch still runs.
		   try{
			   windowManager.addView(popwindow, params); 
		   
			   btn_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The pending close is dropped first, so closeTask cannot run a second
						// close on an already removed window.
						mHandler.removeCallbacks(closeTask);
						CloseWindowProcess(0);
					}
				});			   
			   
			   
			   btn_rest.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mHandler.removeCallbacks(closeTask);
						int windowfrequency=settings.getInt("window_frequency", DEFAULT_FREQUENCY);
						windowfrequency=windowfrequency*5; //5 times
						// The break is five times the gap, with a floor of 60 s. A gap of 30 gives
						// 150 s; a gap of 10 gives 50, which is raised to 60.
						windowfrequency=windowfrequency<=60?60:windowfrequency;
						
						CloseWindowProcess(windowfrequency);
						Toast.makeText(context,"Take a break. (約"+windowfrequency+"秒)", Toast.LENGTH_SHORT).show();
						
					}
				});
			   

			   message_textview.setText(ss);		   
			   
			   btn_detail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(context,wordinfo.type, Toast.LENGTH_LONG).show();
					}			   
			   });			   
			   
			   
			   
			   btn_translate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opening the panel loads the selected dictionary page for the current
						// word; pressing again only hides it.
						if(webpanel.getVisibility()==View.GONE){							
							webpanel.setVisibility(View.VISIBLE);							
							String tempurl1="https://translate.google.com.tw/m/translate?hl=zh-TW#ja/zh-TW/"+wordinfo.word;
							String tempurl2="http://www.weblio.jp/content/"+wordinfo.word;
							
							String url="";
							String webdict=settings.getString("saved_webdict", "google");
						    if(webdict.equals("google"))
						    	url=tempurl1;
						    else
						   		url=tempurl2;
						    
							
							WebSettings webSettings = webview.getSettings();
							webSettings.setSupportZoom(true); 
							webSettings.setBuiltInZoomControls(true);
							webSettings.setJavaScriptEnabled(true); 
							    
						    // A plain WebViewClient keeps link navigation inside the panel instead
						    // of handing it to a browser.
						    webview.setWebViewClient(new WebViewClient());
						    webview.loadUrl(url);
			    	
						}else{
							webpanel.setVisibility(View.GONE);
						}
						// Whether opening or closing the panel, the window now stays up for 120 s.
						SetDefaultDelayCloseTimer(120);
						
					}			   
			   });
			   
			   btn_setting.setOnClickListener(new View.OnClickListener(){
				   @Override
				   public void onClick(View v) {
					   Intent i= new Intent();
					   i.setClassName("com.sellato.jprecite", "com.sellato.jprecite.MainActivity");
					   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					   context.startActivity(i);
					   
					   // The window lingers 10 s after the settings screen is launched, then
					   // closes.
					   SetDefaultDelayCloseTimer(10);
				   }
			   });
			   
			   
			   btn_speak.setOnClickListener(new View.OnClickListener(){
				   @Override
				   public void onClick(View v) {
					   try {
						   // The engine is built on this app's own package context; if that lookup
						   // fails, nothing is spoken, but the 30 s close timer is still set.
						   Context myContext = context.createPackageContext("com.sellato.jprecite",0);
						   // Each tap creates a new engine and shuts the one before down. onInit
						   // on this receiver speaks the current word once the engine is ready.
						   if(tts!=null)
							   tts.shutdown();
						   tts = new TextToSpeech(myContext, AlarmReceiver.this);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					   SetDefaultDelayCloseTimer(30);
				   }
			   });
			   
			   
			   btn_next.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						webpanel.setVisibility(View.GONE);
						// Shows a new random word, collapses the dictionary panel and gives the
						// window another 30 s.
						wordinfo=CommonOperation.GetRandomWordFromDB(mcontext);
				        
						SpannableString ss;		        	
				        String desc;
				        if (wordinfo.desc_zh.equals(""))
				        	desc=wordinfo.desc_eng;
				        else
				        	desc=wordinfo.desc_zh;	 
				         
				        
				        String showChinese=settings.getString("saved_showchinese", "中");
				        ss=new SpannableString(wordinfo.word + " " + wordinfo.hybrid + " " +desc);
					    
					    // This copy has no final else, so a value other than these four keeps the
					    // line with desc, unlike the first display in onReceive.
					    if (showChinese.equals("中")  || showChinese.equals("show")|| showChinese.equals("hide"))
					 		ss=new SpannableString(wordinfo.word + " " + wordinfo.hybrid+ " " +desc);
					    else if (showChinese.equals("英"))
					    	ss=new SpannableString(wordinfo.word + " " + wordinfo.hybrid+ " " +wordinfo.desc_eng);
					    
					    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, wordinfo.word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				        ss.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 255, 128)), wordinfo.word.length()+1, wordinfo.word.length()+1+wordinfo.hybrid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				        ss.setSpan(new StyleSpan(Typeface.BOLD), wordinfo.word.length()+1, wordinfo.word.length()+1+wordinfo.hybrid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				        
				        message_textview.setText(ss);
				        updateSaveButton();
				        SetDefaultDelayCloseTimer(30);
				        
				        String autovoice=settings.getString("saved_autovoice", "關閉");
					    // When auto voice is on, the new word is spoken as soon as the fresh
					    // engine calls onInit.
					    if (autovoice.equals("開啟"))	 {  //Auto play first							   
							  try {
								  Context myContext = context.createPackageContext("com.sellato.jprecite",0);
								   if(tts!=null)
									   tts.shutdown();
								   tts = new TextToSpeech(myContext, AlarmReceiver.this);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
						  }
						}			   
			   });
			   
			   
			   
			   
			   // The listener keeps its own start points and writes the new position into the same
			   // params object the window was added with.
			   popwindow.setOnTouchListener(new View.OnTouchListener() {			        
			        private float initialTouchX;
			        private float initialTouchY;
			        private int initialX;
			        private int initialY;
			        private long touchStartTime = 0;
			        WindowManager.LayoutParams paramsT = params;
			        float pureinitialTouchX=0;
			        float pureinitialTouchY=0;
			        boolean purestart=true;
			        
					@Override
			        public boolean onTouch(View v, MotionEvent event) { 
				        switch(event.getAction()) 
				        { 
				            case MotionEvent.ACTION_DOWN: 
				            	// The first touch-down is stored only once per window, so
				            	// accudeltax/accudeltay measure from there across several drags.
				            	if(purestart)
				            	{
				            		pureinitialTouchX=event.getRawX();
				            		pureinitialTouchY=event.getRawY();
				            		purestart=false;		            		
				            	}
				            	
				            	touchStartTime = System.currentTimeMillis();                        
				                initialX = paramsT.x; 
				                initialY = paramsT.y; 
				                initialTouchX= event.getRawX(); 
				                initialTouchY= event.getRawY(); 
				                deltax = 0;
				                deltay = 0;
				                break; 

				            case MotionEvent.ACTION_UP: 
				            {
								// deltax and deltay hold this touch's offset at its latest move. A
								// release under 5dp counts as a tap, which toggles between the
								// collapsed and expanded layouts.
								if (Math.abs(deltax) < DPPixels(5)
										&& Math.abs(deltay) < DPPixels(5)) {
								
									// A tap on a collapsed window expands it: extra controls and
									// the rest button appear, the close time becomes 30 s, and the
									// text may run to 5 lines.
									if (extracontrol.getVisibility() == View.GONE) {
										extracontrol.setVisibility(View.VISIBLE);
										btn_rest.setVisibility(View.VISIBLE);

										SetDefaultDelayCloseTimer(30);

										SpannableString ss;
										String desc;
										if (wordinfo.desc_zh.equals(""))
											desc = wordinfo.desc_eng;
										else
											desc = wordinfo.desc_zh;
										String showChinese = settings
												.getString("saved_showchinese",
														"中");
										ss = new SpannableString(wordinfo.word
												+ " " + wordinfo.hybrid + " "
												+ desc);

										if (showChinese.equals("中")
												|| showChinese.equals("show")
												|| showChinese.equals("hide"))
											ss = new SpannableString(
													wordinfo.word + " "
															+ wordinfo.hybrid
															+ " " + desc);
										else if (showChinese.equals("英"))
											ss = new SpannableString(
													wordinfo.word + " "
															+ wordinfo.hybrid
															+ " "
															+ wordinfo.desc_eng);

										ss.setSpan(new StyleSpan(
												Typeface.BOLD), 0,
												wordinfo.word.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										ss.setSpan(
												new ForegroundColorSpan(
														Color.argb(255, 255,
																255, 128)),
												wordinfo.word.length() + 1,
												wordinfo.word.length() + 1
														+ wordinfo.hybrid
																.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										ss.setSpan(new StyleSpan(
												Typeface.BOLD),
												wordinfo.word.length() + 1,
												wordinfo.word.length() + 1
														+ wordinfo.hybrid
																.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

										message_textview.setText(ss);
										message_textview.setMaxLines(5); // set
																			// the
																			// whole
																			// string
									} else {

										extracontrol.setVisibility(View.GONE);
										btn_rest.setVisibility(View.GONE);

										
										// Collapsing goes back to the normal display time. Only
										// the handler delay is reset; the alarm set by earlier
										// interactions is left unchanged.
										mHandler
												.removeCallbacks(closeTask);

										int windowticks = settings.getInt(
												"window_duration",
												DEFAULT_DURATION);
										mHandler.postDelayed(closeTask,
												1000 * windowticks);

										SpannableString ss;

										String desc;
										if (wordinfo.desc_zh.equals(""))
											desc = wordinfo.desc_eng;
										else
											desc = wordinfo.desc_zh;
										String showChinese = settings
												.getString("saved_showchinese",
														"中");

										ss = new SpannableString(wordinfo.word
												+ " " + wordinfo.hybrid + " "
												+ desc);

										if (showChinese.equals("中")
												|| showChinese.equals("show")
												|| showChinese.equals("hide"))
											ss = new SpannableString(
													wordinfo.word + " "
															+ wordinfo.hybrid
															+ " " + desc);
										else if (showChinese.equals("英"))
											ss = new SpannableString(
													wordinfo.word + " "
															+ wordinfo.hybrid
															+ " "
															+ wordinfo.desc_eng);
										else
											ss = new SpannableString(
													wordinfo.word + " "
															+ wordinfo.hybrid
															+ " ");
										ss.setSpan(new StyleSpan(
												Typeface.BOLD), 0,
												wordinfo.word.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										ss.setSpan(
												new ForegroundColorSpan(
														Color.argb(255, 255,
																255, 128)),
												wordinfo.word.length() + 1,
												wordinfo.word.length() + 1
														+ wordinfo.hybrid
																.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										ss.setSpan(new StyleSpan(
												Typeface.BOLD),
												wordinfo.word.length() + 1,
												wordinfo.word.length() + 1
														+ wordinfo.hybrid
																.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

										message_textview.setText(ss);
										message_textview.setMaxLines(2);
									}
								
								} 
				            	
				            break; 
				            }
				            case MotionEvent.ACTION_MOVE: 
				                deltax = (int) (event.getRawX() - this.initialTouchX);  
				                deltay = (int)(event.getRawY() - this.initialTouchY);
				                bWindowsMoved=true;
				                
				                // The two terms add up to the raw position minus the first
				                // touch-down. A drag from x=100 to 60 and a later one from 60 to
				                // 90 give accudeltax -10.
				                accudeltax=(int)((int)(event.getRawX() - this.initialTouchX)+(this.initialTouchX-pureinitialTouchX)); 
				                accudeltay=(int)((int)(event.getRawY() - this.initialTouchY)+(this.initialTouchY-pureinitialTouchY)); 
				                
				                paramsT.x = initialX + deltax; 
				                // Subtracted because bottom gravity makes y grow upward while raw
				                // y grows downward.
				                paramsT.y = initialY - deltay; 

				                windowManager.updateViewLayout(v, paramsT); 
				                break; 
				        } 
				        // Returning false leaves the event unconsumed by this listener, so it is
				        // passed on to the view's own touch handling.
				        return false; 
			    } 
			}); 
			   
			   
			   String autovoice=settings.getString("saved_autovoice", "關閉");
			  // With auto voice on, the first word is spoken as soon as its engine reports ready
			  // in onInit.
			  if (autovoice.equals("開啟"))	 {  //Auto play first							   
					  try {
						  Context myContext = context.createPackageContext("com.sellato.jprecite",0);
						   tts = new TextToSpeech(myContext, this);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
			  }
		   
		   }catch(Exception ex){
			   ex.printStackTrace();
		   }

		    // Any value other than "show", such as "off", skips the notification bar.
		    String shownotification=settings.getString("saved_shownotification", "show"); //off,show
		    if(shownotification.equals("show")){
		        CommonOperation.SetupNotificationBar(mcontext);
			}

		}
	}
	
	
	/**
	 * Posted on mHandler. A close when the timer runs out schedules the next alarm after the
	 * normal gap.
	 */
	Runnable closeTask = new Runnable() {
	    @Override
	    public void run() {
	    	CloseWindowProcess(0);
	     }
	};
	
	/**
	 * The icon is reset to the empty heart first, then set to the filled heart only if a record
	 * equal to the current word in all six fields is in the bank.
	 */
	void updateSaveButton(){
		btn_save.setBackgroundResource(R.drawable.ic_nolove);
		String MyWordBank=settings.getString("MyWordBank","");
		int iTotal=MyWordBank.split("●",-1).length;
		String []wordlist=MyWordBank.split("●",-1);
		boolean bExist=false;
		
		for(int i=0;(i+5<iTotal&&iTotal>1);i=i+6){
			if(wordinfo.word.equals(wordlist[i]) && wordinfo.hybrid.equals(wordlist[i+1]) && 
					wordinfo.desc_eng.equals(wordlist[i+2]) && wordinfo.desc_zh.equals(wordlist[i+3]) && 
					wordinfo.type.equals(wordlist[i+4]) && wordinfo.extra.equals(wordlist[i+5]) ){
				bExist=true;								
				break;
			}       								
		}
		
		if(bExist)
			btn_save.setBackgroundResource(R.drawable.ic_love);
	}

	
	//parameter seconds_add is window_freq if 0
	void CloseWindowProcess(int seconds_add)
	{
		// With 0, the next alarm comes after the stored gap; otherwise it comes after the given
		// seconds, as the rest button uses.
		int windowfrequency=settings.getInt("window_frequency", DEFAULT_FREQUENCY);
		
		if(seconds_add==0)
			CommonOperation.SetAlarm(mcontext,windowfrequency*1000);
		else
			CommonOperation.SetAlarm(mcontext,seconds_add*1000);
		
		// The web view is cleared and dropped before the window goes, so a later call finds it
		// null and skips this step.
		if (webview != null) {
			webview.clearHistory();
			webview.clearCache(true);
			webview.loadUrl("about:blank");
			webview.freeMemory();
			webview = null;
		}
		
		// A null popwindow means the window was already removed, so a second call only sets the
		// alarm again.
		if(popwindow!=null){
			if(tts!=null)
				tts.shutdown();
			try{
				windowManager.removeView(popwindow);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			popwindow=null;

			if(bWindowsMoved){
				int lastdeltax=settings.getInt("lastdeltax", 0);
				int lastdeltay=settings.getInt("lastdeltay", 0);
				
				// The stored position adds up over windows: a stored x of 20 plus a drag of -50
				// becomes -30, which the next window uses as its starting params.x.
				settings.edit().putInt("lastdeltax",accudeltax+lastdeltax).commit();
				settings.edit().putInt("lastdeltay",accudeltay+lastdeltay).commit();

				bWindowsMoved = false;
			}
		}		
	}
	
	
	void SetDefaultDelayCloseTimer(int delay_seconds)
	{
		// Replaces any pending close, so only the latest delay counts.
		mHandler.removeCallbacks(closeTask);
	    mHandler.postDelayed(closeTask, 1000*delay_seconds);
	    
	    //Reset the new window frequency
	    int windowfrequency=settings.getInt("window_frequency", DEFAULT_FREQUENCY);
	    // The alarm is pushed past the new close time by one gap. For example, a delay of 30 and a
	    // gap of 30 set it to 60 s from now. CloseWindowProcess sets the alarm again when the
	    // window actually closes.
	    CommonOperation.SetAlarm(mcontext,1000*(delay_seconds+windowfrequency));
	}
	
	public int DPPixels(int dp)
	{
		Resources r = mcontext.getResources();
		// Converts dp to pixels and rounds to the nearest integer. At density 2.75, 70dp is
		// 192.5+0.5 = 193 px, and 5dp is 14 px.
		return (int) (dp*r.getDisplayMetrics().density + 0.5f);
	}
	
	@Override
	public void onInit(int status) {
		
		// A failed engine start does nothing, and no message is shown.
		if (status == TextToSpeech.SUCCESS) {

			if (tts != null) {
				// Speech rate 0.8 is slower than normal; only the Japanese locale is tried.
				tts.setSpeechRate(0.8f);
				int result = tts.setLanguage(Locale.JAPAN);

				// Missing or unsupported Japanese voice data leaves the word unspoken and shows a
				// toast telling the user to install a speech engine.
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Log.d("ct", "Language is not available");
					String Btxt="無法發音，可以至Google Play下載 『Google 文字轉語音』 後再試";
					 Toast.makeText(mcontext, Btxt, Toast.LENGTH_SHORT).show();
				
				} else {
					// QUEUE_FLUSH drops anything still being spoken, so only the current word is
					// heard.
					tts.speak(wordinfo.word,TextToSpeech.QUEUE_FLUSH, null);

				}
			}
		}		

	}
	
    /**  
     * 檢查螢幕是否點亮  
     * @param myContext  
     * @return  
     */    
	@SuppressWarnings("deprecation")
	public boolean isScreenOn(Context myContext) {  
	           boolean mResult = false;  
	    // From API 20 on, the screen counts as on if any display reports a state other than
	    // STATE_OFF; older versions ask PowerManager directly.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
	             DisplayManager dm =  
	                     (DisplayManager) myContext.getSystemService(Context.DISPLAY_SERVICE);        
	              for (Display display : dm.getDisplays()) {  
	                  if (display.getState() != Display.STATE_OFF) {  
	                      mResult = true;  
	                  }  
	             }  
	         } else {  
	             PowerManager pm= (PowerManager) myContext.getSystemService(Context.POWER_SERVICE);  
	             mResult = pm.isScreenOn();  
	         }  
	    return mResult;  
	}
	
	private boolean isMyServiceRunning(Context context,Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches by fully qualified class name among the services the ActivityManager reports as
	    // running.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}
