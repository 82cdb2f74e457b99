/*
 * Keeps the downloader's task queue in a SQLite table named task, with one row per URL, and moves
 * each row through numeric states. AddE inserts a row with State 0 and Length -1 unless the URL is
 * already present. GetNextE then picks the oldest row that has no error, is not paused and has not
 * reached State 3. DownloadingE, DownloadedE and FinishedE set State to 1, 2 and 3. SetErrorE and
 * PausedE take a row out of that selection, and PausedE also puts it back by clearing Error. The
 * constructor opens one handle, and the query methods use it until Close.
 */
package ru.caldenor.zxreader.ZXDownloaderDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderDB;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXSQLiteOpenHelper;

public class ZXDownloaderDB extends ZXSQLiteOpenHelper implements ZXIDownloaderDB {

    private static final int DATABASE_VERSION = 1;// database version
    private static final String DATABASE_NAME = ZXApp.Config().RootDir() + "zxdownload.db";
    private SQLiteDatabase iDB;

    public ZXDownloaderDB() {
        super(ZXApp.AppCtx, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening a writable handle here makes the helper run onCreate when the file is new, so
        // every other method can assume the table exists.
        iDB = getWritableDatabase();
    }

    @Override
    public void Close() {
        // Setting the handle to null makes a repeated Close do nothing, and failures while closing
        // are only printed.
        try {
            if (iDB != null) {
                iDB.close();
                iDB = null;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because URL is declared COLLATE NOCASE, the URL=? lookups compare without regard to
        // letter case. Length stays -1 until a download reports it, and Error stays null while a
        // task is healthy.
        db.execSQL("CREATE TABLE task (ID INTEGER PRIMARY KEY," +
                "Name TEXT COLLATE NOCASE," + "URL TEXT COLLATE NOCASE,"
                + "Dest TEXT COLLATE NOCASE,DateAdded LONG,DateDownloaded LONG," + "State BYTE,IsPaused BYTE,Type BYTE,"
                + "Length INTEGER,Error TEXT COLLATE NOCASE);");
        // Индексы
        db.execSQL("CREATE INDEX if not exists  IDX_TaskID ON task (id)");
        db.execSQL("CREATE INDEX if not exists  IDX_TaskURL ON task (URL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Добавление задания в БД
    @Override
    public void AddE(String aName, String aURL, String aDestFolder, byte aType, boolean aIsPaused) throws Throwable {
        // When the caller already holds a transaction, the check and insert join it, and this
        // method neither commits nor ends it. Otherwise they run in a transaction of their own, so
        // the existence check and the insert happen together.
        boolean _SeparateTransaction = !iDB.inTransaction();
        if (_SeparateTransaction) {
            iDB.beginTransaction();
        }
        try {
            // A URL already in the table is skipped without error, which keeps at most one row per
            // URL, ignoring letter case.
            if (!IsExistE(aURL)) {
                ContentValues cv = new ContentValues();
                cv.put("URL", aURL);
                cv.put("Name", aName);
                cv.put("Dest", aDestFolder);
                cv.put("DateAdded", System.currentTimeMillis());
                cv.put("DateDownloaded", 0);
                cv.put("State", (byte) 0);
                // The boolean is stored as 1 or 0, which is what the readers compare with == 1 and
                // what the IsPaused=0 filter expects.
                cv.put("IsPaused", aIsPaused);
                cv.put("Type", aType);
                cv.put("Length", -1);
                iDB.insertOrThrow("task", null, cv);
            }
            if (_SeparateTransaction) {
                // Only the transaction opened here is marked successful. If insertOrThrow throws,
                // endTransaction in finally rolls it back.
                iDB.setTransactionSuccessful();
            }
        } finally {
            if (_SeparateTransaction) {
                iDB.endTransaction();
            }
        }
    }

    // Возвращает признак наличия такого задания в БД
    @Override
    public boolean IsExistE(String aURL) throws Throwable {
        boolean ret = false;
        // The URL is bound as a parameter, and the result is true when at least one row matches.
        Cursor c = iDB.rawQuery("SELECT ID FROM task WHERE URL=?", new String[]{aURL});
        try {
            while (c.moveToNext()) {
                ret = true;
            }
        } finally {
            c.close();
        }
        return ret;
    }

    // Информация о задании
    @Override
    public ZXDownloaderTaskData TaskE(int aID) throws Throwable {
        // Returns null when no row has that ID. The f counter reads columns in SELECT order, so
        // the column list and the reads must change together.
        Cursor c = iDB.rawQuery(
                "SELECT ID,Name,URL,Dest,State,IsPaused,Type,Error,Length FROM task WHERE ID=" + aID, null);
        ZXDownloaderTaskData task = null;
        try {
            while (c.moveToNext()) {
                int f = 0;
                task = new ZXDownloaderTaskData();
                task.ID = c.getInt(f++);
                task.Name = c.getString(f++);
                task.URL = c.getString(f++);
                task.Dest = c.getString(f++);
                // State, IsPaused and Type are read as shorts and narrowed, and IsPaused is true
                // only for the stored value 1.
                task.State = (byte) c.getShort(f++);
                task.IsPaused = c.getShort(f++) == 1;
                task.Type = (byte) c.getShort(f++);
                task.Error = c.getString(f++);
                task.Length = c.getInt(f++);
            }
        } finally {
            c.close();
        }
        return task;
    }

    // Все задания
    @Override
    public ArrayList<ZXDownloaderTaskData> TasksE() throws Throwable {
        ArrayList<ZXDownloaderTaskData> ret = new ArrayList<ZXDownloaderTaskData>();
        Cursor c = iDB.rawQuery(
                "SELECT ID,Name,URL,Dest,State,IsPaused,Type,Error,Length,DateAdded FROM task", null);
        try {
            while (c.moveToNext()) {
                int f = 0;
                ZXDownloaderTaskData task = new ZXDownloaderTaskData();
                task.ID = c.getInt(f++);
                task.Name = c.getString(f++);
                task.URL = c.getString(f++);
                task.Dest = c.getString(f++);
                task.State = (byte) c.getShort(f++);
                task.IsPaused = c.getShort(f++) == 1;
                task.Type = (byte) c.getShort(f++);
                task.Error = c.getString(f++);
                task.Length = c.getInt(f++);
                task.Added = c.getLong(f++);
                ret.add(task);
            }
        } finally {
            c.close();
        }
        return ret;
    }

    // Данные заданий по URL'ам
    @Override
    public ArrayList<ZXDownloaderTaskData> GetTasksE(String[] aURLs) throws Throwable {
        // Builds one placeholder per URL so the values are bound rather than spliced into the SQL.
        // For three URLs the clause becomes in (?,?,?).
        StringBuilder in = new StringBuilder();
        for (String el : aURLs) {
            if (in.length() != 0) {
                in.append(",");
            }
            in.append("?");
        }
        // Each result fills only State, IsPaused, Error and Dest, sorted by ascending State. ID
        // and URL are not returned.
        Cursor c = iDB.rawQuery(
                "SELECT State,IsPaused,Error,Dest FROM task WHERE URL in (" + in + ") ORDER BY State",
                aURLs);
        try {
            ArrayList<ZXDownloaderTaskData> ret = new ArrayList<ZXDownloaderTaskData>();
            while (c.moveToNext()) {
                int f = 0;
                ZXDownloaderTaskData d = new ZXDownloaderTaskData();
                d.State = (byte) c.getShort(f++);
                d.IsPaused = c.getShort(f++) == 1;
                d.Error = c.getString(f++);
                d.Dest = c.getString(f++);
                ret.add(d);
            }
            return ret;
        } finally {
            c.close();
        }
    }

    // Следующее задание на загрузку или null
    @Override
    public ZXDownloaderTaskData GetNextE(ArrayList<String> aURLsIgnore) throws Throwable {
        ZXDownloaderTaskData ret = null;
        // The filter selects runnable tasks only: no error, not paused and not finished, oldest
        // DateAdded first. The limit is one more than the ignore list because each ignored URL can
        // occupy at most one row, since AddE stores a URL once. For example, with two URLs
        // ignored, LIMIT 3 still reaches the first task that is not ignored.
        Cursor c = iDB.rawQuery(
                "SELECT ID,Name,URL,Dest,State,IsPaused,Type,Error,Length FROM task WHERE Error is null AND IsPaused=0 AND State!=3 ORDER BY DateAdded LIMIT "
                        + (aURLsIgnore.size() + 1),
                null);
        try {
            while (c.moveToNext()) {
                int f = 0;
                ZXDownloaderTaskData task = new ZXDownloaderTaskData();
                task.ID = c.getInt(f++);
                task.Name = c.getString(f++);
                task.URL = c.getString(f++);
                // Ignored URLs are skipped, and the break at the first remaining row means at most
                // one task is returned.
                if (aURLsIgnore.contains(task.URL)) {
                    continue;
                }
                task.Dest = c.getString(f++);
                task.State = (byte) c.getShort(f++);
                task.IsPaused = c.getShort(f++) == 1;
                task.Type = (byte) c.getShort(f++);
                task.Error = c.getString(f++);
                task.Length = c.getInt(f++);
                ret = task;
                break;
            }
        } finally {
            c.close();
        }
        return ret;
    }

    // Установка сообщения об ошибке
    @Override
    public void SetErrorE(int aID, String aVal) throws Throwable {
        ContentValues cv = new ContentValues();
        // A non-null error removes the task from GetNextE's selection until PausedE clears it.
        cv.put("Error", aVal);
        iDB.update("task", cv, "ID=" + aID, null);
    }

    // Начало выполнения
    @Override
    public void DownloadingE(int aID, String aDest, int aLength) throws Throwable {
        ContentValues cv = new ContentValues();
        // Records the destination and expected length and moves the task to State 1. The view
        // treats State 1 as actively downloading when no error or pause is set.
        cv.put("Dest", aDest);
        cv.put("Length", aLength);
        cv.put("State", (byte) 1);
        iDB.update("task", cv, "ID=" + aID, null);
    }

    // Скачано
    @Override
    public void DownloadedE(int aID, int aLength) throws Throwable {
        ContentValues cv = new ContentValues();
        cv.put("Length", aLength);
        // State 2 still passes GetNextE's State!=3 filter, so a downloaded task keeps being
        // offered until FinishedE sets State 3.
        cv.put("State", (byte) 2);
        iDB.update("task", cv, "ID=" + aID, null);
    }

    // Finished
    @Override
    public void FinishedE(int aID) throws Throwable {
        ContentValues cv = new ContentValues();
        cv.put("State", (byte) 3);
        iDB.update("task", cv, "ID=" + aID, null);
    }

    // Удаление
    @Override
    public void DeleteE(int aID) throws Throwable {
        // Removes the row entirely, so GetNextE, TasksE and TaskE no longer see it.
        iDB.delete("task", "ID=" + aID, null);
    }

    // Приостановка или возобновление, ошибка сбрасывается
    @Override
    public void PausedE(int aID, boolean aPaused) throws Throwable {
        ContentValues cv = new ContentValues();
        // Both pausing and resuming clear Error, so resuming with false makes a task that had an
        // error eligible for GetNextE again.
        cv.put("IsPaused", aPaused);
        cv.put("Error", (String) null);
        iDB.update("task", cv, "ID=" + aID, null);
    }

}
