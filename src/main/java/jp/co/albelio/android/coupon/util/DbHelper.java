/*
 * Keeps one shared SQLite helper for a coupons table whose columns come from the non-static fields
 * of CouponInfoDto, each stored as text after an autoincrement _id key. On creation the table is
 * built from those fields. On any version upgrade, missing columns are added by comparing the
 * table's current columns with the DTO's fields; existing columns are never dropped or changed.
 */
package jp.co.albelio.android.coupon.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;

public class DbHelper extends SQLiteOpenHelper {
	private static DbHelper instance;
	private static final String DB_NAME = "hiscoupon.db";
	/**
	 * Raising this number makes onUpgrade run on existing databases.
	 */
	private static final int DB_VERSION = 6;
	private static final String COUPON_TABLE = "coupons";
	private static final String FIELD_NAME_PK = "_id";
	
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static DbHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new DbHelper(ctx);
		}
		return instance;
	}
	
	private DbHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String ddl = getDDL();
		db.execSQL(ddl);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores both version numbers, so the same column sync runs for every upgrade.
		alterTableByColumns(db);
	}
	private String getDDL(){
		// getFields lists public fields, inherited ones included.
		Field[] fields = CouponInfoDto.class.getFields();
		StringBuilder sb = new StringBuilder();
		sb.append("create table "+COUPON_TABLE+" ( ");
		sb.append(FIELD_NAME_PK+" integer primary key autoincrement not null");
		for(Field f : fields){
			if (! Modifier.isStatic(f.getModifiers())){
				sb.append(" , " + f.getName() + " text");
			}
		}
		sb.append(" )");
		return sb.toString();
	}
	
	private void alterTableByColumns(SQLiteDatabase db){
		ArrayList<String> sqls = getAlterSQLs(db, COUPON_TABLE, CouponInfoDto.class);
		if (! sqls.isEmpty()){
			for(String sql : sqls){
				db.execSQL(sql);
			}
		}
	}
	
	private ArrayList<String> getAlterSQLs(SQLiteDatabase db, String tableName, Class<?> dto){
		// The query is used only to read the table's column names, and the cursor is closed before
		// they are compared.
		Cursor c = db.query(tableName, null, null, null, null, null, null);
		String[] columns = c.getColumnNames();
		c.close();
		
		ArrayList<String> sqls = new ArrayList<String>();
		// getDeclaredFields lists this class's own fields of any access, but not inherited ones.
		Field[] fields = dto.getDeclaredFields();
		for(Field field : fields){
			if (! Modifier.isStatic(field.getModifiers())){
				boolean exist = false;
				String fieldName = field.getName();
				for(String column : columns){
					if (column.equals(fieldName)){
						exist = true;
						break;
					}
				}
				if (! exist){
					// For example, if the DTO gains a field memo, this adds "ALTER TABLE coupons
					// ADD COLUMN memo TEXT".
					sqls.add("ALTER TABLE "+tableName+" ADD COLUMN "+fieldName+" TEXT");
				}
			}
		}
		return sqls;
	}
	
}
