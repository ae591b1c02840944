/*
 * Manages the solrelor_driver SQLite database, which holds one trip_config table of url and JSON
 * postData rows that BackgroundService reads newest first. getInstance lazily creates a single
 * shared instance bound to the application context.
 */
package solrelor.TripListener;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TripDataHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "solrelor_driver";
    private static TripDataHelper mInstance=null;

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS trip_config" +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    "url VARCHAR(500)," +
                    "postData TEXT"+
                     ");";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS trip_config";



    public TripDataHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    /**
     * The first call fixes the instance; contexts passed on later calls are ignored.
     */
    public static TripDataHelper getInstance(Context context){
        if(mInstance==null){
            mInstance= new TripDataHelper(context.getApplicationContext());
        }
        return mInstance;
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Any version change, up or down, drops trip_config and recreates it empty, discarding every
     * stored config.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);

    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
