/*
 * Holds what the reader shows: the first visible line with its offsets, the last visible line, and
 * the visible notes with their total height.
 */
package ru.caldenor.zxreader.ZXBookReader;

import java.util.ArrayList;

class ZXVisibleZone
{
	//Key offet of current reader postion
	public ZXFirstVisible FirstVisible = new ZXFirstVisible();
	//Last line in the current text position visibility scope
	public ZXLine LastVisibleLine = null;
	public ArrayList<ZXNote> Notes = new ArrayList<ZXNote>(3);
	public int NotesHeight = 0;

	/**
	 * The offset is always taken from the line's FirstOffset, so only the vertical shift is passed
	 * in.
	 */
	public void SetFirstVisible(ZXLine aLine, int aVertOffset)
	{
		FirstVisible.Line = aLine;
		FirstVisible.Offset = aLine.FirstOffset;
		FirstVisible.VertOffset = aVertOffset;
	}

	public void Clear()
	{
		FirstVisible.Clear();
		LastVisibleLine = null;
		Notes.clear();
		NotesHeight = 0;
	}

	public ZXVisibleZone Clone()
	{
		ZXVisibleZone ret = new ZXVisibleZone();
		ret.FirstVisible = FirstVisible.Clone();
		ret.LastVisibleLine = LastVisibleLine;
		// ArrayList.clone is shallow, so both zones share the same ZXNote objects and
		// LastVisibleLine.
		ret.Notes = (ArrayList<ZXNote>)Notes.clone();
		ret.NotesHeight = NotesHeight;
		return ret;
	}
}
