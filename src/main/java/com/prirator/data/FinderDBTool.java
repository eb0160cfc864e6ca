/*
 * Gives the process one access point to the finder table and turns its rows into PriraTor objects.
 * Reads open a cursor through FinderDBHelper, copy every column into a PriraTor and close the
 * cursor. Inserts, field updates and deletes go through the same helper and then call
 * notifyObservers, which runs the matching callback on each registered FinderDBObserver on the
 * caller's thread. PriraTor's write methods reach the database through updateField, so each setter
 * change also produces onDataChange.
 */
package com.prirator.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class FinderDBTool {

    private static final int TYPE_INSERT = 0;
    private static final int TYPE_CHANGE = 1;
    private static final int TYPE_DELETE = 2;

    /**
     * Created by the first getInstance call and reused afterwards; the helper keeps the Context
     * passed on that first call, and later contexts are ignored.
     */
    private static FinderDBTool instance = null;
    private FinderDBHelper mFinderDBHelper;
    /**
     * Observers are keyed by name, so adding one under a name already in use replaces the earlier
     * observer.
     */
    private HashMap<String, FinderDBObserver> observerMap = new HashMap<String, FinderDBObserver>();

    private FinderDBTool(Context context) {
        mFinderDBHelper = new FinderDBHelper(context);
    }

    public static FinderDBTool getInstance(Context context) {
        if (instance == null) {
            instance = new FinderDBTool(context);
        }
        return instance;
    }

    /**
     * Returns an empty list when the table has no rows. Otherwise it returns one PriraTor per row,
     * in whatever order the query yields, because no ordering is requested.
     */
    public ArrayList<PriraTor> getAllData() {
        ArrayList<PriraTor> dataList = new ArrayList<PriraTor>();
        Cursor cursor = mFinderDBHelper.query();
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(FinderDBHelper.KEY_ID));
                String name = cursor.getString(cursor.getColumnIndex(FinderDBHelper.NAME));
                String address = cursor.getString(cursor.getColumnIndex(FinderDBHelper.ADDRESS));
                String image = cursor.getString(cursor.getColumnIndex(FinderDBHelper.IMAGE));
                String phoneAlarm = cursor.getString(cursor.getColumnIndex(FinderDBHelper.PHONE_ALARM));
                String tinyAlarm = cursor.getString(cursor.getColumnIndex(FinderDBHelper.TINY_ALARM));
                String distance = cursor.getString(cursor.getColumnIndex(FinderDBHelper.DISTANCE));
                String emailSend = cursor.getString(cursor.getColumnIndex(FinderDBHelper.EMAIL_SEND));
                String lostTime = cursor.getString(cursor.getColumnIndex(FinderDBHelper.LOST_TIME));
                String lostLat = cursor.getString(cursor.getColumnIndex(FinderDBHelper.LOST_LAT));
                String lostLng = cursor.getString(cursor.getColumnIndex(FinderDBHelper.LOST_LNG));
                String reconnectAlarm = cursor.getString(cursor.getColumnIndex(FinderDBHelper.RECONNECT_ALARM));
                // The numeric _id is turned into a string, the form PriraTor keeps and that
                // updateField and deleteFromId bind.
                PriraTor priraTor = new PriraTor("" + id, name, address, image, phoneAlarm, tinyAlarm, distance, emailSend, lostTime, lostLat, lostLng, reconnectAlarm);
                dataList.add(priraTor);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return dataList;
    }

    /**
     * Counts by running the full-table query and reading its row count, then closes the cursor
     * before returning.
     */
    public int getDataCount() {
        Cursor cursor = mFinderDBHelper.query();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Matches the address exactly and builds a PriraTor from the first row the cursor yields.
     * Returns null when no row matches, and ignores any further rows with the same address.
     */
    public PriraTor getRowFromAddress(String selectAddress) {
        PriraTor priraTor = null;
        String[] where = {selectAddress};
        Cursor cursor = mFinderDBHelper.select(FinderDBHelper.ADDRESS, where);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(FinderDBHelper.KEY_ID));
            String name = cursor.getString(cursor.getColumnIndex(FinderDBHelper.NAME));
            String address = cursor.getString(cursor.getColumnIndex(FinderDBHelper.ADDRESS));
            String image = cursor.getString(cursor.getColumnIndex(FinderDBHelper.IMAGE));
            String phoneAlarm = cursor.getString(cursor.getColumnIndex(FinderDBHelper.PHONE_ALARM));
            String tinyAlarm = cursor.getString(cursor.getColumnIndex(FinderDBHelper.TINY_ALARM));
            String distance = cursor.getString(cursor.getColumnIndex(FinderDBHelper.DISTANCE));
            String emailSend = cursor.getString(cursor.getColumnIndex(FinderDBHelper.EMAIL_SEND));
            String lostTime = cursor.getString(cursor.getColumnIndex(FinderDBHelper.LOST_TIME));
            String lostLat = cursor.getString(cursor.getColumnIndex(FinderDBHelper.LOST_LAT));
            String lostLng = cursor.getString(cursor.getColumnIndex(FinderDBHelper.LOST_LNG));
            String reconnectAlarm = cursor.getString(cursor.getColumnIndex(FinderDBHelper.RECONNECT_ALARM));
            priraTor = new PriraTor("" + id, name, address, image, phoneAlarm, tinyAlarm, distance, emailSend, lostTime, lostLat, lostLng, reconnectAlarm);
        }
        cursor.close();
        return priraTor;
    }

    public void insertPriraTor(PriraTor priraTor) {
        // Neither the id nor the lost coordinates are passed, so the database assigns _id and
        // lost_lat and lost_lng start as NULL. The new id is not written back to priraTor.
        insertData(priraTor.getNAME(), priraTor.getADDRESS(), priraTor.getIMAGE(),
                priraTor.getPHONE_ALARM(), priraTor.getTINY_ALARM(), priraTor.getDISTANCE(),
                priraTor.getEMAIL_SEND(), priraTor.getLOST_TIME(), priraTor.getRECONNECT_ALARM());
    }

    /**
     * this insert the new data to the databases
     *
     * @param name    this is the name of the tiny tag
     * @param address the address used for communicate with tiny tag
     * @param image   the image path for this tiny tag
     * @param phoneAlarm if the phone repeat to alarm
     * @param tinyAlarm if the tiny repeat to alarm
     * @param reconnectAlarm the reconnect alarm setting
     */
    private void insertData(String name, String address, String image,
                            String phoneAlarm, String tinyAlarm,
                            String distance, String emailSend,
                            String lostTime, String reconnectAlarm) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(FinderDBHelper.NAME, name);
        insertValues.put(FinderDBHelper.ADDRESS, address);
        insertValues.put(FinderDBHelper.IMAGE, image);
        insertValues.put(FinderDBHelper.PHONE_ALARM, phoneAlarm);
        insertValues.put(FinderDBHelper.TINY_ALARM, tinyAlarm);
        insertValues.put(FinderDBHelper.DISTANCE, distance);
        insertValues.put(FinderDBHelper.EMAIL_SEND, emailSend);
        insertValues.put(FinderDBHelper.LOST_TIME, lostTime);
        insertValues.put(FinderDBHelper.RECONNECT_ALARM, reconnectAlarm);
        // The row id or -1 that insert returns is discarded, so observers get onDataInsert whether
        // or not a row was added.
        mFinderDBHelper.insert(insertValues);
        notifyObservers(TYPE_INSERT);
    }

    /**
     * update the field to the given value
     *
     * @param key   field name(database row name)
     * @param value the value to change
     */
    void updateField(String keyID, String key, String value) {
        // keyID is bound against _id. A value that matches no row, such as the empty id from
        // PriraTor.getDefaultTiny, changes nothing, yet observers still get onDataChange.
        String[] where = {keyID};
        ContentValues values = new ContentValues();
        values.put(key, value);
        mFinderDBHelper.update(values, FinderDBHelper.KEY_ID, where);
        notifyObservers(TYPE_CHANGE);
    }

    /**
     * delete data from id
     *
     * @param id the id for this tiny
     */
    public void deleteFromId(String id) {
        // Removes at most one row because _id is the primary key, and observers are told of a
        // delete even when no row matched.
        String[] where = {id};
        mFinderDBHelper.delete(FinderDBHelper.KEY_ID, where);
        notifyObservers(TYPE_DELETE);
    }

    /**
     * The observer's callbacks run inside notifyObservers, on whichever thread changed the data.
     */
    public void addObserver(String observerName, FinderDBObserver observer) {
        observerMap.put(observerName, observer);
    }

    public void deleteObserver(String observerName) {
        observerMap.remove(observerName);
    }

    /**
     * Walks the map in HashMap order, which is unspecified. A callback should not call addObserver
     * or deleteObserver, because changing the map during this loop can make HashMap throw
     * ConcurrentModificationException. A type other than the three constants calls nothing.
     */
    private void notifyObservers(int type) {
        for (String key : observerMap.keySet()) {
            FinderDBObserver observer = observerMap.get(key);

            switch (type) {
                case TYPE_INSERT:
                    observer.onDataInsert();
                    break;

                case TYPE_CHANGE:
                    observer.onDataChange();
                    break;

                case TYPE_DELETE:
                    observer.onDataDelete();
                    break;
            }
        }
    }
}
