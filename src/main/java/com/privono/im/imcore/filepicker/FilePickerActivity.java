/*
 * Lets the user walk the folders below the SD card root, tick files, and hand the picked paths
 * back to the caller. showDir is the one place that loads a folder: it sets curPath, asks FileUtil
 * for the folder's entries and rebuilds fileNames, which the adapter draws and onRowClick reads by
 * row position. A null entry in fileNames is the go-up row, and it is shown only below the root.
 * Picks stay in selectedPaths while the user changes folders, and confirm turns them into JSON
 * arrays in the result Intent.
 */
package com.privono.im.imcore.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privono.im.imcore.R;
import com.privono.im.imcore.file.FileUtil;
import com.privono.im.imcore.file.MToolBox;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 从 SD 卡根目录浏览并选择文件，确定后返回 selectedNum、selected（路径）和 sizes（字节数，同顺序）。
 */
public class FilePickerActivity extends Activity {
    private static String LogTag = "FS=====FilePickerActivity=====";

    /**
     * This is the starting folder. Reaching it again hides the go-up row and makes back cancel the
     * picker.
     */
    private String rootPath;
    private String curPath;
    /**
     * Rows in display order, as returned by FileUtil.getCurDirFileNames, with null at index 0 when
     * the go-up row is shown; each non-null entry is used as a path when opening, sizing or
     * naming.
     */
    private List<String> fileNames = new LinkedList<String>();
    /**
     * Picks in click order, kept across folder changes; this order fixes the order of both the
     * selected and sizes arrays in the result.
     */
    private List<String> selectedPaths = new ArrayList<String>();
    private TextView pathView;
    private FileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        pathView = (TextView) findViewById(R.id.file_picker_path);
        ListView listView = (ListView) findViewById(R.id.file_picker_list);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });
        findViewById(R.id.file_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // rootPath has to be set before the first showDir, because showDir calls atRoot, which
        // compares against it.
        rootPath = MToolBox.getSdcardPath();
        showDir(rootPath);
    }

    /**
     * Compares through File, whose path normalisation drops a trailing separator, so "/sdcard/"
     * and "/sdcard" count as the same folder.
     */
    private boolean atRoot() {
        return new File(curPath).equals(new File(rootPath));
    }

    private void showDir(String path) {
        curPath = path;
        // 目录不可用时显示空列表，而不是 FileUtil 之前的目录
        List<String> names = FileUtil.setCurPath(path) ? FileUtil.getCurDirFileNames() : null;
        Log.d(LogTag, "showDir " + path + " " + (names == null ? "unavailable" : names.size()));
        // Cleared and refilled in place because the adapter reads this same list instance.
        fileNames.clear();
        // 不在根目录时第一行为返回上一级
        if (!atRoot()) {
            fileNames.add(null);
        }
        if (names != null) {
            fileNames.addAll(names);
        }
        pathView.setText(curPath);
        adapter.notifyDataSetChanged();
    }

    /**
     * The go-up row climbs one level, a folder (FileUtil type 1) opens, and any other entry
     * toggles in or out of selectedPaths; the list is then redrawn so the row's background
     * follows.
     */
    private void onRowClick(int position) {
        String path = fileNames.get(position);
        if (path == null) {
            goUp();
        } else if (FileUtil.getFileType(path) == 1) {
            showDir(path);
        } else if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
            adapter.notifyDataSetChanged();
        } else {
            selectedPaths.add(path);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reached only when not at rootPath, from the go-up row or from back, so it moves one level
     * toward the root.
     */
    private void goUp() {
        showDir(new File(curPath).getParent());
    }

    /**
     * Back climbs one folder at a time, and it cancels with no data only once the picker is at the
     * root.
     */
    @Override
    public void onBackPressed() {
        if (atRoot()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            goUp();
        }
    }

    /**
     * With nothing picked it shows a toast and stays open. For picks a.txt and b.jpg the result
     * holds selectedNum 2, selected ["a.txt","b.jpg"], and sizes with each file's byte length at
     * the same index; File.length gives 0 for a file that no longer exists.
     */
    private void confirm() {
        if (selectedPaths.isEmpty()) {
            Toast.makeText(this, R.string.viewer_select_none, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray selected = new JSONArray();
        JSONArray sizes = new JSONArray();
        for (String path : selectedPaths) {
            selected.put(path);
            sizes.put(new File(path).length());
        }
        Log.d(LogTag, "selected:" + selected + " sizes:" + sizes);
        Intent result = new Intent();
        result.putExtra("selectedNum", selectedPaths.size());
        result.putExtra("selected", selected.toString());
        result.putExtra("sizes", sizes.toString());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Rows are recycled through convertView, so getView sets the icon, text and background every
     * time; otherwise a reused row would keep the look of the previous entry.
     */
    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return fileNames.size();
        }

        @Override
        public Object getItem(int position) {
            return fileNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.item_file_picker, parent, false);
            }
            ImageView icon = (ImageView) row.findViewById(R.id.file_item_icon);
            TextView name = (TextView) row.findViewById(R.id.file_item_name);
            String path = fileNames.get(position);
            if (path == null) {
                icon.setImageResource(R.mipmap.dir);
                name.setText(R.string.viewer_up);
            } else {
                // The icon is chosen by the type code from FileUtil, mapped to an image by
                // MToolBox.getFileImage.
                icon.setImageResource(MToolBox.getFileImage(FileUtil.getFileType(path)));
                name.setText(FileUtil.getFileName(path));
            }
            // 选中的文件以底色标出
            row.setBackgroundColor(path != null && selectedPaths.contains(path)
                    ? getResources().getColor(R.color.viewer_selected) : 0);
            return row;
        }
    }
}
