package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.ZXConsts;
import CaldeNor.ZXReader.ZXUtils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Слушатель для создания фонового изображения.
 */
abstract class ZXConfigCreateBackgroundImageListener
{
    /**
     * Вернуть изображение.
     * @return Изображение.
     */
    public abstract Bitmap GetImage();

    /**
     * Вернуть имя файла (для отображения).
     * @return Имя файла или null.
     */
    public abstract String GetImageFilename();

    /**
     * Изображение указано.
     * @param aFilename Полное имя файла.
     * @param aBtn Кнопка предпросмотра.
     */
    public abstract void ImgChoosed(String aFilename,ImageView aBtn);

    /**
     * Показать изображение.
     */
    public abstract void ShowPreview();

    /**
     * Что-то изменилось.
     * @param aUse Использовать или нет.
     */
    public abstract void UseChanged(boolean aUse);

    /**
     * Обновить превью изображения.
     * @param aBtn Кнопка.
     */
    public void UpdatePreview(ImageView aBtn)
    {
        // The preview is scaled to the library cover size. If scaling throws, the unscaled bitmap
        // is shown instead.
        Bitmap bmp=GetImage();
        if (bmp!=null)
        {
            try
            {
                bmp=ZXUtils.ScaleBitmapE(bmp, ZXConsts.LibraryCoverSize.Width, ZXConsts.LibraryCoverSize.Height,true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            };
        };
        if (bmp!=null)
        {
            aBtn.setImageBitmap(bmp);
        };
        // With no image the button becomes INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        aBtn.setVisibility(bmp==null?ImageView.INVISIBLE:ImageView.VISIBLE);
    }
};
