/*
 * Prepares the app's local SQLite database. init_now opens or creates the named database, creates
 * three tables if they are missing, and seeds mst_user_setting with one logged-out row when that
 * table is empty. It then logs the rows, adds five newer columns that older databases lack, and
 * closes the handle. isFieldExist detects a column by reading the column names of a query on the
 * table. Calling init_now again leaves existing rows alone, since tables and columns are only
 * created when absent and the seed row only goes into an empty table.
 */
package com.beldevio.main;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class user_database_init {
    Context this_context;
    SQLiteDatabase myUserDB;

    /**
     * Only stores the context; no database is opened until init_now is called.
     */
    public user_database_init(Context passed_context){
        this_context = passed_context;
    }

    /**
     * Callers that later read mst_user_setting must open the same name passed here;
     * TabVoucherUsed, for example, opens beldevio_db.
     */
    public void init_now(String db_name){
        myUserDB = this_context.openOrCreateDatabase(db_name, Context.MODE_PRIVATE , null);
        if(myUserDB.isOpen()) {

            Log.d("SARAWAKCLUBLOG", "Creating database");

            myUserDB.execSQL("CREATE TABLE IF NOT EXISTS mst_fcm_token ( " +
                    "id INTEGER  PRIMARY KEY ASC, " +
                    "fcm_token VARCHAR default '' " +
                    ");");

            myUserDB.execSQL("CREATE TABLE IF NOT EXISTS mst_topic ( " +
                    "id INTEGER  PRIMARY KEY ASC AUTOINCREMENT, " +
                    "tpc_code VARCHAR default ''" +
                    ");");

            // Every column defaults to the empty string. Readers such as getUserDetails use only
            // the first row.
            myUserDB.execSQL("CREATE TABLE IF NOT EXISTS mst_user_setting ( " +
                    "id INTEGER  PRIMARY KEY ASC, " +
                    "user_id VARCHAR default '', " +
                    " session_id VARCHAR default '', " +
                    " user_name VARCHAR default '', " +
                    " user_email VARCHAR default '', " +
                    " fcm_token VARCHAR default '', " +
                    " bill_to_name VARCHAR default '', " +
                    " bill_to_address VARCHAR default '', " +
                    " user_is_login VARCHAR default '', " +
                    " user_fullname VARCHAR default '', " +
                    " user_gender VARCHAR default '', " +
                    " user_dob VARCHAR default '', " +
                    " user_cover_url VARCHAR default '' " +
                    ");");

            Cursor user_data = myUserDB.rawQuery("select * from mst_user_setting ",null);

            // Seed a default logged-out row when the table is empty
            if (user_data == null || !user_data.moveToFirst()) {
                Log.d("SARAWAKCLUBLOG", "inserting database");

                // user_is_login NO marks the seeded user as logged out. The id is assigned by
                // SQLite because it is an INTEGER PRIMARY KEY.
                myUserDB.execSQL("insert into mst_user_setting (" +
                        "   user_id ," +
                        "   session_id ," +
                        "   user_name ," +
                        "   user_email ," +
                        "   fcm_token ," +
                        "   bill_to_name ," +
                        "   bill_to_address ," +
                        "   user_is_login ," +
                        "   user_fullname ," +
                        "   user_gender ," +
                        "   user_dob ," +
                        "   user_cover_url " +
                        "   ) values (" +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  'NO', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  ''" +
                        "   );");
            }

            // The cursor was taken before the seed insert, so a freshly seeded row is not logged.
            // For a table that already had rows, the loop starts at the first row, where
            // moveToFirst left the cursor.
            while (!user_data.isAfterLast()) {

                Log.e("SARAWAKCLUBLOG", DatabaseUtils.dumpCurrentRowToString(user_data));

                user_data.moveToNext();
            }
            user_data.close();
        } else {
            Log.e("SARAWAKCLUBLOG", "Error connecting database");
        }

        // -- START ALTER ADD COLUMN
        if (!isFieldExist( myUserDB,"mst_user_setting","user_member_id")) {
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_member_id varchar default  ''; ");
            Log.d("SARAWAKCLUBLOG", "Add Column :  user_member_id");
        }
        if (!isFieldExist( myUserDB,"mst_user_setting","user_login_id")) {
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_login_id varchar default  ''; ");
            Log.d("SARAWAKCLUBLOG", "Add Column :  user_login_id");
        }
        if (!isFieldExist( myUserDB,"mst_user_setting","user_member_since")) {
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_member_since varchar default  ''; ");
            Log.d("SARAWAKCLUBLOG", "Add Column :  user_member_since");
        }
        if (!isFieldExist( myUserDB,"mst_user_setting","user_contact")) {
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_contact varchar default  ''; ");
            Log.d("SARAWAKCLUBLOG", "Add Column :  user_contact");
        }
        if (!isFieldExist( myUserDB,"mst_user_setting","user_group")) {
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_group varchar default  ''; ");
            Log.d("SARAWAKCLUBLOG", "Add Column :  user_group");
        }
        // -- END ADD COLUMN

        if (myUserDB.isOpen()) {
            myUserDB.close();
        }

    }

    /**
     * Queries the whole table only to read its column names; getColumnIndex returns -1 when the
     * name is absent. tableName is concatenated into the SQL, so it must be a plain table name.
     */
    public boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = true;
        Cursor res = db.rawQuery("select * from " + tableName + "; ", null);
        if (res.getColumnIndex(fieldName) == -1) {
            isExist = false;
        }
        res.close();

        return isExist;
    }
}
