/*
 * DiffUtil callback over two student lists. The sizes come from the lists, with null counted as
 * empty. DiffUtil then calls the item and content checks to work out the adapter updates.
 */
package diff;

import androidx.recyclerview.widget.DiffUtil;

import com.fenmelix.ecampus.models.realm.StudentRealm;

import java.util.List;

/**
 * Compares two student lists: the same student by id, the same content by attendance status.
 */
public class StudentDiffCallback extends DiffUtil.Callback {

    private final List<StudentRealm> oldStudents;
    private final List<StudentRealm> newStudents;

    public StudentDiffCallback(List<StudentRealm> oldStudents, List<StudentRealm> newStudents) {
        this.oldStudents = oldStudents;
        this.newStudents = newStudents;
    }

    @Override
    public int getOldListSize() {
        return oldStudents == null ? 0 : oldStudents.size();
    }

    @Override
    public int getNewListSize() {
        return newStudents == null ? 0 : newStudents.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil only calls this with positions below the reported sizes, so a null list,
        // reported as size 0, is never indexed.
        return oldStudents.get(oldItemPosition).getId() == newStudents.get(newItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Integer oldStatus = oldStudents.get(oldItemPosition).getStatus();
        Integer newStatus = newStudents.get(newItemPosition).getStatus();
        // Null-safe status check: both null counts as unchanged, null against 1 as changed, and 2
        // against 2 as unchanged. DiffUtil then rebinds only the rows whose status differs.
        return oldStatus == null ? newStatus == null : oldStatus.equals(newStatus);
    }
}
