package com.solsalia.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;

import java.io.File;
import java.util.Arrays;

/**
 * Folder picker. It lists the sub-folders of the current folder, starting at external storage,
 * and ".." for the parent. The button returns the current folder in the "chosenDir" extra.
 */
public class DirectoryPicker extends AppCompatActivity {
    private File currentDir;
    private TextView pathText;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathText = new TextView(this);
        pathText.setPadding(16, 16, 16, 16);
        layout.addView(pathText);

        Button chooseButton = new Button(this);
        chooseButton.setText(R.string.pref_choose_folder);
        chooseButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("chosenDir", currentDir.getAbsolutePath()));
            finish();
        });
        layout.addView(chooseButton);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            showDirectory(name.equals("..") ? currentDir.getParentFile() : new File(currentDir, name));
        });
        layout.addView(list);
        setContentView(layout);

        showDirectory(Environment.getExternalStorageDirectory());
    }

    private void showDirectory(File dir) {
        currentDir = dir;
        pathText.setText(dir.getAbsolutePath());
        adapter.clear();
        if (dir.getParentFile() != null) {
            adapter.add("..");
        }
        // Unreadable folders list nothing but can still be chosen or left.
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    adapter.add(child.getName());
                }
            }
        }
    }
}
