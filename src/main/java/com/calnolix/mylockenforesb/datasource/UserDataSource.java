package com.calnolix.mylockenforesb.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.utils.MyCalnolixESBSQLiteHelper;

/*
* Description
* This class will be used to create a local sqlite database to retrieve and save user information from the device
*
* */


public class UserDataSource {

    private SQLiteDatabase database;
    private MyCalnolixESBSQLiteHelper mleapiHelper;
    private String[] allColumns = { "phone" ,"logged_in", "user_profile"};
    private static final String USER_TABLE_NAME = "user";

    //When created a new object of the class a new database will be instantiated
    public UserDataSource(Context context) {
        mleapiHelper = new MyCalnolixESBSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = mleapiHelper.getWritableDatabase();
    }

    public void close() {
        mleapiHelper.close();
    }

    /**
     * Create a record in the USER table
     * @param phone     Data to be inserted
     * @return      The user captured in the data base
     */
    public User createUser(String phone, int logged, int user_profile) {
        ContentValues values = new ContentValues();

        values.put(allColumns[0], phone);
        values.put(allColumns[1], logged);
        values.put(allColumns[2], user_profile);
        database.insert(USER_TABLE_NAME, null, values);

        // Reads back the row just inserted by phone. LIKE treats % and _ in the phone as
        // wildcards, and a repeated phone can match an earlier row.
        Cursor cursor = database.query(USER_TABLE_NAME, allColumns, allColumns[0] + " LIKE ?", new String[]{String.valueOf(phone)}, null, null, null);
        cursor.moveToFirst();
        // Column order follows allColumns: 0 phone, 1 logged_in, 2 user_profile.
        User newUser = new User(cursor.getString(0),cursor.getInt(1),cursor.getInt(2));
        cursor.close();

        return newUser;
    }

    /**
     *
     * Delete record in the USER table
     */
    public void deleteUser(User user) {
        String phone = user.getPhone();
        // Removes every row whose phone matches under LIKE, not only one.
        database.delete(USER_TABLE_NAME, allColumns[0] + " LIKE ?", new String[]{String.valueOf(phone)});
    }

    /**
     *
     * Delete all records in the USER table
     */
    public void deleteUser() {
        // Clears the whole table; the table itself stays.
        database.execSQL("delete from " + USER_TABLE_NAME);
    }

    /**
     * Update a record in the USER table
     * The record is identified by its phone
     * @param phone    The phone of the given record to be updated
     * @param logged_in     Logged in flag
     * @return  True if all went OK
     */
    public boolean updateUser(String phone, int logged_in, int profile) {
        ContentValues values = new ContentValues();

        values.put(allColumns[0], phone);
        values.put(allColumns[1], logged_in);
        values.put(allColumns[2], profile);

        // Returns false when no row matched the phone, so nothing is inserted on update.
        return database.update(USER_TABLE_NAME,values,allColumns[0] + " LIKE ?",new String[]{String.valueOf(phone)}) > 0;
    }

    /**
     * Get the User with the given phone
     * @param phone    The phone of the user
     * @return      The User
     */
    public User getUser(String phone) {
        Cursor cursor = database.query(USER_TABLE_NAME, allColumns, allColumns[0] + " LIKE ?", new String[]{String.valueOf(phone)}, null, null, null);
        // moveToFirst fails on an empty cursor; the getCount check below keeps the read from
        // happening then.
        cursor.moveToFirst();
        //Empty user when none is stored
        User currentUser = new User("",0,0);

        if (cursor.getCount() > 0) {
            currentUser = new User(cursor.getString(0), cursor.getInt(1), cursor.getInt(2));
        }

        cursor.close();
        return currentUser;
    }
}
