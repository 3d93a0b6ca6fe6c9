// Stand-in for the Realm database: the base class of the stored model classes. It holds
// nothing itself; Realm keeps the rows and reads their fields by reflection.
package io.realm;

public abstract class RealmObject {
}
