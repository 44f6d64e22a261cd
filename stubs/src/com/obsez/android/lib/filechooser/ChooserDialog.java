/*
 * Stand-in for com.obsez.android.lib.filechooser.ChooserDialog of the "filechooser" library (not
 * served by the package registry), written from its callers in this project. It is a plain
 * folder/file picker built on AlertDialog.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists ".." and the sorted entries of the current folder. Tapping a folder opens it; with
 * dirOnly the positive button returns the current folder, otherwise tapping a file returns it.
 */
public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private static final String UP = "..";

    private final Context mContext;
    private boolean mDirOnly = false;
    private boolean mAllowHidden = false;
    private String[] mExtensions = new String[0];
    private File mCurrent;
    private boolean mDisableTitle = false;
    private Result mResult;
    private AlertDialog mDialog;
    private ArrayAdapter<String> mAdapter;
    private TextView mPathView;

    public ChooserDialog(Context context) {
        mContext = context;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... fileExtensions) {
        mDirOnly = dirOnly;
        mAllowHidden = allowHidden;
        mExtensions = fileExtensions == null ? new String[0] : fileExtensions;
        return this;
    }

    /** Starts in this folder (or the folder of this file). */
    public ChooserDialog withStartFile(String startFile) {
        if (startFile != null) {
            File f = new File(startFile);
            mCurrent = f.isDirectory() ? f : f.getParentFile();
        }
        return this;
    }

    public ChooserDialog disableTitle(boolean disable) {
        mDisableTitle = disable;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        mResult = result;
        return this;
    }

    public ChooserDialog build() {
        if (mCurrent == null) mCurrent = new File("/");
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPathView = new TextView(mContext);
        mPathView.setPadding(pad, pad, pad, pad / 2);
        layout.addView(mPathView);
        ListView list = new ListView(mContext);
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(mAdapter.getItem(position));
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null);
        if (mDirOnly) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choose(mCurrent);
                }
            });
        }
        if (!mDisableTitle) builder.setTitle(" ");
        mDialog = builder.create();
        refresh();
        return this;
    }

    public ChooserDialog show() {
        if (mDialog == null) build();
        mDialog.show();
        return this;
    }

    private void onEntryClick(String name) {
        if (UP.equals(name)) {
            File parent = mCurrent.getParentFile();
            if (parent != null) mCurrent = parent;
            refresh();
            return;
        }
        File f = new File(mCurrent, name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
        if (f.isDirectory()) {
            mCurrent = f;
            refresh();
        } else {
            choose(f);
            mDialog.dismiss();
        }
    }

    private void choose(File f) {
        if (mResult != null) mResult.onChoosePath(f.getAbsolutePath(), f);
    }

    /** Fills the list; an unreadable folder (null listFiles) shows only "..". */
    private void refresh() {
        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        File[] entries = mCurrent.listFiles();
        if (entries != null) {
            for (File f : entries) {
                if (!mAllowHidden && f.getName().startsWith(".")) continue;
                if (f.isDirectory()) dirs.add(f.getName() + "/");
                else if (!mDirOnly && matches(f.getName())) files.add(f.getName());
            }
        }
        Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
        mAdapter.clear();
        if (mCurrent.getParentFile() != null) mAdapter.add(UP);
        mAdapter.addAll(dirs);
        mAdapter.addAll(files);
        mAdapter.notifyDataSetChanged();
        mPathView.setText(mCurrent.getAbsolutePath());
        if (!mDisableTitle) mDialog.setTitle(mCurrent.getName().isEmpty() ? "/" : mCurrent.getName());
    }

    private boolean matches(String name) {
        if (mExtensions.length == 0) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : mExtensions) {
            if (lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
