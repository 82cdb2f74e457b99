/*
 * A Spinner that, on each click, finds the AlertDialog the Spinner class holds in a private field
 * and sets its window to fullscreen. The field is found by reflection, and if none exists the
 * click behaves as usual.
 */
package CaldeNor.ZXReader.CommonClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class NoTitleSpinner extends Spinner
{
    public NoTitleSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NoTitleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoTitleSpinner(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        // super.performClick runs first so that the dialog it opens is already in the field when
        // it is read.
        boolean status = super.performClick();
        // The field is matched by its type, not its name, and the first AlertDialog-typed field
        // declared in Spinner is taken.
        Field[] fields = Spinner.class.getDeclaredFields();
        Field fieldToAccess = null;
        for (Field field : fields) {
            if (field.getType().getName().equals(AlertDialog.class.getName())) {
                fieldToAccess = field;
                break;
            }
        }

        // No such field or no access: leave the popup as it is and return the click result.
        if (fieldToAccess == null) {
            return status;
        }

        fieldToAccess.setAccessible(true);
        AlertDialog dialog;
        try {
            dialog = (AlertDialog) fieldToAccess.get(this);
        } catch (IllegalArgumentException e) {
            return status;
        } catch (IllegalAccessException e) {
            return status;
        }
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return status;
    }
}
