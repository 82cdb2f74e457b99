package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.view.View;

/**
 * Работа с группами в диалоге настроек.
 */
abstract class ZXConfigLevel
{

    /**
     * A value of -1 means no string resource: GetName then falls back to NameStr, and no
     * description line is drawn.
     */
    public int NameID=-1;
    public String NameStr=null;
    public int Description=-1;
    /**
     * Родитель.
     */
    public ZXConfigLevel Parent;
    /**
     * Вложения.
     */
    public ZXConfigLevel[] Children;
    /**
     * Листовые страницы? Если true, то они идут в конце. Если false - то они идут в начале
     */
    public boolean LeafAtBottom;

    /**
     * Вернуть имя.
     * @return Имя.
     */
    public String GetName()
    {
        // This name is what path lookup matches against and what the shown path is built from.
        return NameID!=-1?ZXApp.Strings().Get(NameID):NameStr;
    }

    /**
     * Получить кол-во условных групп настроек.
     *
     * @return Получить кол-во условных групп настроек.
     */
    public abstract int LeafCount();

    /**
     * Получить представление условной группы.
     *
     * @param aIndex Индекс группы.
     * @return Вид.
     */
    public abstract View GetLeafView(int aIndex);

};
