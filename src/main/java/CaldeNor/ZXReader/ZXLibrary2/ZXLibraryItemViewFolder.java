/*
 * A list row that shows one folder-like library entry as an icon with a title and a book-count
 * line. The constructor builds one of two layouts, picked by aIsOnlyCovers: a centered vertical
 * stack of icon, title and count, or an icon column with a text column beside it. Data(Object)
 * later fills the row from one of three kinds of item, and ScaleIconToCover resizes the icon box
 * afterwards. iImageID caches the last image id, so rebinding a row with the same icon skips
 * reloading the bitmap.
 */
package CaldeNor.ZXReader.ZXLibrary2;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXConsts;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider.ZXLibraryFolderData;
import CaldeNor.ZXReader.ZXUtils;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ZXLibraryItemViewFolder extends LinearLayout
{
	private ImageView iIcon;
	private IZXTextViewCommon iTitle;
	private TextView iBooksCnt;
	private Object iData;
	/**
	 * Starts at 101, so the first Data call loads a bitmap unless the id it picks is also 101.
	 */
	private short iImageID = 101;
	
	public ZXLibraryItemViewFolder(boolean aIsOnlyCovers)
	{
		super(ZXApp.Context);
		setOrientation(HORIZONTAL);
		
		if (true)
		{
			LinearLayout llVert = new LinearLayout(ZXApp.Context);
			llVert.setOrientation(VERTICAL);
			LayoutParams prms;
			// In covers mode the column fills the row with weight 1, so the centered icon and text
			// sit in the middle of the cell; otherwise the column only wraps the icon.
			if (aIsOnlyCovers)
			{
				prms = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				prms.weight = 1;				
			}
			else				
				prms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			prms.gravity = Gravity.CENTER;
			
			addView(llVert, prms);
			iIcon = new ImageView(ZXApp.Context);
			// The icon box is 1.5 times ZXConsts.IconSize; ScaleIconToCover computes the same size
			// when not scaling, so both places must change together.
			prms = new LayoutParams((int)(ZXConsts.IconSize.Width * 1.5), (int)(ZXConsts.IconSize.Height * 1.5));
			prms.gravity = Gravity.CENTER;
			llVert.addView(iIcon, prms);
			iIcon.setScaleType(ScaleType.FIT_CENTER);
			
			if (aIsOnlyCovers)
			{
				iTitle = new ZXLabel(ZXApp.Context);
				iTitle.MaxLines(3);
				iTitle.FixBold();
				prms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				prms.gravity = Gravity.CENTER;
				// iTitle is held as IZXTextViewCommon, so it needs a cast to View before it is
				// added; ZXLabel and ZXTextViewExt are both added this way.
				llVert.addView((View)iTitle, prms);
				iTitle.Padding(7, 0, 7, 0);
				
				iBooksCnt = new TextView(ZXApp.Context);
				iBooksCnt.setSingleLine(false);
				prms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				prms.gravity = Gravity.CENTER;
				iBooksCnt.setGravity(Gravity.CENTER);
				llVert.addView(iBooksCnt, prms);
				iBooksCnt.setPadding(7, 0, 7, 0);
			}				
		}
		
		// In list mode the text column sits vertically centered to the right of the icon; when
		// ScrollableLibraryItems is on, the title and count are limited to a single line.
		if (!aIsOnlyCovers)
		{
			LinearLayout llVert = new LinearLayout(ZXApp.Context);
			llVert.setOrientation(VERTICAL);
			LayoutParams prms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			prms.gravity = Gravity.CENTER_VERTICAL;
			addView(llVert, prms);
			
			boolean useHorScroll = ZXApp.Config().ScrollableLibraryItems();
			
			iTitle = new ZXTextViewExt(ZXApp.Context);
			if (useHorScroll)
				iTitle.MaxLines(1);
			iTitle.FixBold();
			prms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
			llVert.addView((View)iTitle, prms);
			
			iBooksCnt = new TextView(ZXApp.Context);
			if (useHorScroll)
				iBooksCnt.setSingleLine();           
			prms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
			llVert.addView(iBooksCnt, prms);
		}
	}
	
	public void ScaleIconToCover(boolean aScale)
	{
		ZXSize size;
		if (aScale)
			size = ZXUtils.LibraryCoverSize();
		else
			size = new ZXSize((int)(ZXConsts.IconSize.Width * 1.5), (int)(ZXConsts.IconSize.Height * 1.5));
		// The cast relies on the LinearLayout params set in the constructor; the params are
		// reassigned only when the size really changes, which avoids a needless relayout.
		LayoutParams prms = (LayoutParams)iIcon.getLayoutParams();		
		if (prms.width != size.Width || prms.height != size.Height)
		{
			prms.width = size.Width;
			prms.height = size.Height;
			iIcon.setLayoutParams(prms);
		}
	}
	
	public void Data(Object itemData)
	{
		iData = itemData;
		// Icon 13 is used for the null entry and for folder records; only grouping entries pick a
		// different icon.
		short imageID = 13;
		if (itemData == null)
		{
			// A null item is the entry for going up one level: it is shown as ".." and has no
			// count.
			iTitle.Text("..");
			iBooksCnt.setVisibility(View.GONE);
		}
		else
		if (itemData instanceof Byte)
		{
			// The Byte is an index into the parallel Names and Icons arrays, so Byte 1 reads
			// Names[1] and Icons[1]; a value past the arrays' length throws.
			iTitle.Text(ZXApp.Strings().Get(ZXILibraryDBProvider.ZXLibraryGroupingType.Names[(Byte)itemData]));
			imageID = ZXILibraryDBProvider.ZXLibraryGroupingType.Icons[(Byte)itemData];
			iBooksCnt.setVisibility(View.GONE);
		}
		else
		{
			ZXLibraryFolderData d = (ZXLibraryFolderData)itemData;
			// An empty name is shown as "???", and a BooksCnt of -1 hides the count line entirely.
			iTitle.Text(d.Name.length() == 0 ? "???" : d.Name);
			iBooksCnt.setText(ZXApp.Strings().Get(R.string.books) + ": " + d.BooksCnt);
			iBooksCnt.setVisibility(d.BooksCnt != -1 ? View.VISIBLE : View.GONE);			
		}
		if (imageID != iImageID)
		{
			iImageID = imageID;
			iIcon.setImageBitmap(ZXApp.Images().Get(iImageID, (byte)1));
		}
	}
	
	public Object Data()
	{
		return iData;
	}
}
