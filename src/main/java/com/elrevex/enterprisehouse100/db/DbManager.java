/*
 * Maps plain classes to SQLite tables by reflection. Each class gets a table named after its
 * simple name, created on first use by openTable, with one column per public field that is neither
 * static nor transient. Writes turn field values into ContentValues through toValues, and reads
 * build objects back through readRow, so both sides depend on the same field names. Each database
 * call runs under the lock of the one shared instance.
 */
package com.elrevex.enterprisehouse100.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrevex.enterprisehouse100.car.bean.CarHisAddress;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地数据库：每个 bean 类对应一张同名的表，public 字段对应列（基本类型和 String 直接保存，其他类型存 JSON）。
 * 有 int/long 型 id 字段的类以 id 为主键，id 为 0 时由数据库分配。
 */
public class DbManager {

    private static final String DB_NAME = "enterprise_house.db";
    private static final int DB_VERSION = 1;

    private static DbManager instance;

    private final SQLiteOpenHelper helper;
    private final Gson gson = new Gson();
    /**
     * Names of the tables already set up in this process, so the CREATE statement runs at most
     * once per table per process.
     */
    private final Set<String> createdTables = new HashSet<>();

    private DbManager(Context context) {
        // The application context is held, so the singleton keeps no activity alive. onCreate and
        // onUpgrade are empty because openTable creates each table when it is first needed.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // 表在第一次使用某个类时创建
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Creates the single instance lazily; the context matters only on the first call.
     */
    public static synchronized DbManager getInstance(Context context) {
        if (instance == null) {
            instance = new DbManager(context);
        }
        return instance;
    }

    /**
     * 条件查询，where 为 null 时查询全部
     */
    public <T> List<T> query(Class<T> clazz, String where, String[] whereArgs) {
        return query(clazz, where, whereArgs, null, false, 0, 0);
    }

    /**
     * 全部记录按 orderBy 排序分页查询
     */
    public <T> List<T> query(Class<T> clazz, String orderBy, boolean desc, int limit, int offset) {
        return query(clazz, null, null, orderBy, desc, limit, offset);
    }

    /**
     * 条件查询，按 orderBy 排序（desc 为 true 时倒序），limit 大于 0 时从 offset 开始最多取 limit 条
     */
    public synchronized <T> List<T> query(Class<T> clazz, String where, String[] whereArgs,
                                          String orderBy, boolean desc, int limit, int offset) {
        SQLiteDatabase db = openTable(clazz);
        // With orderBy "save_time" and desc true, the clause is "save_time DESC"; a null orderBy
        // leaves the row order to SQLite.
        String order = orderBy == null ? null : orderBy + (desc ? " DESC" : " ASC");
        // SQLite reads this as "offset,count": limit 20 with offset 40 gives "40,20", which is
        // rows 41 to 60. A limit of 0 or less means no limit, and offset is then ignored.
        String limitText = limit > 0 ? offset + "," + limit : null;
        List<T> result = new ArrayList<>();
        Cursor cursor = db.query(tableName(clazz), null, where, whereArgs, null, null, order, limitText);
        try {
            while (cursor.moveToNext()) {
                result.add(readRow(clazz, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * 插入一条记录，返回行号
     */
    public synchronized <T> long insert(T bean) {
        SQLiteDatabase db = openTable(bean.getClass());
        // A zero id is left out so that SQLite assigns the next one. A nonzero id is written, and
        // CONFLICT_REPLACE replaces any row that has that id. Classes without an id field write
        // every column. The result is the new row id, or -1 on error.
        ContentValues values = toValues(bean, !hasAutoId(bean));
        return db.insertWithOnConflict(tableName(bean.getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 按条件更新（不改 id），返回更新的行数
     */
    public synchronized <T> int update(Class<T> clazz, T bean, String where, String[] whereArgs) {
        SQLiteDatabase db = openTable(clazz);
        // withId false keeps the id column out of the update, so matched rows keep their keys. All
        // other fields, nulls included, overwrite the matched rows.
        return db.update(tableName(clazz), toValues(bean, false), where, whereArgs);
    }

    /**
     * 按 id 更新（不改 id），返回更新的行数
     */
    public <T> int update(Class<T> clazz, T bean, int id) {
        return update(clazz, bean, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 按条件删除，返回删除的行数
     */
    public synchronized <T> int delete(Class<T> clazz, String where, String[] whereArgs) {
        SQLiteDatabase db = openTable(clazz);
        return db.delete(tableName(clazz), where, whereArgs);
    }

    public <T> int deleteById(Class<T> clazz, long id) {
        return delete(clazz, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 删除某一列等于 value 的记录
     */
    public <T> int deleteByColumn(Class<T> clazz, String column, String value) {
        // column must name a real column of the table; only value is passed as a bound argument.
        return delete(clazz, column + "=?", new String[]{value});
    }

    /**
     * 删除 id 大于 fromId 的全部记录，fromId 为 0 时清空整张表
     */
    public <T> int deleteAll(Class<T> clazz, long fromId) {
        // Without an id field, fromId is ignored and every row is removed. With one, fromId 0
        // removes the rows with an id above 0, which covers every id SQLite assigns, since those
        // start at 1.
        if (!hasIdField(clazz)) {
            return delete(clazz, null, null);
        }
        return delete(clazz, "id>?", new String[]{String.valueOf(fromId)});
    }

    /**
     * 保存一条叫车历史地址：起终点相同的记录只保留最新的一条
     */
    public long saveHisAddress(CarHisAddress address) {
        // String.valueOf turns a null name into the text "null", which matches no stored NULL.
        // CarHisAddress has no id field, so the insert then writes every column.
        delete(CarHisAddress.class, "start_address_name=? and end_address_name=?",
                new String[]{String.valueOf(address.start_address_name), String.valueOf(address.end_address_name)});
        return insert(address);
    }

    private static String tableName(Class<?> clazz) {
        // Two classes with the same simple name share one table.
        return clazz.getSimpleName();
    }

    private static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // getFields returns only public fields, inherited ones included, so a BaseBean subclass
        // also stores its parent's public fields.
        for (Field field : clazz.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean hasIdField(Class<?> clazz) {
        for (Field field : columns(clazz)) {
            // Only a primitive int or long id counts; an Integer id is stored as an ordinary
            // column.
            if ("id".equals(field.getName()) && (field.getType() == int.class || field.getType() == long.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * id 为 0 时由数据库分配
     */
    private static boolean hasAutoId(Object bean) {
        if (!hasIdField(bean.getClass())) {
            return false;
        }
        try {
            // Reads id by reflection and widens an int or long to long; a reflection failure
            // counts as no auto id.
            return ((Number) bean.getClass().getField("id").get(bean)).longValue() == 0;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private synchronized SQLiteDatabase openTable(Class<?> clazz) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableName(clazz);
        // After the first call for a table, this skips the statement and returns the open
        // database.
        if (createdTables.contains(table)) {
            return db;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        boolean first = true;
        for (Field field : columns(clazz)) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(field.getName()).append(' ').append(columnType(field.getType()));
            // An int or long id becomes "id INTEGER PRIMARY KEY AUTOINCREMENT".
            if ("id".equals(field.getName()) && hasIdField(clazz)) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        sql.append(")");
        // IF NOT EXISTS keeps an existing table's columns unchanged; the field list only shapes a
        // table that is created here.
        db.execSQL(sql.toString());
        createdTables.add(table);
        return db;
    }

    private static String columnType(Class<?> type) {
        if (type == int.class || type == long.class || type == short.class || type == byte.class
                || type == boolean.class || type == Integer.class || type == Long.class
                || type == Short.class || type == Byte.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
            return "REAL";
        }
        // Strings and all other types, such as lists stored as Gson JSON, are TEXT.
        return "TEXT";
    }

    private ContentValues toValues(Object bean, boolean withId) {
        ContentValues values = new ContentValues();
        for (Field field : columns(bean.getClass())) {
            String name = field.getName();
            // Skipping id here is what leaves the key to SQLite on insert and unchanged on update.
            if ("id".equals(name) && hasIdField(bean.getClass()) && !withId) {
                continue;
            }
            Object value;
            try {
                value = field.get(bean);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                values.put(name, ((Number) value).intValue());
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else {
                // Any other object, such as a nested bean or a list, is stored as its Gson JSON
                // text.
                values.put(name, gson.toJson(value));
            }
        }
        return values;
    }

    private <T> T readRow(Class<T> clazz, Cursor cursor) {
        T bean;
        try {
            // The class needs an accessible no-argument constructor. CarPermission, which has only
            // a two-argument one, would end in the IllegalStateException here.
            bean = clazz.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建 " + clazz.getName(), e);
        }
        for (Field field : columns(clazz)) {
            int index = cursor.getColumnIndex(field.getName());
            // Missing or NULL columns leave the field at its default, such as 0 or null.
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (type == int.class || type == Integer.class) {
                    field.set(bean, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(bean, cursor.getLong(index));
                } else if (type == short.class || type == Short.class) {
                    field.set(bean, cursor.getShort(index));
                } else if (type == byte.class || type == Byte.class) {
                    field.set(bean, (byte) cursor.getInt(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(bean, cursor.getInt(index) != 0);
                } else if (type == double.class || type == Double.class) {
                    field.set(bean, cursor.getDouble(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(bean, cursor.getFloat(index));
                } else if (type == String.class) {
                    field.set(bean, cursor.getString(index));
                } else {
                    // The generic type lets Gson rebuild typed collections, such as a List<Pois>.
                    field.set(bean, gson.fromJson(cursor.getString(index), field.getGenericType()));
                }
            } catch (IllegalAccessException e) {
                // final 字段不回填
            }
        }
        return bean;
    }
}
