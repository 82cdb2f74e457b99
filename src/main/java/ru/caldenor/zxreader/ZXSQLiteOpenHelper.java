package ru.caldenor.zxreader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's databases. Their names are absolute paths under the data folder.
 */
public abstract class ZXSQLiteOpenHelper extends SQLiteOpenHelper
{
	public ZXSQLiteOpenHelper(Context aContext, String aName, SQLiteDatabase.CursorFactory aFactory, int aVersion)
	{
		super(aContext, aName, aFactory, aVersion);
	}
}
