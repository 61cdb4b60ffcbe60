/*
 * An Android screen with three tabs over one pull-to-refresh list and one grid, where the left and
 * right tabs load pages of apps into the list and the middle tab loads categories into the grid.
 * switchData highlights a tab, resets paging through initData and starts a request. loadAppList
 * and loadCategory fetch JSON with AQuery, fill the shared lists and rebind the adapters in their
 * finally blocks. onLoadMore, onRefresh and the list callback share the paging state pageno,
 * pageSize and bean's total. Tapping a row opens MallAppDetailActivity with its AppInfo, and
 * tapping a category opens MallCategoryActivity with its cid and cname.
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.AppCategoryAdapter;
import com.quabemex.traffic.mall.adapter.AppListAdapter;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.mall.bean.Category;
import com.quabemex.traffic.mall.bean.MallBean;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.view.xListView.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallGameActivity extends Activity implements XListView.IXListViewListener {
	private static final String TAG = MallGameActivity.class.getSimpleName();

	/**
	 * Supplies the user id that loadAppList appends to every list URL.
	 */
	MySharedPreferences sp = null;

	DownloadManager mDownloadManager;

	/**
	 * Holds the code, msg and total from the latest list reply; initData replaces it, so its total
	 * stays at its initial value until a reply sets it, and onLoadMore reads it from there.
	 */
	MallBean bean;

	TextView tabItemLeft, tabItemMid, tabItemRight;
	LinearLayout adLayout;

	XListView appListView;
	GridView appGridView;

	/**
	 * The list the adapter shows. initData replaces it with a new object instead of clearing it,
	 * and loadAppList relies on that identity to drop stale replies.
	 */
	ArrayList<AppInfo> appDatas;
	AppListAdapter adapter;
	/**
	 * Created once in onCreate and never replaced or cleared, so a successful category load is
	 * kept for the life of this screen.
	 */
	ArrayList<Category> categorys;
	AppCategoryAdapter gridAdapter;

	/**
	 * Selected tab: 6 is the left tab, 200 the middle tab and 7 the right tab; for the list tabs
	 * it is also sent as cid in the list URL.
	 */
	int type = 6;
	/**
	 * Zero-based page index sent as page in the list URL; onLoadMore raises it and a failed reply
	 * lowers it back.
	 */
	int pageno = 0;
	int pageSize = 20;

	ProgressDialog pDialog = null;

	AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_game);
		sp = new MySharedPreferences(this);

		mDownloadManager = new DownloadManager(getContentResolver(),
				getPackageName());

		aq = new AQuery(this);
		categorys = new ArrayList<Category>();

		// Runs before the adapter is built so that appDatas and bean already exist when
		// adapter.setData is called.
		initData();

		tabItemLeft = (TextView) findViewById(R.id.tabItemLeft);
		tabItemLeft.setText("热门");
		tabItemMid = (TextView) findViewById(R.id.tabItemMid);
		tabItemMid.setText("分类");
		tabItemRight = (TextView) findViewById(R.id.tabItemRight);
		tabItemRight.setText("排行");

		tabItemLeft.setOnClickListener(listener);
		tabItemMid.setOnClickListener(listener);
		tabItemRight.setOnClickListener(listener);

		appListView = (XListView) findViewById(R.id.appListView);
		appListView.setPullLoadEnable(true);
		adapter = new AppListAdapter(this, aq);
		adapter.setData(appDatas);
		adapter.setApps(MyApplication.myApp.getAlreadApp());
		appListView.setAdapter(adapter);
		appListView.setXListViewListener(this);
		appListView.setOnItemClickListener(listItemClickListener);
		appListView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				MyLog.e(TAG, "=============");
			}
		});

		appGridView = (GridView) findViewById(R.id.appGridView);
		gridAdapter = new AppCategoryAdapter(this);
		gridAdapter.setData(categorys);
		appGridView.setAdapter(gridAdapter);
		appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Category o = categorys.get(position);
				Bundle b = new Bundle();
				b.putString("cid", String.valueOf(o.getCid()));
				b.putString("cname", o.getCname());
				Intent itt = new Intent(MallGameActivity.this,
						MallCategoryActivity.class);
				itt.putExtras(b);
				MallGameActivity.this.startActivity(itt);
			}
		});

		// Called last because it touches the tab views, the list and the grid, which must all be
		// looked up first; it selects the left tab and starts the first page load.
		switchData(6);
	}

	/**
	 * Resets paging to page 0 with 20 rows and makes a fresh bean and list; a request still in
	 * flight keeps the old list and its reply is then dropped.
	 */
	private void initData() {
		this.pageno = 0;
		this.pageSize = 20;

		bean = new MallBean();
		appDatas = new ArrayList<AppInfo>();
	}

	/**
	 * The parameter is a tab type, not a category id. All three tabs are painted in their normal
	 * look first, then only the chosen one gets its focus look.
	 */
	private void switchData(int cid) {
		type = cid;
		tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_normal);
		tabItemLeft.setTextColor(Color.parseColor("#f5316d"));
		tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_normal);
		tabItemMid.setTextColor(Color.parseColor("#f5316d"));
		tabItemRight.setBackgroundResource(R.drawable.bg_category_right_normal);
		tabItemRight.setTextColor(Color.parseColor("#f5316d"));

		if (type == 6) {
			tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_focus);
			tabItemLeft.setTextColor(Color.parseColor("#FFFFFF"));
			initData();
			appGridView.setVisibility(View.GONE);
			appListView.setVisibility(View.VISIBLE);
			CreateProgressDialog("数据加载中...");
			loadAppList();
		} else if (type == 200) {
			tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_focus);
			tabItemMid.setTextColor(Color.parseColor("#FFFFFF"));
			appGridView.setVisibility(View.VISIBLE);
			appListView.setVisibility(View.GONE);
			// Categories are requested only while the list is empty, so returning to this tab
			// reuses the first result; after a failed load it stays empty and the next visit asks
			// again.
			if (categorys == null || categorys.size() <= 0) {
				CreateProgressDialog("数据加载中...");
				loadCategory();
			}
		} else if (type == 7) {
			tabItemRight
					.setBackgroundResource(R.drawable.bg_category_right_focus);
			tabItemRight.setTextColor(Color.parseColor("#FFFFFF"));
			initData();
			appGridView.setVisibility(View.GONE);
			appListView.setVisibility(View.VISIBLE);
			CreateProgressDialog("数据加载中...");
			loadAppList();
		}
	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list positions are one ahead of appDatas, so position 0 is not a data row and
			// item N maps to appDatas.get(N - 1).
			AppInfo o = appDatas.get(position - 1);

			Bundle bd = new Bundle();
			// The whole AppInfo is passed as a Serializable extra under the key "bean".
			bd.putSerializable("bean", o);
			Intent itt = new Intent(MallGameActivity.this, MallAppDetailActivity.class);
			itt.putExtras(bd);
			MallGameActivity.this.startActivity(itt);
		}
	};

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.tabItemLeft) {
				// Tapping the tab that is already selected does nothing; only pull-to-refresh
				// reloads the current list.
				if (type != 6) {
					switchData(6);
				}
			} else if (v.getId() == R.id.tabItemMid) {
				if (type != 200) {
					switchData(200);
				}
			} else if (v.getId() == R.id.tabItemRight) {
				if (type != 7) {
					switchData(7);
				}
			}
		}
	};

	/**
	 * Ends both the refresh and the load-more animations and stamps the refresh time. The list
	 * callback's finally block calls it on every path, after the early returns have already called
	 * it once.
	 */
	private void onLoadEnd() {
		appListView.stopRefresh();
		appListView.stopLoadMore();
		appListView.setRefreshTime(DateTool.getCurAllTime());
	}

	@Override
	public void onRefresh() {
		// Starts from page 0 with a new list but shows no progress dialog, since the list's own
		// refresh header is showing.
		initData();
		loadAppList();
	}

	@Override
	public void onLoadMore() {
		// With pageSize 20 and total 45: at pageno 0, 20 < 45, so page 1 loads; at pageno 1, 40 <
		// 45, so page 2 loads; at pageno 2, 60 >= 45, so loading stops. With total still 0,
		// loading stops at once.
		if ((pageno + 1) * pageSize >= bean.getTotal()) {
			onLoadEnd();
			showToast("数据已经加载完毕.");
		} else {
			pageno++;
			loadAppList();
		}
	}

	private void loadAppList() {
		String url = "http://mall.example/applist?cid=" + type + "&page="
				+ pageno + "&pn=" + pageSize + "&net="
				+ AndroidTools.isNetworkConnected(this) + "&userid="
				+ sp.getUserID();
		// Captured for the identity check in the callback.
		final ArrayList<AppInfo> requestDatas = appDatas;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A reply for a list that a refresh or another tab has replaced is dropped.
				if (requestDatas != appDatas) return;
				boolean loaded = false;
				try {
					closeDialog();
					if (status.getCode() != 200) {
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					if (json == null || json.length() <= 0) {
						onLoadEnd();
						showToast("暂时没有数据,请稍后重试.");
						return;
					}

					// A missing code counts as 1, so only an explicit code of 0 lets parsing go
					// on.
					bean.setCode(json.isNull("code") ? 1 : json.getInt("code"));
					bean.setMsg(json.isNull("msg") ? "" : json.getString("msg"));
					if (bean.getCode() != 0) {
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}

					// The total and the loaded flag are set before the items are parsed, so a
					// reply with an empty p array still counts as loaded and keeps the page
					// number.
					bean.setTotal(json.isNull("size") ? 0 : json.getInt("size"));
					loaded = true;

					JSONArray jArr = json.isNull("p") ? null : json
							.getJSONArray("p");
					if (jArr == null || jArr.length() <= 0) {
						return;
					}
					AppInfo o = null;
					JSONObject jo = null;
					for (int i = 0; i < jArr.length(); i++) {
						jo = jArr.getJSONObject(i);
						o = new AppInfo();
						o.setPid(jo.isNull("pid") ? "" : jo.getString("pid"));
						o.setPname(jo.isNull("pname") ? "" : jo
								.getString("pname"));
						o.setPackageName(jo.isNull("package") ? "" : jo
								.getString("package"));
						o.setLogo(jo.isNull("logo") ? "" : jo.getString("logo"));
						o.setContentid(jo.isNull("contentid") ? "" : jo
								.getString("contentid"));
						o.setPdic(jo.isNull("pdic") ? "" : jo.getString("pdic"));
						o.setVer(jo.isNull("ver") ? "" : jo.getString("ver"));
						o.setPic_a(jo.isNull("pic_a") ? "" : jo
								.getString("pic_a"));
						o.setPic_b(jo.isNull("pic_b") ? "" : jo
								.getString("pic_b"));
						o.setPic_c(jo.isNull("pic_c") ? "" : jo
								.getString("pic_c"));
						o.setPic_d(jo.isNull("pic_d") ? "" : jo
								.getString("pic_d"));
						o.setAppsize(jo.isNull("appsize") ? 0 : jo
								.getLong("appsize"));
						o.setMinsdk(jo.isNull("minsdk") ? 0 : jo
								.getInt("minsdk"));
						o.setCommentcount(jo.isNull("commentcount") ? 0 : jo
								.getInt("commentcount"));
						o.setDownloadcount(jo.isNull("downloadcount") ? 0 : jo
								.getInt("downloadcount"));
						o.setUploadtime(jo.isNull("uploadtime") ? "" : jo
								.getString("uploadtime"));
						o.setShareURL(jo.isNull("wapurl") ? "" : jo
								.getString("wapurl"));
						o.setTagid(jo.isNull("tagid") ? "1" : jo
								.getString("tagid"));
						// Rows are appended, so successive pages pile up in the same list until
						// initData replaces it.
						appDatas.add(o);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onLoadEnd();
					showToast("加载数据错误.");
				} finally {
					// A page that did not load is asked for again by the next load-more.
					if (!loaded && pageno > 0) pageno--;
					onLoadEnd();
					// initData swaps in a new appDatas list, so the adapter still holds the old
					// one until it is rebound here. The finally block runs on every path,
					// including the early returns above.
					adapter.setData(appDatas);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void loadCategory() {
		String url = "http://mall.example/clist?cid=200";
		// Unlike the list callback, this one has no check for a superseded request.
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					closeDialog();
					if (status.getCode() != 200) {
						showToast("加载数据错误.");
						return;
					}
					if (json == null || json.length() <= 0) {
						showToast("暂时没有数据,请稍后重试.");
						return;
					}

					// Same rule as the list reply: a missing code is treated as 1, so only 0
					// proceeds.
					int _code = json.isNull("code") ? 1 : json.getInt("code");
					if (_code != 0) {
						showToast("加载数据错误.");
						return;
					}

					JSONArray jArr = json.isNull("p") ? null : json
							.getJSONArray("p");
					if (jArr == null || jArr.length() <= 0) {
						return;
					}
					Category o = null;
					JSONObject jo = null;
					for (int i = 0; i < jArr.length(); i++) {
						jo = jArr.getJSONObject(i);
						o = new Category();
						o.setCid(jo.isNull("cid") ? 0 : jo.getInt("cid"));
						o.setCname(jo.isNull("cname") ? "" : jo
								.getString("cname"));
						o.setDesc(jo.isNull("desc") ? "" : jo.getString("desc"));
						// Appended to categorys, which nothing clears.
						categorys.add(o);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("加载数据错误.");
				} finally {
					gridAdapter.setData(categorys);
					gridAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Closes any earlier dialog first so only one shows at a time. The dialog's context is the
	 * parent activity from getParent(), not this one.
	 */
	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog = new ProgressDialog(getParent());
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		// Back can cancel the dialog but a touch outside cannot; cancelling only dismisses it, and
		// the request still runs and its callback still fills the lists.
		pDialog.setCancelable(true);
		pDialog.setInverseBackgroundForced(false);
		pDialog.setCanceledOnTouchOutside(false);

		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		pDialog.show();
	}

	/**
	 * pDialog keeps its reference after dismissal, so each load callback can call this again at
	 * its start.
	 */
	private void closeDialog() {
		if (pDialog != null)
			pDialog.dismiss();
	}
	
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStart() {
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Dismisses a dialog that may still be showing when the screen is torn down.
		closeDialog();
	}
}
