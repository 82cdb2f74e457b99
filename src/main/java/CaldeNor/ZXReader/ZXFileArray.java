/*
 * Stores fixed-size records in a file and keeps one window of consecutive records in memory. GetE
 * and AppendE go through _CheckIndexE, which flushes the window and reloads it around the
 * requested index when that index lies outside it; FlushE writes the window back at its record
 * offset. Record size, creation and byte conversion come from the example item given to CreateE,
 * which sets up the buffers the other methods use.
 */
package CaldeNor.ZXReader;

import java.io.RandomAccessFile;

public class ZXFileArray<T extends ZXFileArrayItemBase>
{
  /**
   * FlushE writes nothing while this is false, so a caller that edits a record returned by GetE in
   * place must set it for the change to reach the file.
   */
  public boolean IsBlockDirty;
  protected String iFilename;
  protected RandomAccessFile iFile;

  protected ZXFileArrayItemBase[] iBlock;

  /**
   * iBlockOffset is the record index of the window's first slot, iBlockCount the number of filled
   * slots, and iTotalCount the records in the file plus those appended but not yet flushed.
   */
  protected int iBlockOffset;
  protected int iBlockCount;
  protected int iTotalCount;
  
  protected byte[] iBuf;
  
  protected T iExample;
  
  /**
   * Optionally flushes, then resets state and closes the file, ignoring close errors; a flush
   * error is rethrown only after this cleanup, so the object is reset either way.
   */
  public void Destructor(boolean aNeedFlush) throws Exception
  {
    Exception flushError = null;
    if (aNeedFlush)
      try
      {
        FlushE();
      }
      catch (Exception ex)
      {
        flushError = ex;
      }
    iBlockCount = 0;
    iBlockOffset = 0;
    iTotalCount = 0;
    try
    {
      if (iFile != null)
        iFile.close();
    }
    catch (Exception ex)
    {
    }
    iFilename = "";
    iBuf = null;
    iBlock = null;
    IsBlockDirty = false;
    if (flushError != null)
      throw flushError;
  }

  /**
   * An existing file is kept unless aDelifExist is set, and its length must be a whole number of
   * records: 120 bytes with 12-byte records gives 10. A new file is not created here; FlushE
   * creates it on the first write.
   */
  public void CreateE(String aFilename, int aBlockSize, boolean aDelifExist, T aExample) throws Exception
  {
    boolean exists = ZXFileUtils.IsFileExists(aFilename);
    if (exists && aDelifExist)
    {
      ZXFileUtils.DelFileOrDirE(aFilename);
      exists = false;
    }
    iFilename = aFilename;
    iBlockCount = 0;
    iBlockOffset = 0;
    if (!exists)
      iTotalCount = 0;
    else
    {
      iFile = ZXFileUtils.OpenFileE(aFilename, false);
      int size = (int)iFile.length();
      if (size % aExample.SizeOf() != 0)
        throw new Exception("ZXFileArray.CreateE: File size is wrong");
      iTotalCount = size / aExample.SizeOf();
    }
    iBlock = new ZXFileArrayItemBase[aBlockSize];
    // The byte buffer holds exactly one window of records.
    int bufSize = aBlockSize * aExample.SizeOf();
    iBuf = new byte[bufSize];
    iExample = aExample;
    IsBlockDirty = false;
  }

  public int BlockSize()
  {
    return iBlock.length;
  }
  
  public T GetE(int aIndex) throws Exception
  {
    _CheckIndexE(aIndex);
    return (T)iBlock[aIndex - iBlockOffset];
  }
  
  /**
   * For a non-empty array the window is first moved onto the last record, and a full window is
   * flushed and restarted just past its end. With a block of 300 and 1000 records, records 899 to
   * 999 are loaded (101 slots), and the new record goes into slot 101 as index 1000.
   */
  public int AppendE(T aObj) throws Exception
  {
    if (iTotalCount > 0)
    {
      _CheckIndexE(iTotalCount - 1);
      if (iBlockCount == iBlock.length)
      {
        FlushE();
        iBlockOffset += iBlockCount;
        iBlockCount = 0;
      }
    }
    iBlock[iBlockCount] = aObj;
    IsBlockDirty = true;
    iBlockCount++;
    iTotalCount++;
    return iTotalCount - 1;
  }
  
  /**
   * Names are compared case-insensitively; an open file is renamed on disk, otherwise only the
   * name used by the first flush changes.
   */
  public void RenameE(String aNewFilename) throws Exception
  {
    if (!iFilename.equalsIgnoreCase(aNewFilename))
    {
      if (iFile != null)
        iFile = ZXFileUtils.RenameE(iFile, iFilename, aNewFilename);
      iFilename = aNewFilename;
    }
  }
  
  public void FlushE() throws Exception
  {
    if (!IsBlockDirty)
      return;
    int bufPos = 0;
    // Records are serialized back to back, one SizeOf apart, then written at the window's byte
    // offset, overwriting or extending the file.
    for (int i = 0; i < iBlockCount; i++)
    {
      iBlock[i].ToByteArray(iBuf, bufPos);
      bufPos += iExample.SizeOf();
    }
    if (iFile == null)
      iFile = ZXFileUtils.CreateFileE(iFilename);
    iFile.seek(iBlockOffset * iExample.SizeOf());
    iFile.write(iBuf, 0, bufPos);
    IsBlockDirty = false;
  }
  
  public int Count()
  {
    return iTotalCount;
  }

  public String Filename()
  {
    return iFilename;
  }

  private void _CheckIndexE(int aIndex) throws Exception
  {
    if (aIndex >= iTotalCount)
      throw new Exception("_CheckIndexE: aIndex out of bound");
    if (aIndex < iBlockOffset || aIndex >= iBlockOffset + iBlockCount)
    {
      // Flushing first keeps unsaved records from being lost when the slots are refilled.
      FlushE();
      int read;
      // The window starts a third of a block before aIndex, clamped to 0, so records on both sides
      // stay cached; a block of 300 and index 1000 give offset 900 and up to 300 records.
      iBlockOffset = ZXUtils.Max(0, aIndex - iBlock.length / 3);
      read = ZXUtils.Min(iBlock.length, iTotalCount - iBlockOffset);
      read *= iExample.SizeOf();
      iBlockCount = 0;
      iFile.seek(iBlockOffset * iExample.SizeOf());
      while (read > 0)
      {
        int pos;
        // read never exceeds the buffer, so this loop makes one pass; a short read throws.
        int readed = ZXUtils.Min(read, iBuf.length);
        if (iFile.read(iBuf, 0, readed) != readed)
          throw new Exception("_CheckIndexE: readed less");
        pos = 0;
        while (pos < readed)
        {
          // Filled slots are refilled in place, and only empty slots get new objects from the
          // example.
          if (iBlock[iBlockCount] == null)
            iBlock[iBlockCount] = iExample.Create(iBuf, pos);
          else
            iBlock[iBlockCount].FromByteArray(iBuf, pos);
          pos += iExample.SizeOf();
          iBlockCount++;
        }
        read -= readed;
      }
      IsBlockDirty = false;
    }
  }
}
