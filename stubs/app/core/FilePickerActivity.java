// Stand-in for a file-picker library: a small picker screen, built in code. It lists the
// photos (image files) or documents found under the external storage folder and the app's
// own external files folder; tapping files selects them, and once the allowed number is
// chosen it answers RESULT_OK with their paths in "SELECTED_PHOTOS" or "SELECTED_DOCS".
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FilePickerActivity extends Activity {

    static final String EXTRA_DOCUMENTS = "app.core.DOCUMENTS";
    static final String EXTRA_MAX_COUNT = "app.core.MAX_COUNT";
    static final String EXTRA_THEME = "app.core.THEME";
    static final String EXTRA_SORT = "app.core.SORT";

    private static final List<String> PHOTO_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> DOC_EXTENSIONS = Arrays.asList("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt");

    private final List<File> files = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private boolean documents;
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        documents = intent.getBooleanExtra(EXTRA_DOCUMENTS, false);
        maxCount = Math.max(1, intent.getIntExtra(EXTRA_MAX_COUNT, 1));
        setTitle(documents ? "Select document" : "Select photo");

        Set<String> seen = new HashSet<>();
        collect(Environment.getExternalStorageDirectory(), seen);
        collect(getExternalFilesDir(null), seen);
        if (documents && FileFilterType.name.name().equals(intent.getStringExtra(EXTRA_SORT))) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
        } else {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
        }

        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName() + "\n" + file.getParent());
        }

        FrameLayout root = new FrameLayout(this);
        ListView listView = new ListView(this);
        listView.setChoiceMode(maxCount > 1 ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        TextView empty = new TextView(this);
        empty.setText(documents ? "No documents found" : "No photos found");
        empty.setGravity(Gravity.CENTER);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = files.get(position).getPath();
                if (!selected.remove(path)) {
                    selected.add(path);
                }
                if (selected.size() >= maxCount) {
                    Intent data = new Intent();
                    data.putStringArrayListExtra(documents ? FilePicker.KEY_SELECTED_DOCS : FilePicker.KEY_SELECTED_PHOTOS, selected);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        setContentView(root);
    }

    private void collect(File folder, Set<String> seen) {
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        try {
            if (!seen.add(folder.getCanonicalPath())) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, seen);
            } else if (matches(child)) {
                files.add(child);
            }
        }
    }

    private boolean matches(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return (documents ? DOC_EXTENSIONS : PHOTO_EXTENSIONS).contains(extension);
    }
}
