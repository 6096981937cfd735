/*
 * Lets the user walk through folders on disk and return either a file path or a folder path to the
 * activity that started it, depending on the intent's action. onCreate reads the start folder from
 * the directoryPath extra and falls back to external storage when that extra is missing or is not
 * a folder. It then wires up the list and the select button and calls show. show rebuilds entries
 * and the adapter together, so a row's position indexes the same File in entries, and it keeps dir
 * as the folder the select button returns.
 */
package com.torvovia.videotomp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder's folders and files. Started with SELECT_FILE_ACTION, a tapped file ends it with
 * its path in filePathRet; started with SELECT_DIRECTORY_ACTION, the select button ends it with
 * the folder shown in directoryPathRet. The first row goes up to the parent folder.
 */
public class FileBrowserActivity extends Activity {
	private static final String PREFIX = "ua.com.vassiliev.androidfilebrowser.";
	private File dir;
	private boolean selectDirectory;
	/**
	 * Has the same length and order as the adapter's rows; onItemClick looks up the File by the
	 * tapped position.
	 */
	private final List<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		// Any other action, including none, means file selection.
		selectDirectory = (PREFIX + "SELECT_DIRECTORY_ACTION").equals(getIntent().getAction());
		String start = getIntent().getStringExtra(PREFIX + "directoryPath");
		File startDir = start == null ? null : new File(start);
		if (startDir == null || !startDir.isDirectory()) {
			startDir = Environment.getExternalStorageDirectory();
		}

		Button select = (Button) findViewById(R.id.selectdirbtn);
		select.setVisibility(selectDirectory ? View.VISIBLE : View.GONE);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(PREFIX + "directoryPathRet", dir.getPath()));
				finish();
			}
		});

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.filelist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = entries.get(position);
				if (f.isDirectory()) {
					show(f);
				} else if (!selectDirectory) {
					setResult(RESULT_OK, new Intent().putExtra(PREFIX + "filePathRet", f.getPath()));
					finish();
				}
			}
		});
		show(startDir);
	}

	/** Shows a folder: "..", then its folders, then its files, each sorted by name. */
	private void show(File folder) {
		dir = folder;
		((TextView) findViewById(R.id.dirpath)).setText(folder.getPath());
		entries.clear();
		adapter.clear();
		// At the file system root getParentFile gives null, so no ".." row is added.
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			adapter.add("..");
		}
		File[] files = folder.listFiles();
		// listFiles gives null when the folder can't be listed; the list then holds at most the
		// ".." row.
		if (files == null) {
			return;
		}
		// File sorts by path name, which within one folder orders by name.
		Arrays.sort(files);
		// Pass 0 takes folders and pass 1 takes files, each in sorted order; for example, sorted
		// [a.txt, b, c.mp4] shows b/, a.txt, c.mp4.
		for (int pass = 0; pass < 2; pass++) {
			for (File f : files) {
				if (f.isDirectory() == (pass == 0)) {
					entries.add(f);
					adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
	}
}
