/*
 * Shows the user's saved Japanese word list in a dialog and lets the user add, edit, delete,
 * import and email-back-up entries. The whole bank is one string under the "MyWordBank" key of
 * MainActivity.settings. It is made of six-field records, each field followed by "●": word,
 * hybrid, English description, Chinese description, type and extra. Every change reads that
 * string, rewrites it, commits it, then calls updateWordBank to parse it again into wordnodelist,
 * and calls notifyDataSetChanged so the ContentViewAdapter redraws. Text-to-speech, an ad banner
 * and the study-mode paint toggle are set up in onCreateView and used from the row buttons.
 */
package com.sellato.jprecite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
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
import android.widget.Toast;

import com.velvozo.ad.AdSize;
import com.velvozo.ad.AdView;
import com.velvozo.ad.Listener.AdViewListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

import ua.com.vassiliev.androidfilebrowser.FileBrowserActivity;

public class MyWordBankFragment extends DialogFragment {

	private static final int FILE_SELECT_CODE = 0;
	ListView listview;
	public AdView mAdView;
	View mview;
	/**
	 * Static so other code can tell whether an instance is alive. It is set true in onCreate and
	 * false in onDestroy.
	 */
	static boolean bCreated=false;
	LayoutInflater minflater;
	/**
	 * In-memory copy of the parsed bank, in stored order. Its index is the adapter position, so
	 * updateWordBank must refresh it after each write to the stored string.
	 */
	ArrayList<WordInfo> wordnodelist=new ArrayList<WordInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		bCreated=true;
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		bCreated=false;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// requestFeature has to run before the dialog's content is set, which is why it comes
		// first here. The transparent background lets the inflated layout draw its own frame.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		minflater=inflater;

		mview = inflater.inflate(R.layout.mywordbankfragment, container, false);
						
		// SetupAD looks up the ad container inside mview, so it must run after inflation.
		SetupAD();
		
		((Button)mview.findViewById(R.id.btn_cancel)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Removing the fragment through a transaction closes the dialog and leads to
				// onDestroyView, which shuts the speech engine down.
				getActivity().getSupportFragmentManager().beginTransaction().remove(MyWordBankFragment.this).commit();
			}
		});
		((Button)mview.findViewById(R.id.btn_email)).setOnClickListener(new ClickListener_sendbackupemail());
		((Button)mview.findViewById(R.id.btn_paint)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Cycles 0, 1, 2 and back to 0. getView reads paintmode to decide which fields to
				// dim.
				paintmode++;
				paintmode%=3;
				adapter.notifyDataSetChanged();
			}
		});

		// Only wires the add button. Its dialogs use adapter, which is assigned further down
		// before onCreateView returns.
		SetupAddWordDialog();
		
		
		// Fills wordnodelist before the adapter is attached, so the first layout already has rows.
		// On an empty bank this call also shows the empty-bank toast.
		updateWordBank();
		
		// The engine starts asynchronously. Until onInit reports success with usable Japanese
		// data, bttsinited stays false and ConvertTextToSpeech does nothing.
		tts = new TextToSpeech(getActivity(), new OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// 0.8 is slower than the normal rate of 1.0.
					tts.setSpeechRate(0.8F);

					int result = tts.setLanguage(Locale.JAPAN);

					if (result == TextToSpeech.LANG_MISSING_DATA
							|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
						Log.e("error", "This Language is not supported");
						bttsinited=false;
					} else {
						bttsinited=true;
					}

				} else {
					Log.e("error", "Initilization Failed!");
				}
			}
		});		
		
		listview=(ListView) mview.findViewById(R.id.listview);
		
		
		adapter = new ContentViewAdapter();
		listview.setAdapter(adapter);

		return mview;
	}
	
	/**
	 * Wires the add button to a dialog with three paths: save a typed word, import from a file, or
	 * cancel.
	 */
	void SetupAddWordDialog()
	{
		((Button)mview.findViewById(R.id.btn_add)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				View layout = minflater.inflate(R.layout.addworddialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(layout);
				builder.setTitle("新增自訂單字");
				builder.setIcon(R.drawable.ic_launcher);

                final EditText et_name = (EditText)layout.findViewById(R.id.et_name);
				final EditText et_desc = (EditText)layout.findViewById(R.id.et_desc);
				final EditText et_hybrid = (EditText)layout.findViewById(R.id.et_hybrid);
				
				builder.setPositiveButton("新增", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The delimiter is swapped for a look-alike so user text cannot add fields
						// to the stored string or shift the ones after it.
						String s_name = et_name.getText().toString().replace("●", "◎");
						String s_desc = et_desc.getText().toString().replace("●", "◎");
						String s_hybrid = et_hybrid.getText().toString().replace("●", "◎");
						
						// Hybrid may be empty; the row then hides its hybrid text.
						if(s_name.equals("") || s_desc.equals("")){
							Toast.makeText(getActivity(), "請輸入單字名稱與單字說明", Toast.LENGTH_SHORT).show();
							return;
						}
						
						String allOld=MainActivity.settings.getString("MyWordBank", "");
						
						boolean breplace=false;
						String[] splitlist=allOld.split("●",-1);
						// Walks the fields six at a time. The i+5 bound skips a short tail, and
						// the length check skips the single empty piece that an empty bank splits
						// into. A word counts as present when both its name and its Chinese
						// description (field 3) match.
						for(int i=0;i+5<splitlist.length && splitlist.length>1;i+=6){
							if(s_name.equals(splitlist[i]) && s_desc.equals(splitlist[i+3])){
								breplace=true;
								break;
							}
						}
						
						String newAll;
						if(breplace==false){
							// New records go in front with empty English description and extra
							// fields, and the type set to the custom-word marker. For example,
							// name a, hybrid b and desc d on an empty bank give a●b●●d●自訂單字●●,
							// which splits into seven pieces: one record plus a trailing empty
							// piece.
							newAll = s_name+"●"+s_hybrid+"●●"+s_desc+"●自訂單字"+"●●"+allOld;
							MainActivity.settings.edit().putString("MyWordBank", newAll).commit();
							Toast.makeText(getActivity(), "已將單字"+s_name+"存入我的單字庫", Toast.LENGTH_SHORT).show();
							updateWordBank();
							adapter.notifyDataSetChanged();
						}
						else{
							Toast.makeText(getActivity(), "單字"+s_name+"已存在我的單字庫", Toast.LENGTH_SHORT).show();
						}
						
						
						
					}
				});
				
				builder.setNeutralButton("從檔案匯入", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Without the storage permission, this tap only asks for it with request
						// code 777, and the file browser is not opened. The user must choose
						// import again after granting it.
						if (ContextCompat.checkSelfPermission(
								getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(
									getActivity(),
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									777);
						}
						else {

							// Two dialogs, a warning and then a format note, come before the file
							// browser is launched.
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setIcon(R.drawable.ic_launcher);
							builder.setTitle("單字卡檔案匯入功能");
							builder.setMessage("單字卡檔案匯入功能 是一項進階功能，建議使用前請先備份單字庫。" +
									"請確定是否仍要使用該功能?");
							builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("匯入格式說明");
									builder.setMessage("要匯入的單字卡檔案，其編碼格式需使用utf-8編碼格式，格式範例請參考郵件備份寄出後，郵件內的附件檔案");
									builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Toast.makeText(getActivity(), "請選擇要匯入的單字卡檔案", Toast.LENGTH_SHORT).show();
											Intent i = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION", null, getActivity(), FileBrowserActivity.class);
											// The chosen path comes back through onActivityResult
											// under REQUEST_CODE_PICK_FILE.
											startActivityForResult(i, REQUEST_CODE_PICK_FILE);
										}
									});
									builder.show();
								}
							});
							builder.setNegativeButton("取消", null);
							builder.show();
						}
					}
				});
				
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
					}
				});
				builder.show();
				
			}
		});
	}
	/**
	 * Rebuilds wordnodelist from scratch out of the stored string, so list order matches stored
	 * order, with the newest additions first. A trailing piece that does not complete six fields
	 * is dropped. For an empty bank the list ends up empty and a toast says so.
	 */
	void updateWordBank()
	{
		String allOld=MainActivity.settings.getString("MyWordBank", "");
		String[] splitlist=allOld.split("●",-1);
		wordnodelist.clear();
		for(int i=0;i+5<splitlist.length && splitlist.length>1;i+=6){
			WordInfo w=new WordInfo();
			w.word=splitlist[i];
			w.hybrid=splitlist[i+1];
			w.desc_eng=splitlist[i+2];
			w.desc_zh=splitlist[i+3];
			w.type=splitlist[i+4];
			w.extra=splitlist[i+5];
			wordnodelist.add(w);
		}
		if(wordnodelist.size()==0)
			Toast.makeText(getActivity(), "我的單字庫目前沒有單字", Toast.LENGTH_LONG).show();
	}
	

	@Override
	public void onDestroyView() {
		// The engine is created in onCreateView, so it is released together with the view. A new
		// one is made if the view is created again.
		if(tts != null){
		    tts.stop();
		    tts.shutdown();
		}
		super.onDestroyView();
	}
	
	
	private void ConvertTextToSpeech(String data)
	{    							
		// Returns silently for empty text and until onInit has confirmed Japanese support.
		// QUEUE_FLUSH drops anything still being spoken, so rapid taps do not pile up.
		if(bttsinited==false)
			return;
		
    	if(data==null || data.equals(""))	                
    		return;
									
		tts.speak(data, TextToSpeech.QUEUE_FLUSH, null);
	}
		
	
	TextToSpeech tts;	
	boolean bttsinited=false;
	/**
	 * Study mode read by getView. In mode 0 every field is opaque, in mode 1 only the word stays
	 * opaque, and in mode 2 only the hybrid stays opaque; the other fields drop to 0.1 alpha.
	 */
	int paintmode=0;

	void SetupAD() {
		try{
			// Everything sits inside one try, so a failure in the ad library leaves the rest of
			// the view working, just without a banner.
			mAdView = new AdView(getActivity());
            ((RelativeLayout)mview.findViewById(R.id.adviewcontainer)).addView(mAdView);

			// The container is a RelativeLayout, so addView gave the banner RelativeLayout params
			// and the cast holds. Centring is added to them and they are set back.
			RelativeLayout.LayoutParams lp_adview = (RelativeLayout.LayoutParams) mAdView.getLayoutParams();

			lp_adview.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
							
			mAdView.setLayoutParams(lp_adview);
			mAdView.getAd(10379, AdSize.MA320X50,true);
			mAdView.outputDebugInfo = true;
			mAdView.setOnAdViewLoaded(new AdViewListener(){
				@Override
				public void OnAdViewLoadSuccess() {
					try{
						Log.d("Ad Response Result", "成功請求廣告");
						// The banner is shown only after the request succeeds.
						mAdView.show();
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}

				@Override
				public void OnAdViewLoadFail() {
					Log.d("Ad Response Result", "請求廣告失敗");
				}

				@Override
				public void OnAdViewClickToAd() {
				}
				
			});

		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Attached to the email button. With no words it only shows a toast; otherwise it asks for
	 * confirmation before DoWriteEMAIL2 builds the attachments.
	 */
	public class ClickListener_sendbackupemail implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(wordnodelist.size()==0){
				Toast.makeText(getActivity(), "目前沒有單字收藏", Toast.LENGTH_SHORT).show();
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("瘋狂背日語");
			builder.setMessage("將我的單字庫以電子郵件寄送？ \n\n(可用於備份單字庫資料，以免因非預期因素導致單字庫資料遺失)");

			builder.setIcon(R.drawable.ic_launcher);

			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DoWriteEMAIL2();
						}
					});
					
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});			
			builder.show();
			
		}
		
	}
	
	/**
	 * Builds one readable HTML block per word: word, hybrid, Chinese description, type, and a
	 * Google Translate link for the word. The English description and extra fields are left out,
	 * so this form cannot be imported back.
	 */
	String buildWordInfoString(WordInfo wi)
	{						
		String content="";
		content+="單字： <b>"+wi.word+"</b><br>";
		content+="漢字： <b>"+wi.hybrid+"</b><br>";				
		content+="說明： "+wi.desc_zh+"<br>";
		content+="類別： "+wi.type+"<br>";						
		content+="網路字典： <a href='https://translate.google.com.tw/m/translate?hl=zh-TW#ja/zh-TW/"+wi.word+"'>https://translate.google.com.tw/m/translate?hl=zh-TW#ja/zh-TW/"+wi.word+"</a><br>";
		return content;		
	}
	
	/**
	 * Puts every word into the HTML body of a single send intent, with no attachments.
	 * Html.fromHtml turns the markup into styled text for EXTRA_TEXT.
	 */
	void DoWriteEMAIL()
	{		
		String html="<html><body><b>我的單字庫資訊如下，共有 "+Integer.toString(wordnodelist.size())+" 筆單字： </b><br><br><br>";	
		for(int i=0;i<wordnodelist.size();i++){
			html+=buildWordInfoString(wordnodelist.get(i));			
			html+="<br><br><br>";
		}			
		html+="-----------------<br>By <a href='https://play.google.com/store/apps/details?id=com.sellato.jprecite'>瘋狂背日語</a><br>";
		html+="https://play.google.com/store/apps/details?id=com.sellato.jprecite<br>";
		
		html+="</body></html>";

		final Intent mailtoint = new Intent(Intent.ACTION_SEND);				

		mailtoint.setType("text/html");
	
		mailtoint.putExtra(android.content.Intent.EXTRA_SUBJECT, "瘋狂背日語 - 我的單字庫");
		
		
		mailtoint.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html));

		startActivity(Intent.createChooser(mailtoint, "Email:"));
	}
	/**
	 * Writes two files to the external storage root and then offers an email with both attached
	 * and a short HTML body naming them. WordList.html is for reading; FormattedList.txt uses the
	 * stored record format for import. If either write fails, writeToFile has already shown a
	 * toast and no email is sent.
	 */
	void DoWriteEMAIL2()
	{
		String html="<html><meta charset=\"UTF-8\"><body>";
		for(int i=0;i<wordnodelist.size();i++){
			// Entries are numbered from 1 for the reader.
			html+="("+(i+1)+")<br>";
			html+=buildWordInfoString(wordnodelist.get(i));
			html+="<br><br>";
		}
		html+="</body></html>";
		
		if(!writeToFile(html,"WordList.html"))
			return;
		
		String html2="";
		// Each record becomes one line of six delimited fields, the same layout that
		// onActivityResult accepts on import.
		for(int i=0;i<wordnodelist.size();i++){
			html2+=buildCustomWordInfoString(wordnodelist.get(i));			
		}
		if(!writeToFile(html2,"FormattedList.txt"))
			return;
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> uris = new ArrayList<>();
		// These paths must match the ones writeToFile builds from the same file names.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/WordList.html");
		uris.add(Uri.fromFile(file));
		File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/FormattedList.txt");
		uris.add(Uri.fromFile(file2));
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		
		
		
		// html is reused for the email body, since the attachment file has already been written.
		html="<html><meta charset=\"UTF-8\"><body><b>我的單字庫，共有 "+Integer.toString(wordnodelist.size())+" 筆單字，請見下列說明： </b><br><br><br>";				
		html+="(1) 供閱讀使用的單字庫檔案請見附件："+"<b>WordList.html</b><br><br>\r\n";
		html+="(2) 供匯入使用的單字庫檔案請見附件："+"<b>FormattedList.txt</b><br><br>\r\n";
		html+="-----------------<br>\r\n"+"By <a href='https://play.google.com/store/apps/details?id=com.sellato.jprecite'>瘋狂背日語</a><br>";
		html+="https://play.google.com/store/apps/details?id=com.sellato.jprecite<br>";		
		html+="</body></html>";


		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "瘋狂背日語 - 我的單字庫");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html));
		startActivity(Intent.createChooser(emailIntent, "Email:"));
	}
	/**
	 * Says so and returns false when the file could not be written.
	 */
	private boolean writeToFile(String content, String filename)  {
		// Writing as UTF-8 matches the encoding the import note asks the user for.
		try{
			//This point and below is responsible for the write operation
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+filename);
			// If the file already exists, createNewFile returns false and the result is ignored.
			// FileOutputStream then truncates the file, so any old content is replaced.
			file.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(outputStream, "UTF-8");
			out.append(content);

			// Closing the writer flushes its buffered text into the stream.
			out.close();
			outputStream.close();
		}catch(Exception e){
			Toast.makeText(getActivity(), "備份檔案寫入失敗", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	String buildCustomWordInfoString(WordInfo wi)
	{						
		String content="";
		// For example, word a, hybrid b, empty English description, desc d, type t and empty extra
		// become a●b●●d●t●●\r\n.
		content+=wi.word+"●"+wi.hybrid+"●"+wi.desc_eng+"●"+wi.desc_zh+"●"+wi.type+"●"+wi.extra+"●\r\n";		

		return content;		
	}
	
	private final int REQUEST_CODE_PICK_DIR = 1;
    private final int REQUEST_CODE_PICK_FILE = 2;
			      
			      
	    /**
	     * Handles results from the file browser. The directory branch only reports the path. The
	     * file branch reads the chosen file, checks its delimiter count and merges its records
	     * into the stored bank.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	        if (requestCode == REQUEST_CODE_PICK_DIR) {
	            if (resultCode == getActivity().RESULT_OK) {
	                String folderPathRet = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet");
	                Toast.makeText(getActivity(), "Received DIRECTORY path from file browser:\n"+folderPathRet, Toast.LENGTH_LONG).show();
	            } else {
	                Toast.makeText(getActivity(), "Received NO result from file browser", Toast.LENGTH_LONG).show();
	            }
	        }
	        if (requestCode == REQUEST_CODE_PICK_FILE) {
	            if (resultCode == getActivity().RESULT_OK) {
	                String filePathRet = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet");
					File file = new File( filePathRet );
					StringBuilder text = new StringBuilder();
					try {
						BufferedReader br = new BufferedReader(new FileReader(file));
						String line;
						while ((line = br.readLine()) != null) {
							// readLine strips line breaks and nothing puts them back, so records
							// written one per line join into one continuous delimited string.
							text.append(line);
						}
						br.close();

						int checknum=0;
						for(int i=0;i<text.toString().length();i++){
							if(text.toString().charAt(i)=='●')
								checknum++;
						}
						// Each record carries six delimiters, so the total must be a positive
						// multiple of six. For example, two records give 12 delimiters and 13
						// pieces, and the loop reads pieces 0 to 11.
						if(checknum==0 || checknum%6!=0){
							Toast.makeText(getActivity(), "匯入格式錯誤", Toast.LENGTH_SHORT).show();
							return;
						}

						String[] splitlist=text.toString().split("●",-1);
						String allOld=MainActivity.settings.getString("MyWordBank", "");
						// each imported word not yet in the bank is put in front of it
						for(int i=0;i+5<splitlist.length && splitlist.length>1;i+=6){
							// The match uses the first four fields plus the custom-word type and
							// an empty extra. The imported type and extra are not kept, so every
							// new record is stored as a custom word. Because each one goes in
							// front as it is met, imported records end up in reverse file order. A
							// record repeated in the file is added only once.
							if(allOld.contains(splitlist[i]+"●"+splitlist[i+1]+"●"
									+splitlist[i+2]+"●"+splitlist[i+3]+"●"+"自訂單字"+"●●")==false)
								allOld=splitlist[i]+"●"+splitlist[i+1]+"●"
										+splitlist[i+2]+"●"+splitlist[i+3]+"●"+"自訂單字"+"●●"+allOld;
						}
						// A single commit after the loop writes all merged records at once.
						MainActivity.settings.edit().putString("MyWordBank", allOld).commit();

						updateWordBank();
						adapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), "匯入作業完成", Toast.LENGTH_SHORT).show();

					}
					catch (IOException e) {
						Toast.makeText(getActivity(), "無法讀取檔案", Toast.LENGTH_SHORT).show();
					}
	            }
	        }
	        super.onActivityResult(requestCode, resultCode, data);

	    }
			      
	    int REQUEST_CODE_PICK_FILE_TO_SAVE_INTERNAL = 634;
			      
		/**
		 * Opens the word in a WebViewDialogFragment. The site depends on the saved_webdict
		 * setting: google, the default, or any other value for weblio.
		 */
		class OnClickListener_translate implements OnClickListener
		{				
			/**
			 * The row position is captured when the row is bound and looked up in wordnodelist on
			 * click.
			 */
			int pos=0;
			public OnClickListener_translate(int _pos)
			{
				pos=_pos;
			}
			public void onClick(View v) {
				// Returns without opening another page while WebViewDialogFragment.bCreated is
				// true.
				if(WebViewDialogFragment.bCreated==true){
					return;
				}

				WebViewDialogFragment newFragment = new WebViewDialogFragment();						
				String webdict=MainActivity.settings.getString("saved_webdict", "google");
				
				if(webdict.equals("google")){
					newFragment.setData(wordnodelist.get(pos).word,"https://translate.google.com.tw/m/translate?hl=zh-TW#ja/zh-TW/"+wordnodelist.get(pos).word);
					newFragment.show(getActivity().getSupportFragmentManager(), "WebViewDialogFragment");								
				}
				else{
					newFragment.setData(wordnodelist.get(pos).word, "http://www.weblio.jp/content/"+wordnodelist.get(pos).word);
					newFragment.show(getActivity().getSupportFragmentManager(), "WebViewDialogFragment");
				}
			}
	    }					
		class OnClickListener_speak implements OnClickListener
		{				
			int pos=0;
			public OnClickListener_speak(int _pos)
			{
				pos=_pos;
			}
			public void onClick(View v) {					
				// The word is read from wordnodelist at click time, so it speaks whatever now sits
				// at the captured position.
				ConvertTextToSpeech(wordnodelist.get(pos).word);					
			}
	    }

		ContentViewAdapter adapter;

		/**
		 * Binds wordnodelist to the list rows, reusing each row's views through a ViewHolder
		 * stored as the row tag.
		 */
		public class ContentViewAdapter extends BaseAdapter {

			String iconType;

			class ViewHolder {
				TextView tv_word;
				TextView tv_desc;
				TextView tv_section;
				TextView tv_type;
				TextView tv_hybrid;

				Button btn_speak;
				Button btn_translate;

				ImageView posterA,posterB;
				RelativeLayout relativelayoutA,relativelayoutB;

			}

			public int getCount() {
				return wordnodelist.size();
			}

			public Object getItem(int position) {
				// Returns the position itself rather than the WordInfo; the shown code reads
				// wordnodelist directly.
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A new row is inflated only when the list has none to recycle. Otherwise the
				// holder in the tag avoids repeated findViewById calls.
				if (convertView == null) {
					holder = new ViewHolder();

					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					convertView = inflater.inflate(R.layout.mywordbankitem, null);

					holder.tv_word = (TextView)convertView.findViewById(R.id.tv_word);
					holder.tv_desc = (TextView)convertView.findViewById(R.id.tv_desc);
					holder.tv_type = (TextView)convertView.findViewById(R.id.tv_type);
					holder.tv_hybrid = (TextView)convertView.findViewById(R.id.tv_hybrid);

					holder.btn_speak = (Button)convertView.findViewById(R.id.btn_speak);
					holder.btn_translate = (Button)convertView.findViewById(R.id.btn_translate);
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Alpha is set on every bind, because a recycled row keeps the alpha of the mode
				// it was last drawn in.
				if(paintmode==0){
					holder.tv_word.setAlpha(1.f);
					holder.tv_desc.setAlpha(1.f);
					holder.tv_type.setAlpha(1.f);
					holder.tv_hybrid.setAlpha(1.f);
				}
				else if(paintmode==1){
					holder.tv_word.setAlpha(1.f);
					holder.tv_desc.setAlpha(0.1f);
					holder.tv_type.setAlpha(0.1f);
					holder.tv_hybrid.setAlpha(0.1f);
				}
				else{
					holder.tv_word.setAlpha(0.1f);
					holder.tv_desc.setAlpha(0.1f);
					holder.tv_type.setAlpha(0.1f);
					holder.tv_hybrid.setAlpha(1.f);
				}

				// Visibility is set both ways for the same recycling reason, since custom and
				// imported words may have an empty hybrid.
				if(wordnodelist.get(position).hybrid.equals("")==false){
					holder.tv_hybrid.setVisibility(View.VISIBLE);
					holder.tv_hybrid.setText(wordnodelist.get(position).hybrid);
				}
				else{
					holder.tv_hybrid.setVisibility(View.GONE);
				}
				holder.tv_word.setText(wordnodelist.get(position).word);
				// Falls back to the English description when the Chinese one is empty.
				if(wordnodelist.get(position).desc_zh.equals("")==false)
					holder.tv_desc.setText(wordnodelist.get(position).desc_zh);
				else
					holder.tv_desc.setText(wordnodelist.get(position).desc_eng);
				holder.tv_type.setText(wordnodelist.get(position).type);

				// Listeners are replaced on every bind, so a recycled row's buttons act on its new
				// position.
				holder.btn_translate.setOnClickListener(new OnClickListener_translate(position));
				holder.btn_speak.setOnClickListener(new OnClickListener_speak(position));

				final WordInfo wordInfo = wordnodelist.get(position);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Only custom words get the edit choice; words of any other type can only
						// be deleted.
						if(wordInfo.type.equals("自訂單字")){
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
									.setIcon(R.drawable.ic_launcher)
									.setTitle("瘋狂背日語")
									.setMessage("已記住單字\"" + wordInfo.word + "\"，進行刪除？")
									.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String allOld = MainActivity.settings.getString("MyWordBank", "");
											// Removes each exact occurrence of the record's six
											// fields and their delimiters; the rest of the string
											// keeps its order.
											String newAll = allOld.replace(wordInfo.word + "●" + wordInfo.hybrid + "●" + wordInfo.desc_eng + "●" + wordInfo.desc_zh + "●" +
													wordInfo.type + "●" + wordInfo.extra + "●", "");
											MainActivity.settings.edit().putString("MyWordBank", newAll).commit();

											Toast.makeText(getActivity(), "已刪除", Toast.LENGTH_SHORT).show();
											updateWordBank();
											adapter.notifyDataSetChanged();
										}
									})
									.setNeutralButton("修改", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											View layout = minflater.inflate(R.layout.addworddialog, null);
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setView(layout);
											builder.setTitle("修改自訂單字");
											builder.setIcon(R.drawable.ic_launcher);

                                            final EditText et_name = (EditText)layout.findViewById(R.id.et_name);
											final EditText et_desc = (EditText)layout.findViewById(R.id.et_desc);
											final EditText et_hybrid = (EditText)layout.findViewById(R.id.et_hybrid);
											// Prefills from the record. The English description is
											// not shown, and it is stored empty on save.
											et_name.setText(wordInfo.word);
											et_desc.setText(wordInfo.desc_zh);
											et_hybrid.setText(wordInfo.hybrid);

											builder.setPositiveButton("修改", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													String s_name = et_name.getText().toString().replace("●", "◎");
													String s_hybrid = et_hybrid.getText().toString().replace("●", "◎");
													String s_desc = et_desc.getText().toString().replace("●", "◎");
                                                    if(s_name.equals("") || s_desc.equals("")){
														Toast.makeText(getActivity(), "請輸入單字名稱與單字說明", Toast.LENGTH_SHORT).show();
														return;
													}
													String allOld=MainActivity.settings.getString("MyWordBank", "");
													boolean breplace=false;
													String[] splitlist=allOld.split("●",-1);
													// Here the duplicate test matches name and hybrid,
													// not the description that the add dialog compares.
													for(int i=0;i+5<splitlist.length && splitlist.length>1;i+=6){
														// The record being edited is no duplicate of itself.
														if(s_name.equals(splitlist[i]) && s_hybrid.equals(splitlist[i+1])
																&& !(wordInfo.word.equals(splitlist[i]) && wordInfo.hybrid.equals(splitlist[i+1]))){
															breplace=true;
															break;
														}
													}
													String newAll;
													if(breplace==false){
														// The old record is removed and the edited one goes
														// to the front, so an edited word moves to the top
														// of the list.
														newAll = s_name+"●"+s_hybrid+"●●"+s_desc+"●自訂單字"+"●●"+
                                                                allOld.replace(wordInfo.word + "●" + wordInfo.hybrid + "●" +
                                                                        wordInfo.desc_eng + "●" + wordInfo.desc_zh + "●" +
                                                                        wordInfo.type + "●" + wordInfo.extra + "●", "");
														MainActivity.settings.edit().putString("MyWordBank", newAll).commit();
														Toast.makeText(getActivity(), "已將單字"+s_name+"存入我的單字庫", Toast.LENGTH_SHORT).show();
														updateWordBank();
														adapter.notifyDataSetChanged();
													}
													else{
														Toast.makeText(getActivity(), "單字"+s_name+"已存在我的單字庫", Toast.LENGTH_SHORT).show();
													}
												}
											});
											builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											});
											builder.show();
										}
									})
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							builder.show();
						}
						else {
							// Deletion here works the same way as for custom words: the exact
							// record string is removed and the list is rebuilt.
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
									.setIcon(R.drawable.ic_launcher)
									.setTitle("瘋狂背日語")
									.setMessage("已記住單字\"" + wordInfo.word + "\"，進行刪除？")
									.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String allOld = MainActivity.settings.getString("MyWordBank", "");
											String newAll = allOld.replace(wordInfo.word + "●" + wordInfo.hybrid + "●" + wordInfo.desc_eng + "●" + wordInfo.desc_zh + "●" +
													wordInfo.type + "●" + wordInfo.extra + "●", "");
											MainActivity.settings.edit().putString("MyWordBank", newAll).commit();

											Toast.makeText(getActivity(), "已刪除", Toast.LENGTH_SHORT).show();
											updateWordBank();
											adapter.notifyDataSetChanged();
										}
									})
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							builder.show();
						}
					}
				});

				return convertView;
			}
		}
}
