/*
 * Shows a searchable, letter-indexed list of countries and returns the chosen one to the caller.
 * onCreate either parses a country list cached in the COUNTRY preferences or, when none is cached,
 * downloads it on a worker thread through getCountryList. Both paths fill _countryList and then
 * post message 0 to MyHandler, whose initViews builds the list, side bar and filter box on the
 * main thread. Tapping an entry fetches that entry's server addresses on another thread, writes
 * them into Constants and the preferences, and finishes with result 1 plus extras. Back finishes
 * with result 2.
 */
package com.views.country;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.basic.APP;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.HttpURLConnectionTools;
import com.utils.StatusBarUtil;
import com.views.Dlg_Wait;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class CountryCodeActivity extends Activity {
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter _adapter;
	private ClearEditText mClearEditText;

	/**
	 * Converts Chinese characters to pinyin
	 */
	private CharacterParser characterParser;
	/**
	 * Filled by initData or getCountryList, then read by initViews, filterData and the adapter;
	 * each entry gets its sort letter before it is added.
	 */
	private List<CountryBean> _countryList = new ArrayList<CountryBean>();
	/**
	 * Sorts the country list by pinyin
	 */
	private PinyinComparator pinyinComparator;

	private ListView sortListView;
	private Button _back;
	private String _countryStr;

	/**
	 * Preferences file named by COUNTRY; it holds the cached raw country list under "countryCode"
	 * and the addresses of the last chosen region.
	 */
	private SharedPreferences _preferences;
	private SharedPreferences.Editor _editor;
	public final String COUNTRY = "COUNTRY";
	public Dlg_Wait _dlgWait = null;
	private FrameLayout tops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.country_code);

		_dlgWait = new Dlg_Wait(this, R.style.dialog);

		tops = ((FrameLayout) findViewById(R.id.tops));

		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);

		_back = (Button) findViewById(R.id.btn_back_country);
		_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back key sets the same result 2 in onKeyDown, while picking an entry returns
				// result 1.
				CountryCodeActivity.this.setResult(2);
				finish();
			}
		});

		// The language alone decides which name supplies sort letters: a language ending in "zh"
		// selects Chinese names, and any other, such as "fr", selects English names.
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			Constants.language = "zh";
		else
			Constants.language = "en";

		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		// The handler is created on the main thread, so messages sent from the download thread are
		// handled on the main thread.
		_handler = new MyHandler();

		_preferences = getSharedPreferences(COUNTRY, 0);

		// An empty string means nothing is cached yet; on later launches the raw data string saved
		// by getCountryList is read back here.
		_countryStr = _preferences.getString("countryCode", "");
		if (_countryStr.equals("")) {
			// The editor must exist before the thread starts, because getCountryList writes the
			// downloaded list through it.
			_editor = _preferences.edit();
			_dlgWait.show();
			_dlgWait.UpdateText(getText(R.string.querying).toString());
			new Thread() {
				@Override
				public void run() {
					getCountryList();
				}
			}.start();
		} else {
			initData();
			// Posting instead of calling initViews directly lets onCreate return first; the views
			// already exist from setContentView.
			_handler.sendEmptyMessage(0);
		}
	}

	@SuppressLint("DefaultLocale")
	private void initData() {
		try {
			// A cached "{}" means the download had no entries, so the list stays empty.
			if (_countryStr.equals("{}"))
				return;
			JSONArray _co = null;

			_co = JSON.parseArray(_countryStr);

			for (int i = 0; i < _co.size(); i++) {
				String pyStr = "";
				// Each array element is bound to a CountryBean, and the first pinyin letter of its
				// Chinese or English name, chosen by Constants.language, becomes its sort letter.
				CountryBean _b = JSON.toJavaObject((JSON) _co.get(i),
						CountryBean.class);
				if (Constants.language.equals("zh")) {
					pyStr = characterParser.getSelling(_b.getCn_name());
				} else
					pyStr = characterParser.getSelling(_b.getEn_name());

				if (pyStr.equals(""))
					return;
				// The first character is uppercased, so pinyin starting with "z" gives "Z"; a
				// first character outside A–Z puts the entry under "#".
				String sortString = pyStr.substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z]")) {
					_b.setSortLetters(sortString.toUpperCase());
				} else {
					_b.setSortLetters("#");
				}
				_countryList.add(_b);
			}
		} catch (Exception e) {
			// If parsing fails, _countryList keeps whatever entries were added before the failure.
			return;
		}
	}

	MyHandler _handler;

	/**
	 * Only what == 0 has an effect: it builds the views once _countryList has been filled.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				initViews();
				break;

			default:
				break;
			}
		}

	}

	private void initViews() {
		// Side letter bar and the overlay showing the touched letter
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Jump to the first entry starting with the touched letter
				int position = _adapter.getPositionForSection(s.charAt(0));
				// A position of -1 is ignored, so the list keeps its scroll position.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// the region's hosts are asked for off the main thread
				new Thread() {
					@Override
					public void run() {
						try {
							// The query sends the tapped entry's nc value; position indexes the
							// adapter's current list, which may be a filtered one.
							Map<String, Object> json = HttpURLConnectionTools
									.get("http://ets.vendor.example:9053/get_conf?nc="
											+ ((CountryBean) _adapter.getItem(position)).getNc());
							if (Integer.parseInt(json.get("code").toString()) == 200) {
								String str = json.get("data").toString();
								// A "{}" data string leaves the page open and changes no settings.
								if (str.equals("{}"))
									return;
								JSONArray array = JSON.parseArray(str);
								for (int i = 0; i < array.size(); i++) {
									JSONObject obj = array.getJSONObject(i);

									String string;

									String webInfo = obj.get("web_info").toString();
									int colon = webInfo.lastIndexOf(":");

									Constants.hostUrl = "http://"
											+ webInfo.substring(0, colon);
									Constants.IDMhostUrl = "http://"
											+ obj.get("idm_info").toString();
									Constants.ETShostUrl = "http://"
											+ obj.get("reg_info").toString();

									Constants.ETS_info = obj.get("ets_info").toString();

									// Only the entry whose ac is 992 also copies hostUrl into
									// TempHostUrl.
									if (((CountryBean) _adapter.getItem(position)).getAc() == 992) {
										Constants.TempHostUrl = Constants.hostUrl;
									}

									_editor = _preferences.edit();
									_editor.putString("web_info", Constants.hostUrl);
									_editor.putString("reg_info", Constants.ETShostUrl);
									_editor.putString("ets_info", Constants.ETS_info);
									// The dialing code is stored with a leading plus, so ac 44
									// becomes "+44"; the same string goes into the result extras.
									_editor.putString("ac",
											"+" + ((CountryBean) _adapter.getItem(position)).getAc()
													+ "");

									// Both names are joined with "|" into one string, which is
									// stored under cn_name and returned to the caller.
									string = ((CountryBean) _adapter.getItem(position)).getCn_name()
											+ "|"
											+ ((CountryBean) _adapter.getItem(position)).getEn_name();
									_editor.putString("cn_name", string);
									// commit writes synchronously, which is acceptable here
									// because this runs on the worker thread.
									_editor.commit();

									Intent in = new Intent();
									in.putExtra("ac", "+"
											+ ((CountryBean) _adapter.getItem(position)).getAc() + "");
									in.putExtra("cn_name", string);
									// the page closes on the main thread
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setResult(1, in);

											finish();
										}
									});
								}
							} else {
								// A response code other than 200 shows a connection-error toast
								// and leaves the page open.
								APP.showToast(CountryCodeActivity.this,
										getString(R.string.Err_CONNET));
							}
						} catch (Exception e) {
							System.out.println(11);
						}
					}
				}.start();

			}
		});

		// The list is sorted once here; filterData re-sorts each filtered result with the same
		// comparator.
		Collections.sort(_countryList, pinyinComparator);
		_adapter = new SortAdapter(this, _countryList);
		sortListView.setAdapter(_adapter);

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each text change rebuilds and re-sorts the filtered list at once.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	// 获取国家区域列表
	public void getCountryList() {

		// This runs on the worker thread started in onCreate. It downloads the dictionary, caches
		// the raw data string, builds _countryList the same way initData does, then posts message
		// 0.
		try {
			Map<String, Object> json = HttpURLConnectionTools
					.get("http://ets.vendor.example:9053/get_dict");
			if (Integer.parseInt(json.get("code").toString()) == 200) {

				System.out.println(json.get("data").toString());
				String str = json.get("data").toString();

				// The string is cached before parsing, so later launches take the initData path
				// even if parsing here fails.
				_editor.putString("countryCode", str);
				_editor.commit();

				if (!str.equals("{}")) {
					JSONArray _co = null;

					_co = JSON.parseArray(str);

					for (int i = 0; i < _co.size(); i++) {
						String pyStr = "";
						CountryBean _b = JSON.toJavaObject((JSON) _co.get(i),
								CountryBean.class);
						if (Constants.language.equals("zh")) {
							pyStr = characterParser.getSelling(_b.getCn_name());
						} else
							pyStr = characterParser.getSelling(_b.getEn_name());

						if (pyStr.equals(""))
							return;
						String sortString = pyStr.substring(0, 1).toUpperCase();
						if (sortString.matches("[A-Z]")) {
							_b.setSortLetters(sortString.toUpperCase());
						} else {
							_b.setSortLetters("#");
						}
						_countryList.add(_b);
					}

				}
				// The message is sent even when the data was "{}", so the views are built with an
				// empty list.
				_handler.sendEmptyMessage(0);
			} else {
				// No message is sent on this path, so initViews does not run.
				APP.showToast(CountryCodeActivity.this, getString(R.string.Err_CONNET));
				return;

			}

		} catch (Exception e) {
			APP.showToast(CountryCodeActivity.this, getString(R.string.E_SER_FAIL));
			System.out.println(111);
		} finally {
			try {
				// The wait dialog is shown only on the download path. It is closed here on both
				// success and failure, and any error while closing it is ignored.
				if (_dlgWait != null && _dlgWait.isShowing()) {
					_dlgWait.dismiss();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds sortable copies of the given entries, keyed by the first pinyin letter
	 * 
	 * @param date
	 * @return
	 */
	private List<CountryBean> filledData(List<CountryBean> date) {
		List<CountryBean> mSortList = new ArrayList<CountryBean>();

		for (int i = 0; i < date.size(); i++) {
			CountryBean bean = date.get(i);
			// Each copy keeps only cn_name and a sort letter taken from the Chinese name's pinyin,
			// whatever Constants.language is.
			CountryBean SortModel = new CountryBean();
			SortModel.setCn_name(bean.getCn_name());
			String pinyin = characterParser
					.getSelling(bean.getCn_name());
			String sortString = pinyin.substring(0, 1).toUpperCase();

			if (sortString.matches("[A-Z]")) {
				SortModel.setSortLetters(sortString.toUpperCase());
			} else {
				SortModel.setSortLetters("#");
			}

			mSortList.add(SortModel);
		}
		return mSortList;

	}

	/**
	 * Filters the list by the input text and refreshes the ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<CountryBean> filterDateList = new ArrayList<CountryBean>();

		// Empty text restores the full list. Otherwise an entry matches when its Chinese name
		// contains the text or that name's pinyin starts with it, so "zh" matches a name whose
		// pinyin begins "zhong".
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = _countryList;
		} else {
			filterDateList.clear();
			for (CountryBean sortModel : _countryList) {
				String name = sortModel.getCn_name();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// When the text is empty, this sorts _countryList itself in place, because filterDateList
		// refers to it.
		Collections.sort(filterDateList, pinyinComparator);
		_adapter.updateListView(filterDateList);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sets result 2 and finishes before the default key handling runs.
			setResult(2);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These references are dropped so the destroyed activity no longer holds the adapter,
		// parser, list or dialog.
		_adapter = null;
		mClearEditText = null;
		characterParser = null;
		_countryList = null;
		_dlgWait = null;
	}
}
