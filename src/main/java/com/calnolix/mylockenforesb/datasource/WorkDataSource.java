package com.calnolix.mylockenforesb.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.MyCalnolixESBSQLiteHelper;

/*
* Description
* This class will be used to create a local sqlite database to retrieve and save work information from the device
*
* */


public class WorkDataSource {

    private SQLiteDatabase database;
    private MyCalnolixESBSQLiteHelper mleapiHelper;
    private String[] allColumns = { "id","mission","ptw","name","lone","wt", "wts", "tableId", "site", "preinstall", "postinstall"};
    private static final String WORK_TABLE_NAME = "work";

    //When created a new object of the class a new database will be instantiated
    public WorkDataSource(Context context) {
        mleapiHelper = new MyCalnolixESBSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = mleapiHelper.getWritableDatabase();
    }

    public void close() {
        mleapiHelper.close();
    }

    /**
     * Create a record in the working table
     * @param id        Identifier of the work
     * @param mission   Mission of the work
     * @return          The work captured in the data base
     */
    public Work createWork(int id,String mission) {
        ContentValues values = new ContentValues();
        Work newWork;

        values.put(allColumns[0], id);
        values.put(allColumns[1], mission);
        database.insert(WORK_TABLE_NAME, null, values);

        // The id is joined straight into the SQL; it is an int, so no quoting is needed.
        Cursor cursor = database.query(WORK_TABLE_NAME, allColumns, allColumns[0] + " = " + id, null, null, null, null);
        cursor.moveToFirst();


        // Only id and mission are filled here; the other columns are still unset after createWork.
        newWork = new Work(cursor.getInt(0));
        newWork.setMission(cursor.getString(1));

        cursor.close();

        return newWork;
    }

    /**
     *
     * Delete record in the WORK table
     */
    public void deleteWork(Work work) {
        int id = work.getIdentifier();
        database.delete(WORK_TABLE_NAME, allColumns[0] + " = " + id , null);
    }

    /**
     *
     * Delete all records in the WORK table
     */
    public void deleteWork() {
        database.execSQL("delete from " + WORK_TABLE_NAME);
    }

    /**
     * tableId is written with the same value as id. pre and post are booleans that SQLite stores
     * as 1 or 0, and getCurrentWork reads them back with "> 0".
     */
    public boolean updateWork(int id , String mission,  String ptw, String name, int lone, int type, String typeS, String site, boolean pre, boolean post){
        ContentValues values = new ContentValues();

        values.put(allColumns[0], id);
        values.put(allColumns[1], mission);
        values.put(allColumns[2], ptw);
        values.put(allColumns[3], name);
        values.put(allColumns[4], lone);
        values.put(allColumns[5], type);
        values.put(allColumns[6], typeS);
        values.put(allColumns[7], id);
        values.put(allColumns[8], site);
        values.put(allColumns[9], pre);
        values.put(allColumns[10], post);

        // True only when a row with this id already exists; a missing row is not created.
        return database.update(WORK_TABLE_NAME,values,allColumns[0] + " = " + id,null) > 0;
    }


    /**
     * Get the current Work in progress details
     * @return  The current work, or an empty work when none is stored
     */
    public Work getCurrentWork() {
        // Takes the first row with no filter or order, so it assumes the table holds at most one
        // work.
        Cursor cursor = database.query(WORK_TABLE_NAME, allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        // An empty table gives a Work with id 0 and no fields set.
        Work currentWork = new Work(0);

        if (cursor.getCount() > 0) {
            currentWork = new Work(cursor.getInt(0));
            currentWork.setMission(cursor.getString(1));
            currentWork.setPtw(cursor.getString(2));
            currentWork.setName(cursor.getString(3));
            // Only 1 counts as lone; any other stored value reads as false.
            if(cursor.getInt(4) == 1) {
                currentWork.setLoneWorker(true);
            } else {
                currentWork.setLoneWorker(false);
            }
            currentWork.setType(cursor.getInt(5));
            currentWork.setTypeS(cursor.getString(6));
            currentWork.setTableID(cursor.getInt(7));
            currentWork.setSite(cursor.getString(8));
            currentWork.setPre(cursor.getInt(9) > 0);
            currentWork.setPost(cursor.getInt(10) > 0);
        }

        cursor.close();
        return currentWork;
    }
}
