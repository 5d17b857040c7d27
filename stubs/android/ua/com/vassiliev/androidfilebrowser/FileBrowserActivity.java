/*
 * A small stand-in for the file-browser library that no package registry serves.
 * It lists the folders and files of external storage: ".." goes up, a folder is entered,
 * and for SELECT_FILE_ACTION a tapped file is returned with RESULT_OK and its absolute path
 * in the extra filePathRet. Back leaves the default result, RESULT_CANCELED.
 */
package ua.com.vassiliev.androidfilebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBrowserActivity extends Activity {

	private static final String INTENT_ACTION_SELECT_FILE = "ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION";
	private static final String returnFileParameter = "ua.com.vassiliev.androidfilebrowser.filePathRet";

	private final List<File> mEntries = new ArrayList<File>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File chosen = mEntries.get(position);
				if (chosen.isDirectory()) {
					show(chosen);
				} else if (INTENT_ACTION_SELECT_FILE.equals(getIntent().getAction())) {
					Intent result = new Intent();
					result.putExtra(returnFileParameter, chosen.getAbsolutePath());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
		setContentView(listView);
		show(Environment.getExternalStorageDirectory());
	}

	/** Lists dir: ".." first when it has a parent, then its folders, then its files, each sorted by name. */
	private void show(File dir) {
		setTitle(dir.getAbsolutePath());
		mEntries.clear();
		mAdapter.clear();
		File parent = dir.getParentFile();
		if (parent != null) {
			mEntries.add(parent);
			mAdapter.add("..");
		}
		File[] children = dir.listFiles();
		if (children == null) {
			children = new File[0];
		}
		Arrays.sort(children);
		for (int pass = 0; pass < 2; pass++) {
			for (File child : children) {
				if (child.isDirectory() == (pass == 0)) {
					mEntries.add(child);
					mAdapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
				}
			}
		}
	}
}
