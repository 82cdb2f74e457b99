package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.widget.ListView;

import java.util.ArrayList;

public abstract class ZXConfigListViewBase extends ZXListViewExt
{
    public interface ZXIConfigListViewListener
    {
        /**
         * Происходит при выходе за верхний уровень.
         */
        void OverUp();

        /**
         * Путь изменился.
         * @param aPath Путь.
         */
        void Path(String aPath);

        /**
         * Следует выполнить действие (например, закрыть окно).
         * @param aAction Действие.
         */
        void Activate(byte aAction);
    };
    protected ListView iLV;
    /**
     * Адаптер для списка настроек.
     */
    protected ZXConfigAdapter iAdapter;

    /**
     * Провайдер конфигурации.
     */
    protected ZXIConfigProvider iConfig;
    /**
     * Путь.
     */
    private String iPath;

    /**
     * Слушатель.
     */
    protected ZXIConfigListViewListener iListener;

    /**
     * The adapter constructor calls UpdatePath, which calls iListener.Path, so iListener must be
     * set before the adapter is created.
     */
    public ZXConfigListViewBase(ZXIConfigProvider aConfig,ZXIConfigListViewListener aListener)
    {
        super(ZXApp.Context);
        iConfig=aConfig;
        iListener=aListener;
        // _GetTopLevel and _GetInitPath run during this constructor, before any subclass field
        // initializers. They must not depend on subclass fields.
        iAdapter=new ZXConfigAdapter(_GetTopLevel(),this,_GetInitPath());
        setAdapter(iAdapter);
    }

    /**
     * Получить корневой уровень.
     * @return Корневой уровень.
     */
    protected abstract ZXConfigLevel _GetTopLevel();

    /**
     * Получить инициализирующий путь.
     * @return null.
     */
    protected ArrayList<String> _GetInitPath()
    {
        return null;
    }

    /**
     * Перейти к предыдущему уровню.
     */
    public void Up()
    {
        // The adapter returns false only at the root, and only then is the listener told to leave.
        if (!iAdapter.Up())
        {
            iListener.OverUp();
        };
    }

    /**
     * Текущий путь.
     * @return Текущий путь.
     */
    public String Path()
    {
        return iPath;
    }

    /**
     * Отобразить текущий уровень.
     * @return Путь в виде списка строк.
     */
    public ArrayList<String> UpdatePath(ZXConfigLevel aCurrentLevel)
    {
        // The path is built from the root down and joined with "/". For example, root "A" with
        // child "B" gives "A/B". The returned list has the same order.
        iPath="";
        ArrayList<String> ret=new ArrayList<String>(5);
        while (aCurrentLevel!=null)
        {
            ret.add(0,aCurrentLevel.GetName());
            iPath=aCurrentLevel.GetName()+(iPath.length()==0?"":"/")+iPath;
            aCurrentLevel=aCurrentLevel.Parent;
        };
        iListener.Path(iPath);
        return ret;
    }

    /**
     * Всегда возможно идти вверх?
     *
     * @return true (по умолчанию).
     */
    protected boolean _AlwaysCanUp()
    {
        return true;
    }

    public void NotifyDataSetChanged()
    {
        iAdapter.notifyDataSetChanged();
        // Focus is requested again after refreshing so the list keeps keyboard navigation.
        requestFocus();
    }
}
