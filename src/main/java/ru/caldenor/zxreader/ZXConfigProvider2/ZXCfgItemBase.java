/*
 * Keeps a typed value and a changed flag, and leaves clamping, comparison, copying and the byte
 * layout to subclasses. Save writes at aPos and returns the offset after the record; Load returns
 * the next offset, or -1 when the buffer is too short.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

//####################################################################################
abstract class ZXCfgItemBase<T>
{
    protected T         iVal;
    protected boolean   iChanged;

    public ZXCfgItemBase(T aVal)
    {
        // The overridable _Check runs here, before any subclass constructor body; every new item
        // starts marked as changed.
        this.iVal = _Check(aVal);
        iChanged = true;
    }

    abstract public ZXCfgItemBase<T> Clone();

    public boolean  Val(T aVal)
    {
        // The value is stored only if it differs by _Equals after clamping, and the return value
        // tells the caller whether anything changed.
        aVal = _Check(aVal);
        if (!_Equals(aVal))
        {
            iVal = aVal;
            iChanged = true;
            return true;
        }
        return false;
    }

    public T        Val()
    {
        return iVal;
    }

    public boolean  Changed()
    {
        return iChanged;
    }

    public void     ResetChanged()
    {
        iChanged = false;
    }

    abstract public int     Size();

    abstract public int     Save(byte[] aBuf, int aPos);
    abstract public int     Load(byte[] aBuf, int aPos);

    protected T             _Check(T aVal) {return aVal;}
    abstract protected boolean _Equals(T aVal);
}

//####################################################################################
