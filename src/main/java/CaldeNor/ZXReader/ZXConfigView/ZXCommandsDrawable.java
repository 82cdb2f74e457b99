/*
 * Builds a grid of command icons, one row for each of the three action indexes and one icon for
 * each mode in that row. The constructor turns each command code from the zone data into a bitmap
 * of image size type 3. draw, getMinimumWidth and getMinimumHeight all use that same size from
 * Sizes[3] and the BetweenIcon gap, so the painted grid matches the size the drawable reports.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIImageProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ZXCommandsDrawable extends Drawable
{
    /**
     * Pixel gap between neighbouring icons, used both across a row and between rows.
     */
    public static final int BetweenIcon=3;
    /**
     * The outer array has a fixed length of three, one entry per action. Each inner array's length
     * comes from aData.Cmds, so rows can differ in length.
     */
    private Bitmap[][] iCmds=new Bitmap[3][];

    public ZXCommandsDrawable(Context aCtx,ZXIConfigProvider.ZXBookReadingOnZoneActionData aData) throws Throwable
    {
        for (byte action=0;action<iCmds.length;action++)
        {
            byte[] cmds=aData.Cmds(action);
            int cntCmd=cmds.length;
            iCmds[action]=new Bitmap[cntCmd];
            for (byte mode=0;mode<cntCmd;mode++)
            {
                // The bitmap is requested at size type 3, which is the size draw uses as its
                // source rectangle, so the whole icon fills its cell.
                iCmds[action][mode]=ZXApp.Images().Get(ZXIConfigProvider.ZXBookReadingCommand.CmdImage(mode,cmds[mode]),(byte)3);
            };
        };
    }

    public void draw(Canvas canvas)
    {
        Paint p=new Paint();
        int w=ZXIImageProvider.ZXImageUsingType.Sizes[3].Width;
        int h=ZXIImageProvider.ZXImageUsingType.Sizes[3].Height;
        int x=0;
        int y=0;
        for (int ig=0;ig<iCmds.length;ig++)
        {
            Bitmap[] bmps=iCmds[ig];
            for (int ic=0;ic<bmps.length;ic++)
            {
                Bitmap bmp=bmps[ic];
                // A null bitmap leaves an empty cell, but x still advances, so later icons keep
                // their columns.
                if (bmp!=null)
                {
                    canvas.drawBitmap(bmp,new Rect(0,0,w,h),new Rect(x,y,x+w,y+h),p);
                };
                x+=w+BetweenIcon;
            };
            y+=h+BetweenIcon;
            // After each row, drawing moves down one icon height plus the gap and returns to the
            // left edge.
            x=0;
        };
    }

    public void setAlpha(int alpha)
    {

    }

    public void setColorFilter(ColorFilter cf)
    {

    }

    public int getOpacity()
    {
        return 0;
    }

    public int getMinimumHeight()
    {
        int cnt=iCmds.length;
        // With an icon height of 32, three rows give 3*32+2*3=102 pixels.
        return ZXIImageProvider.ZXImageUsingType.Sizes[3].Height*cnt+(cnt-1)*BetweenIcon;
    }

    public int getMinimumWidth()
    {
        int maxCnt=0;
        for (int ig=0;ig<iCmds.length;ig++)
        {
            Bitmap[] bmps=iCmds[ig];
            if (bmps.length>maxCnt)
            {
                maxCnt=bmps.length;
            };
        };
        // The width comes from the longest row. If every row is empty, maxCnt is 0 and the result
        // is -BetweenIcon.
        return ZXIImageProvider.ZXImageUsingType.Sizes[3].Width*maxCnt+(maxCnt-1)*BetweenIcon;
    }

    public int getIntrinsicHeight()
    {
        return getMinimumHeight();
    }

    public int getIntrinsicWidth()
    {
        return getMinimumWidth();
    }
}
