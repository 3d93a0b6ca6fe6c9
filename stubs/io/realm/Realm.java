// Stand-in for the Realm database: one store of model rows shared by every instance, kept in
// memory and written as JSON (class name -> list of objects, fields by their Java names) to the
// file that the default configuration names in the app's files folder. The file is read at
// setDefaultConfiguration and written after each transaction. Queries hand back the stored
// objects themselves, so edits made to them inside a transaction stay.
package io.realm;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final String TAG = "Realm";
    static final Object LOCK = new Object();
    private static final Map<String, List<Object>> ROWS = new LinkedHashMap<>();
    private static final Gson GSON = new Gson();

    private static Context appContext;
    private static RealmConfiguration defaultConfiguration;
    private static File storeFile;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    public static void init(Context context) {
        Context application = context.getApplicationContext();
        appContext = application != null ? application : context;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        synchronized (LOCK) {
            defaultConfiguration = configuration;
            storeFile = new File(appContext.getFilesDir(), configuration.getName());
            ROWS.clear();
            if (storeFile.exists()) {
                try {
                    load();
                } catch (Exception e) {
                    ROWS.clear();
                    if (!configuration.isDeleteRealmIfMigrationNeeded()) {
                        throw new IllegalStateException("Cannot read " + storeFile, e);
                    }
                    storeFile.delete();
                }
            }
        }
    }

    /**
     * Never checks that init was called; real Realm throws when it was not.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            // If execute throws, the file is not written but the in-memory edits stay; real Realm
            // cancels the transaction and undoes them.
            transaction.execute(this);
            save();
        }
    }

    /**
     * Works outside a transaction too, and only an object already stored is matched, so an equal
     * id is added again; real Realm throws outside a transaction and on a repeated primary key.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (LOCK) {
            List<Object> rows = rowsOf(object.getClass());
            if (containsSame(rows, object)) {
                return object;
            }
            E copy = copyOf(object);
            rows.add(copy);
            return copy;
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (LOCK) {
            List<Object> rows = rowsOf(object.getClass());
            if (containsSame(rows, object)) {
                return object;
            }
            Field idField = findField(object.getClass(), "id");
            if (idField != null) {
                Object id = readField(idField, object);
                for (Object row : rows) {
                    if (RealmQuery.valuesEqual(readField(idField, row), id)) {
                        copyFields(object, row);
                        @SuppressWarnings("unchecked")
                        E stored = (E) row;
                        return stored;
                    }
                }
            }
            E copy = copyOf(object);
            rows.add(copy);
            return copy;
        }
    }

    /**
     * Copies go one level deep: lists and linked objects stay shared with the stored rows, where
     * real Realm copies the whole object graph.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        synchronized (LOCK) {
            List<E> copies = new ArrayList<>();
            for (E object : objects) {
                copies.add(copyOf(object));
            }
            return copies;
        }
    }

    /**
     * Does nothing and the instance stays usable; real Realm closes it and later calls on it
     * throw.
     */
    public void close() {
    }

    static List<Object> rowsOf(Class<?> clazz) {
        List<Object> rows = ROWS.get(clazz.getName());
        if (rows == null) {
            rows = new ArrayList<>();
            ROWS.put(clazz.getName(), rows);
        }
        return rows;
    }

    static boolean containsSame(List<Object> rows, Object object) {
        for (Object row : rows) {
            if (row == object) {
                return true;
            }
        }
        return false;
    }

    static void removeSame(Object object) {
        List<Object> rows = rowsOf(object.getClass());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == object) {
                rows.remove(i);
                return;
            }
        }
    }

    /** The instance fields of a model class and its superclasses below RealmObject. */
    static List<Field> fieldsOf(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Field findField(Class<?> clazz, String name) {
        for (Field field : fieldsOf(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Object readField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : fieldsOf(from.getClass())) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No empty constructor in " + clazz.getName(), e);
        }
    }

    private static <E> E copyOf(E object) {
        @SuppressWarnings("unchecked")
        E copy = (E) newInstance(object.getClass());
        copyFields(object, copy);
        return copy;
    }

    private static void save() {
        if (storeFile == null) {
            return;
        }
        JsonObject classes = new JsonObject();
        for (Map.Entry<String, List<Object>> entry : ROWS.entrySet()) {
            JsonArray array = new JsonArray();
            for (Object row : entry.getValue()) {
                JsonObject json = new JsonObject();
                for (Field field : fieldsOf(row.getClass())) {
                    json.add(field.getName(), GSON.toJsonTree(readField(field, row), field.getGenericType()));
                }
                array.add(json);
            }
            classes.add(entry.getKey(), array);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", defaultConfiguration.getSchemaVersion());
        root.add("classes", classes);

        File temp = new File(storeFile.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + temp, e);
            return;
        }
        if (!temp.renameTo(storeFile)) {
            Log.e(TAG, "Cannot replace " + storeFile);
        }
    }

    private static void load() throws IOException, ReflectiveOperationException {
        JsonObject root;
        try (Reader reader = new InputStreamReader(new FileInputStream(storeFile), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (root.get("schemaVersion").getAsLong() != defaultConfiguration.getSchemaVersion()) {
            throw new IllegalStateException("Schema version changed");
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("classes").entrySet()) {
            Class<?> clazz = Class.forName(entry.getKey(), true, Realm.class.getClassLoader());
            List<Field> fields = fieldsOf(clazz);
            List<Object> rows = rowsOf(clazz);
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                Object row = newInstance(clazz);
                for (Field field : fields) {
                    if (json.has(field.getName())) {
                        field.set(row, GSON.fromJson(json.get(field.getName()), field.getGenericType()));
                    }
                }
                rows.add(row);
            }
        }
    }
}
