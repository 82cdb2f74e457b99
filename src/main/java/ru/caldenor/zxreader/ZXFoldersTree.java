/*
 * Builds the list of entries shown for one folder path, which may be the list of storage roots, a
 * real directory, or a folder inside a zip archive written as "archive.zip//inner/". PathE does
 * all the work and stores its result in iContent, iPath, iIsTop and iZipData. UpE and ToSubE
 * derive a new path from iPath and call PathE again, while the getters only read what the last
 * PathE left. Files pass an optional extension filter, folders always pass, and the result can be
 * sorted with folders and archives first.
 */
package ru.caldenor.zxreader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.caldenor.zxreader.ZXCommon.ZXZipData;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;

public class ZXFoldersTree
{
  /**
   * Listing, path, top flag and archive data from the last PathE call; they stay null or false
   * until PathE completes once.
   */
  private ZXFoldersTreeItem[] iContent;
  private boolean iIsTop;
  private String iPath;
  private ZXZipData iZipData;
  private boolean iSort = false;
  private final String[] iExts; // file extensions to show, or all files if null
  private final boolean iOnlyDirs;
  private final boolean iSupportArchive;

  public ZXFoldersTree(String[] aExts, boolean aOnlyDirs, boolean aSupportArchive, boolean aSort)
  {
    // An empty extension array is turned into null, so both mean that every file passes the
    // filter.
    iExts = aExts==null || aExts.length==0 ? null : aExts;
    iOnlyDirs = aOnlyDirs;
    iSupportArchive = aSupportArchive;
    iSort = aSort;
  }

  public void PathE(String aPath) throws Throwable
  {
    ArrayList<ZXFoldersTreeItem> l = new ArrayList<ZXFoldersTreeItem>();
    ZXZipData zipData = null;

    // at first, we must find of what kind this folder, so analyze structure of roots
    List<ZXRootFolderData> fd = ZXFileUtils.GetAllRootsE();
    // now try to find in which path we are
    String dirName;
    // A "//" marks where a zip archive path ends and the path inside it begins: for
    // "/sdcard/a.zip//sub/" dirName is "/sdcard/a.zip//" and inZip is "sub/". Without "//", inZip
    // stays null.
    int d = aPath.indexOf("//");
    if (d==-1)
      dirName = aPath;
    else
      dirName = aPath.substring(0, d+2);
    String inZip = d==-1 ? null : aPath.substring(d+2);
    // With archive support off, d is cleared so the path is listed as a plain directory below,
    // even though dirName was already split.
    if (!iSupportArchive)
      d = -1;

    boolean isTop = true;
    // A path under any root is not the top. If its directory does not exist, the listing moves to
    // the parent path recursively and this call stores nothing itself. A path under no root yields
    // the root list with parent "/".
    for(ZXRootFolderData r : fd)
      if(dirName.startsWith(r.Path))
      {
        if (!new File(dirName).exists())
        {
          // we are at top folder of current path, but path doesnot exist at all, so replace it to parent level
          PathE(_Up(aPath));
          return;
        }
        else
        {
          isTop=false;
          break;
        }
      }
    String parent = isTop ? "/" : aPath;
    if (isTop)
    {
      // add roots
      for(ZXRootFolderData r : fd)
      {
        // Drops the first character of the root path and any trailing slashes, so a root
        // "/sdcard/" shows as "sdcard".
        ZXFoldersTreeItem c = new ZXFoldersTreeItem(parent, _RemoveTailSlash(r.Path.substring(1)), true, false, 0, 0);
        l.add(c);
      }
    }
    else
    {
      isTop = false;

      if (d!=-1)
      {
        // The two trailing slashes are cut off to get the archive file path; the loaded data is
        // kept in iZipData for the caller.
        zipData = ZXZipUtils.DataE(dirName.substring(0, dirName.length()-2));
        ZXZipEntry[] tf = zipData.Entries;
        for(ZXZipEntry ze : tf)
        {
          String entryName = ze.getName();
          // Only direct children of inZip are kept. With inZip "sub/", entry "sub/x.txt" gives
          // "x.txt" and "sub/deep/" gives folder "deep". "sub/deep/y.txt" still holds a slash and
          // "sub/" becomes empty, so both are skipped. At the archive root inZip is "" and every
          // entry passes the prefix test.
          if (entryName.startsWith(inZip))
          {
            entryName = _RemoveTailSlash(entryName.substring(inZip.length()));
            if (entryName.length()!=0 && !entryName.contains("/"))
            {
              boolean good = false;
              long size = -1;
              boolean isDir = ze.isDirectory();
              if (!ze.isDirectory())
              {
                String ext = ZXFileUtils.FileExt(entryName);
                // Archives inside an archive are never listed.
                if (ext.equalsIgnoreCase("zip"))
                  continue;
                size = ze.getSize();
              
                if (iExts==null)
                  good = true;
                else
                  good = false;
              
                if (!good)
                  for(String ff : iExts)
                    if (ff.equalsIgnoreCase(ext))
                    {
                      good = true;
                      break;
                    }
              }
              if (good || isDir)
              {
                ZXFoldersTreeItem c = new ZXFoldersTreeItem(parent, entryName, isDir, false, size, ze.getTime());
                l.add(c);
              }
            }
          }
        }
      }
      else
      {
        // listFiles returns null when the directory cannot be read; an empty array then gives an
        // empty listing.
        File[] ff = new File(dirName).listFiles();
        if (ff == null)
          ff = new File[0];
        for(int i=0; i<ff.length; i++)
        {
          boolean isDir = ff[i].isDirectory();
          boolean isZip = false;
          boolean good = false;
          long size = -1;
          // In folder-only mode files are not examined, so good and isZip stay false and only
          // directories get through. Zip files skip the extension filter when archives are
          // supported.
          if (!isDir && !iOnlyDirs)
          {
            size = ff[i].length();
            String ext = ZXFileUtils.FileExt(ff[i].getName());
            if (iSupportArchive && ext.equalsIgnoreCase("zip"))
              isZip=true;
            else
            {
            
              if (iExts==null)
                good = true;
              else
                good = false;
            
              if (!good)
                for(String ff2 : iExts)
                  if (ff2.equalsIgnoreCase(ext))
                  {
                    good = true;
                    break;
                  }
            }
          }

          if (isDir || good || isZip)
          {
            ZXFoldersTreeItem c = new ZXFoldersTreeItem(parent, ff[i].getName(), isDir, isZip, size, ff[i].lastModified());
            l.add(c);
          }
        }
      }
    }

    // Only the sort depends on iSort; the assignments after it always run.
    if (iSort)
      Collections.sort(l, new Comparator<ZXFoldersTreeItem>()
      {
        @Override
        public int compare(ZXFoldersTreeItem aFile1, ZXFoldersTreeItem aFile2)
        {
          // сначала папки, потом файлы, в алфавитном порядке
          int res = 1;
        
          // Archives count as folders, so they sort with directories ahead of plain files; within
          // a group, order is by case-insensitive name.
          boolean isDir1 = aFile1.IsDir || aFile1.IsZip;
          boolean isDir2 = aFile2.IsDir || aFile2.IsZip;
          if (isDir1 == isDir2)
          {
            res = aFile1.Name.compareToIgnoreCase(aFile2.Name);
          }
          else
          {
            if (isDir1 && !isDir2)
              res = -1;
          }
          return res;
        }
      });


      // State is replaced only here at the end, so a call that throws earlier leaves the previous
      // listing in place.
      iContent = new ZXFoldersTreeItem[l.size()];
      l.toArray(iContent);

      iIsTop = isTop;
      // For the top listing the stored path is "/", so ToSubE of root "sdcard" builds "/sdcard/".
      iPath = parent;
      iZipData = zipData;
  }

  private String _RemoveTailSlash(String path)
  {
    while (path.endsWith("/"))
      path = path.substring(0,path.length()-1);
    return path;
  }

  public ZXFoldersTreeItem[] Content()
  {
    return iContent;
  }

  public String Path()
  {
    return iPath;
  }

  /**
   * Strips trailing slashes, then keeps everything up to and including the last slash:
   * "/sdcard/books/" gives "/sdcard/", "/sdcard/a.zip//sub/" gives "/sdcard/a.zip//", and
   * "/sdcard/a.zip//" gives "/sdcard/".
   */
  private String _Up(String aPath)
  {
    String s = _RemoveTailSlash(aPath);
    s = s.substring(0, s.lastIndexOf('/')+1);
    return s;
  }

  /**
   * Returns null at the top without changing anything. Otherwise the name of the folder being left
   * is taken before PathE replaces iPath.
   */
  public String UpE() throws Throwable
  {
    if (iIsTop)
      return null;
    String p = _Up(iPath);
    String res = ZXFileUtils.PathTail(iPath);
    PathE(p);
    return res;
  }
  
  public boolean IsTop()
  {
    return iIsTop;
  }

  public ZXZipData ParentZip()
  {
    return iZipData;
  }


  public void ToSubE(String aItem) throws Throwable
  {
    // A "zip" extension enters the archive by appending "//", so "a.zip/" becomes "a.zip//";
    // anything else is entered as a folder with "/". This happens whatever iSupportArchive is.
    String item = _RemoveTailSlash(aItem);
    String ext = ZXFileUtils.FileExt(item);

    if (ext.equalsIgnoreCase("zip"))
      item+="//";
    else
      item+="/";

    String p = iPath+item;
    PathE(p);
  }

}
