/*
 * Wraps a ContentResolver to read and write five provider tables: download records, push messages,
 * local traffic samples, one remote traffic summary per mobile, and network session times. Each
 * search method queries the matching content URI with a selection and a sort order, copies the
 * first row or every row into a bean, and closes the cursor. When nothing matches it returns an
 * empty list, an empty string, 0 or null. Write methods build ContentValues from a bean or from
 * arguments. Local traffic rows are marked with state "1" instead of being removed, while net
 * session rows are deleted outright.
 */
package com.quabemex.traffic.util.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.quabemex.traffic.me.bean.PushBean;
import com.quabemex.traffic.me.bean.PushDetailBean;
import com.quabemex.traffic.traffic.bean.LocalTraffic;
import com.quabemex.traffic.traffic.bean.NetLonger;
import com.quabemex.traffic.traffic.bean.RemoteTraffic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the resolver, so every call goes straight to the providers named by the
 * column classes.
 */
public class MyDBHelper {
	ContentResolver CR;

	public MyDBHelper(ContentResolver crv) {
		this.CR = crv;
	}

	/**
	 * Deletes any existing rows for this content id first, so the lookups below find a single row
	 * per content id rather than the newest of several.
	 */
	public void saveDownload(String contentid, String downloadid,
			String downloadurl, String logourl) {
		deleteDownLoadByContentID(contentid);
		ContentValues values = new ContentValues();
		values.put(MyDownloanColumns.Columns.CONTENTID, contentid);
		values.put(MyDownloanColumns.Columns.DOWNLOADID, downloadid);
		values.put(MyDownloanColumns.Columns.DOWNLOADURL, downloadurl);
		values.put(MyDownloanColumns.Columns.LOGOURL, logourl);
		CR.insert(MyDownloanColumns.Columns.CONTENT_URI, values);
	}

	/**
	 * Sorting by _id descending makes the newest matching row win. Returns 0 when there is no
	 * match or the query gives no cursor.
	 */
	public long searchDownloadIDByContentID(String contentid) {
		long downloadid = 0;
		Cursor cursor = CR.query(MyDownloanColumns.Columns.CONTENT_URI,
				MyDownloanColumns.Columns.columns, "contentid=?",
				new String[] { contentid }, "_id desc ");
		if (cursor != null && cursor.moveToFirst()) {
			downloadid = cursor.getLong(cursor
					.getColumnIndexOrThrow(MyDownloanColumns.Columns.DOWNLOADID));
		}
		if (cursor != null)
			cursor.close();
		return downloadid;
	}

	/**
	 * The same lookup in the other direction. Returns an empty string when no row has this
	 * download id.
	 */
	public String searchContentIDByDownloadID(String downloadid) {
		String contentid = "";
		Cursor cursor = CR.query(MyDownloanColumns.Columns.CONTENT_URI,
				MyDownloanColumns.Columns.columns, "downloadid=?",
				new String[] { downloadid }, "_id desc ");
		if (cursor != null && cursor.moveToFirst()) {
			contentid = cursor.getString(cursor
					.getColumnIndexOrThrow(MyDownloanColumns.Columns.CONTENTID));
		}
		if (cursor != null)
			cursor.close();
		return contentid;
	}

	/**
	 * Returns the logo URL of the newest row with this download id, or an empty string when there
	 * is none.
	 */
	public String searchLogoByDownloadID(String DownloadID) {
		String logourl = "";
		Cursor cursor = CR.query(MyDownloanColumns.Columns.CONTENT_URI,
				MyDownloanColumns.Columns.columns, "downloadid=?",
				new String[] { DownloadID }, "_id desc ");
		if (cursor != null && cursor.moveToFirst()) {
			logourl = cursor.getString(cursor
					.getColumnIndexOrThrow(MyDownloanColumns.Columns.LOGOURL));
		}
		if (cursor != null)
			cursor.close();
		return logourl;
	}

	public void deleteDownLoadByContentID(String contentid) {
		CR.delete(MyDownloanColumns.Columns.CONTENT_URI, "contentid=?",
				new String[] { contentid });
	}

	/**
	 * Removes every row carrying this download id, whatever its content id.
	 */
	public void deleteByDownLoadID(String downloadid) {
		CR.delete(MyDownloanColumns.Columns.CONTENT_URI, "downloadid=?",
				new String[] { downloadid });
	}

	/**
	 * Lists the mobile's push messages newest first, since DEFAULT_SORT_ORDER is _id desc. The
	 * data column holds the JSON text written by savePush. If a row fails to parse, the exception
	 * is printed and the list keeps only the rows read before it.
	 */
	public ArrayList<PushBean> searchPush(String mobile) {
		ArrayList<PushBean> arrayList = new ArrayList<PushBean>();
		Cursor cursor = null;
		try {
			cursor = CR.query(MyPushColumns.Columns.CONTENT_URI,
					MyPushColumns.Columns.columns, "mobile=?",
					new String[] { mobile }, MyPushColumns.Columns.DEFAULT_SORT_ORDER);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					PushBean bean = new PushBean();
					bean.setPushID(cursor.getString(cursor
							.getColumnIndexOrThrow(MyPushColumns.Columns.PUSHID)));
					bean.setMobile(cursor.getString(cursor
							.getColumnIndexOrThrow(MyPushColumns.Columns.MOBILE)));
					bean.setTitle(cursor.getString(cursor
							.getColumnIndexOrThrow(MyPushColumns.Columns.TITLE)));
					bean.setDesc(cursor.getString(cursor
							.getColumnIndexOrThrow(MyPushColumns.Columns.DESC)));
					bean.setPtime(cursor.getString(cursor
							.getColumnIndexOrThrow(MyPushColumns.Columns.PTIME)));
					bean.setUrl(cursor.getString(cursor
							.getColumnIndexOrThrow(MyPushColumns.Columns.URL)));
					String dataString = cursor.getString(cursor
							.getColumnIndexOrThrow(MyPushColumns.Columns.DATA));
					JSONArray ja = new JSONArray(dataString);
					bean.setData(ja);
					arrayList.add(bean);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return arrayList;
	}

	/**
	 * Expands the data JSON array of one push into one PushDetailBean per element. A key that is
	 * missing or JSON null becomes an empty string rather than null.
	 */
	public ArrayList<PushDetailBean> searchPushDetail(String pushid) {
		ArrayList<PushDetailBean> arrayList = new ArrayList<PushDetailBean>();
		Cursor cursor = null;
		try {
			cursor = CR.query(MyPushColumns.Columns.CONTENT_URI,
					MyPushColumns.Columns.columns, "pushid=?",
					new String[] { pushid }, MyPushColumns.Columns.DEFAULT_SORT_ORDER);
			// only the newest row for this push id is read
			if (cursor != null && cursor.moveToFirst()) {
				String dataString = cursor.getString(cursor
						.getColumnIndexOrThrow(MyPushColumns.Columns.DATA));
				JSONArray ja = new JSONArray(dataString);
				if (ja != null && ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						// getJSONObject throws if an element is not an object, which ends the
						// loop; the beans already added are still returned.
						JSONObject jo = ja.getJSONObject(i);
						PushDetailBean bean = new PushDetailBean();
						if (!jo.isNull("id")) {
							bean.setId(jo.getString("id"));
						} else {
							bean.setId("");
						}

						if (!jo.isNull("type")) {
							bean.setType(jo.getString("type"));
						} else {
							bean.setType("");
						}

						if (!jo.isNull("name")) {
							bean.setName(jo.getString("name"));
						} else {
							bean.setName("");
						}

						if (!jo.isNull("desc")) {
							bean.setDesc(jo.getString("desc"));
						} else {
							bean.setDesc("");
						}

						if (!jo.isNull("contentid")) {
							bean.setContentid(jo.getString("contentid"));
						} else {
							bean.setContentid("");
						}

						// Keeps only the text before the first dot, so an appsize of "12.5"
						// becomes "12". A value with no dot is kept whole.
						if (!jo.isNull("appsize")) {
							String as = jo.getString("appsize").split(
									"\\.")[0];
							bean.setAppSize(as);
						} else {
							bean.setAppSize("");
						}

						if (!jo.isNull("icon")) {
							bean.setIcon(jo.getString("icon"));
						} else {
							bean.setIcon("");
						}

						if (!jo.isNull("url")) {
							bean.setUrl(jo.getString("url"));
						} else {
							bean.setUrl("");
						}

						if (!jo.isNull("net")) {
							bean.setNet(jo.getString("net"));
						} else {
							bean.setNet("");
						}

						arrayList.add(bean);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return arrayList;
	}

	/**
	 * Counts the rows for this mobile whose isread is "0". The moveToFirst check only guards the
	 * empty case, where the count stays 0.
	 */
	public int searchUnreadPush(String mobile) {
		int unreadSize = 0;
		Cursor cursor = null;
		try {
			cursor = CR.query(MyPushColumns.Columns.CONTENT_URI,
					MyPushColumns.Columns.columns, "mobile=? and isread=? ",
					new String[] { mobile, "0" }, MyPushColumns.Columns.DEFAULT_SORT_ORDER);
			if (cursor != null && cursor.moveToFirst()) {
				unreadSize = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return unreadSize;
	}

	/**
	 * Stores the JSON array as text so that searchPush and searchPushDetail can parse it back,
	 * which means getData() must be non-null here. A new message always starts unread, with isread
	 * "0".
	 */
	public void savePush(PushBean bean) {
		ContentValues values = new ContentValues();
		values.put(MyPushColumns.Columns.PUSHID, bean.getPushID());
		values.put(MyPushColumns.Columns.MOBILE, bean.getMobile());
		values.put(MyPushColumns.Columns.TITLE, bean.getTitle());
		values.put(MyPushColumns.Columns.DESC, bean.getDesc());
		values.put(MyPushColumns.Columns.PTIME, bean.getPtime());
		values.put(MyPushColumns.Columns.URL, bean.getUrl());
		values.put(MyPushColumns.Columns.DATA, bean.getData().toString());
		values.put(MyPushColumns.Columns.ISREAD, "0");
		CR.insert(MyPushColumns.Columns.CONTENT_URI, values);
	}

	/**
	 * Marks every row with this push id as read, which drops those rows from searchUnreadPush's
	 * count.
	 */
	public void updatePush(String pushid) {
		ContentValues values = new ContentValues();
		values.put(MyPushColumns.Columns.ISREAD, "1");
		CR.update(MyPushColumns.Columns.CONTENT_URI, values,
				"pushid=?", new String[] { pushid });
	}

	public void deletePush(String pushid) {
		CR.delete(MyPushColumns.Columns.CONTENT_URI, "pushid=?",
				new String[] { pushid });
	}

	/**
	 * A null selection deletes every row in the push table, for all mobiles.
	 */
	public void deleteAllPush() {
		CR.delete(MyPushColumns.Columns.CONTENT_URI, null, null);
	}

	/**
	 * Returns the earliest row with exactly this date and time, or null when none exists. State is
	 * not filtered, so rows marked "1" by deleteLocalTraffic are returned too. The rows matched
	 * here are the same rows that updateLocalToTraffic rewrites.
	 */
	public LocalTraffic searchLocalTrafficByTime(String mydate, String mytime) {
		LocalTraffic Bean = null;
		Cursor cursor = CR.query(LocalTrafficColumns.Columns.CONTENT_URI,
				LocalTrafficColumns.Columns.columns, "date=? and time=? ",
				new String[] { mydate, mytime }, "_id asc ");
		if (cursor != null && cursor.moveToFirst()) {
			Bean = new LocalTraffic();
			Bean.setId(cursor.getInt(cursor
					.getColumnIndex(LocalTrafficColumns.Columns._ID)));
			Bean.setMobileRxBytes(cursor.getString(cursor
					.getColumnIndex(LocalTrafficColumns.Columns.mobilerxbytes)));
			Bean.setMobileTxBytes(cursor.getString(cursor
					.getColumnIndex(LocalTrafficColumns.Columns.mobiletxbytes)));
			Bean.setTotalRxBytes(cursor.getString(cursor
					.getColumnIndex(LocalTrafficColumns.Columns.totalrxbytes)));
			Bean.setTotalTxBytes(cursor.getString(cursor
					.getColumnIndex(LocalTrafficColumns.Columns.totaltxbytes)));
			Bean.setDate(cursor.getString(cursor
					.getColumnIndex(LocalTrafficColumns.Columns.date)));
			Bean.setTime(cursor.getString(cursor
					.getColumnIndex(LocalTrafficColumns.Columns.time)));
			Bean.setState(cursor.getString(cursor
					.getColumnIndex(LocalTrafficColumns.Columns.state)));
		}
		if (cursor != null) {
			cursor.close();
		}
		return Bean;
	}

	/**
	 * Lists every row for the date in insertion order, including rows marked "1". A date with no
	 * rows gives an empty list.
	 */
	public ArrayList<LocalTraffic> searchLocalTrafficByDay(String mydate) {
		ArrayList<LocalTraffic> arrayList = new ArrayList<LocalTraffic>();
		Cursor cursor = CR.query(LocalTrafficColumns.Columns.CONTENT_URI,
				LocalTrafficColumns.Columns.columns, "date=? ",
				new String[] { mydate }, "_id asc ");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				LocalTraffic Bean = new LocalTraffic();
				Bean.setId(cursor.getInt(cursor
						.getColumnIndex(LocalTrafficColumns.Columns._ID)));
				Bean.setMobileRxBytes(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.mobilerxbytes)));
				Bean.setMobileTxBytes(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.mobiletxbytes)));
				Bean.setTotalRxBytes(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.totalrxbytes)));
				Bean.setTotalTxBytes(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.totaltxbytes)));
				Bean.setDate(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.date)));
				Bean.setTime(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.time)));
				Bean.setState(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.state)));
				arrayList.add(Bean);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return arrayList;
	}

	/**
	 * Works like searchLocalTrafficByDay but keeps one state only: "0" for rows written by save or
	 * update, and "1" for rows deleteLocalTraffic has marked.
	 */
	public ArrayList<LocalTraffic> searchLocalTrafficByState(String mydate,
			String state) {
		ArrayList<LocalTraffic> arrayList = new ArrayList<LocalTraffic>();
		Cursor cursor = CR.query(LocalTrafficColumns.Columns.CONTENT_URI,
				LocalTrafficColumns.Columns.columns,
				"date=? and state=? ", new String[] { mydate, state },
				"_id asc ");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				LocalTraffic Bean = new LocalTraffic();
				Bean.setId(cursor.getInt(cursor
						.getColumnIndex(LocalTrafficColumns.Columns._ID)));
				Bean.setMobileRxBytes(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.mobilerxbytes)));
				Bean.setMobileTxBytes(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.mobiletxbytes)));
				Bean.setTotalRxBytes(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.totalrxbytes)));
				Bean.setTotalTxBytes(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.totaltxbytes)));
				Bean.setDate(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.date)));
				Bean.setTime(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.time)));
				Bean.setState(cursor.getString(cursor
						.getColumnIndex(LocalTrafficColumns.Columns.state)));
				arrayList.add(Bean);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return arrayList;
	}

	/**
	 * Inserts a new sample with state "0". The bean's own id and state are not written, and no
	 * check is made for an existing row with the same date and time.
	 */
	public void saveLocalFromTraffic(LocalTraffic bean) {
		ContentValues values = new ContentValues();
		values.put(LocalTrafficColumns.Columns.mobilerxbytes,
				bean.getMobileRxBytes());
		values.put(LocalTrafficColumns.Columns.mobiletxbytes,
				bean.getMobileTxBytes());
		values.put(LocalTrafficColumns.Columns.totalrxbytes,
				bean.getTotalRxBytes());
		values.put(LocalTrafficColumns.Columns.totaltxbytes,
				bean.getTotalTxBytes());
		values.put(LocalTrafficColumns.Columns.date, bean.getDate());
		values.put(LocalTrafficColumns.Columns.time, bean.getTime());
		values.put(LocalTrafficColumns.Columns.state, "0");
		CR.insert(LocalTrafficColumns.Columns.CONTENT_URI, values);
	}

	/**
	 * Overwrites every row matching mydate and mytime with the bean's values, its date and time
	 * included. State is reset to "0", which also brings back a row that had been marked "1".
	 */
	public void updateLocalToTraffic(LocalTraffic bean, String mydate,
			String mytime) {
		ContentValues values = new ContentValues();
		values.put(LocalTrafficColumns.Columns.mobilerxbytes,
				bean.getMobileRxBytes());
		values.put(LocalTrafficColumns.Columns.mobiletxbytes,
				bean.getMobileTxBytes());
		values.put(LocalTrafficColumns.Columns.totalrxbytes,
				bean.getTotalRxBytes());
		values.put(LocalTrafficColumns.Columns.totaltxbytes,
				bean.getTotalTxBytes());
		values.put(LocalTrafficColumns.Columns.date, bean.getDate());
		values.put(LocalTrafficColumns.Columns.time, bean.getTime());
		values.put(LocalTrafficColumns.Columns.state, "0");
		CR.update(LocalTrafficColumns.Columns.CONTENT_URI, values,
				"date=? and time=? ", new String[] { mydate, mytime });
	}

	// marks the day's rows as deleted (state 1) instead of removing them
	public void deleteLocalTraffic(String date) {
		ContentValues values = new ContentValues();
		values.put(LocalTrafficColumns.Columns.state, "1");
		CR.update(LocalTrafficColumns.Columns.CONTENT_URI, values,
				"date=?", new String[] { date });
	}

	/**
	 * Walks every row for the mobile in _id order and rebuilds the bean on each pass, so the last
	 * matching row is the one returned. Returns null when nothing matches. The lave column fills
	 * the bean's remain value.
	 */
	public RemoteTraffic searchRemoteTraffic(String mobile) {
		RemoteTraffic Bean = null;
		Cursor cursor = CR.query(RemoteTrafficColumns.Columns.CONTENT_URI,
				RemoteTrafficColumns.Columns.columns, "mobile=?",
				new String[] { mobile }, "_id asc ");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Bean = new RemoteTraffic();
				Bean.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				Bean.setTotal(cursor.getDouble(cursor
						.getColumnIndex("total")));
				Bean.setUsed(cursor.getDouble(cursor
						.getColumnIndex("used")));
				Bean.setRemain(cursor.getDouble(cursor
						.getColumnIndex("lave")));
				Bean.setMobile(cursor
						.getString(cursor
								.getColumnIndex("mobile")));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return Bean;
	}

	/**
	 * The column names here are literal strings and have to match the ones searchRemoteTraffic
	 * reads back; lave holds the remain value.
	 */
	public void saveRemoteTraffic(RemoteTraffic bean) {
		ContentValues values = new ContentValues();
		values.put("total", bean.getTotal());
		values.put("used", bean.getUsed());
		values.put("lave", bean.getRemain());
		values.put("mobile", bean.getMobile());
		CR.insert(RemoteTrafficColumns.Columns.CONTENT_URI, values);
	}

	/**
	 * Rows are selected by the mobile argument, but the bean's own mobile is also written. Passing
	 * a bean with a different number therefore moves the row to that number.
	 */
	public void updateRemoteTraffic(RemoteTraffic bean, String mobile) {
		ContentValues values = new ContentValues();
		values.put("total", bean.getTotal());
		values.put("used", bean.getUsed());
		values.put("lave", bean.getRemain());
		values.put("mobile", bean.getMobile());
		CR.update(RemoteTrafficColumns.Columns.CONTENT_URI, values,
				"mobile=?",
				new String[] { mobile });
	}

	/**
	 * Lists the day's sessions in insertion order. endtime is null for any session that
	 * updateEndNetLonger has not yet closed.
	 */
	public ArrayList<NetLonger> searchNetLonger(String date) {
		ArrayList<NetLonger> arrayList = new ArrayList<NetLonger>();
		Cursor cursor = CR.query(NetLongerColumns.Columns.CONTENT_URI,
				NetLongerColumns.Columns.columns, "date=? ",
				new String[] { date }, "_id asc ");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				NetLonger Bean = new NetLonger();
				Bean.setId(cursor.getInt(cursor
						.getColumnIndex(NetLongerColumns.Columns._ID)));
				Bean.setFromTime(cursor.getString(cursor
						.getColumnIndex(NetLongerColumns.Columns.fromtime)));
				Bean.setEndTime(cursor.getString(cursor
						.getColumnIndex(NetLongerColumns.Columns.endtime)));
				Bean.setNet(cursor.getString(cursor
						.getColumnIndex(NetLongerColumns.Columns.net)));
				Bean.setDate(cursor.getString(cursor
						.getColumnIndex(NetLongerColumns.Columns.date)));
				arrayList.add(Bean);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return arrayList;
	}

	// returns the latest record of the day
	public NetLonger searchNetLongerByState(String date) {
		NetLonger Bean = null;
		// The row is chosen by insertion order alone, whether or not its endtime is set.
		Cursor cursor = CR.query(NetLongerColumns.Columns.CONTENT_URI,
				NetLongerColumns.Columns.columns, "date=? ",
				new String[] { date }, "_id desc ");
		if (cursor != null && cursor.moveToFirst()) {
			Bean = new NetLonger();
			Bean.setId(cursor.getInt(cursor
					.getColumnIndex(NetLongerColumns.Columns._ID)));
			Bean.setFromTime(cursor.getString(cursor
					.getColumnIndex(NetLongerColumns.Columns.fromtime)));
			Bean.setEndTime(cursor.getString(cursor
					.getColumnIndex(NetLongerColumns.Columns.endtime)));
			Bean.setNet(cursor.getString(cursor
					.getColumnIndex(NetLongerColumns.Columns.net)));
			Bean.setDate(cursor.getString(cursor
					.getColumnIndex(NetLongerColumns.Columns.date)));
		}
		if (cursor != null) {
			cursor.close();
		}
		return Bean;
	}

	/**
	 * Opens a session with only its start time, date and network. endtime stays empty until
	 * updateEndNetLonger writes it against the row's _id.
	 */
	public void saveFromNetLonger(NetLonger bean) {
		ContentValues values = new ContentValues();
		values.put(NetLongerColumns.Columns.fromtime, bean.getFromTime());
		values.put(NetLongerColumns.Columns.date, bean.getDate());
		values.put(NetLongerColumns.Columns.net, bean.getNet());
		CR.insert(NetLongerColumns.Columns.CONTENT_URI, values);
	}

	/**
	 * Updates only endtime, on the row whose _id equals id. Nothing changes when no row has that
	 * id.
	 */
	public void updateEndNetLonger(NetLonger bean, String id) {
		ContentValues values = new ContentValues();
		values.put(NetLongerColumns.Columns.endtime, bean.getEndTime());
		CR.update(NetLongerColumns.Columns.CONTENT_URI, values,
				"_id=? ", new String[] { id });
	}

	/**
	 * Unlike deleteLocalTraffic, this removes the day's rows outright instead of marking them.
	 */
	public void deleteNetLonger(String date) {
		CR.delete(NetLongerColumns.Columns.CONTENT_URI, "date=? ",
				new String[] { date });
	}

}
