// Stand-in for LitePal's org.litepal.crud.DataSupport (the LitePal library is not served): the base
// of the stored entities. It keeps them in Android's SQLite, one database file "litepal.db":
// a table per entity class (lower-case simple name) made on first use from the non-static,
// non-transient fields (lower-case names), with an auto "id" primary key. SQL fragments given
// to where/order/select go into the statement as given; their ? values are bound.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DataSupport {
    private static final String DB_NAME = "litepal.db";

    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;
    private static final Set<String> sTables = new HashSet<>();

    /** Row id in the entity's table; 0 until saved. */
    long baseObjId;

    // ------------------------------------------------------------------ query chain entry points

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    /** The row with the lowest id, or null when the table is empty. */
    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = order("id").limit(1).find(modelClass);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every row in id order; with ids given, only those rows. */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids == null || ids.length == 0) {
            return order("id").find(modelClass);
        }
        String[] conditions = new String[ids.length + 1];
        StringBuilder in = new StringBuilder("id in (");
        for (int i = 0; i < ids.length; i++) {
            in.append(i == 0 ? "?" : ", ?");
            conditions[i + 1] = String.valueOf(ids[i]);
        }
        conditions[0] = in.append(")").toString();
        return where(conditions).order("id").find(modelClass);
    }

    /**
     * Deletes the rows matching conditions[0] (its ? bound to the rest), or all rows when no
     * condition is given. Returns the number of rows deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = database(modelClass);
        if (conditions == null || conditions.length == 0 || isEmpty(conditions[0])) {
            return db.delete(tableName(modelClass), "1", null);
        }
        return db.delete(tableName(modelClass), conditions[0], args(conditions));
    }

    // ------------------------------------------------------------------ instance

    /**
     * Inserts the entity, or updates its row when it was saved or read before. After an insert
     * the new row id is also put into an "id" field of the entity, if it has one.
     */
    public synchronized boolean save() {
        Class<?> c = getClass();
        SQLiteDatabase db = database(c);
        ContentValues values = new ContentValues();
        try {
            for (Field f : columnFields(c)) {
                putValue(values, f);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (baseObjId > 0 && db.update(tableName(c), values, "id = ?",
                new String[]{String.valueOf(baseObjId)}) > 0) {
            return true;
        }
        long id = db.insert(tableName(c), null, values);
        if (id == -1) {
            return false;
        }
        setBaseObjId(id);
        return true;
    }

    /** Deletes the entity's row; returns the number of rows deleted (0 when never saved). */
    public synchronized int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        Class<?> c = getClass();
        int rows = database(c).delete(tableName(c), "id = ?", new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    // ------------------------------------------------------------------ internals

    /** The database with the table of modelClass in it. */
    static synchronized SQLiteDatabase database(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (sHelper == null || sHelperContext != context) {
            // A new application (e.g. the next Robolectric test) gets its own database file.
            sHelperContext = context;
            sTables.clear();
            sHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        String table = tableName(modelClass);
        if (!sTables.contains(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columnFields(modelClass)) {
                sql.append(", \"").append(columnName(f)).append("\" ").append(columnType(f));
            }
            db.execSQL(sql.append(")").toString());
            sTables.add(table);
        }
        return db;
    }

    static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.US);
    }

    /** Runs a SELECT on the table of modelClass and makes an entity of each row. */
    static <T> List<T> query(Class<T> modelClass, String sql, String[] args) {
        Cursor cursor = database(modelClass).rawQuery(sql, args);
        List<T> list = new ArrayList<>();
        try {
            Map<String, Field> fields = new HashMap<>();
            for (Field f : columnFields(modelClass)) {
                fields.put(columnName(f), f);
            }
            Field idField = idField(modelClass);
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T obj = constructor.newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // NULL (e.g. a sum over no rows) leaves the field at its default.
                    if (cursor.isNull(i)) continue;
                    String name = cursor.getColumnName(i).toLowerCase(Locale.US);
                    if ("id".equals(name)) {
                        ((DataSupport) obj).baseObjId = cursor.getLong(i);
                        if (idField != null) readValue(cursor, i, obj, idField);
                    } else if (fields.containsKey(name)) {
                        readValue(cursor, i, obj, fields.get(name));
                    }
                }
                list.add(obj);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot read " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    static String[] args(String[] conditions) {
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private void setBaseObjId(long id) {
        baseObjId = id;
        Field idField = idField(getClass());
        try {
            if (idField == null) return;
            if (idField.getType() == int.class) {
                idField.setInt(this, (int) id);
            } else if (idField.getType() == long.class) {
                idField.setLong(this, id);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The entity's own "id" field, mirrored from the row id; null when it has none. */
    private static Field idField(Class<?> c) {
        for (Class<?> k = c; k != null && k != DataSupport.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if ("id".equalsIgnoreCase(f.getName()) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /** Stored fields: non-static, non-transient, of a supported type, except the "id" field. */
    private static List<Field> columnFields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (Class<?> k = c; k != null && k != DataSupport.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || "id".equalsIgnoreCase(f.getName()) || columnType(f) == null) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static String columnName(Field f) {
        return f.getName().toLowerCase(Locale.US);
    }

    private static String columnType(Field f) {
        Class<?> t = f.getType();
        if (t == int.class || t == long.class || t == short.class || t == byte.class
                || t == boolean.class || t == Date.class) {
            return "INTEGER";
        } else if (t == float.class || t == double.class) {
            return "REAL";
        } else if (t == String.class) {
            return "TEXT";
        } else if (t == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    private void putValue(ContentValues values, Field f) throws IllegalAccessException {
        String key = "\"" + columnName(f) + "\"";
        Class<?> t = f.getType();
        Object v = f.get(this);
        if (v == null) {
            values.putNull(key);
        } else if (t == boolean.class) {
            values.put(key, (Boolean) v ? 1 : 0);
        } else if (t == Date.class) {
            values.put(key, ((Date) v).getTime());
        } else if (t == byte[].class) {
            values.put(key, (byte[]) v);
        } else if (t == String.class) {
            values.put(key, (String) v);
        } else if (t == float.class || t == double.class) {
            values.put(key, ((Number) v).doubleValue());
        } else {
            values.put(key, ((Number) v).longValue());
        }
    }

    private static void readValue(Cursor cursor, int i, Object obj, Field f) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == int.class) {
            f.setInt(obj, cursor.getInt(i));
        } else if (t == long.class) {
            f.setLong(obj, cursor.getLong(i));
        } else if (t == short.class) {
            f.setShort(obj, cursor.getShort(i));
        } else if (t == byte.class) {
            f.setByte(obj, (byte) cursor.getInt(i));
        } else if (t == boolean.class) {
            f.setBoolean(obj, cursor.getInt(i) != 0);
        } else if (t == float.class) {
            f.setFloat(obj, cursor.getFloat(i));
        } else if (t == double.class) {
            f.setDouble(obj, cursor.getDouble(i));
        } else if (t == String.class) {
            f.set(obj, cursor.getString(i));
        } else if (t == Date.class) {
            f.set(obj, new Date(cursor.getLong(i)));
        } else if (t == byte[].class) {
            f.set(obj, cursor.getBlob(i));
        }
    }
}
