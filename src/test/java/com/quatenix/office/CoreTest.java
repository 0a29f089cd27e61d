package com.quatenix.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatenix.office.persist.History;
import com.quatenix.office.persist.HistoryManager;
import com.quatenix.office.utils.DocumentProviderUtil;
import com.quatenix.office.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds submitted tasks until runAll, so no history load finishes on its own.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Runs the queued history loads and then their onPostExecute. */
	private void runTasks() {
		// runAll runs the background work first; idling the main looper then runs the
		// onPostExecute calls it posted.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets only the uri and time; every other field keeps its default.
	 */
	private static History history(String uri, long dateTime) {
		History h = new History();
		h.setUri(uri);
		h.setDateTime(dateTime);
		return h;
	}

	@Test
	public void recentListLoadsDeletesAndPrunes() throws Exception {
		File kept = new File(context.getFilesDir(), "kept.docx");
		kept.createNewFile();
		HistoryManager manager = new HistoryManager(context);
		manager.updateHistory(history(kept.getAbsolutePath(), 20000));
		manager.updateHistory(history("/missing/gone.xlsx", 30000));
		manager.updateHistory(history("ndrive://docs/remote.pptx", 40000));

		Activity activity = Robolectric.buildActivity(StartRecentActivity.class).setup().get();
		runTasks();
		ListView list = (ListView) activity.findViewById(R.id.recent_file_list);
		ListAdapter adapter = list.getAdapter();
		// two documents, newest first, and the new-document row; the missing file is pruned
		assertEquals(3, adapter.getCount());
		assertEquals("ndrive://docs/remote.pptx", ((History) adapter.getItem(0)).getUri());
		assertEquals("file://" + kept.getAbsolutePath(), ((History) adapter.getItem(1)).getUri());
		assertNull(manager.getHistory("file:///missing/gone.xlsx"));

		adapter.getView(0, null, list).findViewById(R.id.delete_button).performClick();
		runTasks();
		// The kept document plus the new-document row.
		assertEquals(2, adapter.getCount());
		assertEquals(1, manager.getHistories(20).size());
		assertNull(manager.getHistory("ndrive://docs/remote.pptx"));
	}

	@Test
	public void contentDocumentPickedOnHomeOpensFromItsCopy() throws Exception {
		byte[] content = "document body".getBytes("UTF-8");
		Uri picked = Uri.parse("content://com.example.docs/items/report.docx");
		// The content resolver returns these bytes when the picked uri is opened.
		shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));

		Activity activity = Robolectric.buildActivity(StartRecentActivity.class).setup().get();
		activity.findViewById(R.id.select_file_from_filemanager).performClick();
		// The picker is started for a result; receiveResult hands back the uri as if the user had
		// picked it.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
		Uri opened = editor.getData();
		assertEquals("file", opened.getScheme());
		File copy = new File(opened.getPath());
		assertEquals(Util.getContentCopyDir(context), copy.getParentFile());
		assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void historyKeepsEveryFieldAndOneEntryPerUri() {
		Bundle info = new Bundle();
		info.putString("href", "/forms/a.docx");
		// The value is larger than an int, so reading it back as this Long shows its type survives
		// storage.
		info.putLong("resourceno", 1234567890123L);
		History h = history("ndrive://forms/a.docx", 50000);
		h.setLocalUri("/data/data/x/cache/a.docx");
		h.setScale(1.5f);
		h.setReflow(false);
		h.setOffsetY(321);
		h.setTempDirName("tmp7");
		h.setVersion(4);
		h.setAdditionalinfo(info);
		HistoryManager manager = new HistoryManager(context);
		manager.updateHistory(h);

		History read = manager.getHistory("ndrive://forms/a.docx");
		// Compares the written and read entries by their toString forms.
		assertEquals(h.toString(), read.toString());
		assertEquals(1234567890123L, read.getAdditionalinfo().get("resourceno"));
		assertEquals("/forms/a.docx", read.getAdditionalinfo().get("href"));

		// the same uri replaces the entry; one without additional info reads back without it
		h.setAdditionalinfo(null);
		h.setDateTime(60000);
		manager.updateHistory(h);
		// A second uri, so getHistories has two entries to order and limit.
		manager.updateHistory(history("/older.docx", 10000));
		List<History> all = manager.getHistories(5);
		// The replaced entry comes first, with its new time 60000.
		assertEquals(2, all.size());
		assertNull(all.get(0).getAdditionalinfo());
		assertEquals(60000, all.get(0).getDateTime());
		assertEquals(1, manager.getHistories(1).size());
		assertNull(manager.getHistory("ndrive://unknown.docx"));
	}

	@Test
	public void pathOfPickedUriAndTheIconsOfTheList() throws Exception {
		assertEquals("/sdcard/a.docx", DocumentProviderUtil.getPath(context, Uri.parse("file:///sdcard/a.docx")));
		// a stream that can't be read gives no path and leaves no copy
		Uri unreadable = Uri.parse("content://com.example.docs/items/broken.docx");
		// No stream is registered for this uri, so opening it fails.
		assertNull(DocumentProviderUtil.getPath(context, unreadable));
		assertFalse(new File(Util.getContentCopyDir(context), "broken.docx").exists());

		// Only the text after the last dot counts, in any case: "B.DOCX" gives "docx".
		assertEquals(R.drawable.img_word, Util.getIconFromFilePath("file:///a/B.DOCX"));
		assertEquals(R.drawable.img_slide, Util.getIconFromFilePath("ndrive://x/s.Ppt"));
		assertEquals(R.drawable.img_cell, Util.getIconFromFilePath("/c.xlsx"));
		// There is no dot, so lastIndexOf gives -1 and the whole "/docx" is compared, which
		// matches no extension.
		assertEquals(R.drawable.img_other, Util.getIconFromFilePath("/docx"));
		assertEquals(R.drawable.img_other, Util.getIconFromFilePath("/a.pdf"));
	}

	@Test
	public void appStartCopiesCellFunctionDatabase() throws Exception {
		// a copy that fails on full storage leaves no file behind, so the next start copies again
		File dbFile = context.getDatabasePath("cellfunction.db");
		// Delete must succeed, which shows that the app's start had already copied the database.
		assertTrue(dbFile.delete());
		// Writes through this link fail because /dev/full has no space.
		Files.createSymbolicLink(dbFile.toPath(), Paths.get("/dev/full"));
		assertFalse(FileManager.copyAssetFile(context.getAssets(), "cellfunction.db", dbFile));
		// initCellFunctionDB copies only when the file is absent; a link left in place would still
		// exist, so the open below works only if the failed copy removed it.
		Util.initCellFunctionDB(context);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			// One sqlite_master row named cellfunction shows that the copied database holds that
			// table.
			assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[] { "cellfunction" }));
		} finally {
			db.close();
		}
	}
}
