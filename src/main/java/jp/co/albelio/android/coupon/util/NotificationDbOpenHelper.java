/*
 * Keeps one shared SQLite helper for a notifications table in its own database file, separate from
 * the coupon database. The table's columns come from the non-static fields of NotificationDto,
 * each stored as text after an autoincrement _id key. On creation the whole table is built from
 * those fields. On any version upgrade, only the columns the table lacks are added, and existing
 * columns and data are kept as they are.
 */
package jp.co.albelio.android.coupon.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import jp.co.albelio.android.coupon.dto.NotificationDto;

public class NotificationDbOpenHelper extends SQLiteOpenHelper {
    private static NotificationDbOpenHelper instance;
    private static final String DB_NAME = "hiscoupon_notification.db";
    /**
     * Raising this number makes onUpgrade run on devices that already hold the database.
     */
    private static final int DB_VERSION = 6;
    private static final String NOTIFICATION_TABLE = "notifications";
    private static final String FIELD_NAME_PK = "_id";

    /**
     * Created lazily on the first call and then reused, so every caller shares one helper and its
     * open database.
     */
    public static NotificationDbOpenHelper getInstance(Context ctx) {
        if(instance == null) {
            instance = new NotificationDbOpenHelper (ctx);
        }
        return instance;
    }

    private NotificationDbOpenHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String ddl = this.getDDL();
        db.execSQL(ddl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.alterTableByColumns(db);
    }

    private String getDDL() {
        // getFields lists public fields, including inherited ones, so the created table mirrors
        // the DTO's public state.
        Field[]         fields = NotificationDto.class.getFields();
        StringBuilder   sb     = new StringBuilder();

        sb.append("create table " + NOTIFICATION_TABLE + " ( ");
        sb.append(FIELD_NAME_PK + " integer primary key autoincrement not null");
        for(Field f : fields) {
            if(!Modifier.isStatic(f.getModifiers())) {
                sb.append(" , " + f.getName() + " text");
            }
        }

        sb.append(" )");
        return sb.toString();
    }

    private void alterTableByColumns(SQLiteDatabase db) {
        ArrayList<String> sqls = this.getAlterSQLs(db, NOTIFICATION_TABLE, NotificationDto.class);
        if(!sqls.isEmpty()) {
            for(String sql : sqls) {
                db.execSQL(sql);
            }
        }
    }

    private ArrayList<String> getAlterSQLs(SQLiteDatabase db, String tableName, Class<?> dto) {
        // The query serves only to read the current column names; the cursor is closed before the
        // comparison loop.
        Cursor   c       = db.query(tableName, null, null, null, null, null, null);
        String[] columns = c.getColumnNames();
        c.close();

        ArrayList<String> sqls = new ArrayList<String>();
        // getDeclaredFields lists this class's own fields of any access, but not inherited ones.
        Field[]           fields = dto.getDeclaredFields();
        for(Field field : fields) {
            if(!Modifier.isStatic(field.getModifiers())) {
                boolean exist     = false;
                String  fieldName = field.getName();
                for(String column : columns) {
                    if(column.equals(fieldName)) {
                        exist = true;
                        break;
                    }
                }
                if(!exist) {
                    // For example, a new field readFlag missing from the table yields "ALTER TABLE
                    // notifications ADD COLUMN readFlag TEXT".
                    sqls.add("ALTER TABLE " + tableName + " ADD COLUMN " + fieldName + " TEXT");
                }
            }
        }
        return sqls;
    }
}
