// Stand-in for the Realm database: the rows a query found, as a list of the stored objects
// (a snapshot taken when the query ran).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> rows) {
        super(rows);
    }

    /**
     * Works outside a transaction, where real Realm throws.
     */
    public boolean deleteAllFromRealm() {
        synchronized (Realm.LOCK) {
            boolean any = !isEmpty();
            for (E row : this) {
                Realm.removeSame(row);
            }
            clear();
            return any;
        }
    }
}
