/*
 * Hosts the app's main settings screen: it restores and toggles a background service and alarm,
 * opens a settings dialog, shows an ad and asks for the draw-over-other-apps permission. All state
 * lives in the shared preferences object `MainActivity.settings`. The key "AlarmEnabled" is
 * written by the two toggle listeners and read by onCreateView and the dialog's save button. The
 * dialog fills its widgets from stored keys and writes them back when its buttons are pressed. The
 * permission prompt is built in onCreateView, shown from onResume when the permission is missing,
 * and its result is reported in onActivityResult.
 */
package com.sellato.jprecite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velvozo.ad.AdSize;
import com.velvozo.ad.AdView;
import com.velvozo.ad.Listener.AdViewListener;
import com.sellato.jprecite.common.CommonOperation;
import com.sellato.jprecite.common.MyUtility;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.OnDismissWrapper;

public class MainSettingFragment extends Fragment {
	/**
	 * Root view inflated in onCreateView; SetupAD looks up the ad container inside it, so it must
	 * be assigned first.
	 */
	View mview;
	public AdView mAdView;
	LinearLayout ll_mywordbank, ll_setting, ll_service;
	LayoutInflater minflater;
	ToggleButton tbtn_alarm;
	ScaleAnimation animation_scale;
	RotateAnimation animation_move;
	boolean blevel1, blevel2, blevel3;
	/**
	 * Permission prompt created once per view in onCreateView, shown by requestDrawOverlays and
	 * dismissed in onDestroyView.
	 */
	AlertDialog topalertdialog;

	/**
	 * Fallbacks used whenever "window_frequency" or "window_duration" has no stored value.
	 */
	int DEFAULT_FREQUENCY = 30;
	int DEFAULT_DURATION = 7;
	/**
	 * Working copies shown in and parsed from the setting dialog; frequency is taken as seconds
	 * when the alarm is rescheduled, so 30 becomes 30000 ms.
	 */
	int window_frequency = DEFAULT_FREQUENCY, window_duration = DEFAULT_DURATION;

	/**
	 * Passed to startActivityForResult and matched again in onActivityResult, which ties the
	 * settings screen's return to the permission check.
	 */
	public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

	/**
	 * Attached to every toast from showSuperToast; tapping such a toast pops a second, short blue
	 * toast.
	 */
	private OnClickWrapper onClickWrapper = new OnClickWrapper(
			"onclickwrapper_one", new SuperToast.OnClickListener() {

				@Override
				public void onClick(View view, Parcelable token) {
					SuperToast superToast = new SuperToast(view.getContext());
					superToast.setText("onClick!");
					superToast.setDuration(1500);
					superToast.setBackground(SuperToast.Background.BLUE);
					superToast.setTextColor(Color.WHITE);
					superToast.show();
				}
			});

	private OnDismissWrapper onDismissWrapper = new OnDismissWrapper(
			"ondismisswrapper_one", new SuperToast.OnDismissListener() {

				@Override
				public void onDismiss(View view) {
					SuperToast superToast = new SuperToast(view.getContext());
					superToast.setText("onDismiss!");
					superToast.setDuration(1500);
					superToast.setBackground(SuperToast.Background.RED);
					superToast.setTextColor(Color.WHITE);
					superToast.show();
				}
			});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		minflater = inflater;
		// The false argument lets the container supply layout params without attaching the view,
		// because the fragment manager attaches the returned view itself.
		mview = inflater.inflate(R.layout.mainsettingfragment, container, false);

		// The prompt is only built here; showing it is left to onResume, which runs after this
		// method and checks the permission first.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("APP所需權限未開啟");
		builder.setMessage("APP需要開啟'允許在其他應用程式上層繪製內容'的權限，才能顯示單字卡視窗，立即前前往設定？");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("前往設定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 啟動授權的Activity
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
								.parse("package:"
										+ getActivity().getPackageName()));
				// Called on the fragment rather than the activity, so the result is delivered to
				// this fragment's onActivityResult with the same request code.
				startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining only warns the user; onResume will offer the prompt again the next
				// time the fragment resumes without the permission.
				Toast.makeText(getActivity(), "單字卡視窗所需權限未開啟，單字卡視窗將無法顯示",
						Toast.LENGTH_LONG).show();
			}
		});

		topalertdialog = builder.create();

		// Must run after mview is inflated, since the ad is added to a container found in that
		// view.
		SetupAD();

		ll_mywordbank = (LinearLayout) mview.findViewById(R.id.ll_mywordbank);
		ll_setting = (LinearLayout) mview.findViewById(R.id.ll_setting);
		ll_service = (LinearLayout) mview.findViewById(R.id.ll_service);

		ll_mywordbank.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static flag keeps a second copy of the word-bank dialog from opening while
				// one is already up.
				if (!MyWordBankFragment.bCreated) {
					MyWordBankFragment newfragment = new MyWordBankFragment();
					newfragment.show(getActivity().getSupportFragmentManager(),
							"MyWordBankFragment");
				}
			}
		});

		ll_setting.setOnClickListener(new OnClickListener_settingdialog());

		tbtn_alarm = (ToggleButton) mview.findViewById(R.id.tbtn_alarm);

		// Pulses the toggle from 100% to 120% around its centre; with 700 ms per pass and reverse
		// repeat, a full grow-and-shrink cycle takes 1.4 s and loops forever.
		animation_scale = new ScaleAnimation(1.f, 1.2f, 1.f, 1.2f,
				ScaleAnimation.RELATIVE_TO_SELF, .5f, // 缩放中心点X轴坐标类型及其数值；
				ScaleAnimation.RELATIVE_TO_SELF, .5f); // Y轴
		animation_scale.setDuration(700);
		animation_scale.setRepeatCount(Animation.INFINITE);
		animation_scale.setRepeatMode(Animation.REVERSE);

		// Wobbles the toggle between -10 and +10 degrees around its centre, 300 ms per swing,
		// forever; this marks the off state while the scale pulse marks the on state.
		animation_move = new RotateAnimation(-10.f, 10.f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,// piovtX,piovtY为动画旋转的基准点
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation_move.setDuration(300);
		animation_move.setRepeatCount(Animation.INFINITE);
		animation_move.setRepeatMode(Animation.REVERSE);

		// Each time the view is built, the stored flag decides the toggle, animation, alarm and
		// service together, so the screen and the background work agree after a restart.
		if (!MainActivity.settings.getBoolean("AlarmEnabled", false)) {
			// 不在背景執行就用move
			tbtn_alarm.startAnimation(animation_move);

			tbtn_alarm.setChecked(false);
			CommonOperation.CancelAlarm(getActivity());
			// Any failure while stopping the service is swallowed, so an off state is still shown
			// even if stopping fails.
			try {

				Intent thisintent = new Intent(getActivity(),
						BackgroundService.class);
				getActivity().stopService(thisintent);

			} catch (Exception e) {
				// ignored
			}

		} else {
			// 如果在背景有執行就-開始縮放
			tbtn_alarm.startAnimation(animation_scale);

			tbtn_alarm.setChecked(true);
			// The stored frequency is loaded into the field here, but the alarm below is always
			// first armed 5000 ms out, whatever the frequency.
			window_frequency = MainActivity.settings.getInt(
					"window_frequency", DEFAULT_FREQUENCY);
			CommonOperation.SetAlarm(getActivity(), 5000L);
			try {

				Intent thisintent = new Intent(getActivity(),
						BackgroundService.class);
				getActivity().startService(thisintent);

			} catch (Exception e) {
				// ignored
			}

		}

		// Tapping the row flips the toggle by code, while tapping the toggle itself relies on its
		// own flip; both paths end in the same start and stop steps.
		ll_service.setOnClickListener(new OnClickListener_service_inverse());
		tbtn_alarm.setOnClickListener(new OnClickListener_service());

		return mview;
	}

	/**
	 * Shows a standard blue toast that fades in and out over 2750 ms; tapping it triggers
	 * onClickWrapper.
	 */
	public void showSuperToast(String mytext) {
        final SuperActivityToast superActivityToast = new SuperActivityToast(getActivity(),
                SuperToast.Type.STANDARD);
        superActivityToast.setAnimations(SuperToast.Animations.FADE);
        superActivityToast.setDuration(2750);
        superActivityToast.setBackground(SuperToast.Background.BLUE);
        superActivityToast.setTextSize(16);
        superActivityToast.setOnClickWrapper(onClickWrapper);
        superActivityToast.setText(mytext);
        superActivityToast.show();
	}

	/**
	 * Creates the ad view, centres it in the layout's ad container and requests a 300x250 ad; the
	 * ad is only made visible when the load-success callback fires.
	 */
	void SetupAD() {
		try {
			mAdView = new AdView(getActivity());

			// 將廣告view加入RelativeLayout中
			RelativeLayout layout = (RelativeLayout) mview
					.findViewById(R.id.adviewcontainer);
			// The view must be added before getLayoutParams, because the RelativeLayout gives it
			// RelativeLayout params on add; the cast below depends on that.
			layout.addView(mAdView);

			// 設定LayoutParams
			RelativeLayout.LayoutParams adviewLayoutParams = (RelativeLayout.LayoutParams) mAdView
					.getLayoutParams();
			// This centres the ad inside adviewcontainer.
			adviewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			mAdView.setLayoutParams(adviewLayoutParams);

			// 取得ad pubId & 設定廣告大小
			mAdView.getAd(0 /* ad publisher id placeholder */, AdSize.MA300X250,
					true);

			// 輸出測試用的訊息
			mAdView.outputDebugInfo = true;

			// Success calls show(), failure only logs and click does nothing, so a failed load
			// leaves the container empty.
			mAdView.setOnAdViewLoaded(new AdViewListener() {
				@Override
				public void OnAdViewLoadSuccess() {
					try {
						Log.d("Ad Response Result", "成功請求廣告");
						mAdView.show();
					} catch (Exception ex) {
						ex.printStackTrace();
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

		} catch (Exception e) {
			// Log any exceptions during ad load
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new settings dialog on each tap. It loads every control from stored keys, and its
	 * two buttons save different groups: the word-level button stores the checkbox choices, and
	 * the setup button stores the numbers and the spinner choices.
	 */
	class OnClickListener_settingdialog implements OnClickListener {

		@Override
		public void onClick(View v) {
			final Dialog settingDialog = new Dialog(getActivity());
			// The window feature has to be requested before setContentView, or the platform
			// throws.
			settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			settingDialog.setContentView(R.layout.settingdialog);
			// Clears the default dialog frame so only the layout's own background shows.
			settingDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			Button btn_setup_wordlevel = (Button) settingDialog
					.findViewById(R.id.setup_wordlevel);

			final CheckBox cb_mywordbank = (CheckBox) settingDialog
					.findViewById(R.id.cb_mywordbank);
			final CheckBox cb_jlpt_1 = (CheckBox) settingDialog
					.findViewById(R.id.cb_jlpt_1);
			final CheckBox cb_jlpt_2 = (CheckBox) settingDialog
					.findViewById(R.id.cb_jlpt_2);
			final CheckBox cb_jlpt_3 = (CheckBox) settingDialog
					.findViewById(R.id.cb_jlpt_3);
			final CheckBox cb_jlpt_4 = (CheckBox) settingDialog
					.findViewById(R.id.cb_jlpt_4);
			final CheckBox cb_jlpt_5 = (CheckBox) settingDialog
					.findViewById(R.id.cb_jlpt_5);
			final CheckBox cb_food = (CheckBox) settingDialog
					.findViewById(R.id.cb_food);

			Button btn_all = (Button) settingDialog.findViewById(R.id.btn_all);

			// The button is hidden, so its listener below runs only if the visibility is changed
			// elsewhere.
			btn_all.setVisibility(View.GONE);

			btn_all.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!AllWordBankFragment.bCreated) {
						AllWordBankFragment newfragment = new AllWordBankFragment();

						newfragment.show(getActivity()
								.getSupportFragmentManager(),
								"SearchVendorFragment");
					}
				}
			});

			final EditText edit_duration = (EditText) settingDialog
					.findViewById(R.id.edit_duration);
			final EditText edit_frequency = (EditText) settingDialog
					.findViewById(R.id.edit_frequency);

			Button btn_setup = (Button) settingDialog
					.findViewById(R.id.btn_setup);
			Button btn_cancel = (Button) settingDialog
					.findViewById(R.id.btn_cancel);

			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (settingDialog != null) {
						settingDialog.dismiss();
					}
				}
			});

			// A checkbox whose key has never been saved starts checked, so on first use every word
			// source counts as selected.
			cb_mywordbank.setChecked(MainActivity.settings.getBoolean(
					"mywordbank", true));
			cb_jlpt_1.setChecked(MainActivity.settings.getBoolean(
					"jlpt_1", true));

			cb_jlpt_2.setChecked(MainActivity.settings.getBoolean(
					"jlpt_2", true));
			cb_jlpt_3.setChecked(MainActivity.settings.getBoolean(
					"jlpt_3", true));
			cb_jlpt_4.setChecked(MainActivity.settings.getBoolean(
					"jlpt_4", true));
			cb_jlpt_5.setChecked(MainActivity.settings.getBoolean(
					"jlpt_5", true));
			cb_food.setChecked(MainActivity.settings.getBoolean(
					"food", true));

			btn_setup_wordlevel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Saving is refused when all seven boxes are cleared, so at least one word
					// source is always stored as true by this button.
					if (!cb_mywordbank.isChecked() && !cb_jlpt_1.isChecked()
							&& !cb_jlpt_2.isChecked() && !cb_jlpt_3.isChecked()
							&& !cb_jlpt_4.isChecked() && !cb_jlpt_5.isChecked()
							&& !cb_food.isChecked()) {
						Toast.makeText(getActivity(), "請至少選擇一項", Toast.LENGTH_SHORT)
								.show();
					} else {

						// Each key is committed in its own edit; the checkbox values are saved
						// only here, not by the setup button.
						MainActivity.settings
								.edit()
								.putBoolean("mywordbank",
										cb_mywordbank.isChecked()).commit();

						MainActivity.settings
								.edit()
								.putBoolean("jlpt_1",
										cb_jlpt_1.isChecked()).commit();

						MainActivity.settings
								.edit()
								.putBoolean("jlpt_2",
										cb_jlpt_2.isChecked()).commit();

						MainActivity.settings
								.edit()
								.putBoolean("jlpt_3",
										cb_jlpt_3.isChecked()).commit();

						MainActivity.settings
								.edit()
								.putBoolean("jlpt_4",
										cb_jlpt_4.isChecked()).commit();

						MainActivity.settings
								.edit()
								.putBoolean("jlpt_5",
										cb_jlpt_5.isChecked()).commit();

						MainActivity.settings
								.edit()
								.putBoolean("food",
										cb_food.isChecked()).commit();
						Toast.makeText(getActivity(), "設定完成", Toast.LENGTH_SHORT)
								.show();

					}

				}
			});

			// Reading with defaults and writing the same values back stores 30 and 7 on first
			// open, so later readers of these keys find them present.
			window_frequency = MainActivity.settings.getInt(
					"window_frequency", DEFAULT_FREQUENCY);
			window_duration = MainActivity.settings.getInt(
					"window_duration", DEFAULT_DURATION);

			MainActivity.settings.edit()
					.putInt("window_frequency", window_frequency)
					.commit();
			MainActivity.settings.edit()
					.putInt("window_duration", window_duration)
					.commit();

			edit_duration.setText(Integer.toString(window_duration));
			edit_frequency.setText(Integer.toString(window_frequency));
			// 單字卡文字大小
			final Spinner sp_txtsize = (Spinner) settingDialog
					.findViewById(R.id.sp_txtsize);

			// The index of each label here must match the position checks in the setup button's
			// listener, which turn positions back into stored strings.
			String[] item = { "小", "中", "大" };
			ArrayAdapter<String> adapter_txtsize = new ArrayAdapter<String>(
					getActivity(), R.layout.myspinner, item);
			sp_txtsize.setAdapter(adapter_txtsize);

			String saved_wordtxtsize = MainActivity.settings.getString(
					"saved_windowtxtsize", "中");

			adapter_txtsize.setDropDownViewResource(R.layout.myspinner);

			// Only "小" and "大" are matched explicitly; any other stored text, including the
			// default, selects the middle item.
			if (saved_wordtxtsize.equals("小")) {
				sp_txtsize.setSelection(0);
			} else if (saved_wordtxtsize.equals("大")) {

				sp_txtsize.setSelection(2);

			} else {
				sp_txtsize.setSelection(1);
			}

			sp_txtsize.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// Only reselects the chosen item; nothing is saved until the setup button is
					// pressed.
					sp_txtsize.setSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			// 是否開啟通知
			final Spinner sp_shownotification = (Spinner) settingDialog
					.findViewById(R.id.sp_shownotification);

			String[] item_shownotification = { "show", "hide" };
			ArrayAdapter<String> adapter_shownotification = new ArrayAdapter<String>(
					getActivity(), R.layout.myspinner, item_shownotification);
			sp_shownotification.setAdapter(adapter_shownotification);

			String saved_shownotification = MainActivity.settings.getString(
					"saved_shownotification", "show");
			adapter_shownotification.setDropDownViewResource(R.layout.myspinner);

			// Any value other than "show" selects the second item.
			if (saved_shownotification.equals("show")) {
				sp_shownotification.setSelection(0);
			} else {
				sp_shownotification.setSelection(1);
			}

			sp_shownotification.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					sp_shownotification.setSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			// 是否顯示中文的spinner
			final Spinner sp_showchinese = (Spinner) settingDialog
					.findViewById(R.id.sp_showchinese);

			String[] item_showchinese = { "中", "英", "無" };
			ArrayAdapter<String> adapter_showchinese = new ArrayAdapter<String>(
					getActivity(), R.layout.myspinner, item_showchinese);
			sp_showchinese.setAdapter(adapter_showchinese);

			String saved_showchinese = MainActivity.settings.getString(
					"saved_showchinese", "中");

			adapter_showchinese.setDropDownViewResource(R.layout.myspinner);

			// Besides "中", the stored texts "show" and "hide" also select the first item, so those
			// values are shown as the first choice and saved as "中" on the next save.
			if (saved_showchinese.equals("中") || saved_showchinese.equals("show")
					|| saved_showchinese.equals("hide")) {
				sp_showchinese.setSelection(0);
			} else if (saved_showchinese.equals("英")) {

				sp_showchinese.setSelection(1);

			} else {
				// 無
				sp_showchinese.setSelection(2);
			}

			sp_showchinese.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					sp_showchinese.setSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			// 選擇webdict
			final Spinner sp_webdict = (Spinner) settingDialog
					.findViewById(R.id.sp_webdict);

			String[] item_webdict = { "google", "weblio" };
			ArrayAdapter<String> adapter_webdict = new ArrayAdapter<String>(
					getActivity(), R.layout.myspinner, item_webdict);
			sp_webdict.setAdapter(adapter_webdict);

			String saved_webdict = MainActivity.settings.getString(
					"saved_webdict", "google");

			adapter_webdict.setDropDownViewResource(R.layout.myspinner);

			// Anything other than the first label selects the second entry.
			if (saved_webdict.equals("google")) {
				sp_webdict.setSelection(0);
			} else {

				sp_webdict.setSelection(1);

			}

			sp_webdict.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					sp_webdict.setSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			// 設定window color的spinner
			final Spinner sp_windowcolor = (Spinner) settingDialog
					.findViewById(R.id.sp_windowcolor);
			// 藍 紅 綠 橘 黑 紫 灰 自動
			String[] item_windowcolor = { "藍", "紅", "綠", "橘", "黑", "紫", "灰", "自動" };
			ArrayAdapter<String> adapter_windowcolor = new ArrayAdapter<String>(
					getActivity(), R.layout.myspinner, item_windowcolor);
			sp_windowcolor.setAdapter(adapter_windowcolor);

			String saved_windowcolor = MainActivity.settings.getString(
					"saved_windowcolor", "藍");
			adapter_windowcolor.setDropDownViewResource(R.layout.myspinner);

			// A stored value matching none of the eight labels skips every branch, so the spinner
			// stays on the item it selects by default, the first one.
			if (saved_windowcolor.equals("藍")) {
				sp_windowcolor.setSelection(0);
			} else if (saved_windowcolor.equals("紅")) {
				sp_windowcolor.setSelection(1);
			} else if (saved_windowcolor.equals("綠")) {
				sp_windowcolor.setSelection(2);
			} else if (saved_windowcolor.equals("橘")) {
				sp_windowcolor.setSelection(3);
			} else if (saved_windowcolor.equals("黑")) {
				sp_windowcolor.setSelection(4);
			} else if (saved_windowcolor.equals("紫")) {
				sp_windowcolor.setSelection(5);
			} else if (saved_windowcolor.equals("灰")) {
				sp_windowcolor.setSelection(6);
			} else if (saved_windowcolor.equals("自動")) {
				sp_windowcolor.setSelection(7);
			}

			sp_windowcolor.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					sp_windowcolor.setSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			// 設定是否在單字卡視窗打開時自動播放語音
			final Spinner sp_autovoice = (Spinner) settingDialog
					.findViewById(R.id.sp_autovoice);

			String[] item_autovoice = { "關閉", "開啟" };
			ArrayAdapter<String> adapter_autovoice = new ArrayAdapter<String>(
					getActivity(), R.layout.myspinner, item_autovoice);
			sp_autovoice.setAdapter(adapter_autovoice);

			String saved_autovoice = MainActivity.settings.getString(
					"saved_autovoice", "關閉");
			adapter_autovoice.setDropDownViewResource(R.layout.myspinner);

			// A stored value matching neither label leaves the spinner on the item it selects by
			// default, the first one.
			if (saved_autovoice.equals("關閉")) {
				sp_autovoice.setSelection(0);
			} else if (saved_autovoice.equals("開啟")) {
				sp_autovoice.setSelection(1);
			}

			sp_autovoice.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					sp_autovoice.setSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			// Both numbers are parsed first; if either parse fails, the method returns before any
			// key is written, so the spinner choices are not saved either.
			btn_setup.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// 程式執行的間隔時間設定
					try {
						window_frequency = Integer.parseInt(edit_frequency.getText()
								.toString());
						window_duration = Integer.parseInt(edit_duration.getText()
								.toString());
					} catch (NumberFormatException e) {
						// An empty or oversized field saves nothing.
						Toast.makeText(getActivity(), "請輸入顯示秒數與間隔秒數", Toast.LENGTH_SHORT).show();
						return;
					}
					// The parsed values are committed before the alarm check, so a rescheduled
					// alarm and the stored frequency agree.
					MainActivity.settings
							.edit()
							.putInt("window_frequency",
									window_frequency).commit();
					MainActivity.settings
							.edit()
							.putInt("window_duration",
									window_duration).commit();

					// The alarm is rescheduled only while the service toggle is on; entering 45
					// seconds, for example, arms it at 45 * 1000 = 45000 ms.
					if (MainActivity.settings.getBoolean("AlarmEnabled",
							false)) {
						// 秒轉毫秒
						CommonOperation.SetAlarm(getActivity(), window_frequency
								* 1000);
					}
					// 設定webdict
					if (sp_webdict.getSelectedItemPosition() == 0) {

						MainActivity.settings
								.edit()
								.putString("saved_webdict", "google")
								.commit();

					} else if (sp_webdict.getSelectedItemPosition() == 1) {

						MainActivity.settings
								.edit()
								.putString("saved_webdict", "weblio")
								.commit();

					}
					// 設定windowcolor藍 紅 綠 橘 黑 紫 灰 自動
					if (sp_windowcolor.getSelectedItemPosition() == 0) {

						MainActivity.settings.edit()
								.putString("saved_windowcolor", "藍")
								.commit();

					} else if (sp_windowcolor.getSelectedItemPosition() == 1) {

						MainActivity.settings.edit()
								.putString("saved_windowcolor", "紅")
								.commit();

					} else if (sp_windowcolor.getSelectedItemPosition() == 2) {

						MainActivity.settings.edit()
								.putString("saved_windowcolor", "綠")
								.commit();

					} else if (sp_windowcolor.getSelectedItemPosition() == 3) {

						MainActivity.settings.edit()
								.putString("saved_windowcolor", "橘")
								.commit();

					} else if (sp_windowcolor.getSelectedItemPosition() == 4) {

						MainActivity.settings.edit()
								.putString("saved_windowcolor", "黑")
								.commit();

					} else if (sp_windowcolor.getSelectedItemPosition() == 5) {

						MainActivity.settings.edit()
								.putString("saved_windowcolor", "紫")
								.commit();

					} else if (sp_windowcolor.getSelectedItemPosition() == 6) {

						MainActivity.settings.edit()
								.putString("saved_windowcolor", "灰")
								.commit();

					} else if (sp_windowcolor.getSelectedItemPosition() == 7) {

						MainActivity.settings.edit()
								.putString("saved_windowcolor", "自動")
								.commit();

					}
					// 設定是否開啟通知列
					if (sp_shownotification.getSelectedItemPosition() == 0) {

						MainActivity.settings
								.edit()
								.putString("saved_shownotification",
										"show").commit();

					} else if (sp_shownotification.getSelectedItemPosition() == 1) {

						MainActivity.settings
								.edit()
								.putString("saved_shownotification",
										"hide").commit();
						// Choosing hide also removes a notification that is already up; choosing
						// show posts nothing here, since the bar is set up only when the service
						// toggle is turned on.
						CommonOperation.cancelNotification(getActivity());
					}
					// 設定是否顯示中文
					if (sp_showchinese.getSelectedItemPosition() == 0) {

						MainActivity.settings
								.edit()
								.putString("saved_showchinese", "中")
								.commit();

					} else if (sp_showchinese.getSelectedItemPosition() == 1) {

						MainActivity.settings
								.edit()
								.putString("saved_showchinese", "英")
								.commit();

					} else {

						MainActivity.settings
								.edit()
								.putString("saved_showchinese", "無")
								.commit();

					}


					// 設定單字卡大小

					if (sp_txtsize.getSelectedItemPosition() == 0) {

						MainActivity.settings
								.edit()
								.putString("saved_windowtxtsize", "小")
								.commit();

					} else if (sp_txtsize.getSelectedItemPosition() == 1) {

						MainActivity.settings
								.edit()
								.putString("saved_windowtxtsize", "中")
								.commit();

					} else if (sp_txtsize.getSelectedItemPosition() == 2) {

						MainActivity.settings
								.edit()
								.putString("saved_windowtxtsize", "大")
								.commit();

					}


					// 設定了自動播放語音

					if (sp_autovoice.getSelectedItemPosition() == 0) {


						MainActivity.settings.edit()
								.putString("saved_autovoice", "關閉")
								.commit();

					} else if (sp_autovoice.getSelectedItemPosition() == 1) {


						MainActivity.settings.edit()
								.putString("saved_autovoice", "開啟")
								.commit();

					}



					// Hides the soft keyboard and drops focus from both number fields after
					// saving; the dialog itself stays open until cancel is pressed.
					MyUtility.HideKeyboard(getActivity());
					Toast.makeText(getActivity(), "設定完成", Toast.LENGTH_SHORT).show();
					edit_duration.clearFocus();
					edit_frequency.clearFocus();
				}
			});

			settingDialog.show();

		}
	};

	/**
	 * Handles a tap on the toggle itself. By the time this runs, the ToggleButton has already
	 * flipped its checked state, so isChecked gives the new state the user asked for.
	 */
	class OnClickListener_service implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (tbtn_alarm.isChecked()) {
				// 開始功能
				tbtn_alarm.startAnimation(animation_scale);

				// The first alarm goes off 5000 ms after switching on, not after the stored
				// frequency.
				CommonOperation
						.SetAlarm(getActivity(), 5000L);

				showSuperToast("服務啟動");

				String saved_shownotification = MainActivity.settings.getString(
						"saved_shownotification", "show");

				if (saved_shownotification.equals("show")) {
					CommonOperation.SetupNotificationBar(getActivity());
				}

				// Persisting the flag lets onCreateView restore this state and lets the setup
				// button decide whether to reschedule.
				MainActivity.settings.edit()
						.putBoolean("AlarmEnabled", true).commit();
				// Unlike in onCreateView, starting the service here has no try block, so a failure
				// reaches the caller.
				Intent thisintent = new Intent(getActivity(),
						BackgroundService.class);
				getActivity().startService(thisintent);

			} else {
				// 停止功能
				tbtn_alarm.startAnimation(animation_move);

				// Turning off cancels the alarm, removes the notification, clears the flag and
				// stops the service, which undoes each step of the on branch.
				CommonOperation.CancelAlarm(getActivity());

				CommonOperation.cancelNotification(getActivity());

				MainActivity.settings.edit()
						.putBoolean("AlarmEnabled", false).commit();
				Intent thisintent = new Intent(getActivity(),
						BackgroundService.class);
				getActivity().stopService(thisintent);
			}
		}

	}

	/**
	 * Handles a tap on the service row. The row does not toggle anything by itself, so the
	 * listener flips the checked state first and then runs the same on and off steps as a direct
	 * toggle tap.
	 */
	class OnClickListener_service_inverse implements OnClickListener {

		@Override
		public void onClick(View v) {

			boolean tmpon = tbtn_alarm.isChecked();

			// Flipping before the check makes the branch below act on the new state; for example,
			// an unchecked toggle becomes checked and takes the start path.
			tbtn_alarm.setChecked(!tmpon);

			if (tbtn_alarm.isChecked()) {
				// 開始功能
				tbtn_alarm.startAnimation(animation_scale);

				CommonOperation
						.SetAlarm(getActivity(), 5000L);

				showSuperToast("服務啟動");

				String saved_shownotification = MainActivity.settings.getString(
						"saved_shownotification", "show");

				if (saved_shownotification.equals("show")) {
					CommonOperation.SetupNotificationBar(getActivity());
				}

				MainActivity.settings.edit()
						.putBoolean("AlarmEnabled", true).commit();
				Intent thisintent = new Intent(getActivity(),
						BackgroundService.class);
				getActivity().startService(thisintent);

			} else {
				// 停止功能
				tbtn_alarm.startAnimation(animation_move);

				CommonOperation.CancelAlarm(getActivity());

				CommonOperation.cancelNotification(getActivity());

				MainActivity.settings.edit()
						.putBoolean("AlarmEnabled", false).commit();
				Intent thisintent = new Intent(getActivity(),
						BackgroundService.class);
				getActivity().stopService(thisintent);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroyView() {
		// The prompt belongs to this view's window; the next view builds its own.
		topalertdialog.dismiss();
		super.onDestroyView();
	}

	/**
	 * Runs on every resume, including the return from the overlay settings screen, so the prompt
	 * comes back for as long as the permission is still denied.
	 */
	@Override
	public void onResume() {

		// canDrawOverlays exists only from API 23 (M). On older versions no prompt is shown.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(getActivity())) {
				requestDrawOverlays();
			}
		}

		super.onResume();
	}

	// 顯示懸浮視窗權限提示
	private void requestDrawOverlays() {
		// The showing check stops repeated resumes from stacking a second copy of the same dialog.
		if (!topalertdialog.isShowing()) {
			topalertdialog.show();
		}
	}

	/**
	 * Only the overlay request code is handled, and only on API 23 or later, where canDrawOverlays
	 * exists; it reports whether the permission is now granted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(getActivity())) {
					Toast.makeText(getActivity(), "單字卡視窗所需權限未開啟，單字卡視窗將無法顯示",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), "單字卡視窗所需權限已開啟",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
