/*
 * Keeps orders addressed to the logged-in car in an SQLite table and reads them back joined with
 * the dispatchers table, so each row carries the dispatcher's name. Every read query starts from
 * SELECT_BASE and appends its own AND conditions, which is why an order without a matching
 * dispatcher row never shows up in a listing or lookup. getOrders and loadOrder turn cursors into
 * Order objects through fillAttributes and close the cursor themselves, while the getCursor
 * methods hand the open cursor to the caller. Deletion removes rows together with any downloaded
 * .mp3 named after the message server ID, and deleteAll also notifies listeners through a local
 * broadcast.
 */
package sk.quadevia.taxiapp.service.db;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.domain.Order;
import sk.quadevia.taxiapp.messages.IncomingMessageUtils;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Tabulka objednavok.
 * 
 * 
 */
public class TableOrders extends AbstractTable {

    /**
     * Table name, also assigned to the inherited tableName in the constructor and used by
     * deleteAll, deleteOrder and getOrderCount.
     */
    public static final String NAME = "orders";
    /**
     * Server ID spravy.
     */
    public static final String COLUMN_MESSAGE_SERVER_ID = "server_id";
    /**
     * ID dispecera, od ktoreho objednavka pride.
     */
    public static final String COLUMN_DISPATCHER_ID = "dispatcher_id";
    /**
     * ID vodica.
     */
    public static final String COLUMN_DRIVER_ID = "driver_id";
    /**
     * ID auta.
     */
    public static final String COLUMN_CAR_ID = "car_id";
    /**
     * Text spravy.
     */
    public static final String COLUMN_MESSAGE = "message";
    /**
     * Adresa odkial ide zakaznik
     */
    public static final String COLUMN_PLACE_FROM = "place_from";
    /**
     * Adresa kam ide zakaznik
     */
    public static final String COLUMN_PLACE_TO = "place_to";
    /**
     * Server ID objednavky.
     */
    public static final String COLUMN_JOB_SERVER_ID = "job_id";
    /**
     * Timeout objednavky.
     */
    public static final String COLUMN_TIMEOUT = "timeout";
    /**
     * Zemepisna dlzka miesta odkial
     */
    public static final String COLUMN_FROM_LONGITUDE = "from_longitude";
    /**
     * Zemepisna sirka miesta odkial
     */
    public static final String COLUMN_FROM_LATITUDE = "from_latitude";
    /**
     * Zemepisna dlzka miesta kam
     */
    public static final String COLUMN_TO_LONGITUDE = "to_longitude";
    /**
     * Zemepisna sirka miesta kam
     */
    public static final String COLUMN_TO_LATITUDE = "to_latitude";
    /**
     * Datum odoslania
     */
    public static final String COLUMN_DATE_SENT = "date_sent";
    /**
     * Datum prijatia na mobile
     */
    public static final String COLUMN_DATE_RECEIPT = "date_receipt";
    /**
     * Datum prijatia objednavky vybavitelom
     */
    public static final String COLUMN_DATE_ACCEPT = "date_accept";
    /**
     * Datum zakazky
     */
    public static final String COLUMN_DATE_JOB = "date_job";

    /**
     * The join is written as a WHERE condition on a.dispatcher_id=b._id and the string ends with a
     * space, so callers must continue it with "AND ..."; it yields 19 columns, with b.name last at
     * index 18.
     */
    private final String SELECT_BASE = "SELECT a._id,a.server_id,a.job_id,a.timeout,a.dispatcher_id,a.driver_id,a.car_id,a.message,a.place_from,a.place_to,a.from_longitude,a.from_latitude,a.to_longitude,a.to_latitude,a.date_sent,a.date_receipt,a.date_accept,a.date_job,b.name FROM orders a,dispatchers b WHERE (a.dispatcher_id=b._id) ";

    /**
     * Konstruktor.
     *
     * @param dbHelper databazovy manazer.
     */
    public TableOrders(DatabaseHelper dbHelper) {
        super(dbHelper);
        tableName = NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {
        // server_id is NOT NULL UNIQUE, so a second insert with the same message server ID breaks
        // the constraint, and date_sent is the only other required value besides the three IDs;
        // the dispatcher name is not stored here but taken from the join.
        String sql = "CREATE TABLE orders (_id INTEGER PRIMARY KEY NOT NULL UNIQUE, dispatcher_id INTEGER NOT NULL, driver_id INTEGER NOT NULL, car_id INTEGER NOT NULL, server_id INTEGER NOT NULL UNIQUE, job_id INTEGER, timeout INTEGER, date_sent INTEGER NOT NULL, date_receipt INTEGER, date_accept INTEGER, date_job INTEGER, place_from TEXT, place_to TEXT, from_latitude DOUBLE, from_longitude DOUBLE, to_latitude DOUBLE, to_longitude DOUBLE, message TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void drop(SQLiteDatabase db) {
        // IF EXISTS lets the drop run even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS orders");
    }

    /**
     * Vrati kurzor na objednavky prihlaseneho auta spolu s menom dispecera.<br/>
     * Objednavky su vypisane v poradi prijatia na klienta.
     *
     * @return kurzor.
     */
    public Cursor getCursorOrders() {
        // With logged-in car 7 the query ends "WHERE (a.dispatcher_id=b._id) AND a.car_id = 7
        // ORDER BY a.date_receipt ASC"; SQLite sorts rows with a NULL date_receipt first.
        String sql = SELECT_BASE + "AND a.car_id = " + MyAppUtils.getLoggedInCar() + " ORDER BY a." + COLUMN_DATE_RECEIPT + " ASC";
        return mDbHelper.getReadableDatabase().rawQuery(sql, null);
    }

    public List<Order> getOrders() {
        List<Order> ret = new ArrayList<>();
        Cursor cursor = getCursorOrders();
        // Placing the cursor before the first row lets the loop's moveToNext visit row 0; on an
        // empty cursor the loop never runs and an empty list is returned.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // The try is per row, so a row that fails to convert is printed and skipped while the
            // remaining rows are still added.
            try {
                Order message = new Order();
                message.fillAttributes(cursor);
                ret.add(message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();
        return ret;
    }

    /**
     * Vrati kurzor na objednavku, ktorej stlpec ma zadanu hodnotu. Ak sa nieco nasiel, kurzor stoji na prvom riadku.
     *
     * @param key nazov stlpca
     * @param value hodnota stlpca
     * @return kurzor.
     */
    public Cursor getCursorOrder(String key, long value) {
        // key must be a bare column name because "a." is prepended, e.g. key "server_id" and value
        // 42 give "AND a.server_id=42".
        String sql = SELECT_BASE + "AND a." + key + "=" + value;
        Cursor c = mDbHelper.getReadableDatabase().rawQuery(sql, null);
        // The cursor is moved only when rows exist, so on no match it stays before the first row
        // and the caller has to check the count.
        if (c.getCount() > 0) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Fills one Order from the first matching row; if fillAttributes throws, the error is logged
     * and null is returned, and the finally block closes the cursor on both paths.
     */
    public Order loadOrder(String key, long value) {
        Order ret = new Order();
        Cursor c = getCursorOrder(key, value);
        try {
            ret.fillAttributes(c);
        } catch (Exception e) {
            MyApp.mLog.writeln("TableOrders.loadOrder: " + e.getMessage(), MyLog.WARNING);
            return null;
        } finally {
            c.close();
        }
        return ret;
    }

    public void deleteAll() {
        // The count of removed rows is only used for the log line.
        int ret = mDbHelper.deleteAll(NAME);
        MyApp.mLog.writeln("Objednavky zmazane, pocet(" + ret + ")", MyLog.NONE);
        // After the rows are gone, the stored last message for this kind is removed and a
        // broadcast is sent through LocalBroadcastManager, which reaches only receivers inside
        // this app.
        IncomingMessageUtils.removeLastMessage("ordrs");
        Intent intent = new Intent("sk.quadevio.nca.messages.OrdersDeleted");
        LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);
    }

    public boolean deleteOrder(long messageServerId) {
        MyApp.mLog.writeln("Vymazavam objednavku server ID: " + messageServerId, MyLog.NONE);
        // For server ID 42 the file is PATH_DOWNLOADS + "42.mp3"; the result of File.delete is
        // ignored, and the row is deleted whether or not the file existed.
        File s = new File(MyApp.PATH_DOWNLOADS + messageServerId + ".mp3");
        if (s.exists()) {
            s.delete();
        }
        return MyApp.mDbHelper.delete(TableOrders.NAME, TableOrders.COLUMN_MESSAGE_SERVER_ID, messageServerId);
    }

    public int getOrderCount() {
        int ret = 0;
        // Counts by car only, without the dispatcher join, so this number can include orders that
        // getOrders leaves out.
        String sql = "SELECT COUNT(_id)FROM " + NAME + " " + "WHERE " + COLUMN_CAR_ID + " = "
                + MyAppUtils.getLoggedInCar() + " ";
        Cursor cursor = mDbHelper.getWritableDatabase().rawQuery(sql, null);
        // COUNT returns one row even for zero matches, so ret normally comes from the query; the
        // guard keeps 0 if no row arrives.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ret = cursor.getInt(0);
        }
        cursor.close();
        return ret;
    }
}
