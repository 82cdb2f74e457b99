/*
 * Shows one level of a settings tree as a list: an optional ".." row, then the level's leaf views
 * and a row for each child group, with leaves first or last depending on LeafAtBottom. Clicking a
 * group row opens that level through _CurrentLevel, which refreshes the list, updates the owning
 * view's path and selects row 0. The ".." row calls the view's Up, which calls Up here; when Up
 * returns false at the root, the view reports OverUp to its listener.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Адаптер для списка настроек.
 */
class ZXConfigAdapter extends BaseAdapter
{
    /**
     * The level whose contents are listed. It is changed only through _CurrentLevel, so the path
     * and selection stay in step with it.
     */
    private ZXConfigLevel iCurrentLevel;
    private ZXConfigListViewBase iView;
    private Context iCtx;

    public ZXConfigAdapter(ZXConfigLevel aTopLevel,ZXConfigListViewBase aView,ArrayList<String> aInitPath)
    {
        iView=aView;
        iCtx=ZXApp.Context;
        ZXConfigLevel curLevel=aTopLevel;
        if ((aInitPath!=null)&&(aInitPath.size()!=0))
        {
            // The search starts at index 1 because element 0 is the root's own name, matching the
            // root-first order that UpdatePath builds. For ["Root","Display","Fonts"], it matches
            // "Display" among the root's children and then "Fonts" below it.
            curLevel=_FindByPath(aTopLevel,aInitPath,1);
        };
        _CurrentLevel(curLevel);
    }

    /**
     * Ищет уровень по данному пути.
     *
     * @param aLevel             Текущий уровень.
     * @param aPath              Имена всех уровней.
     * @param aCurrentIndexInPath Текущий индекс в пути.
     * @return Найденный уровень (для пути из одного элемента - сам aLevel).
     */
    private ZXConfigLevel _FindByPath(ZXConfigLevel aLevel,ArrayList<String> aPath,int aCurrentIndexInPath)
    {
        if ((aCurrentIndexInPath<aPath.size())&&(aLevel.Children!=null))
        {
            String name=aPath.get(aCurrentIndexInPath);
            for (ZXConfigLevel l:aLevel.Children)
            {
                if (l.GetName().equals(name))
                {
                    return _FindByPath(l,aPath,aCurrentIndexInPath+1);
                };
            };
            // If no child matches, the descent stops at the deepest level found so far, so an
            // outdated path still opens a valid level.
            return aLevel;
        }
        else
        {
            return aLevel;
        }
    }

    /**
     * Перейти на уровень вверх.
     *
     * @return false, если верхний уровень.
     */
    public boolean Up()
    {
        if (!IsTopLevel())
        {
            String name=iCurrentLevel.GetName();
            // The adapter switches to the parent first so the selection is computed in the
            // parent's layout. _CurrentLevel selects row 0, and the search below overrides that.
            _CurrentLevel(iCurrentLevel.Parent);
            for (int i=0;i<iCurrentLevel.Children.length;i++)
            {
                if (iCurrentLevel.Children[i].GetName().equalsIgnoreCase(name))
                {
                    // Example: the child is found at i=2, the ".." row is shown and there are 3
                    // leaves on top, giving 2+1+3=6, the row of the group just left.
                    int toSelect=i;
                    if (_CanUp())
                    {
                        toSelect++;
                    };
                    if (!iCurrentLevel.LeafAtBottom)
                    {
                        toSelect+=iCurrentLevel.LeafCount();
                    };
                    iView.setSelection(toSelect);
                    break;
                };
            };
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Мы на корневом уровне?
     *
     * @return T-да, F-нет.
     */
    public boolean IsTopLevel()
    {
        return iCurrentLevel.Parent==null;
    }


    /**
     * Мы можем идти вверх?
     *
     * @return T-да, F-нет.
     */
    private boolean _CanUp()
    {
        // The view can force a ".." row even at the root. Clicking it there makes Up return false,
        // which leads to OverUp.
        return (!IsTopLevel())||(iView._AlwaysCanUp());
    }

    @Override
    public int getCount()
    {
        // The total is the ".." row, if shown, plus the group rows plus the leaf rows.
        return (_CanUp()?1:0)+_GrpCount()+iCurrentLevel.LeafCount();
    }

    /**
     * Число групп.
     *
     * @return Число групп.
     */
    protected int _GrpCount()
    {
        return iCurrentLevel.Children==null?0:iCurrentLevel.Children.length;
    }

    @Override
    public Object getItem(int aPosition)
    {
        // Items are just their positions; getView builds each row from the index alone.
        return new Integer(aPosition);
    }

    @Override
    public long getItemId(int aPosition)
    {
        return aPosition;
    }

    @Override
    public View getView(int aIndex,View aViewExist,ViewGroup aParent)
    {
        View ret=null;
        int grpFirstIndex;
        int leafFirstIndex;
        // Example: with LeafAtBottom false, 2 leaves, 3 groups and a ".." row, index 0 is "..",
        // indexes 1–2 are leaves and 3–5 are groups.
        if (iCurrentLevel.LeafAtBottom)
        {
            grpFirstIndex=0;
            leafFirstIndex=_GrpCount();
        }
        else
        {
            leafFirstIndex=0;
            grpFirstIndex=iCurrentLevel.LeafCount();
        };
        if (_CanUp())
        {
            leafFirstIndex++;
            grpFirstIndex++;
            if (aIndex==0)
            {
                ret=_CreateUp();
            };
        };
        // aViewExist is not reused, so every call builds or fetches a fresh view.
        if ((leafFirstIndex<=aIndex)&&(aIndex<leafFirstIndex+iCurrentLevel.LeafCount()))
        {
            ret=iCurrentLevel.GetLeafView(aIndex-leafFirstIndex);
        };
        if ((grpFirstIndex<=aIndex)&&(aIndex<grpFirstIndex+_GrpCount()))
        {
            ret=_CreateGroupView(iCurrentLevel.Children[aIndex-grpFirstIndex]);
        };
        return ret;
    }

    /**
     * Создать "..".
     *
     * @return Вид.
     */
    private View _CreateUp()
    {
        ZXIInterfaceConfigApplier.ZXListItemBase ll=new ZXIInterfaceConfigApplier.ZXListItemBase(true);
        ZXTextViewExt tv=new ZXTextViewExt(iCtx);
        tv.Text("..");
        tv.setGravity(Gravity.CENTER);
        ZXViewUtils.AddView(ll,tv,true,true,1,Gravity.CENTER_VERTICAL);
        ll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                iView.Up();
            };
        });
        // Interface settings are applied after the text view is added so the styling also covers
        // the child.
        ZXApp.InterfaceSettingsApplier().Apply(ll);
        return ll;
    }

    /**
     * Создать представление для уровня.
     * @param aChildLevel Уровень.
     * @return Представление группы настроек.
     */
    private View _CreateGroupView(final ZXConfigLevel aChildLevel)
    {
        ZXIInterfaceConfigApplier.ZXListItemBase ll=new ZXIInterfaceConfigApplier.ZXListItemBase(true);
        IZXTextViewCommon tv=new ZXTextViewExt(iCtx);
        // A NameID of -1 means there is no string resource, so the literal NameStr is shown, as in
        // GetName.
        if (aChildLevel.NameID!=-1)
        {
            tv.Text(ZXApp.Strings().Get(aChildLevel.NameID));
        }
        else
        {
            tv.Text(aChildLevel.NameStr);
        };
        tv.Gravity(Gravity.CENTER);
        ZXViewUtils.AddView(ll,(View)tv,true,true,1,Gravity.CENTER_VERTICAL);
        if (aChildLevel.Description!=-1)
        {
            tv=new ZXTextViewExt(iCtx);
            tv.Text("("+ZXApp.Strings().Get(aChildLevel.Description)+")");
            tv.Gravity(Gravity.CENTER);
            ZXViewUtils.AddView(ll,(View)tv,true,true,1,Gravity.CENTER_VERTICAL);
            // The font size is fixed to 70 percent after the view is added, so the description
            // appears smaller than the name.
            tv.FixFontSizePercent((byte)70);
        };
        ll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _CurrentLevel(aChildLevel);
            };
        });
        ZXApp.InterfaceSettingsApplier().Apply(ll);
        return ll;
    }

    /**
     * Установить текущий уровень.
     * @param aSet Устанавливаемый уровень.
     */
    private void _CurrentLevel(ZXConfigLevel aSet)
    {
        iCurrentLevel=aSet;
        // The list is refreshed before the path update and the selection, so setSelection(0)
        // applies to the new level's rows.
        notifyDataSetChanged();
        iView.UpdatePath(iCurrentLevel);
        iView.setSelection(0);
    }
}
