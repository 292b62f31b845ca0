// Stand-in for the LitePal library, written for this app: base class of the stored models.
package org.litepal.crud;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.SaveCallback;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Models extend this class; see Table for how fields map to columns. Conditions are
 * {whereClause, arg1, arg2, ...}: the clause goes into the SQL as written (column names are the
 * lowercased field names), the arguments are bound as parameters.
 */
public class DataSupport {

    /** Row id once this object has been saved or loaded; 0 otherwise. Not a column. */
    long baseObjId;

    /** Updates this object's row when it is saved (inserting if the row is gone), else inserts. Returns false on failure. */
    public boolean save() {
        return saveOrUpdate();
    }

    private void saveIn(Table t, SQLiteDatabase db) {
        if (baseObjId > 0 && t.update(db, this, t.fields, "\"id\" = ?", new Object[]{baseObjId}) > 0) return;
        t.insert(db, this);
    }

    /**
     * Writes all of this object's values into every row matching the conditions and takes the id
     * of the first of them; when none matches, or no conditions are given, behaves as save().
     * Returns false on failure.
     */
    public boolean saveOrUpdate(String... conditions) {
        try {
            Table t = Table.of(getClass());
            SQLiteDatabase db = t.db();
            db.beginTransaction();
            try {
                long first = conditions == null || conditions.length == 0 ? 0 : t.firstId(db, conditions[0], args(conditions));
                if (first > 0) {
                    t.update(db, this, t.fields, conditions[0], args(conditions));
                    t.setId(this, first);
                } else {
                    saveIn(t, db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (RuntimeException e) {
            Log.e("DataSupport", "save failed", e);
            return false;
        }
    }

    public AsyncExecutor<Boolean, SaveCallback> saveOrUpdateAsync(String... conditions) {
        return new AsyncExecutor<>(() -> saveOrUpdate(conditions), false, (cb, ok) -> cb.onFinish(ok));
    }

    /**
     * Writes into every row matching the conditions (all rows if none are given) those fields of
     * this object whose values differ from a freshly constructed instance. Returns the rows changed.
     */
    public int updateAll(String... conditions) {
        Table t = Table.of(getClass());
        Object fresh = t.newInstance();
        List<Field> changed = new ArrayList<>();
        for (Field f : t.fields) {
            if (!Objects.equals(Table.get(f, this), Table.get(f, fresh))) changed.add(f);
        }
        return t.update(t.db(), this, changed, clause(conditions), args(conditions));
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /** Every row of the model's table, in id order. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        Table t = Table.of(modelClass);
        return t.query(t.db(), null, new Object[0], "\"id\"", null);
    }

    public static <T> AsyncExecutor<List<T>, FindMultiCallback> findAllAsync(Class<T> modelClass) {
        return new AsyncExecutor<>(() -> findAll(modelClass), new ArrayList<>(), (cb, list) -> cb.onFinish(list));
    }

    /** Deletes the rows matching the conditions (all rows if none are given); returns how many. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        Table t = Table.of(modelClass);
        return t.delete(t.db(), clause(conditions), args(conditions));
    }

    public static AsyncExecutor<Integer, UpdateOrDeleteCallback> deleteAllAsync(Class<?> modelClass, String... conditions) {
        return new AsyncExecutor<>(() -> deleteAll(modelClass, conditions), 0, (cb, n) -> cb.onFinish(n));
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static Object[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? new Object[0]
                : Arrays.copyOfRange(conditions, 1, conditions.length, Object[].class);
    }
}
