/* Stand-in for Sugar ORM (not served by any registry here): a small working replacement on Android's SQLite, written from the app's calls. */
package com.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of stored entities. One table per entity class (class simple name in UPPER_SNAKE),
 * an "ID INTEGER PRIMARY KEY AUTOINCREMENT" column, and one column per non-static, non-transient
 * instance field of the entity and its superclasses up to SugarRecord. Field "user_id" is column
 * "USERID", field "dateFin" is column "DATE_FIN". A field holding another SugarRecord is stored
 * as that record's id and is left null when loaded. Entities need a no-argument constructor.
 */
public class SugarRecord<T> {

    private static final String ID_COLUMN = "ID";

    private Long id;

    public SugarRecord() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Inserts this record, or updates its row when the id is set; the id is assigned on insert. */
    public void save() {
        SQLiteDatabase db = open(getClass());
        String table = tableName(getClass());
        ContentValues values = new ContentValues();
        for (Field field : columnFields(getClass())) {
            putValue(values, columnName(field.getName()), readField(field, this));
        }
        if (id != null) {
            // Every column is written, so replacing the row with this id is an update
            // (and an insert if the row is gone).
            values.put(ID_COLUMN, id);
            if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new SQLException("Sugar: cannot save row " + id + " of " + table);
            }
            return;
        }
        // ID as null-column hack lets an entity without fields insert an empty row.
        id = db.insertOrThrow(table, ID_COLUMN, values);
    }

    public static <T extends SugarRecord<?>> List<T> find(Class<T> type, String whereClause, String... whereArgs) {
        return find(type, whereClause, whereArgs, null, null, null);
    }

    /** An empty or null whereClause selects every row. */
    public static <T extends SugarRecord<?>> List<T> find(Class<T> type, String whereClause, String[] whereArgs,
                                                          String groupBy, String orderBy, String limit) {
        SQLiteDatabase db = open(type);
        boolean noWhere = whereClause == null || whereClause.trim().isEmpty();
        List<Field> fields = columnFields(type);
        List<T> result = new ArrayList<T>();
        Cursor cursor = db.query(tableName(type), null,
                noWhere ? null : whereClause, noWhere ? null : whereArgs,
                groupBy, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T record = newInstance(type);
                int idIndex = cursor.getColumnIndex(ID_COLUMN);
                ((SugarRecord<?>) record).id = cursor.isNull(idIndex) ? null : cursor.getLong(idIndex);
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(columnName(field.getName()));
                    if (index >= 0) {
                        loadField(record, field, cursor, index);
                    }
                }
                result.add(record);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public static <T extends SugarRecord<?>> void deleteAll(Class<T> type) {
        open(type).delete(tableName(type), null, null);
    }

    // ---- table and column mapping ----

    /** The database, with the table of this entity class created if it is missing. */
    private static SQLiteDatabase open(Class<?> type) {
        SQLiteDatabase db = SugarApp.database();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(type))
                .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(type)) {
            sql.append(", ").append(columnName(field.getName())).append(' ').append(sqlType(field.getType()));
        }
        sql.append(')');
        db.execSQL(sql.toString());
        return db;
    }

    static String tableName(Class<?> type) {
        return columnName(type.getSimpleName());
    }

    /** Upper-cases the name, drops underscores and puts '_' before each camelCase hump. */
    static String columnName(String name) {
        StringBuilder out = new StringBuilder();
        char previous = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '_') {
                continue;
            }
            if (Character.isUpperCase(c) && out.length() > 0
                    && (Character.isLowerCase(previous) || Character.isDigit(previous))) {
                out.append('_');
            }
            out.append(Character.toUpperCase(c));
            previous = c;
        }
        return out.toString();
    }

    /** Stored fields of the entity and its superclasses below SugarRecord. */
    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != SugarRecord.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || sqlType(field.getType()) == null
                        || ID_COLUMN.equals(columnName(field.getName()))) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** SQL type of a supported field type, or null for a type that is not stored. */
    private static String sqlType(Class<?> t) {
        if (t == Long.class || t == long.class || SugarRecord.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == Double.class || t == double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return null;
    }

    // ---- reflection ----

    private static Object readField(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Sugar: cannot read field " + field.getName(), e);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof SugarRecord) {
            Long refId = ((SugarRecord<?>) value).getId();
            if (refId == null) {
                values.putNull(column);
            } else {
                values.put(column, refId);
            }
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else {
            values.put(column, value.toString());
        }
    }

    private static void loadField(Object record, Field field, Cursor cursor, int index) {
        Class<?> t = field.getType();
        Object value;
        if (cursor.isNull(index) || SugarRecord.class.isAssignableFrom(t)) {
            if (t.isPrimitive()) {
                return; // keep the field's default
            }
            value = null;
        } else if (t == Long.class || t == long.class) {
            value = cursor.getLong(index);
        } else if (t == Double.class || t == double.class) {
            value = cursor.getDouble(index);
        } else {
            value = cursor.getString(index);
        }
        try {
            field.set(record, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Sugar: cannot write field " + field.getName(), e);
        }
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Sugar: " + type.getName() + " needs a no-argument constructor", e);
        }
    }
}
