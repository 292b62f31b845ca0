// Stand-in for the LitePal library, written for this app: maps a model class to its table by reflection.
package org.litepal.crud;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Table = lowercase simple class name, with an "id integer primary key autoincrement" column.
 * Columns = non-static, non-transient fields of simple types (String, int, long, short, boolean,
 * float, double and their boxes) declared in the class and its superclasses below DataSupport,
 * named by the lowercased field name, minus fields marked @Column(ignore = true). A field named
 * id of an integral type receives the row id; an id field of any other type is not stored.
 */
final class Table {

    private static final Map<Class<?>, Table> TABLES = new HashMap<>();

    private final Class<?> type;
    private final String name;
    final List<Field> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();
    private Field idField;
    private SQLiteDatabase readyOn;

    static synchronized Table of(Class<?> type) {
        Table t = TABLES.get(type);
        if (t == null) {
            t = new Table(type);
            TABLES.put(type, t);
        }
        return t;
    }

    private Table(Class<?> type) {
        this.type = type;
        this.name = type.getSimpleName().toLowerCase(Locale.ROOT);
        Set<String> seen = new HashSet<>();
        for (Class<?> k = type; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                Column col = f.getAnnotation(Column.class);
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || sqlType(f.getType()) == null || (col != null && col.ignore())) {
                    continue;
                }
                String column = f.getName().toLowerCase(Locale.ROOT);
                if (!seen.add(column)) continue; // a subclass field hides a superclass one
                f.setAccessible(true);
                if (column.equals("id")) {
                    Class<?> t = f.getType();
                    if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                            || t == short.class || t == Short.class) {
                        idField = f;
                    }
                    continue;
                }
                fields.add(f);
                columns.add(column);
            }
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "text";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == boolean.class || t == Boolean.class) return "integer";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "real";
        return null;
    }

    private static String q(String identifier) {
        return "\"" + identifier + "\"";
    }

    /** The database, with this class's table created / completed on first use. */
    SQLiteDatabase db() {
        SQLiteDatabase db = LitePal.getDatabase();
        synchronized (this) {
            if (readyOn != db) {
                // This stub creates or completes a class's table the first time that class is used
                // on a given database, and adds any missing columns at once; LitePal itself builds
                // its tables from the model classes listed in litepal.xml, and adds new columns
                // only when the version there is raised.
                createOrComplete(db);
                readyOn = db;
            }
        }
        return db;
    }

    private void createOrComplete(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(name))
                .append(" (\"id\" integer primary key autoincrement");
        for (int i = 0; i < fields.size(); i++) sql.append(", ").append(columnDef(i));
        db.execSQL(sql.append(")").toString());
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + q(name) + ")", null)) {
            int nameIndex = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) existing.add(c.getString(nameIndex).toLowerCase(Locale.ROOT));
        }
        for (int i = 0; i < fields.size(); i++) {
            if (!existing.contains(columns.get(i))) {
                db.execSQL("ALTER TABLE " + q(name) + " ADD COLUMN " + columnDef(i));
            }
        }
    }

    private String columnDef(int i) {
        Field f = fields.get(i);
        String sqlType = sqlType(f.getType());
        String def = q(columns.get(i)) + " " + sqlType;
        Column col = f.getAnnotation(Column.class);
        if (col == null) return def;
        String value = col.defaultValue();
        if (f.getType() == boolean.class || f.getType() == Boolean.class) {
            if (value.equalsIgnoreCase("true")) value = "1";
            else if (value.equalsIgnoreCase("false")) value = "0";
        }
        if (sqlType.equals("text")) return def + " default '" + value.replace("'", "''") + "'";
        if (value.isEmpty()) return def;
        if (value.matches("-?\\d+(\\.\\d+)?")) return def + " default " + value;
        return def + " default '" + value.replace("'", "''") + "'";
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Object newInstance() {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("model " + type.getName() + " needs a no-argument constructor", e);
        }
    }

    /** Records the row id on the object (and in its id field, if it has one). */
    void setId(DataSupport o, long id) {
        o.baseObjId = id;
        if (idField == null) return;
        try {
            Class<?> t = idField.getType();
            if (t == int.class || t == Integer.class) idField.set(o, (int) id);
            else if (t == short.class || t == Short.class) idField.set(o, (short) id);
            else idField.set(o, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(SQLiteProgram p, int index, Object v) {
        if (v == null) p.bindNull(index);
        else if (v instanceof Boolean) p.bindLong(index, (Boolean) v ? 1 : 0);
        else if (v instanceof Float || v instanceof Double) p.bindDouble(index, ((Number) v).doubleValue());
        else if (v instanceof Number) p.bindLong(index, ((Number) v).longValue());
        else p.bindString(index, v.toString());
    }

    private static String where(String where) {
        return where == null ? "" : " WHERE " + where;
    }

    /** Inserts the object's non-null values (null ones take the column default) and sets its id. */
    void insert(SQLiteDatabase db, DataSupport o) {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            Object v = get(fields.get(i), o);
            if (v == null) continue;
            cols.append(values.isEmpty() ? "" : ",").append(q(columns.get(i)));
            marks.append(values.isEmpty() ? "?" : ",?");
            values.add(v);
        }
        String sql = values.isEmpty() ? "INSERT INTO " + q(name) + " DEFAULT VALUES"
                : "INSERT INTO " + q(name) + " (" + cols + ") VALUES (" + marks + ")";
        try (SQLiteStatement st = db.compileStatement(sql)) {
            for (int i = 0; i < values.size(); i++) bind(st, i + 1, values.get(i));
            long id = st.executeInsert();
            if (id <= 0) throw new IllegalStateException("insert into " + name + " failed");
            setId(o, id);
        }
    }

    /** UPDATE ... SET (the given fields of o) WHERE where; returns the number of rows changed. */
    int update(SQLiteDatabase db, DataSupport o, List<Field> set, String where, Object[] args) {
        if (set.isEmpty()) return 0;
        StringBuilder sql = new StringBuilder("UPDATE ").append(q(name)).append(" SET ");
        for (int i = 0; i < set.size(); i++) {
            sql.append(i == 0 ? "" : ",").append(q(columns.get(fields.indexOf(set.get(i))))).append("=?");
        }
        try (SQLiteStatement st = db.compileStatement(sql + where(where))) {
            for (int i = 0; i < set.size(); i++) bind(st, i + 1, get(set.get(i), o));
            for (int i = 0; i < args.length; i++) bind(st, set.size() + i + 1, args[i]);
            return st.executeUpdateDelete();
        }
    }

    int delete(SQLiteDatabase db, String where, Object[] args) {
        try (SQLiteStatement st = db.compileStatement("DELETE FROM " + q(name) + where(where))) {
            for (int i = 0; i < args.length; i++) bind(st, i + 1, args[i]);
            return st.executeUpdateDelete();
        }
    }

    /** A SELECT whose arguments are bound as given (null binds SQL NULL). */
    private static Cursor select(SQLiteDatabase db, String sql, Object[] args) {
        return db.rawQueryWithFactory((d, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) bind(query, i + 1, args[i]);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /** Id of the first row matching where, or 0. */
    long firstId(SQLiteDatabase db, String where, Object[] args) {
        try (Cursor c = select(db, "SELECT \"id\" FROM " + q(name) + where(where) + " ORDER BY \"id\" LIMIT 1", args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    @SuppressWarnings("unchecked")
    <T> List<T> query(SQLiteDatabase db, String where, Object[] args, String order, Integer limit) {
        String sql = "SELECT * FROM " + q(name) + where(where)
                + (order == null ? "" : " ORDER BY " + order) + (limit == null ? "" : " LIMIT " + limit);
        List<T> list = new ArrayList<>();
        try (Cursor c = select(db, sql, args)) {
            int idIndex = c.getColumnIndexOrThrow("id");
            while (c.moveToNext()) {
                DataSupport o = (DataSupport) newInstance();
                for (int i = 0; i < fields.size(); i++) read(c, c.getColumnIndex(columns.get(i)), fields.get(i), o);
                setId(o, c.getLong(idIndex));
                list.add((T) o);
            }
        }
        return list;
    }

    private static void read(Cursor c, int index, Field f, Object o) {
        if (index < 0) return;
        Class<?> t = f.getType();
        Object v;
        if (c.isNull(index)) {
            if (t.isPrimitive()) return;
            v = null;
        } else if (t == String.class) {
            v = c.getString(index);
        } else if (t == int.class || t == Integer.class) {
            v = c.getInt(index);
        } else if (t == long.class || t == Long.class) {
            v = c.getLong(index);
        } else if (t == short.class || t == Short.class) {
            v = c.getShort(index);
        } else if (t == boolean.class || t == Boolean.class) {
            String s = c.getString(index);
            v = "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (t == float.class || t == Float.class) {
            v = c.getFloat(index);
        } else {
            v = c.getDouble(index);
        }
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
