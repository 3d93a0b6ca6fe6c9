// Stand-in for a file-picker library: opens FilePickerActivity for result, to pick photos
// (request code 233, paths in the ArrayList<String> extra "SELECTED_PHOTOS") or documents
// (request code 234, extra "SELECTED_DOCS").
package app.core;

import android.app.Activity;
import android.content.Intent;

public class FilePicker {

    public static final Companion Companion = new Companion();

    static final int REQUEST_CODE_PHOTO = 233;
    static final int REQUEST_CODE_DOC = 234;
    static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private int maxCount = 9;
    private int theme;
    private FileFilterType sortType;

    private FilePicker() {
    }

    public FilePicker setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePicker setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public FilePicker sortDocumentsBy(FileFilterType sortType) {
        this.sortType = sortType;
        return this;
    }

    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(intent(activity, false), REQUEST_CODE_PHOTO);
    }

    public void pickFile(Activity activity) {
        activity.startActivityForResult(intent(activity, true), REQUEST_CODE_DOC);
    }

    private Intent intent(Activity activity, boolean documents) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_DOCUMENTS, documents);
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        if (sortType != null) {
            intent.putExtra(FilePickerActivity.EXTRA_SORT, sortType.name());
        }
        return intent;
    }

    public static final class Companion {

        private Companion() {
        }

        public FilePicker getInstance() {
            return new FilePicker();
        }
    }
}
