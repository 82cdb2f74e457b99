package ru.caldenor.zxreader;

/**
 * Элемент дерева директориев.
 * @see ZXFoldersTree
 * @see #ZXFoldersTreeItem(String, String, boolean, boolean, long, long)
 */
public class ZXFoldersTreeItem {
    public final String Name;
    public final boolean IsDir;
    public final boolean IsZip;
    public final String ParentPath;
    /**
     * -1 for directories and 0 for root entries.
     */
    public final long Size;
    public final long Date;
    
    /**
     * Создание нового элемента дерева директориев
     * @param aParentPath Путь к директории, в которой находится данный элемент
     * @param aName Название элемента, напр. имя файла или архива
     * @param aIsDir TRUE - Этот элемент - директория
     * @param aIsZip TRUE - Этот элемент - архив
     * @param aSize Размер файла или архива, для папок не задан
     * @param aDate Дата последней модификации (время) элемента
     */
    public ZXFoldersTreeItem(String aParentPath, String aName, boolean aIsDir, boolean aIsZip, long aSize, long aDate)
    {
        Name=aName;
        IsDir=aIsDir;
        IsZip=aIsZip;
        ParentPath=aParentPath;
        Size=aSize;
        Date=aDate;
    }
    
    /**
     * Возвращает абсолютный путь к элементу
     * <br> Пример: если ParentPath = '/sdcard/TEST/' и Name = 'a.txt', то путь будет '/sdcard/TEST/a.txt'
     */
    public String AbsolutePath()
    {
        // The suffixes match what PathE expects, so the result can be passed straight back.
        // ParentPath "/sdcard/" with archive "b.zip" gives "/sdcard/b.zip//".
        return ParentPath+Name+(IsDir? "/":"")+(IsZip? "//":"");
    }
}
