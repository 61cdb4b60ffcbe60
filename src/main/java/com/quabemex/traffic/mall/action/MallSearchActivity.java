/*
 * Shows a paged, pull-to-refresh list of apps that match a search keyword, fetched as JSON from
 * the mall server, and opens a detail screen for a tapped app. onCreate takes the first keyword
 * from the launching intent, builds the list and fires the first request. Pressing the search key,
 * pulling down to refresh and loading more all end in loadData, which shares the key, pageno,
 * pageSize, bean and appDatas fields. initData must run before each new search or refresh, so that
 * pageno restarts at 0 and a fresh appDatas list replaces the old one. The ajax callback appends
 * parsed rows to that list and redraws the adapter.
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.AppListAdapter;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.mall.bean.MallBean;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.Tools;
import com.quabemex.traffic.view.xListView.XListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用搜索类
 *
 */
public class MallSearchActivity extends Activity implements XListView.IXListViewListener
{
	private static final String TAG = MallSearchActivity.class.getSimpleName();
	
	ArrayList<AppInfo> appDatas;
	AppListAdapter adapter;
	
	AQuery aq;
	/**
	 * Holds the code, msg and total of the last accepted reply. initData replaces it, so
	 * onLoadMore only ever sees the total of the current search.
	 */
	MallBean bean;
	Button backBtn;
	EditText searchKey;
	XListView appListView;
	DownloadManager mDownloadManager;

	/**
	 * Search keyword sent as the s parameter. It changes only when the search action is taken with
	 * non-empty text.
	 */
	String key="";
	/**
	 * Zero-based page index sent as page. initData resets it, onLoadMore raises it, and the
	 * callback lowers it again when that page fails.
	 */
	int pageno=0;
	/**
	 * Rows per page, sent as pn. onLoadMore also uses it to count how many rows have been
	 * requested so far.
	 */
	int pageSize=20;
	
	MySharedPreferences sp = null;
	// 创建进度框
	ProgressDialog pDialog = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_search);
		sp = new MySharedPreferences(this);
		mDownloadManager=new DownloadManager(getContentResolver(), getPackageName());       
		aq = new AQuery(this);
		// getExtras() is dereferenced directly, so the launching intent must carry extras for this
		// line to succeed.
		key=Tools.convertObject(this.getIntent().getExtras().getString("key"));
		
		// This has to run before adapter.setData below, because it creates the appDatas list the
		// adapter is first given.
		initData();
		
		backBtn=(Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(clickListener);
		
		searchKey=(EditText)findViewById(R.id.searchKey);
		searchKey.setOnEditorActionListener(keyListener);
		searchKey.setText(key);
		
		appListView=(XListView)findViewById(R.id.appListView);
		appListView.setPullLoadEnable(true);
		adapter=new AppListAdapter(this,aq);
		// The adapter holds this list instance, but initData replaces appDatas on every refresh or
		// new search. That is why the callback passes the list to the adapter again.
		adapter.setData(appDatas);

		adapter.setApps(MyApplication.myApp.getAlreadApp());
		appListView.setAdapter(adapter);
		appListView.setXListViewListener(this);
		appListView.setOnItemClickListener(listItemClickListener);
		
		// The callback of the current request dismisses this dialog whichever way its reply turns
		// out.
		CreateProgressDialog("正在加载数据...");
		loadData();
	}
	
	/* 初始化数据*/
	private void initData()
	{
		// Resetting pageno and bean together with the list makes the next loadData fetch page 0
		// and forget the previous total.
		pageno=0;
		pageSize=20;
		bean=new MallBean();	
		appDatas=new ArrayList<AppInfo>();
	}
	
	/*停止滑动，更新UI*/
	private void onLoadEnd()
	{
		// Called in several error branches and again in the callback's finally block, so one reply
		// may call it twice.
		appListView.stopRefresh();
		appListView.stopLoadMore();
		appListView.setRefreshTime(DateTool.getCurAllTime());
	};

	/* 下拉刷新*/
	@Override
	public void onRefresh()
	{
		// No progress dialog is created here, unlike the search action, because the list's
		// pull-down header is already showing.
		initData();
		loadData();
	}

	/* 上拉刷新*/
	@Override
	public void onLoadMore()
	{
		// Counts the rows already requested. With pageno 2 and pageSize 20 this is 60: a reported
		// total of 55 stops paging, while a total of 75 moves pageno to 3 and fetches the fourth
		// page.
		int page=(pageno + 1) * pageSize;
		if (page >= bean.getTotal())
		{
			onLoadEnd();
			showToast("数据已经加载完毕.");
		}
		else
		{
			// pageno goes up before the request, and back down if that page fails to load.
			pageno++;
			loadData();
		}	
	}
	
	/*
	 * 点击返回按钮，关闭activity
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v.getId() == R.id.backBtn)
			{
				exit();
			}
		}
	};

	/*
	 * 点击搜索键，按关键字重新搜索
	 */
	TextView.OnEditorActionListener keyListener = new TextView.OnEditorActionListener()
	{
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				// The text is read only when the search action fires, so edits made without
				// pressing search don't change the key used by refresh or load-more.
				key=Tools.convertObject(searchKey.getEditableText().toString());
				if (key.equals(""))
				{
					showToast("请输入关键字.");
					return false;
				}
				
				// The dialog opens before initData swaps the list. A reply still in flight for the
				// old list is then dropped by the callback's identity check, and only the new
				// request closes the dialog.
				CreateProgressDialog("正在加载数据...");
				initData();
				loadData();
			}
			return false;
		}
	};
	
	/*
	 * ListView的Item点击事件
	 */
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener()
	{	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// List positions are one ahead of appDatas, so data row 0 is at position 1. A click at
			// position 0 would ask for index -1 and throw.
			AppInfo bean = appDatas.get(position - 1);
			Bundle bundle = new Bundle();
			// The whole AppInfo is passed under "bean" as a Serializable, so its fields reach the
			// detail screen without another request.
			bundle.putSerializable("bean", bean);
			Intent intent=new Intent(MallSearchActivity.this, MallAppDetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);		
		}
	};

	/*
	 * 连接网络请求数据
	 */
	private void loadData()
	{
		String encodeKey="";
		try
		{
			// The keyword is encoded as GBK. If encoding throws, encodeKey stays empty and the
			// request goes out with an empty s.
			encodeKey=URLEncoder.encode(key, "GBK");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		String url="http://mall.example/applist?s=" + encodeKey + "&page=" + pageno + "&pn=" + pageSize + "&net="
				+ AndroidTools.isNetworkConnected(this) + "&userid=" + sp.getUserID();
		// This list reference ties the request to one search or refresh. initData's replacement
		// list makes it stale.
		final ArrayList<AppInfo> requestDatas = appDatas;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				// A reply for a list that a refresh or a new search has replaced is dropped.
				if (requestDatas != appDatas) return;
				// Becomes true only after the status, empty and code checks pass. The finally
				// block reads it to decide whether to step pageno back.
				boolean loaded = false;
				try
				{
					closeDialog();
					if (status.getCode() != 200)
					{
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					
					if (json == null || json.length() <= 0)
					{
						onLoadEnd();
						showToast("暂时没有数据,请稍后重试.");
						return;
					}
					
					// A missing code counts as 1, so only an explicit 0 is treated as success.
					bean.setCode(json.isNull("code") ? 1:json.getInt("code"));
					bean.setMsg(json.isNull("msg") ? "":json.getString("msg"));
					if (bean.getCode() != 0)
					{
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					
					// Treated as the total hit count across all pages, not the length of p,
					// because onLoadMore compares it with rows requested.
					bean.setTotal(json.isNull("size") ? 0:json.getInt("size"));
					loaded = true;
					// An empty or missing p still counts as loaded, so pageno stays where it is
					// and the toast below tells the user there are no results.
					JSONArray jArr = json.isNull("p") ? null : json.getJSONArray("p");
					if (jArr != null && jArr.length() > 0)
					{
						for (int i = 0; i < jArr.length(); i++)
						{
							JSONObject just = jArr.getJSONObject(i);	
							AppInfo  o=new AppInfo();
							
							// Each null or absent field falls back to an empty string or 0, except
							// tagid, which falls back to "1".
							o.setPid(just.isNull("pid") ? "":just.getString("pid"));
							o.setPname(just.isNull("pname") ? "":just.getString("pname"));
							o.setPackageName(just.isNull("package") ? "":just.getString("package"));
							o.setLogo(just.isNull("logo") ? "":just.getString("logo"));
							o.setContentid(just.isNull("contentid") ? "":just.getString("contentid"));
							o.setPdic(just.isNull("pdic") ? "":just.getString("pdic"));
							o.setVer(just.isNull("ver") ? "":just.getString("ver"));
							o.setPic_a(just.isNull("pic_a") ? "":just.getString("pic_a"));
							o.setPic_b(just.isNull("pic_b") ? "":just.getString("pic_b"));
							o.setPic_c(just.isNull("pic_c") ? "":just.getString("pic_c"));
							o.setPic_d(just.isNull("pic_d") ? "":just.getString("pic_d"));
							o.setAppsize(just.isNull("appsize") ? 0:just.getLong("appsize"));
							o.setMinsdk(just.isNull("minsdk") ? 0:just.getInt("minsdk"));
							o.setCommentcount(just.isNull("commentcount") ? 0:just.getInt("commentcount"));
							o.setDownloadcount(just.isNull("downloadcount") ? 0:just.getInt("downloadcount"));
							o.setUploadtime(just.isNull("uploadtime") ? "":just.getString("uploadtime"));
							o.setShareURL(just.isNull("wapurl") ? "":just.getString("wapurl"));
							o.setTagid(just.isNull("tagid") ? "1":just.getString("tagid"));
							
							// Rows are appended, so load-more pages accumulate after earlier pages
							// in the same list.
							appDatas.add(o);
						}
					}
					else
					{
						onLoadEnd();
						showToast("暂时没有数据,请稍后重试.");
					}		
				}
				catch (Exception e)
				{
					e.printStackTrace();
					onLoadEnd();
					showToast("加载数据错误.");
				}
				finally
				{
					// A page that did not load is asked for again by the next load-more.
					if (!loaded && pageno > 0) pageno--;
					// The finally block runs after every early return and after an exception. The
					// list therefore always stops its spinners and shows the current appDatas.
					onLoadEnd();
					adapter.setData(appDatas);
					adapter.notifyDataSetChanged();	
				}
			}
		});	
	}
	
	/**
	 * 创建进度条
	 */
	private void CreateProgressDialog(String msg)
	{
		// Any earlier dialog is dismissed first, so repeated searches don't stack dialogs.
		closeDialog();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		// 设置进度条是否为不明确
		pDialog.setIndeterminate(false);
		// 设置进度条是否可以按退回键取消
		pDialog.setCancelable(true);
		// 设置是否强制反色背景
		pDialog.setInverseBackgroundForced(false);
		// 设置触摸对话框以外的地方不取消对话框
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling with back only hides the dialog. The request keeps running, and its
				// callback still fills the list.
				dialog.dismiss();
			}
		});
		// 显示进度框
		pDialog.show();
	}
	
	/*
	 * 关闭进度框
	 */
	private void closeDialog()
	{
		if (pDialog != null)
			pDialog.dismiss();
	}
	
	/*弹出提示信息*/
	private void showToast(String msg)
	{
		Toast.makeText(MallSearchActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/*显示抽屉动画*/
	private void exit()
	{
		// finish comes first so that the push-top animation applies to this screen as it closes.
		finish();  
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}
 
	/**
	 * 监听后退键
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the first down event of a back press calls exit. Key repeats and the up event fall
		// through to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
		{
			exit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onStart()
	{
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		MyLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop()
	{
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Dismissing here keeps a dialog that is still open from outliving the activity window.
		closeDialog();
	}
}
