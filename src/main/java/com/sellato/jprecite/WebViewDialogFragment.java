/*
 * Shows one word and its web dictionary page in a dialog with no title bar and a transparent
 * window background. setData must run before the dialog is shown, since onCreateView reads the
 * word and URL back from the arguments it stores. The close button removes the fragment, which
 * also dismisses its dialog.
 */
package com.sellato.jprecite;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows a word and its page in a web dictionary.
 */
public class WebViewDialogFragment extends DialogFragment {
	/**
	 * Set in onCreate and cleared in onDestroy; being static, it is shared by every instance.
	 */
	static boolean bCreated = false;

	/** Kept in the arguments, so a recreated dialog shows the same page. */
	public void setData(String word, String url) {
		Bundle args = new Bundle();
		args.putString("word", word);
		args.putString("url", url);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		bCreated = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		bCreated = false;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A window feature can only be requested before the window gets its content, so this is
		// done here, ahead of inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = inflater.inflate(R.layout.webviewdialog, container, false);

		((TextView) view.findViewById(R.id.tv_webword)).setText(getArguments().getString("word"));
		((Button) view.findViewById(R.id.btn_webclose)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(WebViewDialogFragment.this).commit();
			}
		});

		WebView webview = (WebView) view.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// Links open inside the dialog rather than in a browser.
		webview.setWebViewClient(new WebViewClient());
		// getArguments() is null unless setData ran first, which would fail here and in the word
		// lookup above.
		webview.loadUrl(getArguments().getString("url"));
		return view;
	}
}
