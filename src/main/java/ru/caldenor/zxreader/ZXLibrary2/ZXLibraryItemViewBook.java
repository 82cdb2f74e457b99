/*
 * Renders one library entry (cover, status icons and book metadata text) inside a LinearLayout
 * that can be refilled for other books. _PrepareUI builds the child views from a content bitmask,
 * either the fixed cover-grid mask or the configured one. It rebuilds them only when that mask
 * changes. Data runs _PrepareUI first, then fills only the views that exist, sets the status
 * icons, starts an asynchronous cover load and resizes the cover to the configured size.
 * _LoadCover cancels the previous book's pending cover before requesting the new one, tracking the
 * last requested ID in iPrevID.
 */
package ru.caldenor.zxreader.ZXLibrary2;

import CaldeNor.ZXReader.R;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXFileFormat;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIQueuedImageFileLoader;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXUtils;

public class ZXLibraryItemViewBook extends LinearLayout {
	/**
	 * Each view field stays null unless the current content mask created it; Data checks for null
	 * before touching any of them.
	 */
	private IZXTextViewCommon iTitle;
	protected ImageView iCover;
	private IZXTextViewCommon iAuthorFull;
	private IZXTextViewCommon iGenresFull;
	private IZXTextViewCommon iSequenceFull;
	private IZXTextViewCommon iCommentsFull;
	private IZXTextViewCommon iSrcFull;
	private IZXTextViewCommon iFileInfoFull;
	private ImageView iFavorite;
	private ImageView iFinished;
	private ImageView iCurrentBook;
	/**
	 * Book ID whose cover was last requested, so the next load can cancel it; -1 before the first
	 * request.
	 */
	private int iPrevID = -1;
	/**
	 * Content mask the current children were built for; null until the first build, which forces a
	 * rebuild.
	 */
	private Short iContent = null;
	private ZXILibraryDBProvider.ZXLibraryBookMetaData iData;
	/**
	 * Cover-grid mode: fixed mask, centred row, and a multi-line title label under the cover in
	 * place of the text column.
	 */
	private boolean iOnlyCovers;
	
	public ZXLibraryItemViewBook(boolean aOnlyCovers) {
		super(ZXApp.Context);
		iOnlyCovers = aOnlyCovers;
	}

	/**
	 * Chooses the mask, then tears down and rebuilds all children when it differs from iContent.
	 * Bits: 1 cover, 0x80 status icons, 8 title, 0x10 authors, 0x20 genres, 0x40 sequences, 2
	 * source, 4 file info, 0x100 comments.
	 */
	private void _PrepareUI() {
		short content;
		if (iOnlyCovers) {
			// cover, status icons and title
			content = 1|0x80|8;
		} else {
			content = ZXApp.Config().LibraryItemContent();
		}
		if (iContent == null || content != iContent) {
			iContent = content;
			// Every reference is reset along with the children, so views outside the new mask stay
			// null and Data skips them.
			removeAllViews();
			iCover = null;
			iFavorite = null;
			iFinished = null;
			iCurrentBook = null;
			iTitle = null;
			iAuthorFull = null;
			iGenresFull = null;
			iSequenceFull = null;
			iFileInfoFull = null;
			iSrcFull = null;
			iCommentsFull = null;
			// Read only on rebuild: the MaxLines limits set below follow this value until the mask
			// next changes.
			boolean useHorScroll = ZXApp.Config().ScrollableLibraryItems();
			LinearLayout.LayoutParams params;
			setOrientation(VERTICAL);
			LinearLayout llHor = new LinearLayout(ZXApp.Context);
			llHor.setOrientation(HORIZONTAL);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// In cover mode the row is centred under the grid cell; otherwise it hugs the left
			// edge.
			params.gravity = iOnlyCovers ? Gravity.CENTER : Gravity.LEFT;
			addView(llHor, params);
			if ((content&1) != 0) {
				iCover = new ImageView(ZXApp.Context);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				llHor.addView(iCover, params);
				iCover.setAdjustViewBounds(true); 
			}
			// Three fixed-size icons stacked in one column beside the cover, in the order current,
			// favourite, finished.
			if ((content&0x80) != 0) {
				LinearLayout llVert = new LinearLayout(ZXApp.Context);
				llVert.setOrientation(VERTICAL);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llHor.addView(llVert, params);
				iCurrentBook = new ImageView(ZXApp.Context);
				params = new LinearLayout.LayoutParams(ZXConsts.BookStatusIconSize.Width, ZXConsts.BookStatusIconSize.Height);
				llVert.addView(iCurrentBook, params);
				iCurrentBook.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iFavorite = new ImageView(ZXApp.Context);
				params = new LinearLayout.LayoutParams(ZXConsts.BookStatusIconSize.Width, ZXConsts.BookStatusIconSize.Height);
				llVert.addView(iFavorite, params);
				iFavorite.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iFinished = new ImageView(ZXApp.Context);
				params = new LinearLayout.LayoutParams(ZXConsts.BookStatusIconSize.Width, ZXConsts.BookStatusIconSize.Height);
				llVert.addView(iFinished, params);
				iFinished.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// Skipped in cover mode, so there bit 8 creates no ZXTextViewExt title; the ZXLabel
			// below takes its place.
			if (!iOnlyCovers) {
				LinearLayout llVert = new LinearLayout(ZXApp.Context);
				llVert.setOrientation(VERTICAL);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llHor.addView(llVert, params);
				if ((content&8) != 0) {
					iTitle = new ZXTextViewExt(ZXApp.Context);
					iTitle.FixBold();
					if (useHorScroll) {
						// With scrolling on, each text field is held to one line; otherwise no
						// line limit is set here.
						iTitle.MaxLines(1);
					}
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llVert.addView((View) iTitle, params);
				}
				if ((content&0x10) != 0) {
					iAuthorFull = new ZXTextViewExt(ZXApp.Context);
					if (useHorScroll) {
						iAuthorFull.MaxLines(1);
					}
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llVert.addView((View) iAuthorFull, params);
				}
				if ((content&0x20) != 0) {
					iGenresFull = new ZXTextViewExt(ZXApp.Context);
					if (useHorScroll) {
						iGenresFull.MaxLines(1);
					}
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llVert.addView((View) iGenresFull, params);
				}
				if ((content&0x40) != 0) {
					iSequenceFull = new ZXTextViewExt(ZXApp.Context);
					if (useHorScroll) {
						iSequenceFull.MaxLines(1);
					}
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llVert.addView((View) iSequenceFull, params);
				}
				if ((content&2) != 0) {
					iSrcFull = new ZXTextViewExt(ZXApp.Context);
					if (useHorScroll) {
						iSrcFull.MaxLines(1);
					}
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llVert.addView((View) iSrcFull, params);
				}
				if ((content&4) != 0) {
					iFileInfoFull = new ZXTextViewExt(ZXApp.Context);
					if (useHorScroll) {
						iFileInfoFull.MaxLines(1);
					}
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llVert.addView((View) iFileInfoFull, params);
				}
		
	    	}
			// The cover-mode title is created regardless of the mask, placed under the row,
			// centred, and capped at three lines.
			if (iOnlyCovers) {
				iTitle = new ZXLabel(ZXApp.Context);
				iTitle.MaxLines(3);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				addView((View) iTitle, params);
				iTitle.Padding(7, 0, 7, 0);
			}
			// Comments sit under the whole row, not in the text column, and are capped at 15 lines
			// outside scroll mode. The cover-mode mask lacks 0x100, so comments appear only in the
			// configured layout.
			if ((content&0x100) != 0) {
				iCommentsFull = new ZXTextViewExt(ZXApp.Context);
				if (useHorScroll) {
					iCommentsFull.MaxLines(1);
				} else {
					iCommentsFull.MaxLines(15);
				}
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				addView((View) iCommentsFull, params);
			}
		}
	}
	
	/**
	 * Fills the item from aData, which is read without null checks. aIsCurrent only drives the
	 * current-book icon.
	 */
	public void Data(ZXILibraryDBProvider.ZXLibraryBookMetaData aData, boolean aIsCurrent) {
		// Must run first so the view fields match the current mask before they are filled.
		_PrepareUI();
		iData = aData;
		if (iTitle != null) {
			iTitle.Text(iData.TitleOrSource());
		}
		_LoadCover();
		Boolean isCurrent = aIsCurrent; 
		StringBuilder sb = new StringBuilder(); 
		// INVISIBLE rather than GONE keeps each icon's slot, so the column keeps its height
		// whatever the flags.
		if (iFavorite != null) {
			iFavorite.setVisibility(iData.IsFavorite ? VISIBLE : INVISIBLE);
		}
		if (iFinished != null) {
			iFinished.setVisibility(iData.IsFinished ? VISIBLE : INVISIBLE);
		}
		if (iCurrentBook != null) {
			iCurrentBook.setVisibility(isCurrent ? VISIBLE : INVISIBLE);
		}
		// Icon bitmaps are assigned lazily, once per ImageView, the first time a book needs them;
		// later fills only switch visibility.
		if (iFavorite != null && iData.IsFavorite) {
			if (iFavorite.getDrawable() == null) {
				iFavorite.setImageBitmap(ZXApp.Images().Get((short) 14, (byte) 1));
			}
		}
		if (iFinished != null && iData.IsFinished) {
			if (iFinished.getDrawable() == null) {
				iFinished.setImageBitmap(ZXApp.Images().Get((short) 16, (byte) 1));
			}
		}
		if (iCurrentBook != null && isCurrent) {
			if (iCurrentBook.getDrawable() == null) {
				iCurrentBook.setImageBitmap(ZXApp.Images().Get((short) 18, (byte) 1));
			}
		}
		if (iAuthorFull != null) {
			sb.setLength(0);
			// Entries are joined with "; ", so [A, B] gives "A; B" and an empty list gives an
			// empty string; genres below use the same rule.
			for (int i = 0; i < iData.Authors.size(); i++) {
				if (i != 0) {
					sb.append("; ");
				}
				sb.append(iData.Authors.get(i));
			}
			iAuthorFull.Text(sb.toString());
		}
		if (iGenresFull != null) {
			sb.setLength(0);
			for (int i = 0; i < iData.Genres.size(); i++) {
				if (i != 0) {
					sb.append("; ");
				}
				sb.append(iData.Genres.get(i));
			}
			iGenresFull.Text(sb.toString());
		}
		if (iSequenceFull != null) {
			sb.setLength(0);
			for (int i = 0; i < iData.Sequences.size(); i++) {
				ZXIBookFileParser.ZXSequenceData sd = iData.Sequences.get(i);
				if (i != 0) {
					sb.append("; ");
				}
				sb.append(sd.Name);
				// The number is appended only when positive: [(Saga, 2), (Tales, 0)] gives "Saga
				// №2; Tales". The space check looks at the whole builder, so only a nameless first
				// entry gets "№2" without a leading space.
				if (sd.Number > 0) {
					if (sb.length() != 0) {
						sb.append(" ");
					}
					sb.append("\u2116");
					sb.append(sd.Number);
				}
			}
			iSequenceFull.Text(sb.toString());
		}
		if (iCommentsFull != null) {
			String comment = iData.Comments;
			// With single-line scrolling, line breaks become spaces; "\r\n" is replaced first so a
			// CRLF yields one space, not two.
			if (ZXApp.Config().ScrollableLibraryItems()) {
				comment = comment.replace("\r\n", " ").replace("\r", " ").replace("\n", " ");
			}
			iCommentsFull.Text(comment);
		}
		if (iFileInfoFull != null) {
			sb.setLength(0);
			sb.append(ZXFileFormat.GetStrType(iData.BookType));
			sb.append(" / ");
			// Truncated integer percent of ReadingPosition over VSize: 2500 of 10000 gives 25%,
			// 9999 of 10000 gives 99%. The division is in float, so VSize 0 yields NaN or
			// Infinity, which cast to 0 or Integer.MAX_VALUE.
			sb.append((int) (iData.ReadingPosition * 100f / iData.VSize) + "%");
			sb.append(" / ").append(ZXApp.Strings().Get(R.string.size)).append(": ").append(ZXUtils.NumToStringWithSpaces(iData.VSize));
			iFileInfoFull.Text(sb.toString());
		}
		if (iSrcFull != null) {
			iSrcFull.Text(iData.Source);
		}
		// Cover size is taken from the current configuration on every fill, and layout params are
		// rewritten only when they differ, so unchanged sizes cause no relayout; the cast holds
		// because the cover's parent is a LinearLayout.
		if (iCover != null) {
			ZXSize sz = ZXUtils.LibraryCoverSize();
			LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams) iCover.getLayoutParams();
			if (prms.width != sz.Width || prms.height != sz.Height) {
				prms.width = sz.Width;
				prms.height = sz.Height;
				iCover.setLayoutParams(prms);
			}
		}
	}
	
	/**
	 * Returns the metadata last passed to Data, or null before the first call.
	 */
	public ZXILibraryDBProvider.ZXLibraryBookMetaData Data() {
		return iData;
	}
	
	/**
	 * Does nothing unless the current mask includes a cover.
	 */
	protected void _LoadCover() {
    	if (iCover != null) {
			// Cancel the load still pending for the previously shown book, then clear the image so
			// the old cover is not shown while the new one loads.
			ZXApp.LibraryDB().StopLoadCover(iPrevID);
			iCover.setImageDrawable(null);
			try {
				// Loading is asynchronous; the callback writes into iCover whenever the bitmap
				// arrives.
				ZXApp.LibraryDB().CoverE(iData.ID, new ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener() {
					@Override
					public void Loaded(String filename, Bitmap bmp) {
						iCover.setImageBitmap(bmp);
					}
				});
			} catch (Exception e) {
				// A failed request is only logged, and the cover stays empty.
				e.printStackTrace();
			}
			// Runs after the try block, so it is updated even when the request threw.
			iPrevID = iData.ID;
    	}
	}
}
