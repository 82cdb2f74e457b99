/*
 * A Spinner that first opens its popup through the normal click and then uses reflection to find
 * an AlertDialog field declared in Spinner. When it finds one, it makes that dialog's window
 * fullscreen. After the first click, each time the window regains focus it asks the app's
 * backlight manager to update brightness.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.Spinner;

import java.lang.reflect.Field;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class NoTitleSpinner extends Spinner
{
	public NoTitleSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	public NoTitleSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public NoTitleSpinner(Context context)
	{
		super(context);
	}

    /**
     * Set on click and not cleared afterwards; focus changes before the first click are ignored.
     */
    private boolean iIsOpened;
	@Override
	public boolean performClick()
	{
		boolean status = super.performClick();
        iIsOpened = true;
		Field[] fields;
		Field privateStringField = null;
		try
		{
			// Find the spinner's private popup dialog and make it fullscreen
			fields = Spinner.class.getDeclaredFields();
			for (Field field : fields)
			{
				// Matched by type name, and the first field of type AlertDialog is taken.
				if (field.getType().getName().equals(AlertDialog.class.getName()))
                {
                    privateStringField = field;
                    break;
                }
			}
			// Without such a field the popup is left unchanged.
			if (privateStringField == null)
				return status;

			// The field is private, so access must be enabled before get. Access errors end in the
			// empty catch blocks, and the click result is still returned.
			privateStringField.setAccessible(true);
			AlertDialog dialog = (AlertDialog) privateStringField.get(this);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (IllegalArgumentException e) 
        {
        } 
        catch (IllegalAccessException e) 
        {
        }

		return status;
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Acts only when focus is gained, not when it is lost.
        if (!iIsOpened || !hasFocus)
            return;
        ZXApp.BacklightManager().UpdateBrightness();
    }
}
