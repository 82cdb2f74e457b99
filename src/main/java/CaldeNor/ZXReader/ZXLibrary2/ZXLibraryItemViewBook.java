/*
 * Shows one library book as a list item, rebuilding its child views from a bit mask of content
 * flags and then filling them from book metadata. _PrepareUI picks the mask, which is fixed in
 * cover-only mode and otherwise read from config. It skips the rebuild when the mask is unchanged;
 * otherwise it clears all children and creates only the views whose flags are set, leaving the
 * others null. Data is the per-bind entry point: it calls _PrepareUI, stores the metadata, fills
 * every view that exists and starts the cover load. _LoadCover stops the request for the
 * previously bound book before asking for the new one.
 */
package CaldeNor.ZXReader.ZXLibrary2;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXFileFormat;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXConsts;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIQueuedImageFileLoader;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXUtils;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ZXLibraryItemViewBook extends LinearLayout {

	/**
	 * The metadata from the last Data call; the cover loader reads its ID.
	 */
	private ZXILibraryDBProvider.ZXLibraryBookMetaData iData;

	protected ImageView iCover;
	private IZXTextViewCommon iTitle;
	private IZXTextViewCommon iAuthorFull;
	private IZXTextViewCommon iGenresFull;
	private IZXTextViewCommon iSequenceFull;
	private IZXTextViewCommon iFileInfoFull;
	private IZXTextViewCommon iSrcFull;
	private IZXTextViewCommon iCommentsFull;

    private ImageView iFavorite;
	private ImageView iFinished;
	private ImageView iCurrentBook;
	private boolean iOnlyCovers;
	/**
	 * ID of the book whose cover was last requested; -1 until the first request, and passed to
	 * StopLoadCover on the next bind.
	 */
	private int iPrevID = -1;

	public ZXLibraryItemViewBook(boolean aOnlyCovers) {
		super(ZXApp.Context);
		iOnlyCovers = aOnlyCovers;
	}

	/**
	 * Mask the current children were built for; null means nothing is built yet, so the first call
	 * always builds.
	 */
	private Short iContent = null;
	private void _PrepareUI() {
		short content;
		// cover, title and book statuses
		if (iOnlyCovers) content = 137;
		else content = ZXApp.Config().LibraryItemContent();

		// Only the mask is compared, so views built for the same mask are reused as they are.
		if (iContent != null && content == iContent) return;

		iContent = content;

		// Every field is reset to null so the null checks in Data match exactly the views built
		// for the new mask.
		removeAllViews();
		iCover = null;
		iFavorite = iFinished = iCurrentBook = null;
		iTitle = null;
		iAuthorFull = iGenresFull = iSequenceFull =iFileInfoFull =iSrcFull = null;
		iCommentsFull = null;
		
		boolean useHorScroll = ZXApp.Config().ScrollableLibraryItems();
		LinearLayout.LayoutParams params;
		//common
		this.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout llHor = new LinearLayout(ZXApp.Context);
		llHor.setOrientation(LinearLayout.HORIZONTAL);
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (iOnlyCovers) params.gravity = Gravity.CENTER;
		else params.gravity = Gravity.LEFT;
		this.addView(llHor, params);
		//cover
		if ((content & 0x01) != 0) {
			iCover = new ImageView(ZXApp.Context);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			llHor.addView(iCover, params);
			iCover.setAdjustViewBounds(true);
		}
		//bookStatuses
		if ((content & 0x80) != 0) {
            LinearLayout llVert = new LinearLayout(ZXApp.Context);
            llVert.setOrientation(LinearLayout.VERTICAL);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
		// The text column exists only outside cover-only mode, so bits 0x08, 0x10, 0x20, 0x40,
		// 0x02 and 0x04 have effect only here.
		if (!iOnlyCovers) {
            LinearLayout llVert = new LinearLayout(ZXApp.Context);
            llVert.setOrientation(LinearLayout.VERTICAL);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llHor.addView(llVert, params);
			//title
			if ((content & 0x08) != 0) {
				iTitle = new ZXTextViewExt(ZXApp.Context);
				iTitle.FixBold();
				// With scrollable items each text line is limited to one line.
				if (useHorScroll) iTitle.MaxLines(1);
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llVert.addView((View) iTitle, params);
			}
			//author
			if ((content & 0x10) != 0) {
				iAuthorFull = new ZXTextViewExt(ZXApp.Context);
				if (useHorScroll) iAuthorFull.MaxLines(1);
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llVert.addView((View) iAuthorFull, params);
			}
			//genres
			if ((content & 0x20) != 0) {
				iGenresFull = new ZXTextViewExt(ZXApp.Context);
				if (useHorScroll) iGenresFull.MaxLines(1);
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llVert.addView((View) iGenresFull, params);
			}
			//sequence
			if ((content & 0x40) != 0) {
				iSequenceFull = new ZXTextViewExt(ZXApp.Context);
				if (useHorScroll) iSequenceFull.MaxLines(1);
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llVert.addView((View) iSequenceFull, params);
			}
			//source
			if ((content & 0x02) != 0) {
				iSrcFull = new ZXTextViewExt(ZXApp.Context);
				if (useHorScroll) iSrcFull.MaxLines(1);
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llVert.addView((View) iSrcFull, params);
			}
			//file info
			if ((content & 0x04) != 0) {
				iFileInfoFull = new ZXTextViewExt(ZXApp.Context);
				if (useHorScroll) iFileInfoFull.MaxLines(1);
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llVert.addView((View) iFileInfoFull, params);
			}

        }
		// In cover-only mode the title is a label centred under the cover row, up to three lines.
		if (iOnlyCovers) {
            iTitle = new ZXLabel(ZXApp.Context);
            iTitle.MaxLines(3);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addView((View) iTitle, params);
            iTitle.Padding(7, 0, 7, 0);
        }
		//commentsFull
		if ((content & 0x100) != 0) {
			iCommentsFull = new ZXTextViewExt(ZXApp.Context);
			if (useHorScroll) iCommentsFull.MaxLines(1);
			else iCommentsFull.MaxLines(15);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			addView((View) iCommentsFull, params);
		}
	}
	
	/**
	 * aData must be non-null, and its lists and Comments are read without null checks whenever the
	 * matching view exists.
	 */
	public void Data(ZXILibraryDBProvider.ZXLibraryBookMetaData aData, boolean aIsCurrent) {
		_PrepareUI();
		iData = aData;

        //title
        if (iTitle != null) iTitle.Text(iData.TitleOrSource());
        // Called after iData is stored because the cover request uses iData.ID.
        _LoadCover();

        boolean isCurrent = aIsCurrent;
        StringBuilder sb = new StringBuilder();

        //bookStatuses
        if (iFavorite != null) iFavorite.setVisibility(iData.IsFavorite ? View.VISIBLE : View.INVISIBLE);
        if (iFinished != null) iFinished.setVisibility(iData.IsFinished ? View.VISIBLE : View.INVISIBLE);
        if (iCurrentBook != null) iCurrentBook.setVisibility(isCurrent ? View.VISIBLE : View.INVISIBLE);
        // Each icon bitmap is loaded only the first time it is needed; later binds reuse the
        // drawable and just toggle visibility.
        if (iFavorite != null && iData.IsFavorite && iFavorite.getDrawable() == null) iFavorite.setImageBitmap(ZXApp.Images().Get((short) 14, (byte) 1));
        if (iFinished != null && iData.IsFinished && iFinished.getDrawable() == null) iFinished.setImageBitmap(ZXApp.Images().Get((short) 16, (byte) 1));
        if (iCurrentBook != null && isCurrent && iCurrentBook.getDrawable() == null) iCurrentBook.setImageBitmap(ZXApp.Images().Get((short) 18, (byte) 1));

		//author
		if (iAuthorFull != null) {
			sb.setLength(0);				
			// Joins authors with "; ", so ["A", "B"] gives "A; B" and an empty list gives an empty
			// string.
			for (int i = 0; i < iData.Authors.size(); i++) {
				if (i != 0) sb.append("; ");
				sb.append(iData.Authors.get(i)); 
			}
			iAuthorFull.Text(sb.toString());
		}
		//genres
		if (iGenresFull != null) {
			sb.setLength(0);				
			for (int i = 0; i < iData.Genres.size(); i++) {
				if (i != 0) sb.append("; ");
				sb.append(iData.Genres.get(i)); 
			}
			iGenresFull.Text(sb.toString());
		}
		//sequence
		if (iSequenceFull != null) {
			ZXIBookFileParser.ZXSequenceData sd;
			sb.setLength(0);				
			for (int i = 0; i < iData.Sequences.size(); i++) {
				sd = iData.Sequences.get(i);
				if (i != 0) sb.append("; ");
				sb.append(sd.Name);
				// A number is shown only when positive: Name "Saga" with Number 3 followed by "X"
				// with 0 gives "Saga №3; X". The space test looks at the whole builder, so a first
				// sequence with an empty name gives "№3".
				if (sd.Number > 0) {
					if (sb.length() != 0) sb.append(" ");
					sb.append("\u2116");
					sb.append(sd.Number);
				}
			}
			iSequenceFull.Text(sb.toString());
		}
		//comments
		if (iCommentsFull != null) {
			String comment = iData.Comments;
			if (ZXApp.Config().ScrollableLibraryItems()) {
				// Line breaks become spaces, because scrollable items show comments on one line.
				comment = comment.replace("\r\n", " ").replace("\r", " ").replace("\n", " ");
			}
			iCommentsFull.Text(comment);
		}
		//file info
		if (iFileInfoFull != null) {
			sb.setLength(0);				
			sb.append(ZXFileFormat.GetStrType(iData.BookType));			
			sb.append(" / ");
			// Percentage truncated toward zero: position 2500 of size 10000 gives 25%. With size
			// 0, float division gives NaN for position 0, shown as 0%, and Infinity for a positive
			// position, cast to Integer.MAX_VALUE.
			sb.append("" + (int) ((float) iData.ReadingPosition * 100 / (float) iData.VSize) + "%");
			sb.append(" / ");
			sb.append(ZXApp.Strings().Get(R.string.size));
			sb.append(": ");
			sb.append(ZXUtils.NumToStringWithSpaces(iData.VSize));
			iFileInfoFull.Text(sb.toString());
		}
		//source
		if (iSrcFull != null) {
			iSrcFull.Text(iData.Source);
		}

        // The cover size is checked on every bind, so a changed library cover size applies to
        // reused views; layout params are set only when the size actually differs.
        if (iCover != null) {
            ZXSize sz = ZXUtils.LibraryCoverSize();
            LinearLayout.LayoutParams prms = (LayoutParams) iCover.getLayoutParams();
            if (prms.width != sz.Width || prms.height != sz.Height) {
                prms.width = sz.Width;
                prms.height = sz.Height;
                iCover.setLayoutParams(prms);
            }
        }
	}
	
	/**
	 * Returns the metadata last bound, or null before the first Data call.
	 */
	public ZXILibraryDBProvider.ZXLibraryBookMetaData Data() {
		return iData;
	}
	
	protected void _LoadCover() {
        if (iCover != null) {
            // Stops the request made for the previously bound book, so it is not left running when
            // this view is rebound.
            ZXApp.LibraryDB().StopLoadCover(iPrevID);

            try {
                // The listener sets the bitmap whenever the loader delivers it; a throwing request
                // falls through to the catch.
                ZXApp.LibraryDB().CoverE(iData.ID, new ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener() {
                    @Override
                    public void Loaded(String aFilePath, Bitmap aBmp) {
                        iCover.setImageBitmap(aBmp);
                    }
                });
            } catch (Exception e) {
                // A failed request is logged and the image view is cleared.
                iCover.setImageDrawable(null);
                e.printStackTrace();
            }

            // Updated even after a failed request, so the next bind stops this book's load.
            iPrevID = iData.ID;
        }
	}
}
