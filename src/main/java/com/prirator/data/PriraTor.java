/*
 * Holds one finder row in memory as strings, using the same column set as FinderDBHelper. Getters
 * read the cached fields, and the show methods turn the alarm settings into booleans by comparing
 * them with "on". Each write method first changes the field and then persists that single column
 * through FinderDBTool.updateField, keyed by this object's KEY_ID; that call also fires
 * onDataChange on the registered observers.
 */
package com.prirator.data;

import android.content.Context;

public class PriraTor {

    private String KEY_ID;
    private String NAME;
    private String ADDRESS;
    private String IMAGE;
    private String PHONE_ALARM;
    private String TINY_ALARM;
    private String DISTANCE;
    private String EMAIL_SEND;
    private String LOST_TIME;
    private String LOST_LAT;
    private String LOST_LNG;
    private String RECONNECT_ALARM;

    /**
     * Arguments follow the table's column order, and FinderDBTool passes the numeric _id already
     * turned into a string.
     */
    public PriraTor(String keyId, String name, String address, String image,
                      String phoneAlarm, String tinyAlarm, String distance,
                      String emailSend, String lostTime, String lostLat, String lostLng, String reconnectAlarm) {
        KEY_ID = keyId;
        NAME = name;
        ADDRESS = address;
        IMAGE = image;
        PHONE_ALARM = phoneAlarm;
        TINY_ALARM = tinyAlarm;
        DISTANCE = distance;
        EMAIL_SEND = emailSend;
        LOST_TIME = lostTime;
        LOST_LAT = lostLat;
        LOST_LNG = lostLng;
        RECONNECT_ALARM = reconnectAlarm;
    }

    public String getKEY_ID() {
        return KEY_ID;
    }

    public String getNAME() {
        return NAME;
    }

    public String getADDRESS() {
        return ADDRESS;
    }

    public String getIMAGE() {
        return IMAGE;
    }

    public String getPHONE_ALARM() {
        return PHONE_ALARM;
    }

    /**
     * Throws NullPointerException if the stored value is null, and treats any value other than
     * exactly "on", "ON" included, as off; showTinyAlarm and showReconnectAlarm behave the same
     * way.
     */
    public boolean showPhoneAlarm() {
        return PHONE_ALARM.equals("on");
    }

    public String getTINY_ALARM() {
        return TINY_ALARM;
    }

    public boolean showTinyAlarm() {
        return TINY_ALARM.equals("on");
    }

    public String getRECONNECT_ALARM() {
        return RECONNECT_ALARM;
    }

    public boolean showReconnectAlarm() {
        return RECONNECT_ALARM.equals("on");
    }

    public String getDISTANCE() {
        return DISTANCE;
    }

    public String getEMAIL_SEND() {
        return EMAIL_SEND;
    }

    public String getLOST_TIME() {
        return LOST_TIME;
    }

    public String getLOST_LAT() {
        return LOST_LAT;
    }

    public String getLOST_LNG() {
        return LOST_LNG;
    }

    public void writeName(Context ctx, String name) {
        NAME = name;
        updateDB(ctx, FinderDBHelper.NAME, name);
    }

    public void writeImage(Context ctx, String path) {
        IMAGE = path;
        updateDB(ctx, FinderDBHelper.IMAGE, path);
    }

    public void writePhoneAlarm(Context ctx, String input) {
        PHONE_ALARM = input;
        updateDB(ctx, FinderDBHelper.PHONE_ALARM, input);
    }

    public void writeTinyAlarm(Context ctx, String input) {
        TINY_ALARM = input;
        updateDB(ctx, FinderDBHelper.TINY_ALARM, input);
    }

    public void writeReconnectAlarm(Context ctx, String input) {
        RECONNECT_ALARM = input;
        updateDB(ctx, FinderDBHelper.RECONNECT_ALARM, input);
    }

    public void writeDistance(Context ctx, String distance) {
        DISTANCE = distance;
        updateDB(ctx, FinderDBHelper.DISTANCE, distance);
    }

    public void writeEmailSend(Context ctx, String input) {
        EMAIL_SEND = input;
        updateDB(ctx, FinderDBHelper.EMAIL_SEND, input);
    }

    public void writeLostTime(Context ctx, String input) {
        LOST_TIME = input;
        updateDB(ctx, FinderDBHelper.LOST_TIME, input);
    }

    public void writeLostLat(Context ctx, String input) {
        LOST_LAT = input;
        updateDB(ctx, FinderDBHelper.LOST_LAT, input);
    }

    public void writeLostLng(Context ctx, String input) {
        LOST_LNG = input;
        updateDB(ctx, FinderDBHelper.LOST_LNG, input);
    }

    /**
     * Uses the shared FinderDBTool, so ctx only matters if this is the first getInstance call. The
     * caller has already changed the field, so the object and the row differ when KEY_ID matches
     * no row.
     */
    private void updateDB(Context ctx, String keyName, String newValue) {
        FinderDBTool finderDBTool = FinderDBTool.getInstance(ctx);
        finderDBTool.updateField(KEY_ID, keyName, newValue);
    }

    /**
     * Builds an unsaved tag for the address: phone alarm on, the other alarms and email off,
     * distance "0", and no lost time or position. Its KEY_ID is empty and insertPriraTor does not
     * fill it in, so reload the row, for example with getRowFromAddress, before calling any write
     * method.
     */
    public static PriraTor getDefaultTiny(String address) {
        String name = "priraTor";
        PriraTor defaultTiny = new PriraTor("", name, address, "", "on", "off", "0", "off", "", "", "", "off");
        return defaultTiny;
    }
}
