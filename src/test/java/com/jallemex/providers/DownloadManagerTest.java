/*
 * Drives a DownloadManager over the app's content resolver. Each test enqueues a request whose URL
 * ends in a content id, waits with host.waitFor until the row reaches the expected state, and then
 * checks the row's columns, the written file or the download's notification. column reads one long
 * field of the row with a given id. file turns that row's local URI into a File.
 */
package com.jallemex.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.jallemex.providers.downloads.DownloadReceiver;
import com.quabemex.traffic.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final DownloadManager dm = new DownloadManager(app.getContentResolver(), app.getPackageName());
	private final Host host = new Host();

	private long enqueue(String contentId) {
		DownloadManager.Request r = new DownloadManager.Request(Uri.parse("http://download.example/files/" + contentId + ".apk"));
		// Gives only the directory. The tests then expect the file to be named after the URL's
		// last segment.
		r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/");
		r.setTitle(contentId);
		return dm.enqueue(r);
	}

	private long column(long id, String column) {
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		// Returns -100 when no row matches, so a removed row never meets a status condition.
		long value = c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow(column)) : -100;
		c.close();
		return value;
	}

	private File file(long id) {
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		c.moveToFirst();
		File f = new File(Uri.parse(c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).getPath());
		c.close();
		return f;
	}

	/** The stand-in's file content: byte p is (p % 16384) % 251. */
	private static void assertServedBytes(File f, long size) throws Exception {
		// Checks the length first, then every byte. For example, at p = 251 and again at p = 16384
		// the expected value starts over at 0.
		assertEquals(size, f.length());
		FileInputStream in = new FileInputStream(f);
		for (long p = 0; p < size; p++) assertEquals((p % 16384) % 251, in.read());
		in.close();
	}

	@Test
	public void downloadFinishesWithTheServedFile() throws Exception {
		final long id = enqueue("c1020");
		// Waits for success before the size, MIME type and name are read from the finished row.
		host.waitFor(() -> column(id, DownloadManager.COLUMN_STATUS) == DownloadManager.STATUS_SUCCESSFUL);
		assertServedBytes(file(id), 40 * 1024);
		assertEquals(40 * 1024, column(id, DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		c.moveToFirst();
		assertEquals("application/vnd.android.package-archive", c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE)));
		assertEquals("c1020.apk", file(id).getName());
		c.close();
	}

	@Test
	public void pausedDownloadResumesToTheWholeFile() throws Exception {
		final long id = enqueue("c1028");
		// Waits for the first bytes so that the pause lands mid-transfer.
		host.waitFor(() -> column(id, DownloadManager.COLUMN_BYTES_SO_FAR) > 0);
		dm.pauseDownload(id);
		// The sleep and the extra wait give the transfer time to stop before the status and byte
		// count are read.
		Thread.sleep(300);
		host.waitFor(() -> true);
		long partial = column(id, DownloadManager.COLUMN_BYTES_SO_FAR);
		assertEquals(DownloadManager.STATUS_PAUSED, column(id, DownloadManager.COLUMN_STATUS));
		// Fewer than the full 4096 KiB means the transfer really stopped. The resumed download
		// must then finish the same file at full size, with every byte in place.
		assertTrue(partial < 4096 * 1024);

		dm.resumeDownload(id);
		host.waitFor(() -> column(id, DownloadManager.COLUMN_STATUS) == DownloadManager.STATUS_SUCCESSFUL);
		assertServedBytes(file(id), 4096 * 1024);
	}

	@Test
	public void removeDeletesRowAndFile() throws Exception {
		final long id = enqueue("c1021");
		host.waitFor(() -> column(id, DownloadManager.COLUMN_STATUS) == DownloadManager.STATUS_SUCCESSFUL);
		// The path is read before remove, because afterwards there is no row to read it from.
		File f = file(id);
		dm.remove(id);
		assertEquals(0, dm.query(new DownloadManager.Query().setFilterById(id)).getCount());
		assertFalse(f.exists());
	}

	@Test
	public void refusedUrlFailsWithItsReason() throws Exception {
		final long id = enqueue("missing");
		host.waitFor(() -> column(id, DownloadManager.COLUMN_STATUS) == DownloadManager.STATUS_FAILED);
		// The reason column must hold the HTTP status of the refused request.
		assertEquals(404, column(id, DownloadManager.COLUMN_REASON));
	}

	@Test
	public void notificationTapReachesTheReceiverWhichOpensTheFile() throws Exception {
		final long id = enqueue("c1025");
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the download id cast to int. The wait ends only once that
		// notification is no longer ongoing and the row shows success.
		host.waitFor(() -> shadowOf(nm).getNotification((int) id) != null
				&& (shadowOf(nm).getNotification((int) id).flags & Notification.FLAG_ONGOING_EVENT) == 0
				&& column(id, DownloadManager.COLUMN_STATUS) == DownloadManager.STATUS_SUCCESSFUL);
		Notification n = shadowOf(nm).getNotification((int) id);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// A tap goes to DownloadReceiver with the open action rather than straight to a viewer.
		assertEquals(DownloadReceiver.class.getName(), tap.getComponent().getClassName());
		assertEquals("android.intent.action.DOWNLOAD_OPEN", tap.getAction());

		n.contentIntent.send();
		// Idling the main looper lets the receiver handle the tap and start the viewer, which is
		// then read back.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(file(id).getPath(), view.getData().getPath());
	}
}
