/*
 * A ListView that browses device folders and lets the user mark one of them. setPath adds a
 * trailing "/" to the path, openPath reads only that directory's subdirectories and sorts them by
 * name, and updateAdapter puts them into a new CustomAdapter. Tapping a row opens that folder
 * through getRealPathName. Tapping a row's icon selects or clears one folder, which updates
 * selectedPath and notifies the file-selected listener. The view and its inner adapter share _Path
 * and selectedPath, and the path-changed listener fires only after a directory has been read.
 */
package com.quatenix.filemanager;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class DirectoryList extends ListView {
	
	private final String EXTERNAL_SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * The "a hh" pattern gives a 12-hour clock with an AM/PM marker, e.g. "2023/05/01 PM 03:07".
	 */
	private final static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy/MM/dd a hh:mm");

	private Context _Context = null;

	private ArrayList<FileItem> _List	= new ArrayList<FileItem>();
	private ArrayList<FileItem> _FolderList	= new ArrayList<FileItem>();
	private ArrayList<FileItem> _FileList	= new ArrayList<FileItem>();
	private CustomAdapter _Adapter = null;

	private String _Path = "";
	/**
	 * Holds the external storage root until setPath runs or a row's icon is tapped.
	 */
	private String selectedPath = EXTERNAL_SD_PATH;

	private OnPathChangedListener _OnPathChangedListener = null;
	private OnFileSelectedListener _OnFileSelectedListener = null;

	public DirectoryList(Context context) {
		super(context);
		init(context);
	}

	public DirectoryList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DirectoryList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		_Context = context;
	}
	
	private static class FileItem implements Comparable<FileItem> {
		public String fileName;
		public String lastModified;

		@Override
		public int compareTo(FileItem another) {
			// Ignoring case puts "apps" before "Music" instead of after every uppercase name.
			return this.fileName.compareToIgnoreCase(another.fileName);
		}
	}
	
	

	// Only directories are listed; _FileList stays empty.
	private boolean openPath(String path) {
		boolean result = true;
		
		_FolderList.clear();
		_FileList.clear();
		
		File file = new File(path);
		// listFiles returns null when the path is not a readable directory. openPath then returns
		// false with both lists already cleared, but _List and the adapter are not rebuilt, so the
		// screen keeps its old rows.
		File[] files = file.listFiles();
		
		if(files == null) {
			result = false;
		}
		else {
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					FileItem item = new FileItem();
					item.fileName = files[i].getName();
					item.lastModified = FORMATTER.format(new Date(files[i].lastModified()));
					_FolderList.add(item);
				}
			}
			Collections.sort(_FolderList);
			Collections.sort(_FileList);
		}

		return result;
	}

	private void updateAdapter() {
		_List.clear();
		_List.addAll(_FolderList);
		_List.addAll(_FileList);
		
		// A new adapter starts with currentIndex at -1, so each change of directory clears the
		// highlighted row.
		_Adapter = new CustomAdapter(_Context, _List);
		this.setAdapter(_Adapter);
		setOnItemClickListener(_Adapter);
	}
	
	public void setSDPath() {
		this.setPath(EXTERNAL_SD_PATH);
	}

	public void setPath(String value) {
		// The path is made to end in "/", e.g. "/sdcard" becomes "/sdcard/" and "" becomes "/".
		// getRealPathName and the selection code append names straight onto _Path, so they rely on
		// this slash.
		if(value.length() == 0) {
			value = "/";			
		}
		else if(!value.substring(value.length()-1, value.length()).matches("/")) {
			value += "/";
		}
		
		// If the directory cannot be read, _Path, selectedPath and the listing stay as they were
		// and no listener fires.
		if(openPath(value)) {
			_Path = value;
			// Opening a folder resets the selection to the folder now shown.
			selectedPath = value;
			
			updateAdapter();
			
			if(_OnPathChangedListener != null) {
				_OnPathChangedListener.onChanged(value);
			}
		}
	}

	public String getPath() {
		return _Path;
	}
	
	public String getSelectedPath() {
		return selectedPath;
	}

	public void setOnPathChangedListener(OnPathChangedListener value) {
		_OnPathChangedListener = value;
	}

	public OnPathChangedListener getOnPathChangedListener() {
		return _OnPathChangedListener;
	}

	public void setOnFileSelected(OnFileSelectedListener value) {
		_OnFileSelectedListener = value;
	}

	public OnFileSelectedListener getOnFileSelected() {
		return _OnFileSelectedListener;
	}
	
	private String deleteLastFolder(String value) {
		// For "/sdcard/DCIM/", split drops the trailing empty part and gives ["", "sdcard",
		// "DCIM"]. Every part except the last is joined back with "/", which gives "/sdcard/".
		// "/sdcard/" gives "/".
		String[] list = value.split("/");
		String result = "";
		
		for(int i=0; i<list.length - 1; i++) {
			result += list[i];
			result += "/";
		}
		
		return result;
	}
	
	/**
	 * Returns false before the first setPath, when _Path is still empty, and at the root "/".
	 */
	public boolean canMoveUp() {
		boolean result = false;
		
		if(_Path != null) {
			if(_Path.length() != 0) {
				if(!_Path.equals("/")) {
					result = true;
				}
			}
		}
		
		return result;
	}

	public void moveUp() {
		if(canMoveUp()) {
			String parent = deleteLastFolder(_Path);
			this.setPath(parent);
		}
	}
	
	private String getRealPathName(String newPath) {	
		String path = newPath;
		
		// The name "<..>" goes to the parent folder; any other name is appended as a subfolder,
		// e.g. "/sdcard/" plus "DCIM" gives "/sdcard/DCIM/".
		if(path.equals("..")) {
			path = deleteLastFolder(_Path);
		}
		else {
			path = _Path + path + "/";
		}
		
		return path;
	}

	
	private OnItemClickListener _OnItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String fileName = getItemAtPosition(position).toString();
			if (fileName.matches("<.*>")) {
				setPath(getRealPathName(fileName));
			} else {
				if (_OnFileSelectedListener != null) {
					_OnFileSelectedListener.onSelected(_Path, fileName);
				}
			}
		}
	};
	
	
	/**
	 * Shows each folder's name, last-modified time and a selection icon. It tracks at most one
	 * selected row through currentIndex and currentView, and a tap on a row opens that folder.
	 */
	public class CustomAdapter extends ArrayAdapter<FileItem> implements AdapterView.OnItemClickListener{
		 
		private Context context = null;
		private ArrayList<FileItem> values = null;
		private int currentIndex = -1;
		private ImageView currentView = null;
		private LayoutInflater inflater;
		
		public CustomAdapter(Context context, ArrayList<FileItem> values) {
			super(context, R.layout.list_item, values);
			this.context = context;
			this.values = values;
			inflater = LayoutInflater.from(context);	
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView;
			// Rows are recycled, so the icon is set again on every bind from currentIndex rather
			// than kept in the view.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.list_item_new, parent, false);
			}
			else {
				rowView = convertView;
			}
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			
			final int index = position;
			final FileItem item = values.get(position);
 
			textView.setText(item.fileName);
			
			TextView modified = (TextView) rowView.findViewById(R.id.datetime);
			modified.setText(item.lastModified);
			
			final ImageView selected = (ImageView) rowView.findViewById(R.id.btn_directory_selected);
			if(item.fileName.equals("..")) {
				selected.setImageResource(0);
			}
			else {
				if(currentIndex == position) {
					selected.setImageResource(R.drawable.icon_c_on);
					// The view is kept so the next tap can turn this icon off even when another
					// row is tapped.
					currentView = selected;
				}
				else {
					selected.setImageResource(R.drawable.icon_c);
				}
			}
			
			View area = rowView.findViewById(R.id.btn_directory_selected);
			// The listener is attached again on each bind so it holds this row's index and item,
			// not those of a recycled row.
			area.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The previous icon is turned off first, so only one icon shows as on.
					if(currentView != null) {
						currentView.setImageResource(R.drawable.icon_c);
					}
					// Tapping the selected row again clears the selection, and selectedPath goes
					// back to the folder now shown.
					if(currentIndex == index) {
						currentIndex = -1;
						currentView = null;
						selected.setImageResource(R.drawable.icon_c);	
						selectedPath = _Path;
					}
					else {
						currentIndex = index;
						currentView = selected;	
						selected.setImageResource(R.drawable.icon_c_on);
						// No trailing slash is added, e.g. "/sdcard/" plus "DCIM" gives
						// "/sdcard/DCIM".
						selectedPath = _Path + item.fileName;
					}
					
					if(_OnFileSelectedListener != null) {
						_OnFileSelectedListener.onSelected(selectedPath, item.fileName);
					}
				}
			});
			
			return rowView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// A tap on the row itself, not on its icon, opens that folder.
			setPath(getRealPathName(values.get(position).fileName));
		}
	}


}
