/*
 * Runs an open book on screen. It opens and closes books through the library database and a file
 * parser, lays pages out through the inherited _RenderE and _RenderReverseE calls, draws them with
 * optional page-turn effects, and handles navigation, selection, search, bookmarks, citations and
 * automatic page turning. Most moves follow one order: snapshot the visible pages into the
 * duplicate arrays when a turning effect is on, render the new position into iPages, then call
 * _ChangePage so the effect can blend the snapshot with the new pages. A stack of contexts holds
 * the section being read; sections opened through links are pushed on it and left by back or
 * Backward. Body offsets are shifted by the annotation length when going to or from the database,
 * and render failures mostly end in _OnFatalError, which closes the book.
 */
package ru.caldenor.zxreader.ZXBookReader;

import CaldeNor.ZXReader.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.caldenor.zxreader.CommonClasses.ZXListIView;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXCharArray;
import ru.caldenor.zxreader.ZXCommon.ZXCharsetChooser;
import ru.caldenor.zxreader.ZXCommon.ZXCharsetException;
import ru.caldenor.zxreader.ZXCommon.ZXFileFormat;
import ru.caldenor.zxreader.ZXCommon.ZXFloat;
import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXCommon.ZXMessageException;
import ru.caldenor.zxreader.ZXCommon.ZXRange;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXInputStringListener;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXOpenSaveFileDlg;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReader;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXStringAdapter;
import ru.caldenor.zxreader.ZXToast;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

/**
 * Fields such as iParser, iPages, iPageCnt, iPageSize, iViewport and iStackContext are not
 * declared here, so they come from ZXBookReaderKernel together with the render calls used
 * throughout.
 */
public class ZXBookReader extends ZXBookReaderKernel implements ZXIBookReader {
	/**
	 * Page-turn effect now playing, with the codes _DrawE tests: 1 shift, 2 twist, anything else
	 * none; set by _ChangePage.
	 */
	private byte iAnimationType;
	/**
	 * Progress of the turn effect, from 1 down to 0 for a forward turn or from 0.01 up to 1 for a
	 * backward one; any value above 0 makes _DrawE take the animation branch, and 0 means plain
	 * drawing.
	 */
	private float iAnimationPos;
	/**
	 * Direction of the running effect; the animators draw the new pages on one side and the
	 * snapshot on the other according to this flag.
	 */
	private boolean iAnimationToNextPage;
	/**
	 * Context saved by _MakePagesDuplicateE so the section being left can still be drawn while an
	 * effect or the wave shows it.
	 */
	private ZXContext iDuplicateContext;
	/**
	 * Snapshot of the previous view, one slot per page column; effects and the wave draw these as
	 * the page being left.
	 */
	private ZXPage[] iDuplicatePages = new ZXPage[] { new ZXPage(), new ZXPage() };
    /**
     * Active search or null; its Result range is highlighted when there is no selection.
     */
    private ZXFindData iFindData = null;
    private ZXIBookReader.ZXIOnChangeKeyBackProcessingListener iOnChangeKeyBackProcessingListener;
    /**
     * Current selection or null; Begin comes from the first word picked and End from later taps.
     */
    private ZXSelectData iSelectData = null;
    /**
     * For each page column, the citation and bookmark ranges that touch that page; rebuilt by
     * _UpdateMultiSelections after every render.
     */
    private ArrayList<ZXRange>[] iMultiSelections = new ArrayList[] { new ArrayList<ZXRange>(), new ArrayList<ZXRange>() };
    /**
     * Copies of iMultiSelections taken with the page snapshot, so snapshot pages keep their own
     * highlights.
     */
    private ArrayList<ZXRange>[] iDuplicateMultiSelections = new ArrayList[] { new ArrayList<ZXRange>(), new ArrayList<ZXRange>() };
	/**
	 * Citation ranges of the current section in view offsets, loaded by _FillAllMultiSelections;
	 * iAllBookmarks holds the same for bookmarks.
	 */
	private ZXRange[] iAllCitations;
	private ZXRange[] iAllBookmarks;
    /**
     * True while the timer task is scheduled; _AutoTurning returns early when asked for the state
     * it already has.
     */
    private boolean iAutoTurningStarted;
	private Handler iTimerAutoTurningHandler = new Handler();
	/**
	 * One autoturning step: it schedules the next step first, then scrolls, turns a page or
	 * advances the wave depending on the configured type, and stops autoturning when the step
	 * could not move.
	 */
	private Runnable _TimerAutoTurningTask = new Runnable() {
		@Override
		public void run() {
			// Recomputed on every tick, so a speed change made while running applies from the next
			// step.
			ZXInt delay = new ZXInt(0);
			ZXFloat pixels = new ZXFloat(0);
			_CalcAutoturningParams(delay, pixels);
			// Posted before the step runs; a step that stops calls _AutoTurning, which removes
			// this pending callback again.
			_StartAutoTurningTimer(delay.Val);
			
			boolean stop = false;
			byte type = ZXApp.Config().BookAutoScrollType();
			// 0 - scrolling, 1 - page turning, 2 - wave
			if (type == 0) {
				// _ScrollBook fails when fewer pixels than requested remain; the count drops by
				// one until a scroll succeeds, and a failure at 1 pixel means the end of the
				// section is visible.
				while (!_ScrollBook((int)pixels.Val, true)) {
					if (pixels.Val == 1) { stop = true; break; }
					pixels.Val--;
				}	
			}
			if (type == 1) {
				// In page-turning mode a failed NextPage means the last page is shown, so
				// autoturning stops.
				if (!NextPage()) {
					stop = true;
				}
			}
			if (type == 2) {
				// The wave step returns false only when the next page cannot be turned or
				// rendering failed.
				if (!_WaveAutoscroll(pixels.Val)) stop = true;
			}
			if (stop) {
				// true marks that the end was reached, so _AutoTurning does not step back a page
				// in wave mode.
				_AutoTurning(false, true);
			}
		}
	};
    /**
     * Wave position in pixels through all page columns stacked one after another; 0 means no wave,
     * and _DrawE draws the wave whenever it is positive.
     */
    private int iWaveAutoScrollPos;
	/**
	 * Target of the image token found by NeedPinch; 0 means none, and _ImagesResizeE then resizes
	 * every visible image.
	 */
	private int iPinchedTargetImage = 0;
	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private Set<ZXIBookReader.ZXIBookReaderOnFatalErrorListener> iOnFatalErrorListeners = new HashSet<ZXIBookReader.ZXIBookReaderOnFatalErrorListener>();
	
	 /**
	  * Registers for library database changes so highlighted citations and bookmarks follow edits
	  * made in other screens.
	  */
	 public ZXBookReader() {
	        ZXApp.LibraryDB().OnChangeListener(new ZXILibraryDBProvider.ZXILibraryOnChangeListener() {
	            @Override
	            public void OnChanged(byte aWho, byte aAction, int aBookID) {
	                // Reloads only with a book open and for change codes 0 or 1 of both kinds;
	                // ranges are read again for the current section and the page highlight lists
	                // rebuilt.
	                if (iBookData != null && iCurrentContext != null &&
	                        (aWho == 0 ||
	                        aWho == 1) &&
	                        (aAction == 0 ||
	                                aAction == 1)) {
	                    _FillAllMultiSelections();
	                    _UpdateMultiSelections();
	                    ZXApp.ReaderView().Invalidate();
	                }
	            }
	        });
	    }
	 
	 /**
	  * Public entry that opens a book without a citation to jump to.
	  */
	 @Override
	 public void OpenBook(int aID, ZXIBookFileParser aParser) {
		 _OpenBook(aID, aParser, null);
	 }
	 
	/**
	 * Both render overloads rebuild the page highlights afterwards, so the lists always match the
	 * pages just laid out.
	 */
	@Override
	 protected void _RenderE(int aReadOffset, int aVertOffset, boolean aIsPageMode, boolean aAddToJumpHistory) throws Exception {
	     super._RenderE(aReadOffset, aVertOffset, aIsPageMode, aAddToJumpHistory);
	     _UpdateMultiSelections();
	 }
	 
	@Override
	protected void _RenderE(int aReadOffset, int aVertOffset, ArrayList<ZXEndPageData> aPageEnds, boolean aIsPageMode, boolean aAddToJumpHistory) throws Exception {
	    super._RenderE(aReadOffset, aVertOffset, aPageEnds, aIsPageMode, aAddToJumpHistory);
	    _UpdateMultiSelections();
	}
	
	 /**
	  * If the book is already open only the citation jump is done. Otherwise the current book is
	  * closed and the new one is loaded in a ZXAsyncTask: metadata, parsing and context setup in
	  * _DoInBackgroundE, the first render or the error dialogs in _OnPostExecute.
	  */
	 private void _OpenBook(int aID, ZXIBookFileParser aParser, ZXILibraryDBProvider.ZXCitationData aCitation) {
		 // Reopening the open book keeps its position and layout; only a citation moves it.
		 if (iBookData != null && aID == iBookData.ID) {
			 if (aCitation != null) {
				 _ToCitation(aCitation);
			 }
			 return;
		 }
		 
		 // Closing first saves the old book's position and clears its pages before the new one
		 // loads.
		 CloseBook();
		 // Back handling is switched off while no book is open; called without a null check, so
		 // the listener must be set before the first open.
		 iOnChangeKeyBackProcessingListener.Changed(false);

		    ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.book_opening)) {
	        	ZXILibraryDBProvider.ZXLibraryBookMetaData data;
	        	ZXIBookFileParser parser;
	            @Override
	            protected void _DoInBackgroundE() throws Throwable {
	            	// A ZXMessageException takes the error branch that shows its text and returns
	            	// to the library.
	            	data = ZXApp.LibraryDB().LibraryBookMetaDataE(aID, false);
	            	if (data == null) {
	            		throw new ZXMessageException("Book with id=" + aID + " not found");
	            	}
	            	// A parser passed in is already fully parsed, as _ChangeCharsetConfirmed does;
	            	// otherwise one is made from the file extension and parsed from the source
	            	// with the book's cache.
	            	if (aParser != null) {
	            		parser = aParser;
	            	}
	            	else {
	                parser = ZXApp.CreateBookFileParserE(ZXFileFormat.GetType(ZXFileUtils.FileExt(data.Source)));
	                // A cover is extracted only when the library has none; failing to store it is
	                // ignored so the book still opens.
	                boolean needCover = !ZXApp.LibraryDB().IsCoverExists(aID);
	                ZXIBookFileParser.ZXBookMetaData res = parser.FullParseE(data.Source,ZXApp.BooksCache().GetE(aID), data.Charset, false, needCover);
	                if (needCover) {
	                	try { ZXApp.LibraryDB().CoverE(aID, res); } catch (Exception e) { }
	                }
	            	}
	                ZXSection bodySection = null;
	                int cnt = parser.SectionsCount();
	                // Takes the first section of type 2, the book body; other sections are reached
	                // through links.
	                for (int i = 0; i < cnt; i++) {
	                    ZXIBookFileParser.ZXLSDSection section = parser.GetSectionE(i);
	                    // 2 - book body section
	                    if (section.Type == 2) {
	                        bodySection = new ZXSection(i, section);
	                        break;
	                    }
	                }
	                // A missing or empty body is reported as a charset problem, which after the
	                // message opens the charset chooser.
	                if (bodySection == null || bodySection.LSD.VLength == 0) {
	                    throw new ZXCharsetException(ZXApp.Strings().Get(R.string.book_empty_choose_charset) + "(" + (bodySection == null ? "" : bodySection.IndexStr) + ")");
	                }
	                // Runs before the context is built because it may recreate the cache and
	                // clamps the saved reading position used by the first render.
	                _CheckDataChangesE(parser, data, bodySection.LSD);

	                ZXContext ctx = new ZXContext();
	                ctx.Name = data.TitleOrSource();
	                ctx.Section = bodySection;
	                // The body context is the first pushed; linked sections are pushed on top of
	                // it later.
	                iStackContext.Push(ctx);
	                iCurrentContext = ctx;

	                // Kept for _ProcessVOffset, which shifts body offsets by this amount between
	                // view and database.
	                iAnnotationLength = parser.AnnotationInBookBodyLength();

	                ZXApp.Config().LastOpenedBook(aID);
	                ZXApp.LibraryDB().UpdateLastOpened(aID);


	                // Contents names longer than 120 characters are cut to 120 plus an ellipsis,
	                // so a 150-character title becomes 123 characters.
	                iContents = parser.ContentsE();
					for (ZXIBookFileParser.ZXParserContentsItem item : iContents) {
						if (item.Name.length() > 120) {
							item.Name = item.Name.substring(0, 120) + "...";
						}
					}

					// Set only after every step above succeeded; _FillAllMultiSelections needs
					// both iBookData and iCurrentContext set.
					iBookData = data;
		            _FillAllMultiSelections();
	            }

	            @Override
	            protected void _OnPostExecute(Throwable aTh) {
	            	// The parser is published even on failure so the error branch can close it
	            	// through iParser.
	            	iParser = parser;

	            	if (aTh == null && iParser != null) {
	            		try {
	            			// Opens at the saved reading position in page mode, without a jump
	            			// history entry.
	            			_RenderE(iBookData.ReadingPosition, 0, true, false);
	            			if (aCitation != null) {
	            				_ToCitation(aCitation);
	            			}
	            		}
	            		catch (Exception e) {
							// A render failure closes the book through _OnFatalError and skips the
							// invalidate below.
							_OnFatalError(e);
							return;
	            		}
	            		ZXApp.ReaderView().Invalidate();
	            	}
	            	else {
	            		// Failure: closes any parser, clears the book and resets the last-opened
	            		// record so the app does not reopen this book.
	            		if (iParser != null) {
	            			iParser.Close();
	            		}
	            		parser = null;
	            		iParser = null;
	            		iBookData = null;
		            	ZXApp.Config().LastOpenedBook(-1);
	            		
		           		// A charset exception shows its message and, when dismissed, opens the
		           		// charset chooser at the stored charset.
		           		if (aTh instanceof ZXCharsetException) {
				       		 ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.error), aTh.getMessage(), new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									_ChangeCharset(data, data.Charset);
								}
							});
		           		}
		           		else if (aTh instanceof ZXMessageException) {
				       		 ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.error), aTh.getMessage(), new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
						            ZXApp.ShowLibrary();
								}
							});
		           		}
		           		else if (data == null) {
				       		// data is null when the metadata lookup itself failed, so there is
				       		// nothing to re-parse and the user returns to the library.
				       		ZXDialogHelper.Message("ZXReader", ZXUtils.PrepareExceptionForMessage(aTh), new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
						            ZXApp.ShowLibrary();
								}
							});
		            	}
	            		else {
	                		// Any other failure on a known book offers to choose another charset;
	                		// No returns to the library.
	                		ZXDialogHelper.AskYesNo(ZXApp.Context, "Choose charset?\r\n\r\n" + ZXUtils.PrepareExceptionForMessage(aTh), new View.OnClickListener() {
			                        @Override
			                        public void onClick(View v) {
					                    _ChangeCharset(data, data.Charset);
			                        }
			                    }, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
							            ZXApp.ShowLibrary();
									}
							    });
                		}
	                 }
                }
	        };

	        task.execute();
	}
	
	/**
	 * Loads the citation and bookmark ranges of the current section and converts them to view
	 * offsets; needs iBookData and iCurrentContext set.
	 */
	protected void _FillAllMultiSelections() {
		iAllCitations = ZXApp.LibraryDB().GetBeginEndCitations(iBookData.ID, iCurrentContext.Section.Index);
		for (ZXRange r : iAllCitations) {
			// For the body both ends move by the same amount, e.g. with an annotation of 40 a
			// stored 100..120 becomes 140..160; other sections keep their offsets.
			int first = _ProcessVOffset(r.First, iCurrentContext.Section.LSD.Type, false);
			if (r.First != first) {
				r.Last -= r.First - first;
				r.First = first;
			}
		}
    	// Bookmarks get the same shift as citations.
    	iAllBookmarks = ZXApp.LibraryDB().GetBeginEndBookmarks(iBookData.ID, iCurrentContext.Section.Index);
    	for (ZXRange r : iAllBookmarks) {
    		int first = _ProcessVOffset(r.First, iCurrentContext.Section.LSD.Type, false);
    		if (r.First != first) {
    			r.Last -= r.First - first;
    			r.First = first;
    		}
		}
    }
	
	/**
	 * Leaves any linked section for the body, opens the citation's section as a new context when
	 * it differs, then renders at the citation; failures go to _OnFatalError.
	 */
	protected void _ToCitation(ZXILibraryDBProvider.ZXCitationData aCitation) {
		try {
			_ToBookBodyE(false);
			if (iCurrentContext.Section.Index != aCitation.Section) {
				// Fragment -1 makes _ToSectionE render the section from its start before the
				// citation jump below.
				_ToSectionE(aCitation.SectionName.Val, aCitation.Section, -1);
			}
				_ToCitationInCurrentSection(aCitation);	
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
	}
	
	private void _ToCitationInCurrentSection(ZXILibraryDBProvider.ZXCitationData aCitation) {
		try {
			// The stored offset is turned back into a view offset and the jump is added to jump
			// history so Backward returns here.
			_RenderE(_ProcessVOffset(aCitation.VOffset, iCurrentContext.Section.LSD.Type, false), 0, true, true);
	        _BookVisionChanged();
			ZXApp.ReaderView().Invalidate();
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
	}

	/**
	 * Logs the contents tree, indenting each nested level by four more spaces.
	 */
	protected void _ToLog(ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, String offset) {
		for (ZXIBookFileParser.ZXParserContentsItem c : aContents) {
			ZXDebugs.LogPermanent("%s%i, %s", offset, c.VOffset, c.Name);
			if (c.SubItems != null) {
				_ToLog(c.SubItems, offset + "    ");
			}
		}
	}

	/**
	 * Compares what the parser found with the library record, writes the differing fields back,
	 * and clamps the saved reading position into the current text length.
	 */
	private void _CheckDataChangesE(ZXIBookFileParser aParser, ZXILibraryDBProvider.ZXLibraryBookMetaData aLibData, ZXIBookFileParser.ZXLSDSection sectionBookBody) throws Exception {
    	ZXIBookFileParser.ZXBookMetaData newData = aParser.Meta();
    	ZXILibraryDBProvider.ZXLibraryUpdateBookMetaData updateData = new ZXILibraryDBProvider.ZXLibraryUpdateBookMetaData();

        // A changed source size means the file changed, so the book's cache is created again.
        if (newData.SrcSize != aLibData.SrcSize) {
        	ZXApp.BooksCache().CreateE(aLibData.ID);
        	aLibData.SrcSize  = newData.SrcSize;
        	updateData.SrcSize = newData.SrcSize;
        }
        if (!aLibData.Charset.equalsIgnoreCase(newData.Charset)) {
        	aLibData.Charset = newData.Charset;
        	updateData.Charset = newData.Charset;
        }
		if (sectionBookBody.VLength != aLibData.VSize) {
			aLibData.VSize = sectionBookBody.VLength;
			updateData.VSize = sectionBookBody.VLength;
		}
		// Fields left null in updateData are not updated, so the database is written only when
		// something differs.
		if (updateData.SrcSize != null || updateData.Charset != null || updateData.VSize != null) {
			ZXApp.LibraryDB().UpdateBookDataE(aLibData.ID, updateData);
		}
		boolean posChanged = false;
		// Clamps a position past the end, e.g. VSize 1000 and position 1200 give 997. With VSize
		// below 3 the result is negative and the next check turns it into 0, so this order
		// matters.
		if (aLibData.ReadingPosition >= aLibData.VSize) {
			aLibData.ReadingPosition = aLibData.VSize - 3;
			posChanged = true;
		}
		if (aLibData.ReadingPosition < 0) {
			aLibData.ReadingPosition = 0;
			posChanged = true;
		}
		// The corrected position is stored so later opens start from it.
		if (posChanged) {
			ZXApp.LibraryDB().SaveReadingPos(aLibData.ID, aLibData.ReadingPosition);
		}
    }

	 /**
	  * Saving, UI notices and clearing selection and search happen only with a parser open; the
	  * resets below run on every call, so it can be called with no book open.
	  */
	 @Override
	 public void CloseBook() {
        if (iParser != null) {
        	ZXApp.Config().LastOpenedBook(-1);
        	SaveReadingPos();
            iParser.Close();

            ZXApp.Infobar().BookClosed();
            ZXApp.ReaderView().BookClosed();
            ZXApp.ReaderView().ShowBackInMenu(false);
            iOnChangeKeyBackProcessingListener.Changed(false);
			iSelectData = null;
			iFindData = null;
        }

        iContents = null;
		iParser = null;
        iBookData = null;
        // Clears renderer caches and the custom image sizes, which are shared statics, so the next
        // book starts with fresh layout.
        ZXPageRenderer.Clear();
		ZXToken.CustomImageSizes.clear();
		iStackContext.Clear();
		iCurrentContext = null;
		iAnimationType = 0;
		iAnimationPos = 0;
			
        ZXApp.ReaderView().Invalidate();
	 }
	 
	 /**
	  * Saves the first visible offset of the context at index Count()-1, the one ShowContents and
	  * BookMetaChanged also treat as the body, and only when it changed since the last save.
	  */
	 @Override
	 public void SaveReadingPos() {
		 if (iParser != null) {
			 // The dirty flag is reset even without a write, so repeated calls store nothing new.
			 ZXContext ctx = iStackContext.Get(iStackContext.Count() - 1);
			 if (ctx.FirstVisibleDirty) {
				 ZXApp.LibraryDB().SaveReadingPos(iBookData.ID, ctx.FirstVisible.Offset);
			 }
			 ctx.FirstVisibleDirty = false;
		 }
	 }
	 
	 @Override
	 public int IDBook() { return iBookData == null ? -1 : iBookData.ID; }
	 @Override
	 public ZXIBookFileParser Parser() { return iParser; }

	 @Override
	 public void Viewport(Rect aVal) {
		 try {
			 boolean resized = iViewport == null || iViewport.width() != aVal.width() || iViewport.height() != aVal.height();
			 iViewport = aVal;
			 if (resized) {
				 ConfigChanged(null);
			 }
		 }
		 catch (Exception e) {
			 _OnFatalError(e);
		 }
	 }
	 
	 @Override
	 public void Draw(Canvas canvas) {
		 if (iParser == null) return;

		Paint p = ZXViewUtils.CreatePaint();
		p.setAntiAlias(true);

	 	try {
	 		_DrawE(canvas, p);
	 	}
	 	catch (Exception e) {
	 		e.printStackTrace();
	 	}
	 }
	 
	 private void _DrawE(Canvas canvas, Paint p) throws Exception {
	    	// A turn effect takes priority over the wave; with neither active, all columns are
	    	// drawn from iPages without a shift.
	    	byte animType = iAnimationType;

	    	// 2 - twist effect, 1 - shift effect
	    	if (iAnimationPos > 0 && animType == 2) {
	    		_TwistAnimation(canvas, p);
	    	}
	        else if (iAnimationPos > 0 && animType == 1) {
	        	_ShiftAnimation(canvas, p);
	    	}
	    	else if (iWaveAutoScrollPos > 0) {
	    		_WaveDrawE(canvas, p);
	    	}
	    	else { _DrawE(canvas, p, true, 0); }	 
	 }
	 
	 /**
	  * Slide effect: the viewport splits at twistPage = width * iAnimationPos. The left part shows
	  * the pages chosen by !iAnimationToNextPage shifted left so only their right edge shows, the
	  * right part the other pages shifted right. E.g. width 600 at 0.25 gives a 150 px left strip
	  * drawn at -450 and the rest drawn at +150.
	  */
	 private void _ShiftAnimation(Canvas canvas, Paint p) throws Exception {

	        ZXSize szBook = _ViewportSize();
	        int x = iViewport.left, y = iViewport.top;
	        int twistPage;
			twistPage = (int)(szBook.Width * iAnimationPos);
	        Point[] pts = new Point[] {
	                new Point(x, y),
	                new Point(x + twistPage, y),
	                new Point(szBook.Width + x, y),
	                new Point(szBook.Width + x, szBook.Height + y),
	                new Point(x + twistPage, szBook.Height + y),
	                new Point(x, szBook.Height + y),
	        };
	        Path path = new Path();

	        path.setLastPoint(pts[0].x, pts[0].y);
	        path.lineTo(pts[1].x, pts[1].y);
	        path.lineTo(pts[4].x, pts[4].y);
	        path.lineTo(pts[5].x, pts[5].y);
	        path.lineTo(pts[0].x, pts[0].y);
	        // REPLACE drops the earlier clip, so each region is clipped on its own.
	        canvas.clipPath(path, Region.Op.REPLACE);
	        _DrawE(canvas, p, !iAnimationToNextPage, -(szBook.Width - twistPage));

	        Path path2 = new Path();
	        path2.setLastPoint(pts[1].x, pts[1].y);
	        path2.lineTo(pts[2].x, pts[2].y);
	        path2.lineTo(pts[3].x, pts[3].y);
	        path2.lineTo(pts[4].x, pts[4].y);
	        path2.lineTo(pts[1].x, pts[1].y);
	        canvas.clipPath(path2, Region.Op.REPLACE);
	        _DrawE(canvas, p, iAnimationToNextPage, twistPage);

	        // The 2 px divider line is skipped at position 1, where the split sits on the right
	        // viewport edge.
	        if (iAnimationPos != 1) {
		        Path path3 = new Path();
		        path3.setLastPoint(pts[1].x - 1, pts[1].y);
		        path3.lineTo(pts[4].x - 1, pts[4].y);
		        path3.lineTo(pts[4].x + 1, pts[4].y);
		        path3.lineTo(pts[1].x + 1, pts[1].y);
		        canvas.clipPath(path3, Region.Op.REPLACE);
		        p.setColor(ZXApp.Config().StyleColor((byte) 0));
		        canvas.drawLine(pts[1].x, pts[1].y, pts[4].x, pts[4].y, p);
	        }
	 }
	
	 /**
	  * Fold effect: twistTopW = width * (1 - iAnimationPos) is how far the fold has come in from
	  * the right at the top, and at the bottom it is wider by height / tan(85°). Region 0-1-6-5-7
	  * shows the page underneath, region 2-3-4-5 the other page, and the flap 1-2-5-6 is filled
	  * with the background colour plus edge lines and a fading shadow. E.g. width 600 at 0.5 puts
	  * the fold 300 px from the right at the top.
	  */
	 private void _TwistAnimation(Canvas canvas, Paint p) throws Exception {
	        ZXIConfigProvider cfg = ZXApp.Config();
	        ZXSize szViewport = _ViewportSize();
	        int x = iViewport.left;
	        int y = iViewport.top;
	        int twistTopW = (int)(szViewport.Width - (szViewport.Width * iAnimationPos));
	        // Gives a flap tilt of 10 degrees (180 - 170), applied through its cosine and sine to
	        // the flap's outer corners.
	        int angleLeft = 170;
	        angleLeft = 180 - angleLeft;
	    	int angleRight = 85;
	    	
	        double radLeft = Math.toRadians(angleLeft);
	        double sinLeft = Math.sin(radLeft);
	        double cosLeft = Math.cos(radLeft);
	        double radRight = Math.toRadians(angleRight);
	        int twistBottomW = (int)(twistTopW + szViewport.Height / Math.tan(radRight));
	        
	        Point[] pts = new Point[] {
	                new Point(x, y),
	                new Point((int)(szViewport.Width + x - twistTopW - twistTopW / cosLeft), y),
	                new Point(szViewport.Width + x - twistTopW, y),
	                new Point(szViewport.Width + x, y),
	                new Point(szViewport.Width + x, szViewport.Height+ y),
	                new Point(szViewport.Width + x - twistBottomW, szViewport.Height + y),
	                new Point((int)(szViewport.Width + x - twistBottomW - twistBottomW * cosLeft), (int)(szViewport.Height + y - twistBottomW * sinLeft)),
	                new Point(x, szViewport.Height + y),
	        };
	        Path path = new Path();

	        path.setLastPoint(pts[0].x, pts[0].y);
	        path.lineTo(pts[1].x, pts[1].y);
	        path.lineTo(pts[6].x, pts[6].y);
	        path.lineTo(pts[5].x, pts[5].y);
	        path.lineTo(pts[7].x, pts[7].y);
	        path.lineTo(pts[0].x, pts[0].y);
	        canvas.clipPath(path, Region.Op.REPLACE);
	        _DrawE(canvas, p, !iAnimationToNextPage, 0);

	        Path path2 = new Path();
	        path2.setLastPoint(pts[2].x, pts[2].y);
	        path2.lineTo(pts[3].x, pts[3].y);
	        path2.lineTo(pts[4].x, pts[4].y);
	        path2.lineTo(pts[5].x, pts[5].y);
	        path2.lineTo(pts[2].x, pts[2].y);
	        canvas.clipPath(path2, Region.Op.REPLACE);

	        _DrawE(canvas, p, iAnimationToNextPage, 0);

	        p.clearShadowLayer();
		        Path path3 = new Path();
		        path3.setLastPoint(pts[1].x, pts[1].y);
		        path3.lineTo(pts[2].x, pts[2].y);
		        path3.lineTo(pts[5].x, pts[5].y);
		        path3.lineTo(pts[6].x, pts[6].y);
		        path3.lineTo(pts[1].x, pts[1].y);
		        canvas.clipPath(path3, Region.Op.REPLACE);
			
		        // The flap's outer corners can lie left of the viewport, so the clip is narrowed
		        // to it before filling.
		        canvas.clipRect(iViewport, Region.Op.INTERSECT);
	        	p.setAntiAlias(true);
	        	p.setStyle(Paint.Style.FILL_AND_STROKE);
	        	p.setColor(cfg.BookBackgroundColor());
	        	canvas.drawPaint(p);

		        	int color = cfg.StyleColor((byte) 0);
		        	p.setColor(color);
		        	p.setAlpha(150);
			        canvas.drawLine(pts[1].x + 1, pts[1].y, pts[6].x + 1, pts[6].y, p);
			        canvas.drawLine(pts[5].x, pts[5].y - 1, pts[6].x, pts[6].y - 1, p);

		            p.setStrokeMiter(3);
		            p.setStrokeWidth(3);
		            
		            int x1 = pts[2].x - 2;
		            int x2 = pts[5].x - 2;
		            int y1 = pts[2].y;
		            int y2 = pts[5].y;
		            
		            // fading shadow along the fold
		            for (int i = 150; i >= 0; i -= 10) {
			            // Alpha 150, 140 and so on down to 0 give 16 lines, each 3 px further
			            // left, so the shadow fades away from the fold.
			            p.setAlpha(i);
			            canvas.drawLine(x1, y1, x2, y2, p);
			            x1 -= 3; x2 -= 3;
		            }

	 }
	 
	 /**
	  * Wave effect: iWaveAutoScrollPos runs down the columns one after another. Above the wave
	  * line the new pages in iPages show, below it the snapshot pages, split by a line of the
	  * configured height. E.g. page height 1000 and position 2350 give pageIndex 2 and yWave 350:
	  * columns 0 and 1 show new text, column 2 new text down to near 350 and old text below.
	  */
	 private void _WaveDrawE(Canvas canvas, Paint p) throws Exception {
	    	ZXSize sz = iPageSize;
	        int cnt = iPageCnt;
	        byte waveDelimiterHeight = ZXApp.Config().WaveAutoscrollDelimiterHeight();
	        // The delimiter is split around the wave line, e.g. height 5 gives 2 above and 3
	        // below; the clips also leave one more pixel free on each side.
	        byte waveDelimiterHeightAbove = (byte)(waveDelimiterHeight / 2);
	        byte waveDelimiterHeightUnder = (byte)(waveDelimiterHeight - waveDelimiterHeightAbove);
	        int y = _PageGlobalY();
	        canvas.save();

	        int pageIndex = iWaveAutoScrollPos / sz.Height;
	        int yWave = iWaveAutoScrollPos - (sz.Height * pageIndex);
	        // Columns before the wave column are fully replaced; the wave column is clipped to the
	        // part above the line.
	        for (int i = 0; i <= pageIndex && i < cnt; i++) {
	            int x = _PageGlobalX(i);
	            if (i == pageIndex) {
	                canvas.clipRect(new Rect(x, y, sz.Width + x, y + yWave - waveDelimiterHeightAbove - 1), Region.Op.REPLACE);
	            }
	            else {
	                canvas.clipRect(new Rect(x, y, sz.Width + x, sz.Height + y), Region.Op.REPLACE);
	            }
	            _DrawE(canvas, p, true, 0, i);
	        }
	        canvas.restore();

	        int xWave = _PageGlobalX(pageIndex);
	        p.setAntiAlias(false);
	        p.setStrokeWidth(waveDelimiterHeight);
	        p.clearShadowLayer();
	        p.setColor(ZXApp.Config().StyleColor((byte) 0));
	        canvas.drawLine(xWave, y + yWave, sz.Width + xWave, y + yWave, p);
	        p.setAntiAlias(true);
	        p.setStrokeWidth(0);

	        canvas.save();
	        // From the wave column on the old snapshot is drawn, clipped in the wave column to
	        // below the line.
	        for (int i = pageIndex; i < cnt; i++) {
	            int x = _PageGlobalX(i);
	            if (i == pageIndex) {
	                canvas.clipRect(new Rect(x, y + yWave + waveDelimiterHeightUnder + 1, sz.Width + x, sz.Height + y), Region.Op.REPLACE);
	            }
	            else {
	                canvas.clipRect(new Rect(x, y, sz.Width + x, sz.Height + y), Region.Op.REPLACE);
	            }
	            _DrawE(canvas, p, false, 0, i);
	        }
	        canvas.restore();
	 }
	 
	 /**
	  * Draws every column with the same horizontal shift.
	  */
	 private void _DrawE(Canvas canvas, Paint p, boolean aOriginalPages, int aXDelta) throws Exception {
	     for (int i = 0; i < iPageCnt; i++) {
	    	 _DrawE(canvas, p, aOriginalPages, aXDelta, i);
	     }
	 }
	 
	
	    /**
	     * save and restore keep clips set while drawing one column from reaching the next.
	     */
	    private void _DrawE(Canvas canvas, Paint p, boolean aOriginalPages, int aXDelta, int aPage) throws Exception {
	        canvas.save();
	        _DrawE(aOriginalPages, aPage, canvas, p, new Point(_PageGlobalX(aPage) + aXDelta, _PageGlobalY()));
	        canvas.restore();
	    }
	    
	    /**
	     * Picks the live pages or the snapshot together with their section and highlight lists, so
	     * snapshot pages draw with the layout they were made with. A selection wins over the find
	     * result as the highlighted range.
	     */
	    private void _DrawE(boolean aOriginal, int aPage, Canvas canvas, Paint p, Point aPT) throws Exception {
	        ZXPage page = (aOriginal ? iPages : iDuplicatePages)[aPage];
	        ZXSection section = (aOriginal ? iCurrentContext : iDuplicateContext).Section;
	        ZXRange select;
	        if (iSelectData != null) select = iSelectData.Selection();
	        else if (iFindData != null) select = iFindData.Result;
	        else select = null;
	        ZXPageDrawer.DrawE(page, section, iPageSize, select, (aOriginal ? iMultiSelections : iDuplicateMultiSelections)[aPage], canvas, p, aPT);
	    }
	    
	    /**
	     * Common failure handler: stops autoturning, notifies listeners before the book is closed,
	     * records the error, closes the book and shows the message. Callers return right after it,
	     * since the book state is gone.
	     */
	    protected void _OnFatalError(Throwable th) {
			AutoTurning(false);
			for (ZXIBookReaderOnFatalErrorListener l : iOnFatalErrorListeners) {
				l.OnFatalError();
			}
			th.printStackTrace();
			ZXApp.SaveError(th);
			CloseBook();
			
			
			ZXDialogHelper.Message("ZXReader", ZXUtils.PrepareExceptionForMessage(th), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { }
			});
	    }
	    
	 @Override
	 public void SetOnChangeKeyBackProcessingListener(ZXIOnChangeKeyBackProcessingListener aListener) {
		 iOnChangeKeyBackProcessingListener = aListener;
	 }
	 
    @Override
    public void ToggleAutoTurning() {
		AutoTurning(!iAutoTurningStarted);
	 }
	   
	@Override
	public void AutoTurning(boolean aStart) {
		_AutoTurning(aStart, false);
	}
	
	/**
	 * Backlight is set on every call, before the early return, so it follows aStart even when the
	 * state is unchanged. Stopping removes the pending tick, aligns a scroll to whole lines and
	 * clears the wave.
	 */
	private void _AutoTurning(boolean aStart, boolean aTurnedToEnd) {
		ZXApp.BacklightManager().PermanentBacklight(aStart);
        if (iAutoTurningStarted == aStart) return;
		iAutoTurningStarted = aStart;
		if (iAutoTurningStarted) {
			_StartAutoTurningTimer();
		}
		else {
			iTimerAutoTurningHandler.removeCallbacks(_TimerAutoTurningTask);
			ScrollFinished();
			iWaveAutoScrollPos = 0;
            // A wave stopped by the user has already rendered the next pages into iPages, so
            // PrevPage brings back the pages it was drawn over; when stopped at the end no turn
            // happened and a redraw is enough.
            if (ZXApp.Config().BookAutoScrollType() == 2 && !aTurnedToEnd) {
                PrevPage();
            }
			else {
	            ZXApp.ReaderView().Invalidate();
			}
		}
	}
	
	/**
	 * The first tick needs only the delay; the step size is computed by the task on every tick.
	 */
	private void _StartAutoTurningTimer() {
		ZXInt delay = new ZXInt(0);
		_CalcAutoturningParams(delay, null);
		_StartAutoTurningTimer(delay.Val);
	}
	
	private void _StartAutoTurningTimer(int aDelay) {
		iTimerAutoTurningHandler.postDelayed(_TimerAutoTurningTask, aDelay);
	}
	
	/**
	 * Turns the stored speed into a tick delay in milliseconds and a step. Scrolling: speeds up to
	 * 2 move 2 px, others 1 px, with 110 - 7 * speed pixels per two seconds, e.g. speed 3 gives 89
	 * and a 22 ms delay, speed 2 gives 96 and 41 ms per 2 px. Page turning waits ((speed - 1) * 3
	 * + 7) seconds, e.g. 13 s at speed 3. The wave uses _CalcWavePrms.
	 */
	private void _CalcAutoturningParams(ZXInt aOutDelay, ZXFloat aOutPixels) {
		byte type = ZXApp.Config().BookAutoScrollType();
		short speed = (short)_AutoscrollSpeed();
		if (type == 0) {
			int i = speed <= 2 ? 2 : 1;
			final float pixPer2Sec = 110 - (speed * 7);
			// max(1, ...) keeps the divisor positive when a high speed makes the pixel rate zero
			// or negative.
			aOutDelay.Val = (int)((2000f / Math.max(1f, pixPer2Sec) * i));
			if (aOutPixels != null) {
				aOutPixels.Val = i;
			}
		}
		if (type == 1) {
			aOutDelay.Val = ((speed - 1) * 3 + 7) * 1000;
		}
		if (type == 2) {
			int height = ZXApp.System().CurrentScreenSize().Height;
			ZXInt delay = new ZXInt(0);
			ZXInt pixels = new ZXInt(0);
			_CalcWavePrms(height, speed, pixels, delay);
			aOutDelay.Val = delay.Val;
			if (aOutPixels != null) {
				aOutPixels.Val = pixels.Val;
			}
		}
	}
	
	/**
	 * Time for the wave to cross one screen is 6000 ms grown by about 15% per speed step,
	 * truncated to whole milliseconds each step. Starting at 2 px, the step grows until a tick is
	 * longer than 100 ms. E.g. speed 0 on an 800 px screen gives 14 px every 105 ms.
	 */
	private void _CalcWavePrms(int height, int speed, ZXInt aOutPixels, ZXInt aOutDelay) {
		int secondsFirst = 6000, seconds = secondsFirst;
		// each speed step makes a screen pass 15% longer
		for (int i = 1; i <= speed; i++) {
			seconds *= 1.15;
		}
		aOutPixels.Val = 2;
		// height / pixels is the number of ticks per screen, and the delay is the screen time
		// divided by them.
		aOutDelay.Val = seconds / (height / aOutPixels.Val);
		// Larger steps mean fewer ticks and longer delays, so ticks end up more than 100 ms apart.
		while (aOutDelay.Val <= 100) {
			aOutPixels.Val++;
			aOutDelay.Val = seconds / (height / aOutPixels.Val);
		}
	}

	@Override
	public boolean IsAutoTurning() {
		return iAutoTurningStarted;
	}

	/**
	 * Moves the wave by aPixels. Past every text column it wraps to 0; at 0 the current pages are
	 * snapshotted and the next pages rendered, so drawing reveals them from the top. Returns false
	 * when there is no next page or rendering failed.
	 */
	protected boolean _WaveAutoscroll(float aPixels) {
		boolean result = false;
		try {
            ZXSize sz = iPageSize;
            int cnt = _PageWithTextCnt();
            // cnt counts only columns with text, so on a last page with empty columns the wave
            // restarts once the text is passed.
            if (iWaveAutoScrollPos >= sz.Height * cnt) {
                iWaveAutoScrollPos = 0;
            }

            if (iWaveAutoScrollPos == 0) {
                _MakePagesDuplicateE();
                boolean turned = _NextPageE();
                if (!turned) return result;
            }

            iWaveAutoScrollPos = (int) (iWaveAutoScrollPos + aPixels);
            ZXApp.ReaderView().Invalidate();
            result = true;
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
        return result;
	}
	
    /**
     * Pinching only resizes images: both points must fall on the same column, and an image token
     * under the first point, or failing that under the second, becomes the pinch target. Returns
     * false otherwise.
     */
    @Override
    public boolean NeedPinch(float x1, float y1, float x2, float y2) {
    	boolean result = true;
    	ZXInt index1 = new ZXInt(0), index2 = new ZXInt(0);
    	Point pt1 = _ToInPagePt(new Point((int)x1, (int)y1), index1);
    	Point pt2 = _ToInPagePt(new Point((int)x2, (int)y2), index2);
    	if (index1.Val != index2.Val || pt1 == null || pt2 == null) {
    		return false;
    	}
    	ArrayList<ZXBookActiveObject> activeObjects = _GetActiveObjects(index1.Val, pt1.x, pt1.y);
    	iPinchedTargetImage = 0;
    	for (ZXBookActiveObject o : activeObjects) {
    		// Type 1 is the image token, the same type _ActivateObjectE opens as an image.
    		if (o.Token.Type == 1) {
    			iPinchedTargetImage = o.Token.Target;
    			break;
    		}
    	}
    	if (iPinchedTargetImage == 0) {
        	activeObjects = _GetActiveObjects(index1.Val, pt2.x, pt2.y);
    		for (ZXBookActiveObject o : activeObjects) {
        		if (o.Token.Type == 1) {
        			iPinchedTargetImage = o.Token.Target;
        			break;
        		}
        	}
    		
    	}
    	if (iPinchedTargetImage == 0) {
    		result = false;
    	}
    	return result;
    }
    
	 @Override
	 public boolean Pinch(int aDelta) {
		 boolean result = true;
		 try {
             float sd = ZXApp.System().IsSmallResolution() ? ((float) aDelta) * 0.7f: (float) aDelta;
             _ImagesResizeE(sd, iPinchedTargetImage);
             ZXApp.ReaderView().Invalidate();
		 }
		 catch (Exception ex) {
			_OnFatalError(ex);
			result = false;
		 }
		 return result;
	 }

    /**
     * Resizes the visible images with the given target, or all when it is 0, by aHow pixels of
     * width, stores the sizes in the shared custom size map and lays the page out again.
     */
    private void _ImagesResizeE(float aHow, int aImageTarget) throws Exception {
        Set<ZXParagraph> parsWithImages = new HashSet<ZXParagraph>();
        Set<ZXToken> images = new HashSet<ZXToken>();
        for (int i = 0; i < iPageCnt; i++) {
            ZXPage page = iPages[i];
            if (page.Paragraphs.size() == 0) continue;
            // Walks from the first to the last visible line of each column, fetching the lines
            // between through the renderer.
            ZXLine line = page.VisibleZone.FirstVisible.Line;
            while (true) {
                if (line.IsImage() && (aImageTarget == 0 || line.Tokens.get(0).Target == aImageTarget)) {
                    images.add(line.Tokens.get(0));
                    parsWithImages.add(line.Paragraph);
                }
                if (line == page.VisibleZone.LastVisibleLine) break;
                line = ZXPageRenderer.NextLineE(iParser, iCurrentContext.Section, page, iPageSize, line);
            }
        }
        for (ZXToken t : images) {
            // Starts from a custom size set earlier, or the bitmap's own size.
            ZXSize sz = ZXToken.CustomImageSizes.get(t.Target);
            if (sz == null) sz = new ZXSize(t.Image.getWidth(), t.Image.getHeight());
            float ratio = ((float) t.Image.getWidth() / t.Image.getHeight());
            int newW = (int)(sz.Width + aHow);
            // A width below the smaller of half the screen DPI and the bitmap width is refused,
            // which limits shrinking; e.g. DPI 320 and a 400 px bitmap put the floor at 160.
            // Height keeps the bitmap ratio: width 300 with a 400x200 bitmap gives 150.
            if (newW >= Math.min(ZXApp.System().DPI() / 2, t.Image.getWidth()))
            {
	            sz.Width = newW;
	            sz.Height = (int) (sz.Width / ratio);
	            ZXToken.CustomImageSizes.put(t.Target, sz);
            }
        }
        // Paragraphs holding a resized image are removed from the renderer's group so they are
        // laid out again at the new size.
        for (ZXParagraph p : parsWithImages) {
            ZXPageRenderer.RemoveFromGrp(iCurrentContext.Section, iPageSize, p);
        }
        // Renders again from the same top line and vertical offset in scroll mode, so the view
        // stays put while resizing.
        int offset = iPages[0].VisibleZone.FirstVisible.Offset;
        int vertOffset = iPages[0].VisibleZone.FirstVisible.VertOffset;
        _RenderE(offset, vertOffset, false, false);
    }
	
	/**
	 * After a scroll ends, aligns the page to whole lines when FullLineAfterScroll is on.
	 */
	@Override
	public void ScrollFinished() {
		if (iParser == null) return;

		if (!ZXApp.Config().FullLineAfterScroll()) return;
		
        try {
            _ToPageModeE();
            ZXApp.ReaderView().Invalidate();
        }
        catch (Exception ex) {
        	_OnFatalError(ex);
        }
	}

	/**
	 * Chooses where page mode restarts after a scroll left the top line partly hidden, then
	 * renders in page mode.
	 */
	private void _ToPageModeE() throws Exception {
		int offset, vertOffset;
		
		// A partly scrolled image stays partly scrolled when images may be cut.
		if (iPages[0].VisibleZone.FirstVisible.Line.IsImage() && !ZXApp.Config().DontCutImages()) {
			offset = iPages[0].VisibleZone.FirstVisible.Offset;
			vertOffset = iPages[0].VisibleZone.FirstVisible.VertOffset;
		}
		else if (iPages[0].VisibleZone.FirstVisible.VertOffset <= (iPages[0].VisibleZone.FirstVisible.Line.Height / 2) || _IsLastLineE(iPages[0].VisibleZone.FirstVisible.Line)) {
			// Less than half of the line hidden, or the section's last line, shows it from its
			// top; more than half hidden starts at the next line. E.g. a 40 px line scrolled 15 px
			// is shown whole, scrolled 25 px is dropped.
			offset = iPages[0].VisibleZone.FirstVisible.Offset;
			vertOffset = 0;
		}
		else {
			offset = iPages[0].VisibleZone.FirstVisible.Line.LastOffset + 1;
			vertOffset = 0;
		}
		
    	_RenderE(offset, vertOffset, true, false);
	}

	/**
	 * Rebuilds each column's highlight list from the section-wide ranges. A range is taken when
	 * its start or end lies within the page's offsets; each loop stops at the first range starting
	 * after the page, so the ranges are expected in ascending First order. TextHilight 0 leaves
	 * every list empty.
	 */
	private void _UpdateMultiSelections() {
		byte hi = ZXApp.Config().TextHilight();
		for (int i = 0; i < iPageCnt; i++) {
			ZXPage p = iPages[i];
			iMultiSelections[i].clear();
			if (hi == 0) continue;
			int pFirst = p.VisibleZone.FirstVisible.Offset;
			int pLast = p.VisibleZone.LastVisibleLine.LastOffset;
			// bit 1 - citations, bit 2 - bookmarks
			if ((hi & 1) != 0) {
				for (ZXRange r : iAllCitations) {
					if (r.First > pLast) break;
					if (r.First >= pFirst && r.First <= pLast || r.Last >= pFirst && r.Last <= pLast) {
						iMultiSelections[i].add(r);
					}
				}
			}
			if ((hi & 2) != 0) {
				for (ZXRange r : iAllBookmarks) {
					if (r.First > pLast) break;
					if (r.First >= pFirst && r.First <= pLast || r.Last >= pFirst && r.Last <= pLast) {
						iMultiSelections[i].add(r);
					}
				}
			}
		}
	}

	/**
	 * The snapshot comes first when an effect is on, so the effect has the old pages; _ChangePage
	 * runs only when the page moved.
	 */
	@Override
    public void PrevPage() {
        try {
			if (iParser == null) return;
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
			boolean turned = _RenderPrevPageE();
			if (turned) _ChangePage(false);
        }
        catch (Exception ex) {
        	_OnFatalError(ex);
        }
	}
	
	@Override
	public boolean NextPage() {
		boolean ret = false;
        try {
			if (iParser == null) return false;
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
			boolean turned = _NextPageE();
			if (turned) {
				_ChangePage(true);
				ret = true;
			}
        }
        catch (Exception ex) {
        	_OnFatalError(ex);
        }
        return ret;
	}
	
	/**
	 * Works out the next page start from the last column and renders it in page mode; false at the
	 * end of the section or when there is no last page.
	 */
	private boolean _NextPageE() throws Exception {
		boolean result = false;
		ZXInt vertOffset = new ZXInt(0);
		ZXPage page = _GetLastPage();
		if (page == null) return result;
		int offset = _CalcNextPageE(page, vertOffset);
		if (offset == -1) return result;
		_RenderE(offset, vertOffset.Val, true, false);
		result = true;
		return result;
	}
	
	/**
	 * Decides which line starts the next page and returns its first offset, with the vertical
	 * offset into it through aOutVertOffset; -1 when there is nothing after the page.
	 */
	private int _CalcNextPageE(ZXPage aPage, ZXInt aOutVertOffset) throws Exception {
		ZXLine newPageFirstLine = null; int newPageFirstLineVertOffset = 0;
		ZXLine line = aPage.VisibleZone.LastVisibleLine;
		ZXLine nextLine = ZXPageRenderer.NextLineE(iParser, iCurrentContext.Section, aPage, iPageSize, line);
		
		// A page holding a single line moves on to the next line, so the page always advances.
		if (line == aPage.VisibleZone.FirstVisible.Line) {
			newPageFirstLine = nextLine;
		}
		else if ((line.Paragraph.Properties & 2) != 0) {
			// A last line in a paragraph with property bit 2 is not repeated on the next page.
			newPageFirstLine = nextLine;
		}
		else {
			// y is the line top inside the page; the usable height leaves out the notes block at
			// the bottom.
			int y = _InPageLineYE(aPage, line);
			int lineBottom = y + line.Height;
			int linesFullHeight = iPageSize.Height - aPage.VisibleZone.NotesHeight;
			// The line is cut off at the bottom, so it starts the next page; a cuttable image
			// continues from the part already shown, e.g. an image at y 600 in an 800 px text area
			// starts the next page 200 px into it.
			if (lineBottom > linesFullHeight) {
				newPageFirstLine = line;
				if (line.IsImage() && !ZXApp.Config().DontCutImages()) {
					newPageFirstLineVertOffset = linesFullHeight - y;
				}
            }
            else if (nextLine != null) {
            	// The last line fits. It is repeated at the top of the next page unless it or the
            	// next line is an image, TurnFullPage is on, or the next line opens a paragraph
            	// with bit 1 set or, with ChapterPageBreak, a Type 2 paragraph after a non-Type 2
            	// one.
            	if (line.IsImage()) {
            		newPageFirstLine = nextLine;
            	}
            	else if (ZXApp.Config().TurnFullPage()) {
            		newPageFirstLine = nextLine;
            	}
            	else if (nextLine.IsImage()) {
            		newPageFirstLine = nextLine;
            	}
            	else if (nextLine.Paragraph.IsFirstLine(nextLine)) {
            		if ((nextLine.Paragraph.Properties & 1) != 0) {
            			newPageFirstLine = nextLine;
            		}
        			else if (ZXApp.Config().ChapterPageBreak() && nextLine.Paragraph.Type == 2 && line.Paragraph.Type != 2) {
                		newPageFirstLine = nextLine;
        			}
            		else {
            			newPageFirstLine = line;
            		}
            	}
            	else {
            		newPageFirstLine = line;
            	}
            }
        }
		
		// No next line means the end of the section; -1 tells the caller not to turn.
		if (newPageFirstLine == null) {
			return -1;
		}
		aOutVertOffset.Val = newPageFirstLineVertOffset;
		return newPageFirstLine.FirstOffset;
	}
	
	/**
	 * Starts the configured turn effect after the new pages are rendered. Pages equal to the
	 * snapshot mean nothing visibly changed, so no effect plays. Effects 1 and 2 share one timer:
	 * it runs SpeedBookPageTurningEffect milliseconds in ticks of an eleventh of that, e.g. 440 ms
	 * ticks every 40 ms.
	 */
	private void _ChangePage(boolean aNext) {
	    // Mode 2 rotates the infobar's book meta on every page turn.
	    if (ZXApp.Config().InfobarBookMetaChanging() == 2) {
	        ZXApp.Infobar().NextBookMeta();
	    }
		byte cfgChange = ZXApp.Config().BookPageTurningEffect();
		if (_IsMainAndDuplicatePagesEqu()) {
		    cfgChange = 0;
        }
		iAnimationType = cfgChange;
		if (cfgChange == 0) {
			ZXApp.ReaderView().Invalidate();
		}
		if (cfgChange == 1) {
			// A backward turn starts at 0.01 rather than 0, since _DrawE treats 0 as no effect.
			if (aNext) iAnimationPos = 1;
			else iAnimationPos = 0.01f;
		    iAnimationToNextPage = aNext;
		    final int full = ZXApp.Config().SpeedBookPageTurningEffect();
		    final int stepCount = 11;
	        new CountDownTimer(full, full / stepCount) {
	             public void onTick(long millisUntilFinished) {
	                 // Forward: remaining over total, from 1 towards 0; backward: 1 minus that,
	                 // kept at 0.01 or above.
	                 if (aNext) iAnimationPos = (float)(millisUntilFinished * 1.0 / full);
	                 else iAnimationPos = Math.max(0.01f, 1 - (float)(millisUntilFinished * 1.0 / full));
	                 ZXApp.ReaderView().Invalidate();
	             }
	             public void onFinish() {
	                 // 0 ends the effect; the next draw shows iPages plainly.
	                 iAnimationPos = 0;
	                 ZXApp.ReaderView().Invalidate();
	             }
	        }.start();
		}
		if (cfgChange == 2) {
			if (aNext) iAnimationPos = 1;
			else iAnimationPos = 0.01f;
		    iAnimationToNextPage = aNext;
		    final int full = ZXApp.Config().SpeedBookPageTurningEffect();
		    final int stepCount = 11;
	        new CountDownTimer(full, full / stepCount) {
	             public void onTick(long millisUntilFinished) {
	                 if (aNext) iAnimationPos = (float)(millisUntilFinished * 1.0 / full);
	                 else iAnimationPos = Math.max(0.01f, 1 - (float)(millisUntilFinished * 1.0 / full));
	                 ZXApp.ReaderView().Invalidate();
	             }
	             public void onFinish() {
	                 iAnimationPos = 0;
	                 ZXApp.ReaderView().Invalidate();
	             }
	        }.start();
		} 
	}

    /**
     * Compares live and snapshot pages column by column; any difference means the view changed.
     */
    private boolean _IsMainAndDuplicatePagesEqu() {
        boolean result;
        for (int i = 0; i < iPageCnt; i++) {
            if (!iPages[i].IsEqu(iDuplicatePages[i])) { result = false; return result; }
        }
        result = true;
        return result;
    }

    /**
     * Counterpart of _CalcNextPageE for the first column: picks the line that anchors the previous
     * pages and renders backwards from its last offset. Returns false at the start of the section,
     * where no line is above.
     */
    private boolean _RenderPrevPageE() throws Exception {
        boolean result = false;
		ZXLine newPageFirstLine = null; int newPageFirstLineVertOffset = 0;
		ZXLine line = iPages[0].VisibleZone.FirstVisible.Line;
		ZXLine prevLine = ZXPageRenderer.PrevLineE(iParser, iCurrentContext.Section, iPages[0], iPageSize, line);
		
		// A single-line page moves to the line above, so the page always moves.
		if (line == iPages[0].VisibleZone.LastVisibleLine) {
			newPageFirstLine = prevLine;
		}
		else if ((line.Paragraph.Properties & 2) != 0) {
			newPageFirstLine = prevLine;
		}
		else if (iPages[0].VisibleZone.FirstVisible.VertOffset != 0) {
			// The top line is partly scrolled away, so it anchors the previous pages; for a
			// cuttable image the offset is HeightMax minus the scrolled part, e.g. 500 - 200 =
			// 300.
			newPageFirstLine = line;
			if (line.IsImage() && !ZXApp.Config().DontCutImages()) {
				newPageFirstLineVertOffset = line.HeightMax() - iPages[0].VisibleZone.FirstVisible.VertOffset;
			}
		}
		else if (prevLine != null) {
			// The top line starts the page: it is repeated on the previous pages except in the
			// same cases as a forward turn, checked on this line and the one above.
			if (line.IsImage()) {
				newPageFirstLine = prevLine;						
			}
    		else if (ZXApp.Config().TurnFullPage()) {
    			newPageFirstLine = prevLine;
        	}
    		else if (prevLine.IsImage()) {
    			newPageFirstLine = prevLine;
        	}
			else if (line.Paragraph.IsFirstLine(line)) {
        		if ((line.Paragraph.Properties & 1) != 0) {
        			newPageFirstLine = prevLine;
        		}
    			else if (ZXApp.Config().ChapterPageBreak() && line.Paragraph.Type == 2 && prevLine.Paragraph.Type != 2) {
    				newPageFirstLine = prevLine;
    			}
        		else {
        			newPageFirstLine = line;
        		}
        	}
        	else {
				newPageFirstLine = line;
			}
		}
		if (newPageFirstLine != null) {
			_RenderReverseE(newPageFirstLine.LastOffset, newPageFirstLineVertOffset, true, false);
			result = true;
		}
        return result;
    }

    /**
     * Snapshots the live columns, their highlight lists and the context. It must run before the
     * render that changes iPages, since effects and the wave draw this snapshot as the page being
     * left.
     */
    public void _MakePagesDuplicateE() throws Exception {
    	for (int i = 0; i < iPageCnt; i++) {
    		iDuplicatePages[i] = iPages[i].Clone();
    		iDuplicateMultiSelections[i] = new ArrayList<>(iMultiSelections[i]);
    	}
    	iDuplicateContext = iCurrentContext.Clone();
    }

    @Override
    public boolean ActivateLinks(Point aPtGlobal, boolean aIgnoreImages) {
		boolean result = true;
        ZXInt page = new ZXInt(-1);
        Point pt = _ToInPagePt(new Point(aPtGlobal.x, aPtGlobal.y), page);
        if (pt == null || page.Val == -1) return false;
		ArrayList<ZXBookActiveObject> activeObjects = _GetActiveObjects(page.Val, pt.x, pt.y);
		for (ZXBookActiveObject obj : activeObjects) {
			if (obj.Token.Type == 1 && aIgnoreImages) {
				continue; 
			}
			try {
				_ActivateObjectE(obj);
			}
			catch (Throwable x) {
				_OnFatalError(x);
			}
			return result;
		}
		
		return false;
    }
    
    /**
     * Images open in an external viewer; LinkType 1 jumps within the section with jump history;
     * LinkType 2 opens the section holding the target fragment as a new context named after the
     * link.
     */
    private void _ActivateObjectE(ZXBookActiveObject aObject) throws Throwable {
    	if (aObject.Token.Type == 1) {
	  		_ShowImageE(aObject.Token.Target);
    	}
    	else if (aObject.Token.LinkType == 1) {
    		_ToFragmentE(aObject.Token.Target, true);
    	}
      	else if (aObject.Token.LinkType == 2) {
      		_ToSectionE(aObject.Name, _SectionForFragmentE(aObject.Token.Target), aObject.Token.Target);
      	}
    }
    
    /**
     * Pushes a new context for the section so back and Backward can return. The snapshot is taken
     * before the switch so the effect shows the old section. Fragment -1 opens the section at its
     * start, any other value at that fragment.
     */
    protected void _ToSectionE(String aSrcName, int aSection, int aFragment) throws Exception {
    	if (ZXApp.Config().BookPageTurningEffect() != 0) {
    		_MakePagesDuplicateE();
    	}

    	// A new context starts without a saved position, so returning later uses the position
    	// saved in the lower context.
    	ZXSection section = new ZXSection(aSection, iParser.GetSectionE(aSection));
            ZXContext ctx = new ZXContext();
            ctx.Name = aSrcName;
            ctx.Section = section;
            iStackContext.Push(ctx);
            iCurrentContext = ctx;
            // Clears search and selection, reloads highlights for the new section and updates back
            // handling.
            _OnContextChanged();
            
            if (aFragment == -1) {
                _RenderE(0, 0, true, false);
                _ChangePage(true);                
            }
            else {
            	_ToFragmentE(aFragment, false);
            }
            _BookVisionChanged();
    }

    /**
     * Follows fragment to paragraph to the section index stored on the paragraph.
     */
    private int _SectionForFragmentE(int aFragment) {
    	ZXIBookFileParser.ZXLSDFragment fragm = iParser.GetFragmentE(aFragment);
    	ZXIBookFileParser.ZXLSDParagraph par = iParser.GetParagraphE(fragm.Paragraph);
    	return par.Section;
    }
    
    /**
     * A fragment's offset is its paragraph's offset plus the lengths of earlier fragments of that
     * paragraph, e.g. a paragraph at 1000 with earlier fragments of 30 and 12 gives 1042.
     */
    private void _ToFragmentE(int aIndex, boolean aAddToJumpHistory) throws Exception {
    	int indexPar = iParser.GetFragmentE(aIndex).Paragraph;
    	ZXIBookFileParser.ZXLSDParagraph par = iParser.GetParagraphE(indexPar);
    	int offset = par.VOffset;
    	for (int i = par.FirstFragment; i < aIndex; i++) {
    		ZXIBookFileParser.ZXLSDFragment fragm = iParser.GetFragmentE(i);
    		if (fragm.Paragraph == indexPar)
    			offset += fragm.VLength;
    	}
    	
		    if (ZXApp.Config().BookPageTurningEffect() != 0) {
		        _MakePagesDuplicateE();
		    }
		    _RenderE(offset, 0, true, aAddToJumpHistory);
		    _ChangePage(true);
    }

	private void _ShowImageE(int aTarget) throws Throwable {
		Bitmap image = iParser.GetImageOriginalE(aTarget);

		String filename = ZXApp.Config().TempDir() + ZXFileUtils.FileNameExt(iBookData.Source) + "." + aTarget + ".png";
		if (!ZXFileUtils.IsFileExists(filename)) {
			OutputStream stream = ZXFileUtils.CreateOutputStreamE(filename);
			try {
				image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			finally {
				stream.close();
			}
		}
		    
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + filename), "image/*");
		ZXApp.Context.startActivity(intent);
    }

    @Override
    public void SelectionMode(Point aPtGlobal) {
		ZXRange r;
		try {
			r = _GetSelectionRangeE(aPtGlobal);
		} catch (Exception e) {
			_OnFatalError(e);
			return;
		}
		if (r != null) {
			iSelectData = new ZXSelectData();
			iSelectData.Begin = r;																				
		}
		
		ZXApp.ReaderView().SelectionMode(true);
    }
    
    @Override
    public void ContextMenu(Point aPtGlobal){
		ZXRange r;
		try {
			r = _GetSelectionRangeE(aPtGlobal);
		} catch (Exception e) {
			_OnFatalError(e);
			return;
		}
		if (r != null) {
	    	iSelectData = new ZXSelectData();
			iSelectData.Begin = r;																				
		}
    	
		ArrayList<ZXBookActiveObject> activeObjects = null;
        
        ZXInt page = new ZXInt(-1);
        Point pt = _ToInPagePt(aPtGlobal, page);
		if (page.Val != -1 && pt != null) {
			activeObjects = _GetActiveObjects(page.Val, pt.x, pt.y);
		}

    	_ContextMenu(false, activeObjects, true);
    }

    @Override
    public void ContextMenuForSelected() {
        _ContextMenu(true, null, false);
    }

        /**
         * Builds the item list and records each item's index; items not added keep -1, which is
         * not a list position. Text that is only whitespace counts as no selection.
         */
        private void _ContextMenu(boolean aOnlyForSelected, ArrayList<ZXBookActiveObject> aActiveObjects, boolean aCancelSelectionAfterMenu) {
	    	if (iParser == null) return;
	    	final ArrayList<String> vals = new ArrayList<String>(10);
	    	final ZXInt vOffset = new ZXInt(-1);
	    	final ZXInt vLength = new ZXInt(0);
	    	String selectedText = null;
	    	try {
	    	selectedText = _GetSelectedE(vOffset, vLength);
	    	}
	    	catch (Exception e) {
	    		_OnFatalError(e);
	    		return;
	    	}
	    	if (selectedText != null) {
	    		selectedText = selectedText.trim();
	            	if (selectedText.length() == 0) selectedText = null; 
	    	}
	    	
	    	// An empty object list is treated as none so no Activate range is set.
	    	if (aActiveObjects != null && aActiveObjects.size() == 0) aActiveObjects = null;
	    	
	    	if (!aOnlyForSelected) {
	            vals.add(ZXApp.Strings().Get(R.string.selection_mode));
	    	}
	    	// With aOnlyForSelected the list is still empty here, so selectionMode becomes -1 and
	    	// matches no item.
	    	final int selectionMode = vals.size() - 1;
	    	
	    	// menu item indexes, -1 when the item is absent
	    	int copy = -1;
	    	int addBookmark = -1;
	    	int addCitation = -1;
	    	int translate = -1;
	    	int favorite = -1;
	    	int readFinished = -1;
	    	int share = -1;
	    	int find = -1;
	    	int toSD = -1;
	    	int firstActiveObject = -1;
	    	int lastActiveObject = -1;
	    	
	    	if (!aOnlyForSelected && aActiveObjects != null) {
	    		firstActiveObject = vals.size();
		    	for (int i = 0; i < aActiveObjects.size(); i++) {
		    		ZXBookActiveObject obj = aActiveObjects.get(i);
		    		String name = obj.Name;
		    		// Object names are cut to 15 characters plus an ellipsis.
		    		int l = ZXUtils.Min(15, name.length());
		    		if (l < name.length()) {
		    			name = name.substring(0, l) + "...";
		    		}
		    		lastActiveObject = vals.size();
		    		vals.add(ZXApp.Strings().Get(R.string.activate) + ": " + name);
		    	}	    		
	    	}
	    	
	    	if (selectedText != null) {
	    		String s = selectedText;
	    		// The selection preview is cut to 25 characters plus an ellipsis.
	    		if (selectedText.length() > 25) {
	    			s = selectedText.substring(0, 25) + "...";
	    		}
		    		copy = vals.size();
		            vals.add(String.format("%s: %s", ZXApp.Strings().Get(R.string.copy), s));
	    			addBookmark = vals.size();
			    	vals.add(String.format("%s: %s", ZXApp.Strings().Get(R.string.add_bookmark), s));    			
	    			addCitation = vals.size();
			    	vals.add(String.format("%s: %s", ZXApp.Strings().Get(R.string.add_citation), s));    			
	    		translate = vals.size();
		    	vals.add(String.format("%s: %s", ZXApp.Strings().Get(R.string.translate), s));
		    	find = vals.size();
		    	vals.add(String.format("%s: %s", ZXApp.Strings().Get(R.string.find), s));
		    	share = vals.size();
		    	vals.add(String.format("%s: %s", ZXApp.Strings().Get(R.string.share), s));
		    	toSD = vals.size();
		    	vals.add(String.format("%s: %s", ZXApp.Strings().Get(R.string.save), s));
	    	}

	    	if (!aOnlyForSelected) {
		    	favorite = vals.size();
		    	vals.add(ZXApp.Strings().Get(R.string.toggle_favorite));
		    	readFinished = vals.size();
		    	vals.add(ZXApp.Strings().Get(R.string.toggle_reading_finished));
	    	}
	    	
	    	// Nothing to offer shows no menu, e.g. selected-only mode with nothing selected.
	    	if (vals.size() == 0) return;
	    	// When set, cancelling clears the selection and leaves selection mode; the click
	    	// handler below also calls it.
	    	final DialogInterface.OnCancelListener onCancel = aCancelSelectionAfterMenu ? new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	    			_CancelSelection(true);
	    			ZXApp.ReaderView().Invalidate();
				}
			} : null;
	    	final int firstActiveObjectF = firstActiveObject;
	    	final int lastActiveObjectF = lastActiveObject;
	    	final int copyF = copy;
	    	final int addBookmarkF = addBookmark;
	    	final int addCitationF = addCitation;
	    	final int translateF = translate;
	    	final int shareF = share;
	    	final int findF = find;
	    	final int toSDF = toSD;
	    	final int favoriteF = favorite;
	    	final int readFinishedF = readFinished;
	    	final String selectedF = selectedText;
	    	final ArrayList<ZXBookActiveObject> activeObjectsF = aActiveObjects;
	    	DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	try {
		        		boolean needClearSel = true;
				    	// Activate items are one block, so the click maps back to an object by
				    	// subtracting the first index.
				    	if (firstActiveObjectF <= which && which <= lastActiveObjectF) {
				    		_ActivateObjectE(activeObjectsF.get(which - firstActiveObjectF));
				    	}
				    	else if (which == copyF) {
							ZXApp.System().ToClipboard(selectedF);
				    	}
				    	else if (which == selectionMode) {
				    		// Choosing selection mode keeps the selection the long press created.
				    		ZXApp.ReaderView().SelectionMode(true);
				    		needClearSel = false;
				    	}
				    	else if (which == addBookmarkF) {
			        		AddBookmark();
				    	}
				    	else if (which == addCitationF) {
				    		_AddCitation(selectedF, vOffset.Val, vLength.Val);
				    	}
		        		else if (which == translateF) {
		        			ZXApp.TranslateManager().Translate(selectedF);
		        		}
		        		else if (which == shareF) {
		        			ZXApp.ShareManager().Share(selectedF);
		        		}
		        		else if (which == favoriteF) {
		        			ZXApp.LibraryDB().ToggleFavoriteE(IDBook());
		        		}
		        		else if (which == findF) {
		        			ZXApp.ReaderView().Find(selectedF);
		        		}
                        else if (which == toSDF) {
                            _ToSD(selectedF);
                        }
                        else if (which == readFinishedF) {
                            ZXApp.LibraryDB().ToggleReadingFinishedE(IDBook());
                        }

				    	// Clears the selection after the other actions, through the same handler
				    	// as cancelling.
				    	if (onCancel != null && needClearSel) onCancel.onCancel(null);
		        	}
		        	catch (Throwable ex) {
		        		_OnFatalError(ex);
		        	}

					ZXApp.ReaderView().Invalidate();
		        }
		    };
					        
	    	final String[] items = new String[vals.size()];
	    	for (int i = 0; i < vals.size(); i++) {
	    		items[i] = vals.get(i); 
	    	}
	    	ZXListIView lv = new ZXListIView(new ZXStringAdapter(ZXApp.Context, items), choice, null, onCancel, null);
	    	ZXApp.Show(lv, ZXApp.ShowView2_ByContent);
	    }
        

        
    /**
     * Asks for a file under the SD card folder and writes the text there as UTF-8; write errors
     * are shown as a message.
     */
    protected void _ToSD(String aText) {
		ZXOpenSaveFileDlg.Save(ZXApp.Context, null, ZXApp.Config().SDCard(), "", new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
			@Override
			public void Do(ZXFoldersTreeItem aFI) {
				try {
					OutputStream file = ZXFileUtils.CreateOutputStreamE(aFI.AbsolutePath());
					file.write(aText.getBytes("UTF-8"));
					file.close();
				} catch (Exception e) {
					ZXDialogHelper.Message(e);
				} 
			}
		});

    }
    
	/**
	 * Returns "" with the outputs at -1 and 0 when nothing is selected; otherwise the length is
	 * inclusive, e.g. 100..109 gives 10.
	 */
	private String _GetSelectedE(ZXInt aOutVOffset, ZXInt aOutVLength) throws Exception {
		if (aOutVOffset != null) aOutVOffset.Val = -1;
		if (aOutVLength != null) aOutVLength.Val = 0;
		if (iSelectData == null) return "";
		ZXRange selRange = iSelectData.Selection();
		if (selRange == null) { return ""; }
			
			if (aOutVLength != null) { aOutVLength.Val = selRange.Last - selRange.First + 1; }
			if (aOutVOffset != null) { aOutVOffset.Val = selRange.First; }
			return _GetSelectedE(selRange);
	}
	
	/**
	 * Collects the text of the range paragraph by paragraph, joined by CRLF. Paragraphs of other
	 * sections are skipped, paragraphs with property bit 2 add only a line break, and fragments
	 * with property 1 are left out.
	 */
	private String _GetSelectedE(ZXRange selRange) throws Exception {
		StringBuffer buf = new StringBuffer(3000);
		int indexPar = iParser.ParagraphIndexByVOffsetE(selRange.First, iCurrentContext.Section.Index);
		int lastPar = iParser.GetSectionE(iCurrentContext.Section.Index).LastParagraph;
		// A new paragraph starts only while fewer than 3000 characters are collected, so the text
		// is capped near that size.
		while (indexPar <= lastPar && buf.length() < 3000) {
			ZXIBookFileParser.ZXLSDParagraph par = iParser.GetParagraphE(indexPar);
			if (par.Section != iCurrentContext.Section.Index) { indexPar++; continue; }
			
			if ((par.Properties & 2) != 0) {
				buf.append("\r\n");					
			}
			else {
				int offset = par.VOffset;
				if (offset > selRange.Last) {
					break;
				}
				if (buf.length() != 0) { buf.append("\r\n"); }
				ZXIBookFileParser.ZXLSDFragment f = null;
				// offset is advanced at the start of the next pass by the last fragment read, so
				// fragments skipped by continue still move it forward.
				for (int i = par.FirstFragment; i <= par.LastFragment; i++) {
					if (f != null) {
						offset += f.VLength;
					}
					f = iParser.GetFragmentE(i);
					if (f.Paragraph != indexPar) { continue; }
					if (f.IsProperty(1)) { continue; }
					
					// Fragments ending before the range are passed over; one starting after it
					// ends the paragraph.
					if (f.VLength + offset < selRange.First) {
						continue;
					}
					if (offset > selRange.Last) {
						break;
					}
					ZXCharArray txt = iParser.GetTextE(f, (byte) 0);
					// Clips the fragment to the range, e.g. a 20-character fragment at 500 with
					// range 510..600 copies characters 10 to 19.
					int beginSymbol = Math.max(0, selRange.First - offset);
					int lastSymbol = Math.min(txt.Length - 1, selRange.Last - offset);
					buf.append(txt.Val, beginSymbol, lastSymbol -beginSymbol + 1);
				}
			}
			
			indexPar++;
		}

		String ret = ZXUtils.RemoveEndingEOL(buf.toString());
		return ret;
	}

    @Override
    public void Translate(Point aPtGlobal) {
        try {
            ZXRange r = _GetSelectionRangeE(aPtGlobal);
            if (r == null) { return; }
            String text = _GetSelectedE(r).trim();
            if (text.length() == 0) return;
            ZXApp.TranslateManager().Translate(text);
        }
        catch (Exception e) {
            _OnFatalError(e);
        }
    }

    @Override
    public void SpeedDownAutoTurning() {
        byte val = _AutoscrollSpeed();
        val++;
        _AutoscrollSpeed(val);
		ZXToast.Message(ZXApp.Context, "" + _AutoscrollSpeed());
    }

    /**
     * Each autoscroll type keeps its own speed setting.
     */
    private byte _AutoscrollSpeed() {
        byte type = ZXApp.Config().BookAutoScrollType();
		return type == 0 ? ZXApp.Config().BookScrollingAutoScrollSpeed() :
				type == 1 ?  ZXApp.Config().BookTurningAutoScrollSpeed() :
                        ZXApp.Config().BookWaveAutoScrollSpeed();
    }

    private void _AutoscrollSpeed(byte aVal) {
        byte type = ZXApp.Config().BookAutoScrollType();
		if (type == 0) ZXApp.Config().BookScrollingAutoScrollSpeed(aVal);
		if (type == 1) ZXApp.Config().BookTurningAutoScrollSpeed(aVal);
		if (type == 2) ZXApp.Config().BookWaveAutoScrollSpeed(aVal);
    }

    @Override
    public void SpeedUpAutoTurning() {
        byte val = _AutoscrollSpeed();
        val--;
        _AutoscrollSpeed(val);
		ZXToast.Message(ZXApp.Context, "" + _AutoscrollSpeed());
    }

	@Override
	public void Activate() {
	}

	@Override
	public void DeActivate() {
	    AutoTurning(false);
	    SaveReadingPos();
	}
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys) {
		try {
			// Any change other than the three speeds stops autoturning, and so does null; speed
			// changes alone keep it running at the new pace.
			if (iAutoTurningStarted
					&& (aKeys == null || !(aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookScrollingAutoScrollSpeed)
							|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookTurningAutoScrollSpeed)
							|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookWaveAutoScrollSpeed)))) {
				AutoTurning(false);
			}
			// These keys change how text is parsed, so the book is closed and reopened at its
			// saved position.
			if (aKeys != null && (aKeys.contains(ZXIConfigProvider.ZXCfgKey.ShowAnnotationFromMetaInBookBody)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.IsTXTJoinLines))
					&& iParser != null) {
				int id = iBookData.ID;
				CloseBook();
				OpenBook(id, null);
			}
			// Layout keys, or null, reset renderer caches, recompute the page geometry and render
			// again.
			if (aKeys == null
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookTopMargin)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookBottomMargin)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookLeftMargin)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.BookRightMargin)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.ChapterPageBreak)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.DontCutImages)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.LandscapePageCnt)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.NewParagraphOffset)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.PagesBindingWidth)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.ShowNotes)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleAlignment)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleBold)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontExtraWeight)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontName)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontSize)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontWidth)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleHyphen)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleItalic)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleParagraphBetweenLinesInterval)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleParagraphBottomOffset)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleParagraphLeftOffset)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleParagraphRightOffset)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleParagraphTopOffset)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleShadow)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleSpaceWidth)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleSup)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleUnderline)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.SymbolsOnPage)
					|| aKeys.contains((short) (ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin + 7))
                    || aKeys.contains(ZXIConfigProvider.ZXCfgKey.TextHilight)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentStyleName)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentLightProfileName)
                    )
			{

				ZXPageRenderer.ConfigChanged();
				ZXParagraphRenderer.ConfigChanged();

				if (iViewport != null) {
					byte defaultPageCnt = 1;
					// Portrait shows one column, landscape the configured count.
					iPageCnt = (!ZXApp.ReaderView().IsPortrait() ? ZXApp.Config().LandscapePageCnt() : defaultPageCnt);
					ZXSize viewportSize = _ViewportSize();
					// Text width is the viewport minus the gaps between columns, shared among
					// them, less the side margins, never below 15 px; e.g. 1200 px, two columns,
					// 40 px binding and 30 px margins give (1200 - 40) / 2 = 580 and a 520 px text
					// width.
					int fullPageWidth = (viewportSize.Width - ZXApp.Config().PagesBindingWidthDPI(true) * (iPageCnt - 1)) / iPageCnt;
					iPageSize = new ZXSize(
							Math.max(15, fullPageWidth - ZXApp.Config().BookLeftMarginDPI(true) - ZXApp.Config().BookRightMarginDPI(true)),
							Math.max(15, viewportSize.Height - ZXApp.Config().BookTopMarginDPI(true) - ZXApp.Config().BookBottomMarginDPI(true)));
				}

				if (iParser != null) {
					int offset = iPages[0].VisibleZone.FirstVisible.Offset;
					int vertOffset = iPages[0].VisibleZone.FirstVisible.VertOffset;
					// Renders from the same first offset; the vertical offset is kept only for an
					// image, text restarts at the line top.
					if (!iPages[0].VisibleZone.FirstVisible.Line.IsImage()) {
						vertOffset = 0;
					}

					_RenderE(offset, vertOffset, true, false);
				}
				_BookVisionChanged();
				ZXApp.ReaderView().Invalidate();
			}
		}
		catch (Exception e) {
			_OnFatalError(e);
		}
	}
	
	@Override
	public boolean VerticalScroll(int distanceY) {
		byte fScroll = ZXApp.Config().BookFingerScrollType();
		if (fScroll != 1 &&
				fScroll != 2) {
			return false;
		}
		return _ScrollBook(distanceY);
	}
	
	private boolean _ScrollBook(int distanceY) {
		return _ScrollBook(distanceY, true);
	}
	
	/**
	 * Positive distances scroll down, negative up; returns false with no book, at the boundary or
	 * on failure.
	 */
	private boolean _ScrollBook(int distanceY, boolean aInvalidate) {
		boolean ret = false;
		try {
			if (iParser != null) {
	        	if (distanceY >= 0)
	        		ret = _ScrollDownE(distanceY);
	        	else
	        		ret =_ScrollUpE(-distanceY);
			}
		} catch (Exception ex) {
			_OnFatalError(ex);
			return false;
		}
		if (aInvalidate) ZXApp.ReaderView().Invalidate();
		
		return ret;
	}
	
    /**
     * Scrolls down by up to aPixelCount. It first measures the text below the last column: delta
     * is the room from the last line's top to the text area bottom, and lines are walked until the
     * request plus delta is used up or the section ends. What remains after removing delta is the
     * distance that can really be scrolled, and the first column's top is moved by that much.
     */
    private boolean _ScrollDownE(int aPixelCount) throws Exception {
    	boolean result = false;
    	ZXPage lastPage = _GetLastPage();
    	ZXLine line = lastPage.VisibleZone.LastVisibleLine;
    	ZXSize pageSize = iPageSize;
    	
 		int y = _InPageLineYE(lastPage, line);
		// The bottom notes block is not text room, so it is left out.
		int delta = pageSize.Height - lastPage.VisibleZone.NotesHeight - y;
        int i = aPixelCount + delta;
    	int pixels = 0;
        while (line != null) {
			boolean isLast = _IsLastLineE(line);
			int h;
			// The last line of the section has no interval after it.
			if (isLast) h = line.Height; else h = line.Height + line.BetweenLinesInterval;
			
            if (h >= i) {
                pixels += i;
                break;
            }
            pixels += h;
            i -= h;
            line = ZXPageRenderer.NextLineE(iParser, iCurrentContext.Section, lastPage, pageSize, line);
        }
        
        // pixels now holds the scrollable distance; zero or less means the end is already visible
        // and nothing renders.
        pixels -= delta;
		
    	if (pixels > 0) {
			pixels += iPages[0].VisibleZone.FirstVisible.VertOffset;
			line = iPages[0].VisibleZone.FirstVisible.Line;
	        // E.g. 30 px requested with 20 px already hidden gives 50; with lines of 45 px the
	        // first is skipped and the next shows 5 px scrolled.
	        while (true) {
				boolean isLast = _IsLastLineE(line);
				int h;
				if (isLast) h = line.Height; else h = line.HeightMax();
				
	            if (h > pixels) {
	                _RenderE(line.FirstOffset, pixels, false, false);
	                result = true;
	                break;
	            }
	            pixels -= line.Height + line.BetweenLinesInterval;
				line = ZXPageRenderer.NextLineE(iParser, iCurrentContext.Section, iPages[0], pageSize, line);
	        }
			
    	}
    	
    	return result;
    }

    /**
     * Scrolls up: i is the request plus the part of the top line still visible, and lines are
     * walked up until one is tall enough; its vertical offset is HeightMax - i. E.g. 10 px up with
     * HeightMax 45 and 20 px hidden gives i 35 and offset 10. The section's first line stops the
     * walk at offset 0. Returns false only at the very start.
     */
    private boolean _ScrollUpE(int aPixelCount) throws Exception {
    	boolean result = false;
    	int vertOffset;
    	ZXSize pageSize = iPageSize;
        ZXLine line = iPages[0].VisibleZone.FirstVisible.Line;
        int i = aPixelCount + (line.HeightMax() - iPages[0].VisibleZone.FirstVisible.VertOffset);
        while (true) {
        	int h = line.Height + line.BetweenLinesInterval;
            if (h >= i) {
                vertOffset = line.HeightMax() - i;
                break;
            }
            else if (line.IsFirstLineInSection()) {
                vertOffset = 0;
                break;
            }
            i -= h;
            line = ZXPageRenderer.PrevLineE(iParser, iCurrentContext.Section, iPages[0], pageSize, line);
        }
        _RenderE(line.FirstOffset, vertOffset, false, false);

        return (line.FirstOffset != 0 || vertOffset != 0) ? true : result;
    }
    
    @Override
    public boolean OnSingleTap(Point aGlobalPt) {
    	boolean result;
		if (iSelectData != null) {
			try {
				ZXRange r = _GetSelectionRangeE(aGlobalPt);
				if (r != null) {
					if (iSelectData.Begin == null) { iSelectData.Begin = r; } else { iSelectData.End = r; }
					ZXApp.ReaderView().Invalidate();
				}
			} catch (Exception e) {
				_OnFatalError(e);
			}
			result = true;
		}
		else result = false;
    	return result;
    }

    
    /**
     * Maps a screen point to the word under it: finds the column, walks its visible lines and
     * tests token rectangles moved to each line's y, with the first line raised by its scrolled
     * part. Images and misses give null.
     */
    private ZXRange _GetSelectionRangeE(Point aGlobalPt) throws Exception {
		ZXRange ret = null;
		ZXInt pageN = new ZXInt(-1);
		Point pt = _ToInPagePt(aGlobalPt, pageN);
		if (pt != null && pageN.Val != -1) {
			ZXPage page = iPages[pageN.Val];
			int y = -page.VisibleZone.FirstVisible.VertOffset;
			int x = 0;
			ZXToken token = null;
			ZXToken prevToken = null;
			ZXLine line = null;
			if (page.Paragraphs.size() != 0) {
				line = page.VisibleZone.FirstVisible.Line;
				while (true) {
					for (ZXToken t : line.Tokens) {
						Rect rc = new Rect(t.Rect.left + x, t.Rect.top + y, t.Rect.right + x, t.Rect.bottom + y);
						if (rc.contains(pt.x, pt.y)) {
							token = t;
							break;
						}
						prevToken = t;
					}
					if (line == page.VisibleZone.LastVisibleLine || token != null) {
						break;
					}
					y = line.NextLineY(y);
					line = ZXPageRenderer.NextLineE(iParser, iCurrentContext.Section, page, iPageSize, line);
				}
			}
			// Image tokens (type 1) hold no characters, so they give no word.
			if (token == null || token.Type == 1) { return null; }

			ZXParagraph par = line.Paragraph;
			int symbol;
			// 5 - end of line, 4 - tab
			if (token.Type == 5) { symbol = prevToken.LastSymbol; }
			else if (token.Type == 4) { symbol = token.FirstSymbol; }
			else {
			// Adds character widths from the token's left edge until the character under x is
			// found.
			token.Font.BeginMeasuring();
			x += token.Rect.left;
			for (symbol = token.FirstSymbol; symbol <= token.LastSymbol; symbol++) {
				int w = token.Font.TextWidth(par.Text.Val, symbol, 1);
				if (x <= pt.x && pt.x < x + w) { break; }
				x += w;
		   	}
			}

			ret = _GetWordRange(symbol, par);
		}
    	
    	return ret;
    }

	/**
	 * Grows from aSymbol both ways while neighbours share its class of space, punctuation or
	 * letter, then maps the symbol indexes to offsets through the tokens of the paragraph's lines.
	 * E.g. in "to be", tapping b at 3 stops at the space at 2 and the end at 4; a token starting
	 * at symbol 3 and offset 203 gives 203..204. Returns null if either end is in no token.
	 */
	private ZXRange _GetWordRange(int aSymbol, ZXParagraph aPar) {
		byte symbolType = aPar.SymbolTypes[aSymbol];
		// symbol types: 1 - space, 0 and -1 - punctuation, 2..4 - word letters
		boolean isSymbolSpace = symbolType == 1,
				isSymbolPunctuation = symbolType == 0 || symbolType == -1,
				isSymbolWord = symbolType == 4 || symbolType == 3 || symbolType == 2;
		int s;
		for (s = aSymbol - 1; s >= 0; s--) {
			byte sType = aPar.SymbolTypes[s];
			boolean isSSpace = sType == 1,
					isSPunctuation = sType == 0 || sType == -1,
					isSWord = sType == 4 || sType == 3 || sType == 2;
			if (isSSpace != isSymbolSpace || isSPunctuation != isSymbolPunctuation || isSWord != isSymbolWord) {
				break;
			}
		}
		int firstSymbol = s + 1;
		for (s = aSymbol + 1; s < aPar.SymbolTypes.length; s++) {
			byte sType = aPar.SymbolTypes[s];
			boolean isSSpace = sType == 1,
					isSPunctuation = sType == 0 || sType == -1,
					isSWord = sType == 4 || sType == 3 || sType == 2;
			if (isSSpace != isSymbolSpace || isSPunctuation != isSymbolPunctuation || isSWord != isSymbolWord) {
				break;
			}
		}
		int lastSymbol = s - 1;

		ZXRange ret = new ZXRange();
		for (int l = 0; l < aPar.Lines.size(); l++) {
			ZXLine line = aPar.Lines.get(l);
			for (int t = 0; t < line.Tokens.size(); t++) {
				ZXToken token = line.Tokens.get(t);
				if (ret.First == -1 && token.FirstSymbol <= firstSymbol && firstSymbol <= token.LastSymbol) {
					ret.First = token.FirstOffset + firstSymbol - token.FirstSymbol;
				}
				if (ret.Last == -1 && token.FirstSymbol <= lastSymbol && lastSymbol <= token.LastSymbol) {
					ret.Last = token.FirstOffset + lastSymbol - token.FirstSymbol;
				}
				if (ret.First != -1 && ret.Last != -1) {
					return ret;
				}
			}
		}
		return null;
	}

    @Override
    public boolean OnDoubleTap(Point aPt) {
        return false;
    }

    @Override
    public boolean OnLongPress(Point aPt) {
        return false;
    }
    
    @Override
    public boolean ProcessKeyBack(boolean isUp) {
    	boolean result = true;
    	if (iParser == null || iStackContext.Count() <= 1) {
			result = false;
        }
        else if (isUp) {
			try {
			    if (ZXApp.Config().BookPageTurningEffect() != 0) {
			        _MakePagesDuplicateE();
                }
				boolean turned = _ToPrevContextE();
				if (turned) {
                    _ChangePage(false);
                }
			}
			catch (Exception ex) {
			  	_OnFatalError(ex);
			}
        }
        return result;
    }

    /**
     * Drops the current context and renders the one below at its saved first visible line.
     */
    private boolean _ToPrevContextE() throws Exception {
        iStackContext.Pop();
            iCurrentContext = iStackContext.Get(0);
            _OnContextChanged();
        _RenderE(iCurrentContext.FirstVisible.Offset, iCurrentContext.FirstVisible.VertOffset, true, false);
        _BookVisionChanged();
        return true;
    }

    @Override
    public void PrevPages() {
        try {
            if (iParser == null) return;
            if (ZXApp.Config().BookPageTurningEffect() != 0) {
                _MakePagesDuplicateE();
            }
            boolean turned = _PrevPagesE();
            if (turned) _ChangePage(false);
        }
        catch (Exception ex) {
            _OnFatalError(ex);
        }
    }

    /**
     * Jumps back five times SymbolsOnPage, clamped to 0, unless already at the start; e.g. 1500
     * per page from 10000 goes to 2500.
     */
    private boolean _PrevPagesE() throws Exception {
        boolean result = false;
        int firstCurrentPage = iPages[0].VisibleZone.FirstVisible.Offset;
        if (firstCurrentPage != 0 || iPages[0].VisibleZone.FirstVisible.VertOffset != 0) {
            int firstPages = firstCurrentPage - ZXApp.Config().SymbolsOnPage() * 5;
            if (firstPages < 0) { firstPages = 0; }

            _RenderE(firstPages, 0, true, true);
            result = true;
        }
        return result;
    }

    @Override
    public void NextPages() {
        try {
            if (iParser == null) return;
            if (ZXApp.Config().BookPageTurningEffect() != 0) {
                _MakePagesDuplicateE();
            }
            boolean turned = _NextPagesE();
            if (turned) _ChangePage(true);
        }
        catch (Exception ex) {
            _OnFatalError(ex);
        }
    }

    /**
     * Jumps forward the same amount; past the section end it goes to the end, unless the last
     * column already shows the last offset.
     */
    private boolean _NextPagesE() throws Exception {
        boolean result = false;
        ZXPage page = _GetLastPage();
        if (page == null) return result;
        int lastCurrentPage = page.VisibleZone.LastVisibleLine.LastOffset;
        int firstCurrentPage = page.VisibleZone.FirstVisible.Offset;
        int firstPages = firstCurrentPage + ZXApp.Config().SymbolsOnPage() * 5;
        if (firstPages < iCurrentContext.Section.LSD.VLength){
            _RenderE(firstPages, 0, true, true);
            result = true;
        }
        else {
            int lastPages = iCurrentContext.Section.LSD.VLength - 1;
            if (lastCurrentPage < lastPages) {
                _ToEndE();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void ToEnd() {
        try {
			if (iParser == null) return;
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
				_ToEndE();
				_ChangePage(true);
        }
        catch (Exception ex) {
        	_OnFatalError(ex);
        }
    }

	private void _ToEndE() throws Exception {
		_RenderReverseE(_VLength() - 1, 0, true, true);
	}

	@Override
	public void ToBegin() {
    	try {
            if (iParser == null) return;
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
				_ToBeginE();
				_ChangePage(true);
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
    }

	private void _ToBeginE() throws Exception {
		_RenderE(0, 0, true, true);
	}

	@Override
	public void ShowContents() {
	    if (iParser == null) return;
        int cnt = iStackContext.Count();
        ZXContext body = iStackContext.Get(cnt - 1);
        ZXApp.ShowBookContents(iContents, body.Section.LSD.VLength,
                cnt == 1 ? body.FirstVisible.Offset : -1);
    }

	@Override
	public void ToContentsItem(ZXIBookFileParser.ZXParserContentsItem aItem) {
	    if (iParser == null) return;

        try {
			boolean turnToNext;
            if (iStackContext.Count() > 1) {
                // false: the body is not rendered here, since the item's offset is rendered next.
                _ToBookBodyE(false);
				turnToNext = false;
            }
            else {
				int oldVOffset = iPages[0].VisibleZone.FirstVisible.Offset;
	            if (oldVOffset == aItem.VOffset) return;
				if (oldVOffset < aItem.VOffset) turnToNext = true;
				else turnToNext = false;
            }
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
				_RenderE(aItem.VOffset, 0, true, true);
				_ChangePage(turnToNext);
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
    }

	/**
	 * Pops down to the body context; with aParse it is also rendered at its saved position.
	 */
	private void _ToBookBodyE(boolean aParse) throws Exception {
        while (iStackContext.Count() > 1) {
            iStackContext.Pop();
        }
        
        	iCurrentContext = iStackContext.Get(0);
        	_OnContextChanged();
        	
        if (aParse) {
            _RenderE(iCurrentContext.FirstVisible.Offset, iCurrentContext.FirstVisible.VertOffset, true, false);
            _BookVisionChanged();
        }
	}

	@Override
	public void ToPage(int aVal) {
		if (iParser == null) return;
		try {
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
				_RenderE(ZXApp.Config().SymbolsOnPage() * aVal, 0, true, true);
				_ChangePage(true);
		}
		catch (Exception e) {
			_OnFatalError(e);
		}
	}

	@Override
	public int PagesCnt() {
        return iParser == null ? -1 : _PageCount();
    }

    @Override
    public float CurrentPercent() {
        return iParser == null ? -1 : _CurrentPercent();
    }

    @Override
    public void ToPercent(float aVal) {
        if (iParser == null) return;
		try {
            int voffset = (int)((_VLength() *(aVal)) / 100.0 - 1.0);
            if (voffset < 0) voffset = 0;
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
				_RenderReverseE(voffset, 0, true, true);
				_ChangePage(true);
		}
		catch (Exception e) {
			_OnFatalError(e);
		}
    }

	@Override
	public void AddOnFatalErrorListener(ZXIBookReader.ZXIBookReaderOnFatalErrorListener aListener) {
		iOnFatalErrorListeners.add(aListener);
	}
	
	@Override
	public void RemoveOnFatalErrorListener(ZXIBookReader.ZXIBookReaderOnFatalErrorListener aListener) {
		iOnFatalErrorListeners.remove(aListener);
	}
	
	/**
	 * Fills a citation with the authors joined by "; ", the section, a section name only for
	 * linked sections and the start offset in database form, then hands it to the app.
	 */
	private void _AddCitation(String text, int aOffset, int aLength) {
		ZXILibraryDBProvider.ZXCitationData d = new ZXILibraryDBProvider.ZXCitationData();
		d.IDBook = iBookData.ID;
		d.Author.Val = "";
		for (int i = 0; i < iBookData.Authors.size(); i++) {
			if (i != 0) {
				d.Author.Val += "; ";							
			}
			d.Author.Val += iBookData.Authors.get(i);
		}
		d.BookTitle.Val = iBookData.Title;
		d.Section = iCurrentContext.Section.Index;
		d.SectionName.Val = (iStackContext.Count() == 1 ? null : iCurrentContext.Name);
		d.VOffset = _ProcessVOffset(aOffset, iCurrentContext.Section.LSD.Type, true);
		d.VLength = aLength;
		d.Text.Val = text;
		
        ZXApp.AddCitation(d);
	}

	@Override
	public void AddBookmark() {
		try {
			if (iParser == null) return;
            ZXInt vOffset = new ZXInt(-1);
            String name = "";
            ZXInt vLength = new ZXInt(0);

            if (iSelectData != null) {
                ZXRange selRange = iSelectData.Selection();
                if (selRange != null) {
                    name = _GetSelectedE(vOffset, vLength);
                }
            }

            if (name.length() == 0) {
		            ZXLine line = iPages[0].VisibleZone.FirstVisible.Line;
					vOffset.Val = line.FirstOffset;
					vLength.Val = 0;
					if (line.IsImage()) {
						name = "<image>";
		            } else {
		                for (ZXToken t : line.Tokens) {
		                    if (t.Type == 2) {
		                        name += new String(line.Paragraph.Text.Val, t.FirstSymbol, t.LastSymbol - t.FirstSymbol + 1);
		                    } else if (t.Type == 4) {
		                        name += " ";
		                    }
		                }
		            }
                }

				// Line breaks from a multi-paragraph selection become spaces.
				name = name.replace("\r\n", " ");

				final ZXILibraryDBProvider.ZXBookmarkData d = new ZXILibraryDBProvider.ZXBookmarkData();
				d.Section = iCurrentContext.Section.Index;
				d.SectionName.Val = (iStackContext.Count() == 1 ? null : iCurrentContext.Name);
				d.VOffset = _ProcessVOffset(vOffset.Val, iCurrentContext.Section.LSD.Type, true);
				d.VLength = vLength.Val;
				d.Name.Val = name;

                // The bookmark is stored only once the user enters a name, which is trimmed first.
                ZXDialogHelper.InputString(ZXApp.Context, ZXApp.Strings().Get(R.string.input_name) , d.Name.Val,
						d.Name.MaxLength, false, new ZXInputStringListener() {
							@Override
							public void InputStringEntered(String aVal) {
                                String s = aVal.trim();
                                d.Name.Val = s;
                                try
                                {
                                    ZXApp.LibraryDB().AddBookmarkE(IDBook(), d);
                                }
                                catch (Exception x)
                                {
                                    ZXDialogHelper.Message(x);
                                }
							}
						});
		} catch (Exception x) {
			ZXDialogHelper.Message(x);
		}
    }

	// Offsets in the book body are stored in the DB without the annotation shown before it
	private int _ProcessVOffset(int aVOffset, byte aSectionType, boolean aToSaveDB) {
		// Only the body section (type 2) carries the annotation; e.g. with 40 annotation
		// characters view offset 140 is saved as 100 and read back as 140.
		if (aSectionType == 2) {
			if (aToSaveDB) aVOffset -= iAnnotationLength;
			else aVOffset += iAnnotationLength;
		}
		return aVOffset;
	}
	
	@Override
	public void BookmarkPrev() {
		if (iParser == null) return;
        ArrayList<ZXILibraryDBProvider.ZXBookmarkData> bms = ZXApp.LibraryDB().BookmarksE(IDBook());
        if (bms.size() == 0) return;
        int curPos = _ProcessVOffset(iPages[0].VisibleZone.FirstVisible.Line.FirstOffset, iCurrentContext.Section.LSD.Type, true);
        ZXILibraryDBProvider.ZXBookmarkData last = null;
        ZXILibraryDBProvider.ZXBookmarkData good = null;
        
		for (ZXILibraryDBProvider.ZXBookmarkData bm: bms) {
            if (bm.Section != iCurrentContext.Section.Index) continue;
            last = bm;
            if (bm.VOffset < curPos) {
                good = bm;
            }
        }
        
        if (good == null) good = last;
        if (good != null) _ToBookmarkInCurrentSection(good);
	}

	@Override
	public void BookmarkNext() {
		if (iParser == null) return;
        ArrayList<ZXILibraryDBProvider.ZXBookmarkData> bms = ZXApp.LibraryDB().BookmarksE(IDBook());
        if (bms.size() == 0) return;
        int curPos = _ProcessVOffset(iPages[0].VisibleZone.FirstVisible.Line.FirstOffset, iCurrentContext.Section.LSD.Type, true);
        ZXILibraryDBProvider.ZXBookmarkData first = null;
        ZXILibraryDBProvider.ZXBookmarkData good = null;
        
        for (int i = bms.size() - 1; i >= 0; i--) {
        	ZXILibraryDBProvider.ZXBookmarkData bm = bms.get(i);
            if (bm.Section != iCurrentContext.Section.Index) continue;
            first = bm;
            if (bm.VOffset > curPos) {
                good = bm;
            }
        }

        if (good == null) good = first;
        if (good != null) _ToBookmarkInCurrentSection(good);
	}

	@Override
	public void Forward() {
		if (iParser == null) return;
		try {
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
			if (iCurrentContext.JumpHistoryCurrent < iCurrentContext.JumpHistory.size() - 1) {
				int offset = iPages[0].VisibleZone.FirstVisible.Offset;
				iCurrentContext.JumpHistory.set(iCurrentContext.JumpHistoryCurrent, offset);
				iCurrentContext.JumpHistoryCurrent++;
				_RenderE(iCurrentContext.JumpHistory.get(iCurrentContext.JumpHistoryCurrent), 0, true, false);
				_ChangePage(true);
			}
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
	}

	@Override
	public void Backward() {
		final ZXIBookFileParser iParser = this.iParser;
		if (iParser == null) return;
		try {
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
			if (iCurrentContext.JumpHistoryCurrent <= 0) {
				if (iStackContext.Count() > 1) {
					_ToPrevContextE();							
				}
			}
			else {
				int offset = iPages[0].VisibleZone.FirstVisible.Offset;
				iCurrentContext.JumpHistory.set(iCurrentContext.JumpHistoryCurrent, offset);
				iCurrentContext.JumpHistoryCurrent--;
				_RenderE(iCurrentContext.JumpHistory.get(iCurrentContext.JumpHistoryCurrent), 0, true, false);
			}
			// Plays a backward turn even if nothing moved; equal pages then play no effect.
			_ChangePage(false);
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
	}

	/**
	 * Back handling is reported as active only with a book open and a linked section on the stack.
	 */
	private void _OnContextChanged() {
		boolean result = true;
		_ClearFind(true);
		_CancelSelection(true);
		_FillAllMultiSelections();

		if (iOnChangeKeyBackProcessingListener != null) {
			iOnChangeKeyBackProcessingListener.Changed(iParser == null || iStackContext.Count() <= 1 ? false : result);
		}
	}

	@Override
	public void SelectionMove(boolean aForward) {
		try {
			if (iSelectData == null) return;
			ZXRange sel, selBegin = iSelectData.Begin, selEnd = iSelectData.End;
			sel = selEnd != null ? selEnd : selBegin;
			int voffset;
			if (aForward) {
				voffset = sel.Last + 1;
			}
			else {
				voffset = sel.First - 1;
			}

			ZXToken token = null;
			ZXParagraph par = null;
			ZXIBookFileParser.ZXLSDSection sec = iCurrentContext.Section.LSD;
			ZXRange data = new ZXRange();
			while (token == null) {
				// Reaching either end of the section leaves the selection unchanged.
				if (voffset < 0 || voffset >= sec.VLength) return;
				data.First = voffset;
				data.Last = voffset;
				_MakeSelectionDataVisibleE(data, false);
				boolean breakFind = false;

				ZXPage lastPage = _GetLastPage();
				ZXPage page = null;
				for (ZXPage p1 : iPages) {
					int parCnt = p1.Paragraphs.size();
					// Empty columns are skipped; the search stops after the last column in use.
					if (parCnt == 0) { if (p1 == lastPage) break; else continue; }
					if (p1.Paragraphs.get(0).FirstOffset <= voffset && voffset <= p1.Paragraphs.get(parCnt - 1).LastOffset) {
						page = p1;
						break;
					}
					if (p1 == lastPage) break;
				}
				if (page == null) return;
				
				for (ZXParagraph p : page.Paragraphs) {
					if (token != null || breakFind) break;
					if (p.FirstOffset <= voffset && voffset <= p.LastOffset) {
						// Paragraphs with property bit 2 are jumped over whole.
						if ((p.Properties & 2) != 0) {
							if (aForward) {
								voffset = p.LastOffset + 1;
							}
							else {
								voffset = p.FirstOffset - 1;
							}
							breakFind = true;
							break;
						}

						for (ZXLine line : p.Lines) {
							if (token != null || breakFind) break;
							if (line.FirstOffset <= voffset && voffset <= line.LastOffset) {
								int c = line.Tokens.size();
								// Empty and image lines are jumped over whole.
								if (c == 0 || line.IsImage()) {
									if (aForward) {
										voffset = line.LastOffset + 1;
									}
									else {
										voffset = line.FirstOffset - 1;
									}
									breakFind = true;
									break;
								}
								// Offsets before the first or after the last token of a line move
								// to the next token or line.
								boolean beforeFirst = voffset < line.Tokens.get(0).FirstOffset;
								boolean afterLast = voffset > line.Tokens.get(c - 1).LastOffset;
								if (beforeFirst) {
									if (aForward) {
										voffset = line.Tokens.get(0).FirstOffset;
									}
									else {
										voffset = line.FirstOffset - 1;
									}
									breakFind = true;
								}
								if (afterLast) {
									if (aForward) {
										voffset = line.LastOffset + 1;
									}
									else {
										voffset = line.Tokens.get(c - 1).LastOffset;
									}
									breakFind = true;
								}
								if (breakFind) break;

								for (ZXToken t : line.Tokens) {
									if (t.FirstOffset <= voffset && voffset <= t.LastOffset) {
										// tokens of type 3 are skipped
										if (t.Type == 3) {
											if (aForward) {
												voffset = t.LastOffset + 1;
											}
											else {
												voffset = t.FirstOffset - 1;
											}
											breakFind = true;
											break;
										}
										else {
											token = t;
											par = p;
											break;
										}
									}
								}
							}
						}
					}
				}
			}

			// Maps the offset into the token's symbols, e.g. offsets 300..305 with symbols 10..15
			// and offset 302 give symbol 12; capped at the last symbol.
			int symbol = Math.min(voffset - token.FirstOffset + token.FirstSymbol, token.LastSymbol);
			ZXRange data1 = _GetWordRange(symbol, par);
			_MakeSelectionDataVisibleE(data1, false);
			sel.First = data1.First;
			sel.Last = data1.Last;

			ZXApp.ReaderView().Invalidate();
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
	}

	/**
	 * Renders only when the range is not fully shown. A partly scrolled top line counts as hidden,
	 * and so does a bottom line cut off by the text area. A range starting above renders from its
	 * first offset; one ending below renders backwards to its last.
	 */
	private void _MakeSelectionDataVisibleE(ZXRange data, boolean aAddToJumpHistory) throws Exception {
		if (data == null) {
			return;
		}

		ZXLine line = iPages[0].VisibleZone.FirstVisible.Line;
		int voffsetBegin = line.FirstOffset;
		if (iPages[0].VisibleZone.FirstVisible.VertOffset != 0) {
			voffsetBegin = line.LastOffset + 1;
		}
		if (voffsetBegin > data.First) {
			_RenderE(data.First, 0, true, aAddToJumpHistory);
		}
		else {
			ZXPage page = _GetLastPage();
			line = page.VisibleZone.LastVisibleLine;
			int voffsetEnd = line.LastOffset;
			int y = _InPageLineYE(page, line);
			if (line.Height + y > iPageSize.Height - page.VisibleZone.NotesHeight) {
				voffsetEnd = line.FirstOffset - 1;
			}
			if (voffsetEnd < data.Last) {
				_RenderReverseE(data.Last, 0, true, aAddToJumpHistory);
			}
		}
        }

	@Override
	public void BeginSelection() {
		// Keeps a selection already in progress.
		if (iSelectData == null) {
			iSelectData = new ZXSelectData();
		}
	}
	
	@Override
	public void CancelSelection() {
		_CancelSelection(false);
		ZXApp.ReaderView().Invalidate();
    }
    
	@Override
	public void ClearFind() {
    	_ClearFind(false);
    	ZXApp.ReaderView().Invalidate();
    }
    
    /**
     * With aInformView the view also leaves selection mode; the public CancelSelection only
     * redraws.
     */
    private void _CancelSelection(boolean aInformView) {
    	iSelectData = null;
    	if (aInformView) {
    		ZXApp.ReaderView().SelectionMode(false);
    	}
	}
	
	private void _ClearFind(boolean aInformView) {
		iFindData = null;
    	if (aInformView) {
    		ZXApp.ReaderView().Find(false);
    	}
	}
	
    @Override
    public void NewFind(String aFindText, boolean aFindSensitive) {
        ClearFind();
        iFindData = new ZXFindData();
        iFindData.Find = aFindText;
        iFindData.CaseInsensitive = aFindSensitive;
    }

	@Override
	public void NextFind() {
		try {
			if (iFindData == null) {
				return;
			}
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
			boolean ok = _NextFindE();
			if (!ok) { ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.find_over)); }
			_ChangePage(true);
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
    }

	@Override
	public void PrevFind() {
		try {
			if (iFindData == null) {
				return;
			}
			if (ZXApp.Config().BookPageTurningEffect() != 0) {
				_MakePagesDuplicateE();
			}
			boolean ok = _PrevFindE();
			if (!ok) { ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.find_over)); }
			_ChangePage(true);
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
    }

	/**
	 * Searches forward paragraph by paragraph from the top line, or one past the last hit,
	 * wrapping once to the section's first paragraph and stopping after the wrap when the start
	 * offset is reached. The hit becomes Result and is made visible with a jump history entry.
	 */
	private boolean _NextFindE() throws Exception {
		if (iFindData.Find.length() == 0) {
			throw new Exception("Find string is empty");
		}
		ZXIBookFileParser.ZXLSDSection sec = iCurrentContext.Section.LSD;
		int secIndex = iCurrentContext.Section.Index;
    	int voffsetPrevFind = -1;
    	int voffsetBeginFind;
		if (iFindData.Result == null) {
			voffsetBeginFind = iPages[0].VisibleZone.FirstVisible.Line.FirstOffset;
		}
		else {
			voffsetPrevFind = iFindData.Result.First;
			voffsetBeginFind = voffsetPrevFind + 1;
			// Past the section end the search restarts at 0.
			if (voffsetBeginFind >= sec.VLength) { voffsetBeginFind = 0; }
		}
		
        boolean wrapped = false;
        int indexLsdPar = iParser.ParagraphIndexByVOffsetE(voffsetBeginFind, secIndex);
        // -1 means no paragraph of this section holds the start offset, so nothing is searched.
        if (indexLsdPar == -1) return false;
        String find = iFindData.Find;
        if (iFindData.CaseInsensitive) find = find.toLowerCase();

        boolean ret = false;
        while (true) {
        	ZXFindParagraphData data = _ReadFindParagraphE(indexLsdPar, true);
        	if (data == null) {
        		if (!wrapped) {
                	wrapped = true;
                	indexLsdPar = sec.FirstParagraph;
                	continue;
        		}
        		else { break; }
        	}
        	// After wrapping, reaching the start offset ends the search without a hit.
        	if (wrapped && data.FirstOffset >= voffsetBeginFind) { break; }
        	String str = data.Buf.ToString();
        	if (iFindData.CaseInsensitive) str = str.toLowerCase();
            int p = -1;
            while (true) {
           		p = str.indexOf(find, p + 1);
           		if (p == -1) break;
       			ZXFindFragmentData fr = data.Fragment(p);
            	if (fr == null) break;
            	// Buffer positions map to offsets through their fragment, e.g. a match at 12 in a
            	// fragment at offset 500 starting at position 10 is offset 502, and a 3-character
            	// find ends at 504.
            	int voffset = fr.VOffset + p - fr.SymbolPos;
                // Before wrapping, matches ahead of the start in the first paragraph are ignored.
                if (voffset < voffsetBeginFind && !wrapped) continue;
                if (voffset != voffsetPrevFind) {
            		ret = true;
            		if (iFindData.Result == null) iFindData.Result = new ZXRange();
            		iFindData.Result.First = voffset;
                	p += iFindData.Find.length() - 1;
                	fr = data.Fragment(p);
                	iFindData.Result.Last = fr.VOffset + p - fr.SymbolPos;
                	_MakeSelectionDataVisibleE(iFindData.Result, true);
                }
            	// The first match at or past the start ends this paragraph's scan, whether or not
            	// it was accepted.
            	break;
            }
        	if (ret) { break; }
        	indexLsdPar++;
        }
        
		return ret;
    }
	
	/**
	 * Backward counterpart of _NextFindE: starts one before the top line or the last hit, turns -1
	 * into the section's last offset, searches with lastIndexOf and wraps once to the last
	 * paragraph.
	 */
	private boolean _PrevFindE() throws Exception {
		if (iFindData.Find.length() == 0) {
			throw new Exception("Find string is empty");
		}
		ZXIBookFileParser.ZXLSDSection sec = iCurrentContext.Section.LSD;
		int secIndex = iCurrentContext.Section.Index;
    	int voffsetPrevFind = -1;
    	int voffsetBeginFind;
		if (iFindData.Result == null) {
			voffsetBeginFind = iPages[0].VisibleZone.FirstVisible.Line.FirstOffset - 1;
		}
		else {
			voffsetPrevFind = iFindData.Result.First;
			voffsetBeginFind = voffsetPrevFind - 1;
		}
		if (voffsetBeginFind == -1) { voffsetBeginFind = sec.VLength - 1;	}
		
        boolean wrapped = false;
        int indexLsdPar = iParser.ParagraphIndexByVOffsetE(voffsetBeginFind, secIndex);
        if (indexLsdPar == -1) return false;
        String find = iFindData.Find;
        if (iFindData.CaseInsensitive) find = find.toLowerCase();

        boolean ret = false;
        while (true) {
        	ZXFindParagraphData data = _ReadFindParagraphE(indexLsdPar, false);
        	if (data == null) {
        		if (!wrapped) {
                	wrapped = true;
                	indexLsdPar = sec.LastParagraph;
                	continue;
        		}
        		else { break; }
        	}
        	// After wrapping, reaching the start offset ends the search without a hit.
        	if (wrapped && data.FirstOffset <= voffsetBeginFind) { break; }
        	String str = data.Buf.ToString();
        	if (iFindData.CaseInsensitive) str = str.toLowerCase();
            int p = str.length();
            while (true) {
           		p = str.lastIndexOf(find, p - 1);
           		if (p == -1) break;
       			ZXFindFragmentData fr = data.Fragment(p);
            	if (fr == null) break;
            	int voffset = fr.VOffset + p - fr.SymbolPos;
                if (voffset > voffsetBeginFind && !wrapped) continue;
                if (voffset != voffsetPrevFind) {
            		ret = true;
            		if (iFindData.Result == null) iFindData.Result = new ZXRange();
            		iFindData.Result.First = voffset;
                	p += iFindData.Find.length() - 1;
                	fr = data.Fragment(p);
                	iFindData.Result.Last = fr.VOffset + p - fr.SymbolPos;
                	_MakeSelectionDataVisibleE(iFindData.Result, true);
                }
            	break;
            }
        	if (ret) { break; }
        	indexLsdPar--;
        }
        
		return ret;
    }

	/**
	 * Returns the searchable text of the first paragraph of the current section from aLSDParagraph
	 * on, stepping in the search direction past paragraphs of other sections. Bit-2 paragraphs
	 * come back with no text; null means the index left the section, which makes the caller wrap
	 * or stop.
	 */
	private ZXFindParagraphData _ReadFindParagraphE(int aLSDParagraph, boolean aIsFindNext) throws Exception {
		ZXIBookFileParser.ZXLSDSection sec = iCurrentContext.Section.LSD;
		int secIndex = iCurrentContext.Section.Index;
        while (aLSDParagraph >= sec.FirstParagraph && aLSDParagraph <= sec.LastParagraph) {
            ZXIBookFileParser.ZXLSDParagraph par = iParser.GetParagraphE(aLSDParagraph);
            if (par.Section != secIndex) { aLSDParagraph += (aIsFindNext ? 1 : -1); continue; }
            ZXFindParagraphData ret = new ZXFindParagraphData(par.VOffset, par.VLength);
            if ((par.Properties & 2) == 0) {
                int firstOffset = par.VOffset;
                ZXIBookFileParser.ZXLSDFragment f = null;
                for (int i = par.FirstFragment; i <= par.LastFragment; i++) {
                    if (f != null) {
                        firstOffset += f.VLength;
                    }
                    f = iParser.GetFragmentE(i);
                    // Fragments of other paragraphs and those with property 1 add no text, but
                    // their lengths still advance firstOffset on the next pass.
                    if (f.Paragraph != aLSDParagraph) continue;
                    if (f.IsProperty(1)) continue;

                    ZXCharArray txt = iParser.GetTextE(f, aIsFindNext ? (byte) 1 : (byte) 2);
                    ret.AddFragment(txt, firstOffset);
                }
            }

            return ret;
        }
        return null;
    }

	@Override
	public void BookMetaChanged() {
		if (iParser == null) return;
		try {
			iBookData = ZXApp.LibraryDB().LibraryBookMetaDataE(iBookData.ID, false);
			iStackContext.Get(iStackContext.Count() - 1).Name = iBookData.TitleOrSource();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		ConfigChanged(null);
	}

	@Override
	public float OffsetFromDBToPercent(int vOffset, int aSectionIndex) {
    	ZXIBookFileParser.ZXLSDSection section = iParser.GetSectionE(aSectionIndex);
		return (_ProcessVOffset(vOffset, section.Type, false) * 100f) / (section.VLength - 1);
    }
    
	@Override
	public void ToBookmark(ZXILibraryDBProvider.ZXBookmarkData aBookmarkData) {
		try {
			_ToBookBodyE(false);
			
				if (iCurrentContext.Section.Index != aBookmarkData.Section) {
					_ToSectionE(aBookmarkData.SectionName.Val, aBookmarkData.Section, -1);
				}
				_ToBookmarkInCurrentSection(aBookmarkData);	
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
	}
	
	private void _ToBookmarkInCurrentSection(ZXILibraryDBProvider.ZXBookmarkData aBookmarkData) {
		try {
			_RenderE(_ProcessVOffset(aBookmarkData.VOffset, iCurrentContext.Section.LSD.Type, false), 0, true, true);
	        _BookVisionChanged();
			ZXApp.ReaderView().Invalidate();
		}
		catch (Exception ex) {
			_OnFatalError(ex);
		}
	}

	@Override
	public void ToCitation(int aID) {
		try {
			ZXILibraryDBProvider.ZXCitationData d = ZXApp.LibraryDB().CitationE(aID);
			_OpenBook(d.IDBook, null, d);
		}
		catch (Exception e) {
			ZXDialogHelper.Message(e);
		}
	}

	@Override
	public void ChangeCharset() {
        if (iParser == null) return;
        _ChangeCharset(iBookData, iBookData.Charset);
	}
	
	/**
	 * A null result means the chooser was dismissed, and nothing happens.
	 */
	protected void _ChangeCharset(final ZXILibraryDBProvider.ZXLibraryBookMetaData aBookData, String aCurrentCharset){
		ZXCharsetChooser.Show(aCurrentCharset, new ZXCharsetChooser.ZXCharsetChooserListener() {
			@Override
			public void Finished(String aResult) {
				if (aResult != null) {
					_ChangeCharsetConfirmed(aBookData, aResult);
				}
			}
		});
	}
	
	/**
	 * Closes the book, parses it again in the background with the chosen charset and stores the
	 * charset. On success the parsed parser is passed to OpenBook, which then skips parsing; on
	 * failure the user may pick another charset, starting from the one that failed.
	 */
	protected void _ChangeCharsetConfirmed(final ZXILibraryDBProvider.ZXLibraryBookMetaData aBookData, final String aResult) {
        CloseBook();

        ZXAsyncTask t = new ZXAsyncTask("") {
        	private ZXIBookFileParser parser;

            @Override
            protected void _DoInBackgroundE() throws Throwable {
                parser = ZXApp.CreateBookFileParserE(ZXFileFormat.GetType(ZXFileUtils.FileExt(aBookData.Source)));
                // No cover is extracted on this pass.
                boolean needCover = false;
                parser.FullParseE(aBookData.Source,ZXApp.BooksCache().GetE(aBookData.ID), aResult, false, needCover);
                ZXApp.LibraryDB().CharsetE(aBookData.ID, aResult);
            }
            
    		@Override
    		protected void _OnPostExecute(Throwable aTh) {
               if (aTh == null)
               {
                   OpenBook(aBookData.ID, parser);
               }
               else
               {
            	   // The parser is closed here because it never reached OpenBook.
            	   if (parser != null) { parser.Close(); parser = null; }
                   ZXDialogHelper.AskYesNo(ZXApp.Context, "Try another charset?\r\n\r\n" + ZXUtils.PrepareExceptionForMessage(aTh), new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           _ChangeCharset(aBookData, aResult);
                       }
                   }, null);
               }
    		}
        };

        t.execute();
	}

}
