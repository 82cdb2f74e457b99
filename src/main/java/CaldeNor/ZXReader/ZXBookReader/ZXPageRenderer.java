package CaldeNor.ZXReader.ZXBookReader;

import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXCommon.ZXCharArray;
import CaldeNor.ZXReader.ZXCommon.ZXInt;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

// ==============================================================
/**
* Class for page rendering. Stores rendered paragraphs and
* contains helpers for paragraph-level functions. 
*/
abstract class ZXPageRenderer 
//=============================
{

// ---------------------------------------
/**
* Container for rendered paragraphs. Key is built from section and page size.
*/
private static Hashtable<String, ArrayList<ZXParagraph>> iParagraphGroups;

// ---------------------------------------
/**
* Keeps already processed notes, keys are target ids.
* We store note between pages to avoid reparse-reread thing.
*/
private static Hashtable<Integer, ZXNoteText> iNoteTexts;

// ---------------------------------------
static
{
	iParagraphGroups = new Hashtable<String, ArrayList<ZXParagraph>>();
	iNoteTexts = new Hashtable<Integer, ZXNoteText>(7);
}

// ---------------------------------------
/**
* Clear all rendered paragraphs and notes.
*/
public static void Clear()
{
	ClearParagraphs();
	iNoteTexts.clear();
}

// ---------------------------------------
/**
* Clear all rendered paragraphs.
*/
public static void ClearParagraphs()
{
	// Also clears the threaded renderer's paragraph state, so both caches empty together.
	iParagraphGroups.clear();
	ZXParagraphRenderer.ClearParagraphThreaded();
}

// ---------------------------------------
/**
* Renders page with start from first/last specified offset.
*/
public static void RenderPage(
				ZXIBookFileParser aAdapter,
				ZXSection aSection,
				ZXPage aPage, ZXSize aSize, boolean aByFirstOffset, int aOffset, 
				int aVertOffset, 
				boolean aIsFirstPage,
				boolean aIsPageMode)
				throws Exception
{
	RenderPage(aAdapter, aSection, aPage, aSize, aByFirstOffset, aOffset, aVertOffset, aIsFirstPage, 
					null, aIsPageMode);
}
	
// ---------------------------------------
/**
* Renders page with start from first/last specified offset. If aMustEndPage is not NULL, 
* page must end on prevous page and end specified.
*/
public static void RenderPage(
				ZXIBookFileParser aAdapter,
				ZXSection aSection,
				ZXPage aPage, ZXSize aSize, boolean aByFirstOffset, int aOffset, 
				int aVertOffset, 
				boolean aIsFirstPage,
				ZXEndPageData aMustEndPage, 
				boolean aIsPageMode)
				throws Exception
{
	boolean showNotes = ZXApp.Config().ShowNotes();
	
	if (aByFirstOffset)
		_RenderPageE(aAdapter, aSection, aPage, aSize, aOffset, aVertOffset, 
						aIsFirstPage, aMustEndPage, aIsPageMode, showNotes);
	else
		_RenderPageReverseE(aAdapter, aSection, aPage, aSize, aOffset, aVertOffset,
						aIsFirstPage, aIsPageMode, showNotes);
}

// ---------------------------------------
/**
* Renders page forward starting from specified offset and sets page's VisibleZone. 
*/
private static void _RenderPageE(
				ZXIBookFileParser aAdapter,
				ZXSection aSection,
				ZXPage aPage, 
				ZXSize aSize, 
				int aOffset, 
				int aVertOffset, 
				boolean aIsFirstPage,
				ZXEndPageData aMustEndPage, 
				boolean aIsPageMode, 
				boolean aShowPages)
				throws Exception
{
	if (aOffset < 0 || aOffset >= aSection.LSD.VLength)
		throw new Exception("_ParseParagraphsE: out of section size (" + aOffset + "/" + aSection.LSD.VLength + ")" );

	boolean isChapterPageBreak = ZXApp.Config().ChapterPageBreak();
	boolean dontCutImages = ZXApp.Config().DontCutImages();
	
	aPage.Clear();
	
	ZXParagraph par = _RenderParagraphToArrayE(aAdapter, aSection, aPage, aSize, aOffset);
	ZXLine line = par.FindLine(aOffset);
	if (line == null)
		throw new Exception("_ParseParagraphsE: line not found (" + aOffset + ")");
	
	// Image cut?
	if (aIsPageMode && dontCutImages && line.IsImage())
		aVertOffset = 0;
	
	int maxHeight = line.HeightMax();
	// The vertical offset is clamped so that at least one row of the first line stays visible.
	if (aVertOffset >= maxHeight)
		aVertOffset = maxHeight - 1;
	int heightForParse = aSize.Height;
	// heightLines starts as the visible part of the first line. Each line's interval is added
	// after it, before the next line.
	int heightLines = line.Height - aVertOffset;

	// Found which lines are on page
	ZXVisibleZone zone = new ZXVisibleZone();
	zone.FirstVisible.Line = line;
	zone.FirstVisible.Offset = (aOffset);
	zone.FirstVisible.VertOffset = (aVertOffset);
	ZXLine prevLine = line;
	while (true)
	{
		// With no required end, notes are fitted at every line. Otherwise they are only collected
		// until the previous line has reached the required end offset.
		boolean isPageEndReached = aMustEndPage == null || 
							prevLine.LastOffset >= aMustEndPage.Offset;

		// Check height of notes
		if (aShowPages)
		{
			// Notes are counted against the space left under the lines. If they cannot fit, the
			// page ends before this line.
			if (!_ProcessNotesE(aAdapter, aSize, line, zone, heightForParse - heightLines, false, 
							isPageEndReached, aIsFirstPage, false))
			{
				zone.LastVisibleLine = prevLine;
				break;
			}
		}
		
		// Must end specified?
		if (!isPageEndReached)
		{
			isPageEndReached = line.LastOffset >= aMustEndPage.Offset;
			
			if (isPageEndReached)
			{
				ZXInt heightNotes = new ZXInt(0);
				// Once the required end is reached, notes must fit into the space below that end's
				// vertical offset. Failure here is treated as an error rather than moving the end.
				if (!_AdjustNotesHeight(zone.Notes, 
								heightForParse - (heightLines - aMustEndPage.VertOffset), heightNotes))
					throw new Exception("Impossible! Notes too high!");
				zone.NotesHeight = heightNotes.Val;
			}
		}
		
		if (isPageEndReached)
		{
			int height = heightLines + zone.NotesHeight;
			
			// Good height?
			if (height == heightForParse)
			{
				zone.LastVisibleLine = line;
				break;
			}
			
			if (height > heightForParse)
			{
				// In page mode a partly visible text line goes to the next page. An image, or the
				// only line on the page, is shown cut instead.
				if (aIsPageMode && (line.IsImage() == false) && (line != prevLine))
					zone.LastVisibleLine = prevLine;
				else
					zone.LastVisibleLine = line;
				break;
			}
			
			// Accurate checks at the end of page
			if (line.BetweenLinesInterval + height >= heightForParse)
			{
				zone.LastVisibleLine = line;
				break;	// Everything allright
			}
		}
		
		heightLines += line.BetweenLinesInterval;
		// New line
		prevLine = line;
		line = NextLineE(aAdapter, aSection, aPage, aSize, line);
		if (line == null)
		{
			zone.LastVisibleLine = prevLine;
			break;
		}
		
		if (aIsPageMode && isChapterPageBreak)
		{
			// PageBreak
			boolean isFirstInPar = line.Paragraph.IsFirstLine(line);
			// A paragraph with bit 1 in Properties, or the first type-2 paragraph after a
			// non-type-2 one, starts a new page.
			if (isFirstInPar && 
					(((line.Paragraph.Properties & 1) != 0) 
									|| 
					 (line.Paragraph.Type == 2 && 
						 	prevLine.Paragraph.Type != 2)))
			{
				zone.LastVisibleLine = prevLine;
				break;
			}
		}
		
		// Image cut?
		heightLines += line.Height;
		// With DontCutImages, an image that would cross the bottom is moved whole to the next
		// page.
		if (aIsPageMode && dontCutImages && line.IsImage() && heightLines > heightForParse)
		{
			zone.LastVisibleLine = prevLine;
			break;
		}
	}
	
	_SetVisibleZone(aPage, zone.FirstVisible.Line, zone.FirstVisible.VertOffset, 
			zone.FirstVisible.Offset, zone.LastVisibleLine, zone.Notes);
}

// ---------------------------------------
/**
* Renders page backward ending at specified offset and sets page's VisibleZone.
*/
private static void _RenderPageReverseE(ZXIBookFileParser aAdapter, ZXSection aSection, 
				ZXPage aPage, ZXSize aSize, int aOffset, int aVertOffset,
				boolean aIsFirstPage,
				boolean aIsPageMode, 
				boolean aShowPages)
				throws Exception
{
	if (aOffset < 0 || aOffset >= aSection.LSD.VLength)
		throw new Exception("_ParseParagraphsE: out of section size");
				
	boolean dontCutImages = ZXApp.Config().DontCutImages();
	boolean chapterPageBreak = ZXApp.Config().ChapterPageBreak();
	aPage.Clear();
	
	ZXParagraph par = _RenderParagraphToArrayE(aAdapter, aSection, aPage, aSize, aOffset);
	ZXLine line = par.FindLine(aOffset);
	if (line == null)
		throw new Exception("_ParseParagraphsE: line not found (" + aOffset + ")");

	// Image cut?
	if (aIsPageMode && dontCutImages && line.IsImage())
		aVertOffset = 0;
	
	// Check height of lines
	int heightLines = line.Height - (aVertOffset >= line.HeightMax() ? line.HeightMax() - 1 : aVertOffset);
	int heightForParse = aSize.Height;
	ZXLine prevLine;
	ZXVisibleZone zone = new ZXVisibleZone();
	zone.LastVisibleLine = line;
	prevLine = line;
	while (true)
	{
		// Check height of notes
		if (aShowPages && !_ProcessNotesE(aAdapter, aSize, line, zone, heightForParse - heightLines, 
				true, true, aIsFirstPage, true))
		{
			zone.SetFirstVisible(prevLine, 0);
			break;
		}
		
		int height = heightLines + zone.NotesHeight;
		
		if (height == heightForParse)
		{
			zone.SetFirstVisible(line, 0);
			break;
		}
		if (height > heightForParse)
		{
			// In page mode a partly visible line is dropped, unless it is the only one. An image
			// is dropped only with DontCutImages.
			if (aIsPageMode && ((line.IsImage() == false) || dontCutImages) && (line != prevLine))
				zone.SetFirstVisible(prevLine, 0);
			else
				zone.SetFirstVisible(line, height - heightForParse);
			break;
		}
		
		// Image cut?
		if (aIsPageMode && dontCutImages && line.IsImage() && heightLines > heightForParse)
		{
			zone.SetFirstVisible(prevLine, 0);
			break;
		}
		
		// New line
		ZXLine nextLine = PrevLineE(aAdapter, aSection, aPage, aSize, line);
	
		if (nextLine == null)
		{
			zone.SetFirstVisible(line, 0);
			break;	// Everything allright
		}

		// PageBreak
		if (aIsPageMode)
			if (chapterPageBreak)
			{
				boolean isFirstInPar = line.Paragraph.IsFirstLine(line);
				if (isFirstInPar && 
						(((line.Paragraph.Properties & 1) != 0) ||
						 (line.Paragraph.Type == 2 && nextLine.Paragraph.Type != 2)))
				{
					zone.SetFirstVisible(line, 0);
					break;
				}
			}
			
		// Good height?
		if (nextLine.BetweenLinesInterval + height >= heightForParse)
		{
			zone.SetFirstVisible(line, 0);
			break;
		}

		prevLine = line;
		line = nextLine;
		// The upper line's interval lies between it and the line already counted, so both are
		// added together.
		heightLines += line.Height + line.BetweenLinesInterval;
	}

	_SetVisibleZone(aPage, zone.FirstVisible.Line, zone.FirstVisible.VertOffset, 
			zone.FirstVisible.Offset, zone.LastVisibleLine, zone.Notes);
}

// ---------------------------------------
/**
* Copies visible zone data into page and sums notes height.
*/
private static void _SetVisibleZone(
				ZXPage aPage,
				ZXLine aFirstVisibleLine, int aVertOffset, int aOffset,
				ZXLine aLastVisibleLine,
				ArrayList<ZXNote> aNotes)
				throws Exception
{
	aPage.VisibleZone.FirstVisible.Offset = aOffset;
	aPage.VisibleZone.FirstVisible.Line = aFirstVisibleLine;
	aPage.VisibleZone.FirstVisible.VertOffset = aVertOffset;
	aPage.VisibleZone.LastVisibleLine = aLastVisibleLine;
	// The notes height is summed again from the notes themselves, after any shrinking. The notes
	// list is stored by reference.
	aPage.VisibleZone.NotesHeight = 0;
	for (ZXNote note: aNotes)
	{
		aPage.VisibleZone.NotesHeight += note.Height;
	}
	aPage.VisibleZone.Notes = aNotes;
}

// ---------------------------------------
/**
* Renders paragraph with offset specified and attaches it to page. 
* Previous page-paragraphs are deleted if new paragraph is not adjacent to them.
*/
private static ZXParagraph _RenderParagraphToArrayE(ZXIBookFileParser aAdapter, 
			ZXSection aSection, ZXPage aPage, ZXSize aSize, int aOffset)
			throws Exception
{
	ZXBool exists = new ZXBool(true);
	ZXParagraph par = _RenderParagraphE(aAdapter, aSection, aSize, aOffset, exists);
	boolean toEnd = true;
	// An empty page takes the paragraph as is. Otherwise it must touch the last paragraph (append)
	// or the first one (prepend), or the page list is cleared. This keeps page paragraphs
	// contiguous and ordered.
	int c = aPage.Paragraphs.size();
	if (c == 0)
		;	// Order of paragraph does not matter, we'll move...
	else if (par.FirstOffset == aPage.Paragraphs.get(c-1).LastOffset + 1)
		toEnd = true;
	else if (par.LastOffset == aPage.Paragraphs.get(0).FirstOffset - 1)
		toEnd = false;
	else 
		aPage.Clear();	// Different pages - stupid rnd-access. Clear existing paragraphs.
	// Only freshly rendered paragraphs are added to a group. Cached ones are already there.
	_AddParagraphToArray(aSection, aPage, aSize, par, toEnd, !exists.Val);
	return par;
}

// ---------------------------------------
/**
* Renders paragraph with offset specified and attaches it to the end or beginning of page. 
*/
private static void _RenderParagraphToArrayE(ZXIBookFileParser aAdapter, 
			ZXSection aSection, ZXPage aPage, ZXSize aSize, int aOffset, boolean aToEnd)
			throws Exception
{
	ZXBool exists = new ZXBool(true);
	ZXParagraph par = _RenderParagraphE(aAdapter, aSection, aSize, aOffset, exists);
	_AddParagraphToArray(aSection, aPage, aSize, par, aToEnd, !exists.Val);
}

// ---------------------------------------
/**
* Tryes to fade/find rendered paragraph if not found - renders it.
* New paragraph is not attached to paragraph-groups.
*/
private static ZXParagraph _RenderParagraphE(ZXIBookFileParser aAdapter, ZXSection aSection, 
				ZXSize aSize, int aOffset, ZXBool aOutExist)
				throws Exception
{
	ZXParagraph par = _Paragraph(aSection.IndexStr, aSize, aOffset);
	aOutExist.Val = par != null;
	if (par == null)
		par = ZXParagraphRenderer.RenderParagraphE(aAdapter, aSection, aOffset, aSize);
	// This timestamp is what the group eviction in _AddParagraphToGrp compares.
	par.LastAccess = System.currentTimeMillis();
	return par;
}

// ---------------------------------------
/**
* Tryes to fade/find rendered paragraph.
* @return	NULL if not found, or ZXParagraph if found */
private static ZXParagraph _Paragraph(String aSection, ZXSize aSize, int aOffset)
//------------------------------------------------------------------------------
{
	// Layout depends on width and height, so groups are keyed by section and size, e.g.
	// "3,480,800".
	String key = _ParagraphGroupKey(aSection, aSize);
	ArrayList<ZXParagraph> pars = iParagraphGroups.get(key);
	if (pars != null)
	{
		for (ZXParagraph t: pars)
		{
			if (t.FirstOffset <= aOffset && t.LastOffset >= aOffset)
				return t;
		}
	}
	return null;
}

// ---------------------------------------
/**
* Returns ID of paragraph group in dependance of specified section and page-size.
*/
private static String _ParagraphGroupKey(String aSection, ZXSize aSize)
//---------------------------------------------------------------------
{
	return new StringBuilder(String.valueOf(aSection)).append(",").append(aSize.Width).append(",").append(aSize.Height).toString();
}

// ---------------------------------------
/**
* Adds paragraph to array.
*/
private static void _AddParagraphToArray(ZXSection aSection, ZXPage aPage, 
				ZXSize aSize, ZXParagraph aPar, boolean aToEnd, boolean aAddToGrp)
//-------------------------------------------------------------------------------------------------
{
	if (aToEnd)
		aPage.Paragraphs.add(aPar);
	else	
		aPage.Paragraphs.add(0, aPar);
	
	if (aAddToGrp)
		_AddParagraphToGrp(aPar, aSection.IndexStr, aSize);
}

// ---------------------------------------
/**
* Called when document-specific paragraph is not needed for page and can be removed (to save memory). 
*/
public static void RemoveFromGrp(ZXSection aSection, ZXSize aSize, ZXParagraph aPar)
//----------------------------------------------------------------------------------
{
	String key = _ParagraphGroupKey(aSection.IndexStr, aSize);
	ArrayList<ZXParagraph> pars = iParagraphGroups.get(key);
	if (pars != null)
		pars.remove(aPar);
}

// ---------------------------------------
/**
* Adds paragraph to paragraph-array, removing least recently used paragraphs
* when total size gets too large.
*/
private static void _AddParagraphToGrp(ZXParagraph aPar, String aSection, ZXSize aSize)
//-------------------------------------------------------------------------------------
{
	String key = _ParagraphGroupKey(aSection, aSize);
	ArrayList<ZXParagraph> pars = iParagraphGroups.get(key);
	boolean canAdd = false;
	if (pars == null || pars.contains(aPar) == false)
	{
		if (pars == null)
		{
			pars = new ArrayList<ZXParagraph>();
			iParagraphGroups.put(key, pars);
		}
		pars.add(aPar);
		canAdd = true;
	}
	if (canAdd == false)
		return;
	int size = 0;
	for (ArrayList<ZXParagraph> parst: iParagraphGroups.values())
	{
		for (ZXParagraph par: parst)
			size += par.Size();
	}

	// Total Size() over every group is capped at 1200000. The least recently used paragraph goes
	// first, in any group, but never the one just added, so a single oversized paragraph stays.
	// The loop stops when nothing else is left to evict.
	while (size > 1200000)
	{
		pars = null;
		long oldest = -1;
		ZXParagraph parToDel = null;
		for (ArrayList<ZXParagraph> parst: iParagraphGroups.values())
		{
			for (ZXParagraph par: parst)
			{
				if (par == aPar)
					continue;
				if (oldest == -1 || par.LastAccess < oldest)
				{
					oldest = par.LastAccess;
					pars = parst;
					parToDel = par;
				}
			}
		}
		if (parToDel != null)
		{
			size -= parToDel.Size();
			pars.remove(parToDel);
		}
		else
			break;
	}
}

// ---------------------------------------
/**
* Returns next line in paragraphs. If line is the last line in it's paragraph 
* then function addstionally renders next paragraph.
*/
public static ZXLine NextLineE(ZXIBookFileParser aAdapter, ZXSection aSection, 
			ZXPage aPage, ZXSize aSize, ZXLine aLine)
			throws Exception
//---------------------------------------------------------------------
{
	ZXParagraph par = aLine.Paragraph;
	ZXLine ret = par.NextLine(aLine);
	if (ret == null)
	{
		// The last paragraph of a section ends at VLength - 1.
		if (par.LastOffset == aSection.LSD.VLength - 1)
		{
			// End of section
			ret = null;
		}
		else
		{
			// Need to render next paragraph
			int index = aPage.Paragraphs.indexOf(par);
			// The following paragraph is rendered after the page's last paragraph. The recursive
			// call then finds it at index + 1.
			if (index == -1 || index == aPage.Paragraphs.size() - 1)
			{
				// Add paragraph
				ZXParagraph par2 = aPage.Paragraphs.get(aPage.Paragraphs.size() - 1);
				_RenderParagraphToArrayE(aAdapter, aSection, aPage, 
								aSize, par2.LastOffset+1, true);
				ret = NextLineE(aAdapter, aSection, aPage, aSize, aLine);
			}
			else
			{
				ZXParagraph par2 = aPage.Paragraphs.get(index+1);
				ret = par2.Lines.get(0);
			}
		}
	}
	
	return ret;
}
		
// ---------------------------------------
/**
* Returns previous line in paragraphs. If line is the first line in it's paragraph 
* then function addstionally renders previous paragraph.
*/
public static ZXLine PrevLineE(ZXIBookFileParser aAdapter, ZXSection aSection, 
			ZXPage aPage, ZXSize aSize, ZXLine aLine)
			throws Exception
//---------------------------------------------------------------------
{
	ZXParagraph par = aLine.Paragraph;
	ZXLine ret = par.PrevLine(aLine);
	if (ret == null)
	{
		if (par.FirstOffset == 0)
		{
			// Begining of section
			ret = null;
		}
		else
		{
			// Need to render previous paragraph
			int index = aPage.Paragraphs.indexOf(par);
			// This mirrors NextLineE. The rendered paragraph is prepended, and the recursive call
			// finds it at index - 1.
			if (index == -1 || index == 0)
			{
				// Add paragraph
				ZXParagraph par2 = aPage.Paragraphs.get(0);
				_RenderParagraphToArrayE(aAdapter, aSection, aPage, 
								aSize, par2.FirstOffset-1, false);
				ret = PrevLineE(aAdapter, aSection, aPage, aSize, aLine);
			}
			else
			{
				ZXParagraph par2 = aPage.Paragraphs.get(index-1);
				ret = par2.Lines.get(par2.Lines.size()-1);
			}
		}
	}
	
	return ret;
}

// ---------------------------------------
/**
* Tests if paragraph is rendered to buffer (and returs true).
*/
public static boolean IsParagraphRendered(ZXSection aSection, int aOffset, ZXSize aSize)
{
	return _Paragraph(aSection.IndexStr, aSize, aOffset) != null;
}

// ---------------------------------------
/**
* Checks height of notes for line specified and resizes notes to fit page.
*/
private static boolean _ProcessNotesE(ZXIBookFileParser aAdapter, ZXSize aSize, 
					ZXLine aLine, ZXVisibleZone aZone, int aHeightForNotes,
					boolean aReverse, boolean aCheckHeight,
					boolean aIsFirstPage, boolean aReplaceExistings)
					throws Exception
//---------------------------------------------------------------------
{
	if (!aLine.IsImage())
	{
		ArrayList<ZXNote> notes = null;

		// Enumerate notes
		for (ZXToken token: aLine.Tokens)
		{
			if (token.LinkType == 2)
			{
				if (notes == null)
				{
					// Works on a copy of the zone's notes. If fitting fails, the zone keeps its
					// previous notes and heights.
					notes = new ArrayList<ZXNote>(aZone.Notes.size()+3);
					for (ZXNote note: aZone.Notes)
						notes.add(new ZXNote(note.Paragraph, note.Height, note.Target));
				}
				ZXNote exist = null;
				ZXNote t;
				for (Iterator<ZXNote> it=notes.iterator(); it.hasNext(); )
				{
					t = it.next();
					if (t.Target == token.Target)
					{
						exist = t;
						break;
					}
				}
				
				if (exist != null)
				{
					// In reverse mode a note met again moves to the front, keeping notes in
					// top-down page order. In forward mode the first occurrence wins.
					if (aReplaceExistings)
						notes.remove(exist);
					else
						continue;
				}
				
				ZXInt offset = new ZXInt(0);
				String src = _GetLinkNoteSrc(aLine, token, offset);
				
				// A link that spans lines gets its note only on the line where the link starts.
				// The first page is the exception, because that start may lie before the page.
				if (!aIsFirstPage && (offset.Val < aLine.FirstOffset || offset.Val > aLine.LastOffset))
					// Ignore notes whose link starts outside this line unless page is first page
					continue;

				// Longer link text is cut to 15 characters plus "...". Twenty characters become at
				// most 18.
				if (src.length() > 18)
					src = src.substring(0, 15).trim() + "...";
				ZXNoteText nt = _NoteTexts(token.Target);
				if (nt == null)
				{
					nt = new ZXNoteText();
					// Note text is read once per target, at most 1300 characters, and cached
					// independently of page size.
					nt.Text = _ReadSectionTextForNoteE(aAdapter, token.Target, 1300).ToString().trim();
					_NoteTexts(new Integer(token.Target), nt);
				}
				
				nt.LastAccess = System.currentTimeMillis();
				
				// Remove "[" and "]" at the beginning/end of string
				String srcWOSkobki = src.toLowerCase();
				if (srcWOSkobki.startsWith("["))
					srcWOSkobki = srcWOSkobki.substring(1);
				if (srcWOSkobki.endsWith("]"))
					srcWOSkobki = srcWOSkobki.substring(0, srcWOSkobki.length()-1);
				
				String txtLower = nt.Text.toLowerCase();
				// The "(src) " prefix is dropped when the note text already begins with the link
				// text, with or without its square brackets.
				if (txtLower.startsWith(src.toLowerCase()) ||
					txtLower.startsWith(srcWOSkobki))
					src = "";
				if (src.length() != 0)
					src = "(" + src + ") ";
				
				ZXCharArray noteText = new ZXCharArray((src + nt.Text).toCharArray(), 
						src.length() + nt.Text.length());
				
				// Render note text into paragraph
				ZXParagraph parNote = new ZXParagraph(
						(byte) 1, 0, noteText.Length, aSize.Width);
				parNote.Style = 12;
				parNote.Text = noteText;
				ArrayList<ZXToken> tokens = new ArrayList<ZXToken>(10);
				ZXParagraphRenderer.TextToTokensE(aAdapter, parNote, token.Target, 0, 0, 0, 
						noteText.Length, noteText, aSize, tokens);
				ZXParagraphRenderer.FormatParagraphE(parNote, tokens, true, aSize.Width, -1);
				ZXNote note = new ZXNote(parNote, token.Target);
				if (aReverse)
					notes.add(0, note);
				else
					notes.add(note);
			}
		}
		
		if (notes != null && notes.size() != 0)
		{
			if (!aCheckHeight)
			{
				aZone.NotesHeight = 0;
				aZone.Notes = notes;
				for (ZXNote n: notes)
					aZone.NotesHeight += n.Height;
			}
			else
			{
				// Check and resize paragraphs to fit visible zone
				ZXInt notesHeight = new ZXInt(0);
				if (_AdjustNotesHeight(notes, aHeightForNotes, notesHeight))
				{
					aZone.Notes = notes;
					aZone.NotesHeight = notesHeight.Val;
				}
				else
					return false;
			}
		}
	}
	
	return true;
}

// ---------------------------------------
/**
* Shrinks the highest notes until all notes fit into specified height.
* Returns false if notes can't fit.
*/
private static boolean _AdjustNotesHeight(ArrayList<ZXNote> aNotes, 
				int aHeightForNotes, ZXInt aOutNotesHeight)
{
	aOutNotesHeight.Val = 0;
	if (aNotes == null || aNotes.size() == 0)
		return true;
	
	ZXLine firstLine = aNotes.get(0).Paragraph.Lines.get(0);
	int lineHeight = firstLine.Height;
	int lineHeightInterval = lineHeight + firstLine.BetweenLinesInterval;
	// The minimum is three lines plus two style-12 intervals. Each pass either returns or lowers a
	// note that is still above this minimum.
	int minNoteHeight = lineHeight * 3 + 
			ZXParagraph.BetweenLinesInterval[12] * 2;	// Must not be less...

	while (true)
	{
		ZXNote ntMaxHeight = null;
		int notesHeight = 0;
		for (ZXNote nt: aNotes)
		{
			notesHeight += nt.Height;
			if (ntMaxHeight == null || ntMaxHeight.Height < nt.Height)
				ntMaxHeight = nt;
		}
		
		if (notesHeight <= aHeightForNotes)
		{
			aOutNotesHeight.Val = notesHeight;
			return true;
		}
		
		// The tallest note is already at the minimum and the sum still overflows, so no further
		// shrinking can help.
		if (ntMaxHeight.Height <= minNoteHeight)
			return false;	// fit not posible! probably impossible
		
		// Reduce notes
		ntMaxHeight.Height -= Math.min(lineHeightInterval, ntMaxHeight.Height - minNoteHeight);
	}
}

// ---------------------------------------
/**
* Reads section text for note.
*/
private static ZXCharArray _ReadSectionTextForNoteE(ZXIBookFileParser aAdapter,
				int aFragment, int aMaxLength)
				throws Exception
//-----------------------------------------------------------
{
	ZXCharArray ret = new ZXCharArray(aMaxLength);
	
	ZXIBookFileParser.ZXLSDFragment fragm = aAdapter.GetFragmentE(aFragment);
	ZXIBookFileParser.ZXLSDParagraph par = aAdapter.GetParagraphE(fragm.Paragraph);
	int section = par.Section;
	ZXIBookFileParser.ZXLSDSection sec = aAdapter.GetSectionE(section);

	// Reads from the note's paragraph to the end of its section. Paragraphs of other sections and
	// those with bit 2 in Properties are skipped.
	for (int ipar=fragm.Paragraph; ipar<=sec.LastParagraph; ipar++)
	{
		par = aAdapter.GetParagraphE(ipar);

		if (par.Section != section)
			continue;

		if ((par.Properties & 2) != 0)
			continue;
		
		ZXIBookFileParser.ZXLSDFragment fr;
		for (int ifr=par.FirstFragment; ifr<=par.LastFragment; ifr++)
		{
			fr = aAdapter.GetFragmentE(ifr);
			if (fr.Paragraph == ipar)
			{
				ZXCharArray txt;
				if (fr.IsProperty(1))
				{
					txt = new ZXCharArray();
					// Image fragments contribute the text "{img}".
					txt.Val("{img}".toCharArray());
				}
				else
					txt = aAdapter.GetTextE(fr, (byte) 0);
	
				if (ifr == par.FirstFragment)
				{
					// First paragraph's fragment - add 2-dots.
					
					if (txt.Length != 0)
					{
						// Between paragraphs, trailing dots and spaces are trimmed and ". " is
						// inserted, but only when more than two characters of room remain. "Text..
						// " followed by "Next" becomes "Text. Next".
						for (int i=ret.Length - 1; i >= 0; i--)
						{
							if (ret.Val[i] == '.' || ret.Val[i] == ' ')
								ret.Length--;
							else
								break;
						}
						if (ret.Length > 0 && (aMaxLength - ret.Length) > 2)
						{
							ret.Val[ret.Length++] = '.';
							ret.Val[ret.Length++] = ' ';
						}
					}
				}
				
				// Text beyond aMaxLength is cut off, and reading stops as soon as the buffer is
				// full.
				if ((ret.Length + txt.Length) > aMaxLength)
					txt.Length = aMaxLength - ret.Length;
				System.arraycopy(txt.Val, 0, ret.Val, ret.Length, txt.Length);
				ret.Length += txt.Length;
				if (ret.Length== aMaxLength)
					return ret;
			}
		}
	}
	
	return ret;
}

// ---------------------------------------
/**
* Collects text of the link containing specified token and returns offset of its first token.
*/
private static String _GetLinkNoteSrc(ZXLine aLine, ZXToken aTokenFirst, ZXInt aOutOffset)
//---------------------------------------------------------------------------------------
{
	// Get first token
	ZXToken t;
	ZXToken tokenFirst = null;
	ZXLine lineFirst = null;
	boolean finished = false;
	// Walks back, across earlier lines of the same paragraph, to the first token of this link
	// (same LinkType and Target). Type-5 tokens are passed over.
	while (aLine != null)
	{
		t = null;
		int cnt = aLine.Tokens.size();
		for (int i=cnt-1; i>=0; i--)
		{
			t = aLine.Tokens.get(i);
			if (t == aTokenFirst)
			{
				tokenFirst = t;
				lineFirst = aLine;
			}
			
			if (tokenFirst != null && t.Type != 5)
			{
				if ((t.LinkType != aTokenFirst.LinkType) || (t.Target != aTokenFirst.Target))
				{
					finished = true;
					break;
				}
				
				tokenFirst = t;
				lineFirst = aLine;
			}
		}
		if (finished)
			break;
		aLine = aLine.Paragraph.PrevLine(aLine);
	}

	// The caller compares this offset with the line's range to learn where the link starts.
	aOutOffset.Val = tokenFirst.FirstOffset;
	
	StringBuffer ret = new StringBuffer();
	
	// Collect link text starting from first token
	boolean firstFound = false;
	finished = false;
	while (lineFirst != null)
	{
		boolean endedWithHyphen = false;
		for (ZXToken token: lineFirst.Tokens)
		{
			if (token == tokenFirst)
				firstFound = true;
			
			if (!firstFound)
				continue;
			
			if (token.Type == 5)
			{
				endedWithHyphen = true;
				continue;
			}
			
			if ((token.LinkType != tokenFirst.LinkType) || (token.Target != tokenFirst.Target))
			{
				finished = true;
				break;
			}
			
			ret.append(lineFirst.Paragraph.Text.Val, token.FirstSymbol, 
					token.LastSymbol - token.FirstSymbol + 1);
		}
		
		if (finished)
			break;
		
		lineFirst = lineFirst.Paragraph.NextLine(lineFirst);

		// Lines are joined with a space unless the line contained a type-5 token.
		if (!endedWithHyphen)
			ret.append(" ");
	}
	
	return ret.toString().trim();
}

// ---------------------------------------
/**
* Stores note text, removing the least recently used one when cache is full.
*/
private static void _NoteTexts(int target, ZXNoteText nt)
{
	// Eviction runs before the put, so the cache never holds more than 36 entries.
	if (iNoteTexts.size() > 35)
	{
		long oldest = 0;
		Integer oldestKey = null;
		for (Integer key: iNoteTexts.keySet())
		{
			ZXNoteText oldNote = iNoteTexts.get(key);
			if (oldNote.LastAccess < oldest || oldest == 0)
			{
				oldest = oldNote.LastAccess;
				oldestKey = key;
			}
		}
		
		iNoteTexts.remove(oldestKey);
	}

	iNoteTexts.put(target, nt);
}

// ---------------------------------------
/**
* Returns cached note text for target, or NULL.
*/
private static ZXNoteText _NoteTexts(int target)
{
	return iNoteTexts.get(target);
}

// ---------------------------------------
/**
* Noties if config value changed.
*/
public static void ConfigChanged()
//--------------------------------
{
	// Rendered layout depends on configuration, so it is dropped. Cached note texts are raw text
	// and are kept.
	ClearParagraphs();
}

}
