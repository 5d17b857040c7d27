package com.sellato.jprecite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellato.jprecite.common.CommonOperation;

import java.io.File;

public class MainActivity extends FragmentActivity {
	public static SharedPreferences settings;
	/** Folder of the word database, ending in "/". */
	public static String DB_PATH;
	public static final String DB_NAME_DST = "jpwords.db";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("recite_Preference", MODE_PRIVATE);
		DB_PATH = new File(CommonOperation.GetDBPath(this)).getParent() + "/";

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new MainSettingFragment()).commit();
		}
	}
}
