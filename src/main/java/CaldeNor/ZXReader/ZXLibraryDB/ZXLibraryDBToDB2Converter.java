/*
 * Copies the legacy library database into a new database given by the caller, reshaping rows for
 * the new layout in six passes: books, folders, genre links, user-deleted sources, bookmarks and
 * citations. Author and sequence move out of book rows into their own tables keyed by book ID.
 * Genres are flattened from the join into one name row per book link. Each pass reads one old
 * table in order and commits to the new database in batches of 50. If the old file is absent,
 * nothing is copied; otherwise Convert closes the old handle whether or not copying succeeds.
 */
package CaldeNor.ZXReader.ZXLibraryDB;

import CaldeNor.ZXReader.ZXDebugs;
import CaldeNor.ZXReader.ZXFileUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ZXLibraryDBToDB2Converter {

    /**
     * Static so that Convert's finally block can close the handle even when _Convert throws
     * partway; it stays null when no old file exists.
     */
    private static SQLiteDatabase dbOld=null;

    /**
     * insertOrThrow throws if a target table or column is missing in dbNew, and the exception
     * reaches the caller after the old database is closed.
     */
    public static void Convert(SQLiteDatabase dbNew){
        try{
            _Convert(dbNew);
        }finally{
            if (dbOld!=null) dbOld.close();
        }
    }

    private static void _Convert(SQLiteDatabase dbNew){
        if (!ZXFileUtils.IsFileExists(ZXLibraryDBOld.DATABASE_NAME)){
            return;
        }
        Cursor c;
        // Creating ZXLibraryDBOld upgrades the old file to version 4 and deletes dangling genre
        // links before anything is read.
        dbOld=new ZXLibraryDBOld().iDB;

        c=dbOld.rawQuery("SELECT ID,Title,Author,Sequence,Comment,SequenceNumber,VSize,Type,Src,SrcSize,"
                +"ReadOffset,Charset,DateLastOpening,DateAdded,IsJoinLines,IsFavorite,IsReadingFinished  FROM book ORDER BY ID", null);
        int i=0;
        try{
            dbNew.beginTransaction();
            while (c.moveToNext()) {
                // commit every 50 rows
                if (i%50==0) {
                    dbNew.setTransactionSuccessful();
                    dbNew.endTransaction();
                    dbNew.beginTransaction();
                }
                int colIdx=0;
                // colIdx follows the column order of the SELECT, so any change to the query must
                // be matched in these reads.
                int ID=c.getInt(colIdx++);
                String Title=c.getString(colIdx++);
                String Author=c.getString(colIdx++);
                String Sequence=c.getString(colIdx++);
                String Comment=c.getString(colIdx++);
                // Read as a short, so only values from -32768 to 32767 come through unchanged.
                int SequenceNumber=c.getShort(colIdx++);
                int VSize=c.getInt(colIdx++);
                byte Type=(byte)c.getShort(colIdx++);
                String Src=c.getString(colIdx++);
                int SrcSize=c.getInt(colIdx++);
                int ReadOffset=c.getInt(colIdx++);
                String Charset=c.getString(colIdx++);
                long DateLastOpening=c.getLong(colIdx++);
                long DateAdded=c.getLong(colIdx++);
                int IsJoinLines=c.getInt(colIdx++);
                int IsFavorite=c.getShort(colIdx++);
                int IsReadingFinished=c.getShort(colIdx++);

                ContentValues cv=new ContentValues();
                // The old ID is kept, so the IDBook values copied in the later passes still point
                // at the right books.
                cv.put("ID",ID);
                cv.put("Title",Title);
                cv.put("TitleLo",Title.toLowerCase());
                cv.put("Comment",Comment);
                cv.put("VSize",VSize);
                // Type codes are shifted down by one: an old type 1 is stored as 0.
                cv.put("Type",Type-1);
                cv.put("Src",Src);
                cv.put("SrcSize",SrcSize);
                cv.put("ReadOffset",ReadOffset);
                cv.put("Charset",Charset);
                cv.put("DateLastOpening",DateLastOpening);
                cv.put("DateAdded",DateAdded);
                cv.put("IsJoinLines",IsJoinLines);
                cv.put("IsFavorite",IsFavorite);
                cv.put("IsReadingFinished",IsReadingFinished);
                dbNew.insertOrThrow("book", null, cv);
                // A null or empty author produces no author row; sequences below follow the same
                // rule.
                if (Author!=null && Author.length()!=0){
                    cv=new ContentValues();
                    cv.put("IDBook", ID);
                    cv.put("Name", Author);
                    cv.put("NameLo", Author.toLowerCase());
                    dbNew.insertOrThrow("author", null, cv);
                }
                if (Sequence!=null && Sequence.length()!=0){
                    cv=new ContentValues();
                    cv.put("IDBook", ID);
                    cv.put("Number", SequenceNumber);
                    cv.put("Name", Sequence);
                    cv.put("NameLo", Sequence.toLowerCase());
                    dbNew.insertOrThrow("sequence", null, cv);
                }
                i++;
            }
            dbNew.setTransactionSuccessful();
            ZXDebugs.LogPermanent("books "+i);
        } finally {
            dbNew.endTransaction();
            c.close();
        }

        // Same batching as the book pass.
        c=dbOld.rawQuery("SELECT Folder0,Folder1,Folder2,Folder3,Folder4,Folder5,Folder6,Folder7,Folder8,Folder9,IDBook FROM folders ORDER BY IDBook", null);
        i=0;
        try{
            dbNew.beginTransaction();
            while (c.moveToNext()) {
                if (i%50==0) {
                    ZXDebugs.LogPermanent("folders "+i);
                    dbNew.setTransactionSuccessful();
                    dbNew.endTransaction();
                    dbNew.beginTransaction();
                }
                ContentValues cv=new ContentValues();
                int colIdx=0;
                // Copies Folder0 to Folder9 from columns 0 to 9 and leaves colIdx at 10, the
                // IDBook column.
                for (;colIdx<=9;colIdx++) {
                    cv.put("Folder"+colIdx,c.getString(colIdx));
                }
                cv.put("IDBook",c.getInt(colIdx++));
                dbNew.insertOrThrow("folders", null, cv);
                i++;
            }
            dbNew.setTransactionSuccessful();
            ZXDebugs.LogPermanent("folders "+i);
        } finally {
            dbNew.endTransaction();
            c.close();
        }

        // The inner join keeps only links whose genre exists. Each link becomes its own genre row,
        // so a genre shared by three books becomes three rows.
        c=dbOld.rawQuery("SELECT g.name,gtb.IDBook From genres g JOIN genre_to_book gtb ON gtb.IDGenre=g.ID order by gtb.IDBook", null);
        i=0;
        try{
            dbNew.beginTransaction();
            while (c.moveToNext()) {
                if (i%50==0) {
                    ZXDebugs.LogPermanent("genres "+i);
                    dbNew.setTransactionSuccessful();
                    dbNew.endTransaction();
                    dbNew.beginTransaction();
                }
                String name=c.getString(0);
                int id=c.getInt(1);
                ContentValues cv=new ContentValues();
                cv.put("IDBook",id);
                cv.put("Name",name);
                cv.put("NameLo",name.toLowerCase());
                dbNew.insertOrThrow("genre", null, cv);
                i++;
            }
            dbNew.setTransactionSuccessful();
            ZXDebugs.LogPermanent("genres "+i);
        } finally {
            dbNew.endTransaction();
            c.close();
        }

        // Only Src is copied; the old SrcSize column is not carried over.
        c=dbOld.rawQuery("SELECT Src From deletedByUser order by id", null);
        i=0;
        try{
            dbNew.beginTransaction();
            while (c.moveToNext()) {
                if (i%50==0) {
                    ZXDebugs.LogPermanent("delByUser "+i);
                    dbNew.setTransactionSuccessful();
                    dbNew.endTransaction();
                    dbNew.beginTransaction();
                }
                String src=c.getString(0);
                ContentValues cv=new ContentValues();
                cv.put("Src",src);
                dbNew.insertOrThrow("deletedByUser", null, cv);
                i++;
            }
            dbNew.setTransactionSuccessful();
            ZXDebugs.LogPermanent("delByUser "+i);
        } finally {
            dbNew.endTransaction();
            c.close();
        }

        c=dbOld.rawQuery("SELECT IDBook,VOffset,Name,Section,SectionName From bookmarks order by id", null);
        i=0;
        try{
            dbNew.beginTransaction();
            while (c.moveToNext()) {
                if (i%50==0) {
                    ZXDebugs.LogPermanent("bookmark "+i);
                    dbNew.setTransactionSuccessful();
                    dbNew.endTransaction();
                    dbNew.beginTransaction();
                }
                int colIdx=0;
                int IDBook=c.getInt(colIdx++);
                int VOffset=c.getInt(colIdx++);
                String Name=c.getString(colIdx++);
                int Section=c.getInt(colIdx++);
                String SectionName=c.getString(colIdx++);
                ContentValues cv=new ContentValues();
                cv.put("IDBook", IDBook);
                cv.put("VOffset", VOffset);
                // VLength is the character count of the name: "Chapter 1" gives 9.
                cv.put("VLength", Name.length());
                cv.put("Name", Name);
                cv.put("Section", Section);
                cv.put("SectionName", SectionName);
                dbNew.insertOrThrow("bookmark", null, cv);
                i++;
            }
            dbNew.setTransactionSuccessful();
            ZXDebugs.LogPermanent("bookmark "+i);
        } finally {
            dbNew.endTransaction();
            c.close();
        }

        // The left join keeps citations whose book no longer exists; their Title comes back null
        // and is stored as an empty string.
        c=dbOld.rawQuery("SELECT c.IDBook,c.VOffset,c.Text,c.Author,c.Section,c.SectionName,b.Title From citations3 c LEFT JOIN book b ON c.IDBook=b.ID order by c.id", null);
        i=0;
        try{
            dbNew.beginTransaction();
            while (c.moveToNext()) {
                if (i%50==0) {
                    ZXDebugs.LogPermanent("citation "+i);
                    dbNew.setTransactionSuccessful();
                    dbNew.endTransaction();
                    dbNew.beginTransaction();
                }
                int colIdx=0;
                int IDBook=c.getInt(colIdx++);
                int VOffset=c.getInt(colIdx++);
                String Text=c.getString(colIdx++);
                String Author=c.getString(colIdx++);
                int Section=c.getInt(colIdx++);
                String SectionName=c.getString(colIdx++);
                String Title=c.getString(colIdx++);
                ContentValues cv=new ContentValues();
                cv.put("IDBook", IDBook);
                cv.put("VOffset", VOffset);
                // VLength is the character count of the citation text.
                cv.put("VLength", Text.length());
                cv.put("Text", Text);
                cv.put("Author", Author);
                cv.put("Section", Section);
                cv.put("SectionName", SectionName);
                cv.put("BookTitle",Title==null?"":Title);
                dbNew.insertOrThrow("citation", null, cv);
                i++;
            }
            dbNew.setTransactionSuccessful();
            ZXDebugs.LogPermanent("citation "+i);
        } finally {
            dbNew.endTransaction();
            c.close();
        }
    }
}
