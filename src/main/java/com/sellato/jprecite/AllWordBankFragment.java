/*
 * Shows the whole Japanese word bank in a dialog with live search, a horizontal category bar,
 * favourite toggling, speech and web translation. onCreateView loads the saved favourites from
 * preferences, every word_jp row into AllWordList and the names from word_category, then runs
 * doSearch, which filters AllWordList into resultlist for ContentViewAdapter. Typing, picking a
 * category or toggling a favourite all rerun the filter or redraw rows from these shared lists.
 * Favourites live in the MyWordBank preference as one string of ●-separated fields, six per word,
 * which is reparsed into mywordlist after every change.
 */
package com.sellato.jprecite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvozo.ad.AdSize;
import com.velvozo.ad.AdView;
import com.velvozo.ad.Listener.AdViewListener;
import com.sellato.jprecite.common.CommonOperation;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Locale;

public class AllWordBankFragment  extends DialogFragment {
	View m_view;
	LayoutInflater mLayoutInflater;
	Button btn_back, btn_del;
	EditText et_search;
	TextView tv_summary;
	ListView listview;
	HListView menubar;
	/**
	 * Static, so every instance shares it; it is true from onCreate until onDestroy.
	 */
	public static boolean bCreated = false;
	
	AdView mAdView;
	
	String SearchKey = "";
	
	ContentViewAdapter contentadapter = new ContentViewAdapter();
	MenuAdapter menuadapter;
	ArrayList<WordInfo>resultlist = new ArrayList<WordInfo>();
	ArrayList<WordInfo>AllWordList = new ArrayList<WordInfo>();
	ArrayList<CoutyAreaInfo>allcoutyarealist = new ArrayList<CoutyAreaInfo>();
	TextToSpeech tts;
	AsyncTask asynctask = null;
	ArrayList<String> categorylist = new ArrayList<String>();
	/**
	 * Index into categorylist, where 0 is the all-words entry, so the dialog opens unfiltered.
	 */
	int ChosenMenuIndex = 0;
	int ChosenSubMenuIndex = 0;
	/**
	 * Set only by the TTS init callback once the Japanese locale is accepted; ConvertTextToSpeech
	 * does nothing until then.
	 */
	boolean bttsinited = false;
	ArrayList<WordInfo>mywordlist = new ArrayList<WordInfo>();
	
	boolean bspinnerfirst = true;
	@Override
	public void onCreate( Bundle savedInstanceState){
	 	bCreated = true;
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	  public View onCreateView(LayoutInflater	inflater, ViewGroup container, Bundle savedInstanceState) {	
		// The no-title feature must be requested before the dialog's content is set, so it comes
		// first here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		m_view = inflater.inflate(R.layout.allwordbankfragment, container,false);
		mLayoutInflater = inflater;
		btn_back = (Button)m_view.findViewById(R.id.btn_back);
		et_search = (EditText)m_view.findViewById(R.id.et_search);
		tv_summary = (TextView)m_view.findViewById(R.id.tv_summary);
		listview = (ListView)m_view.findViewById(R.id.listview_result);
		
		menubar = (HListView)m_view.findViewById(R.id.listview_menu);
		btn_del = (Button)m_view.findViewById(R.id.btn_del);
		btn_back.setOnClickListener(new ClickListener_back());
		
		tv_summary.setText("共 "+0+"  筆搜尋結果");
		
		// The engine initialises asynchronously and onInit may run after this method returns,
		// which is why speaking checks bttsinited.
		tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
			@Override 
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {			        
					tts.setSpeechRate(0.8f);  
					int result = tts.setLanguage( Locale.JAPAN );
					if (result == TextToSpeech.LANG_MISSING_DATA	|| result == TextToSpeech.LANG_NOT_SUPPORTED) 
					{
						Log.e("error", "This Language is not supported");
						bttsinited = false;
					} 
					else { 
						bttsinited = true;
					}
				} else
					Log.e("error", "Initilization Failed!");
			}
		});
		
		// The clear button starts hidden; the search watcher shows it only while the box holds
		// text.
		btn_del.setVisibility(View.GONE);	
		btn_del.setOnClickListener( new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				et_search.setText("");
			}  
	    });
		SetupAD();   
		 
		// Favourites load before the first search so the first rows already show the right heart
		// icon.
		updateMyWordBank();
		FetchAllDataFromDB();
		InitCategoryInfo();
		// doSearch needs categorylist to have an entry at ChosenMenuIndex, and InitCategoryInfo only
		// fills it when word_category has rows.
		doSearch(SearchKey); 
		
		et_search.addTextChangedListener(new TextWatcher_search());
		// The menu adapter is built after InitCategoryInfo because its count and button labels
		// come from categorylist.
		menuadapter = new MenuAdapter();
		menubar.setAdapter(menuadapter);
		return m_view;
    }
	
	/**
	 * Rebuilds mywordlist from the MyWordBank string. The -1 limit keeps the empty piece after the
	 * final ●, so one saved word gives 7 pieces: the loop takes pieces 0-5, then x becomes 6 and
	 * 11 < 7 ends it. An empty preference gives a single piece, so nothing is added, and a
	 * trailing group of fewer than six pieces is dropped.
	 */
	void updateMyWordBank(){
		SharedPreferences settings = MainActivity.settings;
		String mywordbankcontent = settings.getString("MyWordBank", "");
		String[] tempword =  mywordbankcontent.split("●",-1);
		mywordlist.clear();
		int x=0;
		// Each saved word occupies six consecutive fields
		while(x+5<tempword.length && tempword.length>1){
			WordInfo temp = new WordInfo();
			temp.word = tempword[x+0];	 
			temp.hybrid = tempword[x+1];
			temp.desc_eng = tempword[x+2];
			temp.desc_zh = tempword[x+3];
			temp.type = tempword[x+4];
			temp.extra = tempword[x+5]; 
			mywordlist.add(temp);
			x+=6; 
		}
		
	}
	 
	@Override
	public void onPause() {
		super.onPause();  
	}

	@Override
	public void onResume() {
		super.onResume(); 
	}
  
	/**
	 * Puts a fixed all-words label at index 0, then the first column of each word_category row.
	 * doSearch treats that label as "no category filter".
	 */
	void InitCategoryInfo(){
		 SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(MainActivity.DB_PATH+MainActivity.DB_NAME_DST, null); 	
			Cursor infocursor = db.rawQuery("select * from word_category", null); 	
			if( infocursor.getCount() > 0 ){
				 categorylist.clear();
				 categorylist.add("全部單字");
				try{					
					while( infocursor.moveToNext() ){
						String categoryname = infocursor.getString(0);
						categorylist.add( categoryname );
					}
				}catch( Exception e){
					e.printStackTrace();
				}			
			}	
			infocursor.close();
			db.close();
	}

	/**
	 * Rebuilds resultlist from the in-memory AllWordList with no database access. A word matches
	 * when the lowercased search text is a substring of its word, hybrid, desc_eng or desc_zh, so
	 * an empty search matches every word. With the all-words label chosen there is no category
	 * test; otherwise the word's type must equal the chosen category name exactly.
	 */
	void doSearch(String searchString){
		 // The adapter is detached while resultlist is cleared and refilled, then set again so the
		 // list rereads its count.
		 listview.setAdapter(null);
	     resultlist.clear(); 
		 boolean bAllCategory = categorylist.get(ChosenMenuIndex).equals("全部單字");
		 if( bAllCategory ){
			for(int x = 0; x<AllWordList.size(); x++){
				if( 
						AllWordList.get(x).word.toLowerCase().contains(searchString.toLowerCase())
						||
						AllWordList.get(x).hybrid.toLowerCase().contains(searchString.toLowerCase())
						||
						AllWordList.get(x).desc_eng.toLowerCase().contains(searchString.toLowerCase())
						||
						AllWordList.get(x).desc_zh.toLowerCase().contains(searchString.toLowerCase())
				){
					resultlist.add(AllWordList.get(x));		
				}
			}	
		 }
		 else{
				for(int x = 0; x<AllWordList.size(); x++){
					if( AllWordList.get(x).type.equals( categorylist.get(ChosenMenuIndex) ) ){
						if( 
								AllWordList.get(x).word.toLowerCase().contains(searchString.toLowerCase())
								||
								AllWordList.get(x).hybrid.toLowerCase().contains(searchString.toLowerCase())
								||
								AllWordList.get(x).desc_eng.toLowerCase().contains(searchString.toLowerCase())
								||
								AllWordList.get(x).desc_zh.toLowerCase().contains(searchString.toLowerCase())
						){
							resultlist.add(AllWordList.get(x));		
						}
					}
				}	
		 }	
		 tv_summary.setText("共 "+resultlist.size()+" 筆搜尋結果.");
		 listview.setAdapter(contentadapter);
	}
	
	class CoutyAreaInfo{ 
		ArrayList<String>CoutyAreas;
		String CoutyName;
	} 
	 
	 /**
	  * Loads every word_jp row into AllWordList through CommonOperation.GetWordInfo; all later
	  * searching filters this in-memory copy.
	  */
	 void FetchAllDataFromDB(){
		 AllWordList.clear();		 	
		 SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(MainActivity.DB_PATH+MainActivity.DB_NAME_DST, null);			
		 String strsql = "select * from word_jp ";
		 Cursor cursor = db.rawQuery( strsql, null );	
		 if( cursor.getCount() > 0 ){		
			// The cursor starts before the first row, so calling moveToNext getCount times visits
			// each row once.
			for(int x=0;x<cursor.getCount();x++){								
				cursor.moveToNext();
				 WordInfo wordinfo = CommonOperation.GetWordInfo(cursor);
				 AllWordList.add(wordinfo);			 
			}
		 }
		 cursor.close();
		 db.close();
	 }	 

	 
	 @Override
	 public void onDestroyView(){	
		 // Detaching the adapters and shutting down the engine releases the TTS engine; the next
		 // onCreateView creates a new one.
		 menubar.setAdapter(null);
		 listview.setAdapter(null);
		 m_view = null;
		 if (tts != null) {
	            tts.stop();
	            tts.shutdown();
	        }
		 super.onDestroyView();
	 }
	
	@Override
	public void onDestroy(){	
		bCreated = false;
		 super.onDestroy();
	}	

	
	/**
	 * Feeds the horizontal category bar from categorylist, one button per category.
	 */
	public class MenuAdapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		class ViewHolder {
			Button btn;
		}

		@Override
		public int getCount() {			
			return categorylist.size(); 
		} 

		@Override
		public Object getItem(int position) {		 
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
	    /**
	     * Two view types keep the selected and normal layouts in separate recycle pools, so a
	     * reused row always has the layout matching its state.
	     */
	    @Override
		public int getViewTypeCount() {
			return 2;  
		}
		
	    @Override
		public int getItemViewType(int position) {	 
	    	if( ChosenMenuIndex == position )
	    		return 1;
	    	else
	    		return 0; 
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls to 
			// findViewById() on each row.
			ViewHolder holder;
			
			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the  ListView needs one.
			if (convertView == null) {
				holder = new ViewHolder();
				if( getItemViewType(position) == 1 ){
					convertView = inflater.inflate(R.layout.menu_item_selected, null);
				}
				else{
					convertView = inflater.inflate(R.layout.menu_item, null);
				}
				holder.btn = (Button)convertView.findViewById(R.id.button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			} 
			// The listener is replaced on each bind because a recycled button may have belonged to
			// another position.
			holder.btn.setOnClickListener(new OnClickListener_menu(position));
			holder.btn.setText(categorylist.get(position));		
			return convertView;
		}		
		
	}
	
	/**
	 * Switches the category filter and reruns the search with the current text; tapping the
	 * category already chosen does nothing.
	 */
	class OnClickListener_menu implements OnClickListener  {
		int index;
		public OnClickListener_menu(int pos){
			index = pos;
		}
		
		@Override
		public void onClick(View arg0) { 
			if( ChosenMenuIndex == index )
				return;
			
			ChosenMenuIndex = index;
			ChosenSubMenuIndex = 0;
			// The redraw lets getItemViewType move the selected layout to the new index.
			menuadapter.notifyDataSetChanged(); 
			
			   SearchKey = et_search.getText().toString();
			   doSearch(SearchKey);
		} 	
	}
	
	 public class ClickListener_back implements OnClickListener  {
		    
			@SuppressLint("NewApi")
			public void onClick(View v) { 	
			    // Both adapters are detached before a transaction removes this fragment.
			    menubar.setAdapter(null);		    
			    listview.setAdapter(null);		 		    
				getActivity().getSupportFragmentManager().beginTransaction().remove(AllWordBankFragment.this).commit(); 
			} 
				  
	    }
	  
	 /**
	  * Binds each resultlist row to its word, type, description and reading, plus translate, speak
	  * and favourite buttons.
	  */
	 public class ContentViewAdapter extends BaseAdapter { 
	   	    @Override
		    public int getCount() {				
			    return resultlist.size();
		    }
	    
		    @Override
		    public Object getItem(int index){
			    return index;
		    }
	    
		    @Override
		    public long getItemId(int index){
			    return index;
		    }
	    
		    class ViewHolder
		    {			
		        ImageView posterA;  
		        ImageView posterB;
		        TextView tv_word,tv_type,tv_desc,tv_hybrid,tvA4,tvB0,tvB1,tvB2,tvB3,tvB4,tv_section;
		        Button btn_translate, btn_speak,btn_fav;
		        RelativeLayout relativelayoutA;
		        RelativeLayout relativelayoutB;  
		    }
	    
	    String iconType;
		@SuppressLint("NewApi")
		@SuppressWarnings("unused")
		@Override
	   public View getView(final int index, View convertView, ViewGroup viewGroup){
		    ViewHolder holder; 
		    if( convertView == null ){		
			    holder = new ViewHolder();			    
			    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			     convertView = inflater.inflate(R.layout.allwordbank_item, null);
			    holder.tv_word = (TextView)convertView.findViewById(R.id.tv_word);
			    holder.tv_type = (TextView)convertView.findViewById(R.id.tv_type);
			    holder.tv_desc = (TextView)convertView.findViewById(R.id.tv_desc);
			    holder.tv_hybrid = (TextView)convertView.findViewById(R.id.tv_pronunication);   
				    
			    holder.btn_translate = (Button)convertView.findViewById(R.id.btn_translate);	
			    holder.btn_speak = (Button)convertView.findViewById(R.id.btn_speak);	
			    holder.btn_fav = (Button)convertView.findViewById(R.id.btn_fav);	
			    
			    convertView.setTag(holder);   
		   } else{
			    holder = (ViewHolder)convertView.getTag();
		   }		    
		    holder.tv_word.setText(resultlist.get(index).word);
		    holder.tv_type.setText(resultlist.get(index).type);
		    
		    // The Chinese description is preferred; the English one shows only when desc_zh is
		    // empty.
		    if( !resultlist.get(index).desc_zh.equals("") )
			    holder.tv_desc.setText(resultlist.get(index).desc_zh);   	
		    else
			    holder.tv_desc.setText(resultlist.get(index).desc_eng);
		   		    
		    if( resultlist.get(index).hybrid.equals("") ){
			    holder.tv_hybrid.setVisibility(View.GONE);
		    }
		    else{
			    // Visibility is set back explicitly because a recycled row may have hidden this
			    // view.
			    holder.tv_hybrid.setVisibility(View.VISIBLE);
			    holder.tv_hybrid.setText(resultlist.get(index).hybrid);
		    }
		    
		    
		    holder.btn_translate.setOnClickListener(new OnClickListener_translate(resultlist.get(index).word));
		    holder.btn_speak.setOnClickListener(new OnClickListener_speak(resultlist.get(index).word));
		    holder.btn_fav.setOnClickListener(new OnClickListener_fav(resultlist.get(index)));		    
		    
		    // The row counts as a favourite only when some mywordlist entry equals it in every
		    // field; the list is scanned in full on each bind.
		    boolean bFav = false;
		    for(int x=0;x<mywordlist.size();x++){
		    	if(
		    			mywordlist.get(x).word.equals( resultlist.get(index).word ) &&
		    			mywordlist.get(x).type.equals( resultlist.get(index).type ) &&
		    			mywordlist.get(x).hybrid.equals( resultlist.get(index).hybrid ) &&
		    			mywordlist.get(x).desc_eng.equals( resultlist.get(index).desc_eng ) &&
		    			mywordlist.get(x).desc_zh.equals( resultlist.get(index).desc_zh ) &&
		    			mywordlist.get(x).type.equals( resultlist.get(index).type ) &&
		    			mywordlist.get(x).extra.equals( resultlist.get(index).extra ) 		    			
		    			){
		    		bFav = true;
		    	}
		    }
		    if( bFav ){
		    	holder.btn_fav.setBackgroundResource( R.drawable.ic_love );
		    }else{
		    	holder.btn_fav.setBackgroundResource( R.drawable.ic_nolove );
		    }
		    return convertView;	    	    
	    }			 
	  }  
	 
	 /**
	  * Toggles a word in the MyWordBank preference. If mywordlist has an entry equal in all six
	  * fields, the word's ●-terminated six-field string is deleted from the stored text; otherwise
	  * that string is prepended, so newer favourites come first. Either way the string is
	  * committed, mywordlist is reparsed and the rows redraw to flip the heart icon.
	  */
	 class OnClickListener_fav implements OnClickListener  {
		WordInfo wordinfo;
		public OnClickListener_fav(WordInfo in){
			wordinfo = in;
		}
		
		@Override
		public void onClick(View arg0) {
			boolean bFav = false;
			for(int x=0;x<mywordlist.size();x++){
		    	if(
		    			mywordlist.get(x).word.equals( wordinfo.word ) &&
		    			mywordlist.get(x).hybrid.equals( wordinfo.hybrid ) &&
		    			mywordlist.get(x).desc_eng.equals( wordinfo.desc_eng ) &&
		    			mywordlist.get(x).desc_zh.equals( wordinfo.desc_zh ) &&
		    			mywordlist.get(x).type.equals( wordinfo.type ) &&
		    			mywordlist.get(x).extra.equals( wordinfo.extra )	    			
		    			){
		    		bFav = true;
		    	}
		    }
			
			if( bFav ){
				SharedPreferences settings = MainActivity.settings;
				
				String mywordbankcontent = settings.getString("MyWordBank", "");
				// String.replace removes every occurrence of this exact text, so duplicate saved
				// copies are removed together.
				mywordbankcontent = mywordbankcontent.replace(wordinfo.word+"●"+wordinfo.hybrid+"●"+wordinfo.desc_eng+"●"+wordinfo.desc_zh+"●"+wordinfo.type+"●"+wordinfo.extra+"●" , "");	
				
				settings.edit().putString( "MyWordBank" , mywordbankcontent).commit();
				updateMyWordBank();
				contentadapter.notifyDataSetChanged();
			}
			else{
				SharedPreferences settings = MainActivity.settings;				
				String mywordbankcontent = settings.getString("MyWordBank", "");
				mywordbankcontent = wordinfo.word+"●"+wordinfo.hybrid+"●"+wordinfo.desc_eng+"●"+wordinfo.desc_zh+"●"+wordinfo.type+"●"+wordinfo.extra+"●" + mywordbankcontent ;					
				settings.edit().putString( "MyWordBank" , mywordbankcontent).commit();				
				updateMyWordBank();
				contentadapter.notifyDataSetChanged();
			}				
		}
		 
	 }
	 
	 
	 /**
	  * Opens the word in a WebViewDialogFragment unless that class's static flag reports one
	  * already exists. The saved_webdict preference chooses the page: a Google Translate
	  * Japanese-to-Traditional-Chinese page by default, otherwise a Weblio entry page, with the
	  * word appended to the address.
	  */
	 class OnClickListener_translate implements OnClickListener  {
			String word;
			public OnClickListener_translate(String text){
				word = text;
			}

			@Override
			public void onClick(View v) {
		    	
				if( !WebViewDialogFragment.bCreated ){	      	
					 WebViewDialogFragment newFragment = new WebViewDialogFragment(); 
					 SharedPreferences settings = MainActivity.settings;
					 String webdictype = settings.getString("saved_webdict", "google");
					 String targeturl;
					 if( webdictype.equals("google") ){
						 targeturl = "https://translate.google.com.tw/m/translate?hl=zh-TW#ja/zh-TW/"+word;
						 newFragment.setData(word,targeturl); 
						 newFragment.show( getActivity().getSupportFragmentManager(), "WebViewDialogFragment"); 
					 }
					 else{
						 targeturl = "http://www.weblio.jp/content/"+word;
						 newFragment.setData(word,targeturl); 
						 newFragment.show( getActivity().getSupportFragmentManager(), "WebViewDialogFragment"); 
					 } 
				}
			} 
		    	
		 }
	 
	
	
	class OnClickListener_speak implements OnClickListener  {
		String word;
		public OnClickListener_speak(String text){
			word = text;
		}
		
		@Override
		public void onClick(View arg0) {
			ConvertTextToSpeech( word );
		}
		 
	 }
	
	/**
	 * Speaks with QUEUE_FLUSH, which cuts off any word still playing. Calls made before TTS setup
	 * succeeds, and calls with null or empty text, are ignored.
	 */
	private void ConvertTextToSpeech(String text) {
		if( !bttsinited )
			return;
		
		if(text == null || "".equals(text)) { 
		} 
		else{
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		} 
	}
	
	/**
	 * Only onTextChanged acts: each edit reruns the full search and toggles the clear button.
	 */
	public class TextWatcher_search implements TextWatcher {
	    public void afterTextChanged(Editable s) {
	    }
	    
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	SearchKey = et_search.getText().toString();
	    	
	    	if( !SearchKey.equals("") )
	    		btn_del.setVisibility(View.VISIBLE);
	    	else
	    		btn_del.setVisibility(View.GONE);
	    	
	    	doSearch(SearchKey);
	    }    
	}
	
	/**
	 * Converts dp to pixels, rounded to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 =
	 * 5.
	 */
	public int DPPixels( int dp )
	{
	    Resources r = getResources(); 
	    int px = (int) (dp * r.getDisplayMetrics().density + 0.5f);
	    return px;
	}
	
	/**
	 * Creates a banner ad, adds it to the adviewcontainer layout and centres it. The layout params
	 * can be cast to RelativeLayout's type because addView gave the view default params from that
	 * parent. The banner is shown only when the load-success callback runs. Any exception is
	 * printed, so an ad failure does not stop the dialog from building.
	 */
	void SetupAD(){
		
		 try{
			 mAdView = new AdView(getActivity());	
			 RelativeLayout viewcontl_ad = (RelativeLayout)m_view.findViewById(R.id.adviewcontainer);			 
			  viewcontl_ad.addView(mAdView);
			  
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mAdView.getLayoutParams();
				lp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
				mAdView.setLayoutParams(lp);
				mAdView.getAd(10379, AdSize.MA320X50, true);
				mAdView.outputDebugInfo=true;
				mAdView.setOnAdViewLoaded(new AdViewListener(){
					@Override
					public void OnAdViewClickToAd() {			
					}
					
					@Override
					public void OnAdViewLoadSuccess() {
						try{
							Log.d("Ad Response Result","成功請求廣告");	
							mAdView.show();
						}catch( Exception e ){
							e.printStackTrace();
						}
					}

					@Override
					public void OnAdViewLoadFail() {
						Log.d("Ad Response Result","請求廣告失敗");	
					}		
				});  
		 }catch( Exception e){
			 e.printStackTrace();
		 }
	  
	}
	
	/**
	 * Detaches the current ad view from its parent, then has SetupAD build a new banner after the
	 * configuration change.
	 */
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
		 
		 View viewcontl_ad = m_view.findViewById(R.id.adviewcontainer);	
		 RelativeLayout parent = (RelativeLayout)mAdView.getParent();
		 parent.removeView( mAdView);
		 parent.removeView( viewcontl_ad);
		 SetupAD(); 
		  
	}
}
