/*
 * Drives a DirectoryList folder browser against a temporary folder tree and checks its listing,
 * navigation, folder selection and path reports, plus two OfficeApplication callbacks. setUp hosts
 * a new list in a started activity, records each path change and selection the list reports, and
 * builds three folders and one file under root. Each test then sets a path and compares the rows,
 * getPath, getSelectedPath and the recorded reports with what that step should give. The last test
 * reads the "nclick" events that Ace.client() holds.
 */
package com.quatenix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.AceClient;
import com.quatenix.office.MainActivity;
import com.quatenix.office.OfficeApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	/**
	 * Each test gets a new empty directory, so the tree built in setUp is the same every time.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private DirectoryList list;
	private String root;
	/**
	 * Paths reported through OnPathChangedListener, in order; tests compare its size before and
	 * after a call to show that no report was sent.
	 */
	private final List<String> changes = new ArrayList<String>();
	/**
	 * Each selection report as "path|fileName", so one assertion checks both arguments.
	 */
	private final List<String> selections = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new DirectoryList(activity);
		activity.setContentView(list);
		list.setOnPathChangedListener(new OnPathChangedListener() {
			@Override
			public void onChanged(String path) {
				changes.add(path);
			}
		});
		list.setOnFileSelected(new OnFileSelectedListener() {
			@Override
			public void onSelected(String path, String fileName) {
				selections.add(path + "|" + fileName);
			}
		});
		// Ends in "/" because the list is expected to give folder paths with a trailing slash,
		// even when setPath gets one without it.
		root = folder.getRoot().getAbsolutePath() + "/";
		// mkdirs also creates banana, which then holds exactly one subfolder for the open test.
		new File(root, "banana/inner").mkdirs();
		new File(root, "Apple").mkdir();
		new File(root, "cherry").mkdir();
		// This file would sort first by name, so its absence from the rows shows that files are
		// left out.
		new File(root, "aardvark.docx").createNewFile();
		// A fixed time, so the date column of the Apple row can be compared with a string
		// formatted here.
		new File(root, "Apple").setLastModified(1500000000000L);
	}

	/**
	 * Passing no view to reuse builds a fresh row, so each call shows the list's current state.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String label(int position) {
		return ((TextView) row(position).findViewById(R.id.label)).getText().toString();
	}

	@Test
	public void listsSubFoldersOnlySortedIgnoringCaseWithDates() {
		list.setPath(folder.getRoot().getAbsolutePath());
		assertEquals(root, list.getPath());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Apple", label(0));
		assertEquals("banana", label(1));
		assertEquals("cherry", label(2));
		// Default locale and time zone, with an AM/PM marker and a 12-hour clock.
		String date = new SimpleDateFormat("yyyy/MM/dd a hh:mm").format(new Date(1500000000000L));
		assertEquals(date, ((TextView) row(0).findViewById(R.id.datetime)).getText().toString());
	}

	@Test
	public void tappingRowOpensFolderAndReportsIt() {
		list.setPath(root);
		// Position 1 is banana in the sorted rows.
		list.performItemClick(row(1), 1, 1);
		assertEquals(root + "banana/", list.getPath());
		assertEquals("inner", label(0));
		assertEquals(root + "banana/", changes.get(changes.size() - 1));
	}

	@Test
	public void moveUpGoesToParentAndStopsAtRoot() {
		// Given without a trailing slash; the parent is still reported as "banana/".
		list.setPath(root + "banana/inner");
		list.moveUp();
		assertEquals(root + "banana/", list.getPath());
		assertEquals(root + "banana/", changes.get(changes.size() - 1));

		// At the filesystem root, moveUp keeps the path and sends no report.
		list.setPath("/");
		int reports = changes.size();
		list.moveUp();
		assertEquals("/", list.getPath());
		assertEquals(reports, changes.size());
	}

	@Test
	public void markerSelectsFolderAndAgainUnselectsIt() {
		list.setPath(root);
		View row = row(2);
		ImageView marker = (ImageView) row.findViewById(R.id.btn_directory_selected);
		// The first click selects cherry: the selected path is the folder itself, without a
		// trailing slash, and the marker switches to icon_c_on.
		marker.performClick();
		assertEquals(root + "cherry", list.getSelectedPath());
		assertEquals(R.drawable.icon_c_on, shadowOf(marker.getDrawable()).getCreatedFromResId());

		// A second click unselects it, so the selection falls back to the current folder; both
		// reports carry "cherry" as fileName.
		marker.performClick();
		assertEquals(root, list.getSelectedPath());
		assertEquals(R.drawable.icon_c, shadowOf(marker.getDrawable()).getCreatedFromResId());
		assertEquals(root + "cherry|cherry", selections.get(0));
		assertEquals(root + "|cherry", selections.get(1));
		assertEquals(root, list.getPath());
	}

	@Test
	public void pathThatCannotBeListedChangesNothing() {
		list.setPath(root);
		int reports = changes.size();
		// A file and a missing path both leave the path, selection, rows and reports as they were.
		list.setPath(root + "aardvark.docx");
		list.setPath(root + "nothing-here");
		assertEquals(root, list.getPath());
		assertEquals(root, list.getSelectedPath());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(reports, changes.size());
	}

	@Test
	public void displayOpensPathInEditor() {
		OfficeApplication app = (OfficeApplication) RuntimeEnvironment.getApplication();
		app.display(activity, "/sdcard/Documents/plan.docx");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("file:///sdcard/Documents/plan.docx", started.getDataString());
	}

	@Test
	public void fileManagerActionsSendClickOfDocType() {
		OfficeApplication app = (OfficeApplication) RuntimeEnvironment.getApplication();
		// Numbers 1, 2 and 3 give the word, slide and cell screens in the expected clicks;
		// saveAsPhone(0) adds no click.
		app.previous(1);
		app.parentFolder(2);
		app.checkFolder(3);
		app.selectFolder(2);
		app.saveAsPhone(3);
		app.saveAsPhone(0);
		List<String> clicks = new ArrayList<String>();
		// Only "nclick" events are kept; events of any other kind are ignored.
		for (AceClient.Event e : Ace.client().getEvents()) {
			if (e.kind.equals("nclick")) {
				clicks.add(e.screen + " " + e.category + " " + e.action);
			}
		}
		assertEquals(Arrays.asList("word wsaveas backsaveasphone", "slide ssaveas rootfolder", "cell csaveas selfolder",
				"slide ssaveas selfolderlist", "cell csaveas saveasphoneok"), clicks);
	}
}
