/*
 * Lays out one screen of a book section, either downward from a starting character offset or
 * upward from a line that must end the page, and records the first and last visible lines and the
 * footnotes shown under them in the page's VisibleZone. Paragraphs come from a static cache
 * grouped by section and page size, or are rendered on demand; NextLineE and PrevLineE grow the
 * page's contiguous Paragraphs list at either end as the walk crosses a paragraph border. Each
 * visited line's note links are turned into small formatted note paragraphs, and their text is
 * read from the parser and kept in a second static cache. Both caches evict by LastAccess:
 * paragraphs once their summed Size exceeds 1200000, note texts once more than 35 are held.
 */
package ru.caldenor.zxreader.ZXBookReader;

import java.util.ArrayList;
import java.util.Hashtable;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXCharArray;
import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * Holds only static members, so the two caches are shared by every page and section rendered in
 * the process.
 */
abstract class ZXPageRenderer
	{
	//Paragraph groups
	private static Hashtable<String,ArrayList<ZXParagraph>> iParagraphGroups = new Hashtable<String,ArrayList<ZXParagraph>>();
	
	//Text for notes
	private static Hashtable<Integer,ZXNoteText> iNoteTexts = new Hashtable<Integer,ZXNoteText>(7);
	
	
	/**
	 * Empties both caches, so later pages re-render their paragraphs and re-read their note texts.
	 */
	public static void Clear()
		{
		ClearParagraphs();
		
		iNoteTexts.clear();
		}
	public static void ClearParagraphs()
		{
		iParagraphGroups.clear();
		ZXParagraphRenderer.ClearParagraphThreaded();
		}
	
	/**
	 * Passes a null forced end, so forward layout stops only on height, chapter breaks or the
	 * section end.
	 */
	public static void RenderPage(ZXIBookFileParser aAdapter,ZXSection aSection,ZXPage aPage,
			ZXSize aSize,boolean aByFirstOffset,int aOffset,int aVertOffset,
			boolean aIsFirstPage,boolean aIsPageMode) throws Exception
		{
		RenderPage(aAdapter,aSection,aPage,aSize,aByFirstOffset,aOffset,aVertOffset,aIsFirstPage,null,aIsPageMode);
		}
	/**
	 * aByFirstOffset true treats aOffset as the top of the page and fills downward; false treats
	 * it as a line on the page's last line and fills upward, and then aMustEndPage is not used.
	 * The ShowNotes setting arrives in the renderers' aShowPages parameter.
	 */
	public static void RenderPage(ZXIBookFileParser aAdapter,ZXSection aSection,ZXPage aPage,
			ZXSize aSize,boolean aByFirstOffset,
			int aOffset,int aVertOffset,boolean aIsFirstPage,ZXEndPageData aMustEndPage,boolean aIsPageMode) throws Exception
		{
		boolean showNotes = ZXApp.Config().ShowNotes();
		
		if (aByFirstOffset)
			_RenderPageE(aAdapter,aSection,aPage,aSize,aOffset,aVertOffset,aIsFirstPage,aMustEndPage,aIsPageMode,showNotes);
		else _RenderPageReverseE(aAdapter,aSection,aPage,aSize,aOffset,aVertOffset,aIsFirstPage,aIsPageMode,showNotes);
		}
	
	/**
	 * heightLines is the running height of the lines taken so far, counting only the unscrolled
	 * part of the first line plus the gap after each earlier line. Each pass handles the current
	 * line's notes, tests lines plus notes against the page height, then adds the gap and the next
	 * line.
	 */
	private static void _RenderPageE(ZXIBookFileParser aAdapter,ZXSection aSection,ZXPage aPage,
			ZXSize aSize,int aOffset,int aVertOffset,boolean aIsFirstPage,ZXEndPageData aMustEndPage,
			boolean aIsPageMode,boolean aShowPages) throws Exception
		{
		// The offset must lie in [0, VLength) of the section, otherwise no line could contain it.
		if (aOffset < 0 || aOffset >= aSection.LSD.VLength)
			throw new Exception("_ParseParagraphsE: out of section size ("+aOffset+"/"+aSection.LSD.VLength+")");
		
		boolean isChapterPageBreak = ZXApp.Config().ChapterPageBreak();
		boolean dontCutImages = ZXApp.Config().DontCutImages();
		
		aPage.Clear();
		//Render paragraph
		ZXParagraph par = _RenderParagraphToArrayE(aAdapter,aSection,aPage,aSize,aOffset);
		ZXLine line = par.FindLine(aOffset);
		if (line == null)
			throw new Exception("_ParseParagraphsE: line not found ("+aOffset+")");

		// In page mode, when images must not be cut, an image that opens the page is always shown
		// from its top.
		if (aIsPageMode && dontCutImages && line.IsImage())
			aVertOffset = 0;
		
		//Adjust vertical offset
		int maxHeight = line.HeightMax();
		// Keeps at least one row of the first line visible, e.g. HeightMax 20 with a requested
		// offset of 25 becomes 19.
		if (aVertOffset >= maxHeight)
			aVertOffset = maxHeight - 1;
		
		//Iterate
		int heightForParse = aSize.Height;
		int heightLines = line.Height - aVertOffset;
		ZXVisibleZone zone = new ZXVisibleZone();
		zone.FirstVisible.Line = line;
		zone.FirstVisible.Offset = aOffset;
		zone.FirstVisible.VertOffset = aVertOffset;
		ZXLine prevLine = line;
		for(;;)
			{
			//Handle notes
			//Stage 1
			boolean isPageEndReached = (aMustEndPage == null || prevLine.LastOffset >= aMustEndPage.Offset) ? true : false;
			// Notes are height-checked only once the page end is reached; until then they are
			// collected at full size, because _ProcessNotesE returns true whenever aCheckHeight is
			// false. A line whose notes no longer fit moves to the next page.
			if (aShowPages && !_ProcessNotesE(aAdapter,aSize,line,zone,heightForParse-heightLines,false,isPageEndReached,aIsFirstPage,false))
				{
				zone.LastVisibleLine = prevLine;
				break;
				}
			//Stage 2
			//If page end reached then adjust this page notes height by end offset
			if (!isPageEndReached)
				{
				// When this line reaches the forced end, the collected notes are shrunk to fit
				// beside the lines up to the forced end's vertical offset; if even minimal notes
				// cannot fit, layout fails with an exception.
				isPageEndReached = line.LastOffset >= aMustEndPage.Offset;
				if (isPageEndReached)
					{
					ZXInt heightNotes = new ZXInt(0);
					if (!_AdjustNotesHeight(zone.Notes,heightForParse - (heightLines - aMustEndPage.VertOffset),heightNotes))
						throw new Exception("Impossible! Notes too high!");
					zone.NotesHeight = heightNotes.Val;
					}
				}
			
			if (isPageEndReached)
				{
				// Lines plus notes equal to the page exactly end the page here; more than the page
				// is an overflow; less goes on to the gap test below.
				int height = heightLines + zone.NotesHeight;
				if (height == heightForParse)
					{
					zone.LastVisibleLine = line;
					break;
					}
				else if (height > heightForParse)
					{
					// In page mode an overflowing text line moves to the next page, except on the
					// first pass where line and prevLine are the same, so the page never ends up
					// empty; image lines, and every line in scroll mode, stay shown partly.
					if (aIsPageMode && !line.IsImage())
						{
						zone.LastVisibleLine = prevLine;
						//Do not break at first line of page (that means do not break)
						if (line == prevLine)
							zone.LastVisibleLine = line;
						}
					else zone.LastVisibleLine = line;
					break;
					}
				else 
					{
					int interval = line.BetweenLinesInterval; 
					// If the gap before the next line alone reaches the bottom, no further line
					// can fit, e.g. 590 used of 600 with a gap of 12 gives 602.
					if (interval + height >= heightForParse)
						{
						zone.LastVisibleLine = line;
						break;
						}
					}
				}
			
			// The gap is counted before moving on; the next line's own height is added only after
			// the chapter-break test.
			heightLines += line.BetweenLinesInterval;
			
			prevLine = line;
			// May render the paragraph that follows the page's last one and append it to
			// aPage.Paragraphs.
			line = NextLineE(aAdapter,aSection,aPage,aSize,line);
			if (line == null)
				{
				zone.LastVisibleLine = prevLine;
				break;
				}
			else
				{
				//Check chapter-page break and processing
				boolean chapterPageBreak = ( aIsPageMode &&
						isChapterPageBreak &&
						line.Paragraph.IsFirstLine(line) &&
						( ((line.Paragraph.Properties & 1) != 0) ||
								(line.Paragraph.Type == 2 && prevLine.Paragraph.Type != 2) ) ) ? true : false;
				// Set in page mode when chapter breaks are on and the new line opens a paragraph
				// that has Properties bit 1, or a Type 2 paragraph that follows a non-Type 2 one;
				// the page then ends on the line before.
				if (chapterPageBreak)
					{
					zone.LastVisibleLine = prevLine;
					break;
					}
				
				heightLines += line.Height;
				
				// An image that would run past the bottom is left whole for the next page.
				if (aIsPageMode && dontCutImages && line.IsImage())
					{
					if (heightLines > heightForParse) 
						{
						zone.LastVisibleLine = prevLine;
						break;
						}
					}
				}
			}
		// Commits the result; NotesHeight is recomputed there from the note heights.
		_SetVisibleZone(aPage, zone.FirstVisible.Line, zone.FirstVisible.VertOffset, zone.FirstVisible.Offset, zone.LastVisibleLine, zone.Notes);
		}

	/**
	 * aOffset fixes the bottom line; the loop walks upward with PrevLineE until the page is full.
	 * Notes are always height-checked, put in front of earlier ones and replace an earlier copy of
	 * the same target, so a note keeps the place of its topmost link.
	 */
	private static void _RenderPageReverseE(ZXIBookFileParser aAdapter,ZXSection aSection,ZXPage aPage,
			ZXSize aSize,int aOffset,int aVertOffset,boolean aIsFirstPage,boolean aIsPageMode,boolean aShowPages) throws Exception
		{
		if (aOffset < 0 || aOffset >= aSection.LSD.VLength)
			throw new Exception("_ParseParagraphsE: out of section size");
		
		boolean dontCutImages = ZXApp.Config().DontCutImages();
		boolean chapterPageBreak = ZXApp.Config().ChapterPageBreak();
		
		aPage.Clear();
		//Render paragraph
		ZXParagraph par = _RenderParagraphToArrayE(aAdapter,aSection,aPage,aSize,aOffset);
		ZXLine line = par.FindLine(aOffset);
		if (line == null)
			throw new Exception("_ParseParagraphsE: line not found ("+aOffset+")");
		
		if (aIsPageMode && dontCutImages &&  line.IsImage())
			aVertOffset = 0;
		
		//Adjust vertical offset
		int maxHeight = line.HeightMax(); 
		if (aVertOffset >= maxHeight)
			aVertOffset = maxHeight - 1;

		//Iterate
		int heightForParse = aSize.Height;
		int heightLines = line.Height - aVertOffset;
		ZXVisibleZone zone = new ZXVisibleZone(); 
		// The starting line is always the last visible line; the loop only searches for the first.
		zone.LastVisibleLine = line;
		ZXLine prevLine = line;
		for(;;)
			{
			//Handle notes
			if (aShowPages && !_ProcessNotesE(aAdapter,aSize,line,zone,heightForParse-heightLines,true,true,aIsFirstPage,true))
				{
				zone.SetFirstVisible(prevLine,0);
				break;
				}

			int height = heightLines + zone.NotesHeight;
			// An exact fit makes this line the first. On overflow, page mode drops the line to the
			// earlier page when it is text, or any line when images are not cut, unless it is the
			// starting line; otherwise the line is shown with its top cut by the excess, e.g. 612
			// of 600 cuts 12.
			if (height == heightForParse)
				{
				zone.SetFirstVisible(line,0);
				break;
				}
			else if (height > heightForParse)
				{
				//Do not break at first line of page (that means do not break)
				if (aIsPageMode && (!line.IsImage() || dontCutImages) && line != prevLine)
					zone.SetFirstVisible(prevLine,0);
				else zone.SetFirstVisible(line,height - heightForParse);
				break;
				}
			
			//Do not cut images
			if (aIsPageMode && dontCutImages && line.IsImage())
				{
				// Only the line heights, without notes, are compared here.
				if (heightLines > heightForParse) 
					{
					zone.SetFirstVisible(prevLine,0);
					break;
					}
				}

			// Despite its name, nextLine is the line above the current one; PrevLineE may render
			// and prepend the preceding paragraph.
			ZXLine nextLine = PrevLineE(aAdapter,aSection,aPage,aSize,line);
			// Null means the section's start was reached, so the current line becomes the top of
			// the page.
			if (nextLine == null)
				{
				zone.SetFirstVisible(line,0);
				break;
				}
			else
				{
				//Check chapter-page break
				if (aIsPageMode && chapterPageBreak)
					{
					// A line opening a paragraph with Properties bit 1, or a Type 2 paragraph
					// below a non-Type 2 one, must begin a page, so it becomes the first line and
					// the lines above stay on the earlier page.
					boolean isFirstInPar = line.Paragraph.IsFirstLine(line);
					if ( isFirstInPar && 
							(((line.Paragraph.Properties & 1) != 0) ||
									(line.Paragraph.Type == 2 && nextLine.Paragraph.Type != 2) ) )
						{
						zone.SetFirstVisible(line,0);
						break;
						}
					}
				
				// The gap belongs to the line above and separates it from the current line; if
				// that gap alone fills the page, the line above cannot be shown.
				int interval = nextLine.BetweenLinesInterval;
				if (interval + height >= heightForParse)
					{
					zone.SetFirstVisible(line,0);
					break;
					}
				
				prevLine = line;
				line = nextLine;
				// Adds the line above together with the gap that follows it.
				heightLines += line.Height + line.BetweenLinesInterval;
				}
			}
		_SetVisibleZone(aPage, zone.FirstVisible.Line, zone.FirstVisible.VertOffset, zone.FirstVisible.Offset, zone.LastVisibleLine, zone.Notes);
		}
	
	/**
	 * Shrunk notes keep their reduced Height, so the sum here matches what _AdjustNotesHeight
	 * reported.
	 */
	private static void _SetVisibleZone(ZXPage aPage,ZXLine aFirstVisibleLine,int aVertOffset,int aOffset,ZXLine aLastVisibleLine,ArrayList<ZXNote> aNotes) throws Exception
		{
		aPage.VisibleZone.FirstVisible.Offset = aOffset;
		aPage.VisibleZone.FirstVisible.Line = aFirstVisibleLine;
		aPage.VisibleZone.FirstVisible.VertOffset = aVertOffset;
		
		aPage.VisibleZone.LastVisibleLine = aLastVisibleLine;
		
		aPage.VisibleZone.NotesHeight = 0;
		for(ZXNote note:aNotes)
			aPage.VisibleZone.NotesHeight += note.Height;
		aPage.VisibleZone.Notes = aNotes;
		}
	
	/**
	 * Keeps aPage.Paragraphs one run of adjacent paragraphs: a paragraph starting right after the
	 * last one is appended (last ending at 499, new one starting at 500), one ending right before
	 * the first is prepended, and anything else makes the page clear itself before the paragraph
	 * is added.
	 */
	private static ZXParagraph _RenderParagraphToArrayE(ZXIBookFileParser aAdapter,ZXSection aSection,ZXPage aPage,ZXSize aSize,int aOffset) throws Exception
		{
		ZXBool exists = new ZXBool(true);
		ZXParagraph par = _RenderParagraphE(aAdapter,aSection,aSize,aOffset,exists);
		//Decide position to add paragraph (forward or backward)
		boolean toEnd = true; 
		int c = aPage.Paragraphs.size();
		if (c != 0)
			{
			if (par.FirstOffset == aPage.Paragraphs.get(c-1).LastOffset + 1)
				toEnd = true;
			else if (par.LastOffset == aPage.Paragraphs.get(0).FirstOffset - 1)
				toEnd = false;
			else aPage.Clear();
			}
		//Add to array (and group if needed)
		_AddParagraphToArray(aSection,aPage,aSize,par,toEnd,exists.Val ? false : true);
		return par;
		}
	
	/**
	 * Used by NextLineE and PrevLineE, which already know that the offset sits next to one end of
	 * the list and which end to grow.
	 */
	private static void _RenderParagraphToArrayE(ZXIBookFileParser aAdapter,ZXSection aSection,ZXPage aPage,
			ZXSize aSize,int aOffset,boolean aToEnd) throws Exception
		{
		ZXBool exists = new ZXBool(true);
		ZXParagraph par = _RenderParagraphE(aAdapter,aSection,aSize,aOffset,exists);
		//Add to array (and group if needed)
		_AddParagraphToArray(aSection,aPage,aSize,par,aToEnd,exists.Val ? false : true);
		}
	
	/**
	 * aOutExist reports whether the cache had the paragraph; LastAccess is stamped on every use so
	 * eviction treats it as recent.
	 */
	private static ZXParagraph _RenderParagraphE(ZXIBookFileParser aAdapter,ZXSection aSection,
			ZXSize aSize,int aOffset,ZXBool aOutExist) throws Exception
		{
		//Try to get paragraph from global groups
		ZXParagraph par = _Paragraph(aSection.IndexStr,aSize,aOffset);
		aOutExist.Val = (par != null);
		if (par == null)
			{
			//Render paragraph
			par = ZXParagraphRenderer.RenderParagraphE(aAdapter,aSection,aOffset,aSize);
			}
		par.LastAccess = System.currentTimeMillis();
		return par;
		}

	/**
	 * Linear scan for the cached paragraph whose inclusive offset range contains aOffset; null
	 * when the group is missing or none matches.
	 */
	private static ZXParagraph _Paragraph(String aSection,ZXSize aSize,int aOffset)
		{
		String key = _ParagraphGroupKey(aSection, aSize);
		ArrayList<ZXParagraph> pars = iParagraphGroups.get(key);
		if (pars != null)
			{
			for(ZXParagraph par:pars)
				if (par.FirstOffset <= aOffset && par.LastOffset >= aOffset)
					return par;
			}
		return null;
		}
	
	/**
	 * Layouts depend on page size, so each section and size pair gets its own group, e.g.
	 * "3,480,800".
	 */
	private static String _ParagraphGroupKey(String aSection,ZXSize aSize)
		{return aSection+","+aSize.Width+","+aSize.Height;}
	
	private static void _AddParagraphToArray(ZXSection aSection,ZXPage aPage,ZXSize aSize,ZXParagraph aPar,boolean aToEnd,boolean aAddToGrp)
		{
		if (aToEnd)
			aPage.Paragraphs.add(aPar);
		else aPage.Paragraphs.add(0,aPar);
		
		if (aAddToGrp)
			_AddParagraphToGrp(aPar,aSection.IndexStr,aSize);
		}

	/**
	 * Does nothing when the group does not exist or does not hold the paragraph.
	 */
	public static void RemoveFromGrp(ZXSection aSection,ZXSize aSize,ZXParagraph aPar)
		{
		String key = _ParagraphGroupKey(aSection.IndexStr,aSize);
		ArrayList<ZXParagraph> pars = iParagraphGroups.get(key);
		if (pars != null)
			pars.remove(aPar);
		}
	
	/**
	 * A paragraph already in its group is not added twice. After adding, the Size of every cached
	 * paragraph in all groups is summed, and while the sum exceeds 1200000 the paragraph with the
	 * smallest LastAccess is removed; the one just added is never chosen.
	 */
	private static void _AddParagraphToGrp(ZXParagraph aPar,String aSection,ZXSize aSize)
		{
		//Add to global groups
		String key = _ParagraphGroupKey(aSection,aSize);
		
		ArrayList<ZXParagraph> pars = iParagraphGroups.get(key);
		if (pars == null || !pars.contains(aPar))
			{
			//Add paragraph
			if (pars == null)
				{
				pars = new ArrayList<ZXParagraph>();
				iParagraphGroups.put(key,pars);
				}
			pars.add(aPar);

			//Check size and delete oldest while needed
			int size = 0;
			for(ArrayList<ZXParagraph> parst:iParagraphGroups.values())
				for(ZXParagraph par:parst)
					size += par.Size();
			
			while (size > 1200000)
				{
				ArrayList<ZXParagraph> parst = null;
				// -1 marks that no candidate has been seen yet.
				long oldest = -1;
				ZXParagraph parToDel = null;
				for(ArrayList<ZXParagraph> tmp:iParagraphGroups.values())
					{
					for(ZXParagraph tpar:tmp)
						{
						if (tpar != aPar && (oldest == -1 || tpar.LastAccess < oldest))
							{
							oldest = tpar.LastAccess;
							parToDel = tpar;
							parst = tmp;
							}
						}
					}
				// Only the new paragraph is left, so the cache stays over the limit.
				if (parToDel == null)
					return;
				//Delete
				size -= parToDel.Size();
				parst.remove(parToDel);
				}
			}
		}

	/**
	 * Returns the next line in the paragraph, or the first line of the next paragraph in the page
	 * list; at the end of the list it renders the paragraph after the list's last one, appends it
	 * and retries. Null only past the section's last character.
	 */
	public static ZXLine NextLineE(ZXIBookFileParser aAdapter,ZXSection aSection,ZXPage aPage,ZXSize aSize,ZXLine aLine) throws Exception
		{
		ZXParagraph par = aLine.Paragraph;
		ZXLine ret = par.NextLine(aLine);
		if (ret == null)
			{
			if (par.LastOffset == aSection.LSD.VLength-1)
				ret = null;
			else
				{
				//First search in paragraph array
				int index = aPage.Paragraphs.indexOf(par);
				if (index != -1 && index != aPage.Paragraphs.size() - 1)
					{
					//Return first line of next paragraph
					ret = aPage.Paragraphs.get(index+1).Lines.get(0);
					}
				else
					{
					ZXParagraph par1 = aPage.Paragraphs.get(aPage.Paragraphs.size()-1);
					_RenderParagraphToArrayE(aAdapter,aSection,aPage,aSize,par1.LastOffset+1,true);
					ret = NextLineE(aAdapter,aSection,aPage,aSize,aLine);
					}
				}
			}
		return ret;
		}
	/**
	 * Mirror of NextLineE: moves up through the paragraph, then to the last line of the preceding
	 * listed paragraph, rendering and prepending one when needed; null only before offset 0.
	 */
	public static ZXLine PrevLineE(ZXIBookFileParser aAdapter,ZXSection aSection,ZXPage aPage,ZXSize aSize,ZXLine aLine) throws Exception
		{
		ZXParagraph par = aLine.Paragraph;
		ZXLine ret = par.PrevLine(aLine);
		if (ret == null)
			{
			if (par.FirstOffset == 0)
				ret = null;
			else
				{
				int index = aPage.Paragraphs.indexOf(par);
				if (index != -1 && index != 0)
					{
					ZXParagraph par1 = aPage.Paragraphs.get(index-1);
					ret = par1.Lines.get(par1.Lines.size()-1);
					}
				else
					{
					ZXParagraph par1 = aPage.Paragraphs.get(0);
					_RenderParagraphToArrayE(aAdapter,aSection,aPage,aSize,par1.FirstOffset-1,false);
					ret = PrevLineE(aAdapter,aSection,aPage,aSize,aLine);
					}
				}
			}
		return ret;
		}
	/**
	 * Checks the shared cache only, not the paragraphs on any page.
	 */
	public static boolean IsParagraphRendered(ZXSection aSection,int aOffset,ZXSize aSize)
		{return _Paragraph(aSection.IndexStr,aSize,aOffset) != null;}

	/**
	 * Builds a candidate list from copies of the zone's notes plus one note per new link of
	 * LinkType 2 on the line, so the zone is left untouched when the result is rejected. Returns
	 * false only when aCheckHeight is set and the notes cannot be shrunk into aHeightForNotes.
	 */
	private static boolean _ProcessNotesE(ZXIBookFileParser aAdapter,ZXSize aSize,ZXLine aLine,ZXVisibleZone aZone,
			int aHeightForNotes,boolean aReverse,boolean aCheckHeight,boolean aIsFirstPage,boolean aReplaceExistings) throws Exception
		{
		// Image lines carry no link tokens to process.
		if (aLine.IsImage())
			return true;
		else
			{
			ArrayList<ZXNote> notes = null;
			for(ZXToken token:aLine.Tokens)
				if (token.LinkType == 2)
					{
					if (notes == null)
						{
						//Create temp array
						notes = new ArrayList<ZXNote>(aZone.Notes.size()+3);
						for(ZXNote note:aZone.Notes)
							notes.add( new ZXNote(note.Paragraph, note.Height, note.Target) );
						}
					//Check if note already exists
					ZXNote exist = null;
					for(ZXNote note:notes)
						if (note.Target == token.Target)
							{
							exist = note;
							break;
							}
					// A target already present is skipped when laying out forward and is moved to
					// the front when laying out in reverse.
					if (exist != null)
						{
						if (!aReplaceExistings) continue;
						notes.remove(exist);
						}
					
					ZXInt offset = new ZXInt(0);
					// aIsFirstPage lets a link whose text starts on an earlier line still add its
					// note; otherwise only the line holding the link's start adds it.
					String src = _GetLinkNoteSrc(aLine, token, offset);
					
					//Skip links starting outside this line unless it is the first page
					if (aIsFirstPage || (offset.Val >= aLine.FirstOffset && offset.Val <= aLine.LastOffset))
						{
						// Long link text is cut to the first 15 characters, trimmed, plus "...",
						// e.g. a 20-character link becomes at most 18 characters.
						if (src.length() > 18)
							src = src.substring(0, 15).trim()+"...";

						//Try to find note text
						ZXNoteText nt = _NoteTexts(token.Target);
						// Note texts are cached by target and read once, up to 1300 characters.
						if (nt == null)
							{
							nt = new ZXNoteText();
							//Note not found, so render it to array
							nt.Text = _ReadSectionTextForNoteE(aAdapter,token.Target,1300).ToString().trim();
							//Add to array
							_NoteTexts(new Integer(token.Target).intValue(),nt);
							}
						nt.LastAccess = System.currentTimeMillis();
						
						//If source text starts with the sames symbols as notes's text
						//then remove duplicate part from the source text
						String srcWOSkobki = src.toLowerCase();
						if (srcWOSkobki.startsWith("["))
							srcWOSkobki = srcWOSkobki.substring(1);
						if (srcWOSkobki.endsWith("]"))
							srcWOSkobki = srcWOSkobki.substring(0,srcWOSkobki.length()-1);
						String txtLower = nt.Text.toLowerCase();
						if (txtLower.startsWith(src.toLowerCase()) || txtLower.startsWith(srcWOSkobki))
							src = "";
						if (src.length() != 0)
							src = "("+src+") ";

						//Create new paragraph
						ZXCharArray noteText = new ZXCharArray((src+nt.Text).toCharArray(),src.length()+nt.Text.length());
						// The note becomes a standalone paragraph of style 12, split into tokens
						// and formatted to the page width.
						ZXParagraph parNote = new ZXParagraph((byte) 1,0,noteText.Length,aSize.Width);
						parNote.Style = 12;
						parNote.Text = noteText;

						//Render paragraph's text
						ArrayList<ZXToken> tokens = new ArrayList<ZXToken>(10); 
						ZXParagraphRenderer.TextToTokensE(aAdapter, parNote,
								token.Target,
								0, 0, 0, noteText.Length,
								noteText, aSize, tokens);
						ZXParagraphRenderer.FormatParagraphE(parNote, tokens, true, aSize.Width, -1);
						
						ZXNote note = new ZXNote(parNote, token.Target);
						if (aReverse)
							notes.add(0,note);
						else notes.add(note);
						}
					}
			// Returns true with the zone untouched when the line added no notes and the zone had
			// none.
			if (notes == null || notes.size() == 0)
				return true;
			else
				{
				// Without a height check the zone takes every note at its current height.
				if (!aCheckHeight)
					{
					aZone.NotesHeight = 0;
					aZone.Notes = notes;
					for(ZXNote n:notes) aZone.NotesHeight += n.Height;
					return true;
					}
				else
					{
					ZXInt notesHeight = new ZXInt(0);
					if (_AdjustNotesHeight(notes,aHeightForNotes,notesHeight))
						{
						aZone.Notes = notes;
						aZone.NotesHeight = notesHeight.Val;
						return true;
						}
					else return false;
					}
				}
			}
		}

	/**
	 * Repeatedly cuts the tallest note by one line and its gap until the total fits, never below
	 * three lines plus two style-12 gaps. Example: heights 100 and 50, room 130, step 24, minimum
	 * 70: 100 becomes 76, the total 126 fits. Heights change in place even on failure.
	 */
	private static boolean _AdjustNotesHeight(ArrayList<ZXNote> aNotes,int aHeightForNotes,ZXInt aOutNotesHeight)
		{
		aOutNotesHeight.Val = 0;
		
		//Adjust according to given height
		if (aNotes == null || aNotes.size() == 0)
			return true;
		else
			{
			// Line height and gap are taken from the first note's first line and applied to every
			// note.
			ZXLine firstLine = aNotes.get(0).Paragraph.Lines.get(0);
			int lineHeight = firstLine.Height,lineHeightInterval = lineHeight + firstLine.BetweenLinesInterval;
			int minNoteHeight = lineHeight*3 + ZXParagraph.BetweenLinesInterval[12]*2;

			ZXNote ntMaxHeight;
			for(;;)
				{
				//Count height
				int notesHeight = 0;
				ntMaxHeight = null;
				for(ZXNote nt:aNotes)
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
				
				// Returns false once the tallest note is already at the minimum, so no note can
				// shrink further.
				if (ntMaxHeight.Height <= minNoteHeight)
					break;
				
				ntMaxHeight.Height -= Math.min(lineHeightInterval, ntMaxHeight.Height - minNoteHeight);
				}
			}
		return false;
		}
	
	/**
	 * Starts at the beginning of the paragraph that holds the target fragment and joins the text
	 * of the following paragraphs of the same section, skipping those with Properties bit 2. Image
	 * fragments become "{img}"; paragraphs are joined with ". ", and the result stops at
	 * aMaxLength characters.
	 */
	private static ZXCharArray _ReadSectionTextForNoteE(ZXIBookFileParser aAdapter,int aFragment,int aMaxLength) throws Exception
		{
		ZXCharArray ret = new ZXCharArray(aMaxLength);
	
		ZXIBookFileParser.ZXLSDFragment fragm = aAdapter.GetFragmentE(aFragment);
		ZXIBookFileParser.ZXLSDParagraph par = aAdapter.GetParagraphE(fragm.Paragraph);
		int section = par.Section;
		ZXIBookFileParser.ZXLSDSection sec = aAdapter.GetSectionE(section);
		for(int ipar = fragm.Paragraph; ipar <= sec.LastParagraph; ipar++)
			{
			par = aAdapter.GetParagraphE(ipar);
			if (par.Section == section && (par.Properties & 2) == 0)
				{
				for(int ifr = par.FirstFragment; ifr <= par.LastFragment; ifr++)
					{
					ZXIBookFileParser.ZXLSDFragment fr = aAdapter.GetFragmentE(ifr);
					// Only fragments whose Paragraph matches the current paragraph are used.
					if (fr.Paragraph == ipar)
						{
						ZXCharArray txt;
						if (fr.IsProperty(1))
							{
							txt = new ZXCharArray();
							txt.Val("{img}".toCharArray());
							}
						else txt = aAdapter.GetTextE(fr,(byte) 0);
						
						//At first remove trailing point or space if needed
						if (ifr == par.FirstFragment && txt.Length != 0)
							{
							// Before each new paragraph, trailing dots and spaces are removed so
							// the separator is not doubled.
							for(int i=ret.Length-1;i>=0;i--)
								{
								if (ret.Val[i] == '.' || ret.Val[i] == ' ')
									ret.Length--;
								else break;
								}
							// The separator is added only with text already present and more than
							// two characters of room left.
							if (ret.Length > 0 && aMaxLength-ret.Length > 2)
								{
								ret.Val[ret.Length++] = '.';
								ret.Val[ret.Length++] = ' ';
								}
							}
						
						// The last piece is cut to the remaining room, and copying ends once the
						// buffer is full.
						if ( ret.Length +  txt.Length > aMaxLength)
							txt.Length = aMaxLength - ret.Length;
						
						System.arraycopy(txt.Val,0,ret.Val,ret.Length,txt.Length);
						ret.Length += txt.Length;
						if (ret.Length == aMaxLength)
							return ret;
						}
					}
				}
			}
		
		return ret;
		}
	
	/**
	 * Walks back from the given token, across earlier lines of its paragraph, to the earliest run
	 * of tokens with the same LinkType and Target, skipping Type 5 tokens; then walks forward from
	 * there collecting the text of that run. aOutOffset receives the run's FirstOffset.
	 */
	private static String _GetLinkNoteSrc(ZXLine aLine,ZXToken aTokenFirst,ZXInt aOutOffset)
		{
		ZXToken tokenFirst = null;
		ZXLine lineFirst = null;
		boolean finished = false;
		while (aLine != null)
			{
			int cnt = aLine.Tokens.size();
			// Tokens after the given one are passed over; matching starts at the given token and
			// stops at the first earlier token that differs.
			for(int i=cnt-1;i>=0;i--)
				{
				ZXToken token = aLine.Tokens.get(i);
				if (token == aTokenFirst)
					{
					tokenFirst = token;
					lineFirst = aLine;
					}
				if (tokenFirst == null || token.Type == 5)
					continue;
				if (token.LinkType == aTokenFirst.LinkType && token.Target == aTokenFirst.Target)
					{
					tokenFirst = token;
					lineFirst = aLine;
					}
				else
					{
					finished = true;
					break;
					}
				}
			if (finished)
				break;
			aLine = aLine.Paragraph.PrevLine(aLine);
			}
		aOutOffset.Val = tokenFirst.FirstOffset;
		StringBuffer ret = new StringBuffer();
		boolean firstFound = false;
		finished = false;
		while (lineFirst != null)
			{
			boolean endedWithHyphen = false;
			for(ZXToken token:lineFirst.Tokens)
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
				if (token.LinkType == tokenFirst.LinkType && token.Target == tokenFirst.Target)
					ret.append(lineFirst.Paragraph.Text.Val,
							token.FirstSymbol,
							token.LastSymbol-token.FirstSymbol+1);
				else
					{
					finished = true;
					break;
					}
				}
			if (finished)
				break;
			lineFirst = lineFirst.Paragraph.NextLine(lineFirst);
			// Lines are joined with a space unless a Type 5 token was met on that line.
			if (!endedWithHyphen)
				ret.append(" ");
			}
		return ret.toString().trim();
		}

	//Note texts
	private static void _NoteTexts(int target,ZXNoteText nt)
		{
		// With more than 35 entries the one with the smallest LastAccess is dropped before adding,
		// so at most 36 are held; 0 marks that no entry has been seen yet.
		if (iNoteTexts.size() > 35)
			{
			long oldest = 0;
			Integer oldestKey = null;
			for(Integer key:iNoteTexts.keySet())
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
		iNoteTexts.put(target,nt);
		}
	private static ZXNoteText _NoteTexts(int target)
		{return iNoteTexts.get(target);}
	
	/**
	 * Drops only paragraph layouts; cached note texts are kept.
	 */
	public static void ConfigChanged()
		{
		ClearParagraphs();
		}
	}
