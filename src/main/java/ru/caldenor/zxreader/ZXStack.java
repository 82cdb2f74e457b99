/*
 * A last-in, first-out stack on an ArrayList. Popping only lowers iArrayCount, and later pushes
 * overwrite the kept slots. Get(0) is the top item, and Destructor leaves the stack unusable.
 */
package ru.caldenor.zxreader;

import java.util.ArrayList;

public class ZXStack<T>
{
	protected ArrayList<T> iArray = new ArrayList<T>(10);
	protected int iArrayCount = 0;

	public void Destructor()
	{
		iArray.clear();
		iArray = null;
		iArrayCount = -1; 
	}
	
	public void Push(T aItem)
	{
		if (iArrayCount < iArray.size())
			iArray.set(iArrayCount, aItem);
		else
			iArray.add(aItem);
		++iArrayCount;
	}
	public T Pop()
	{
		T ret = null;
		if (iArrayCount == 0)
			ret = null;
		else
		{
			ret = Get(0);
			--iArrayCount;
		}
		return ret;
	}
	public boolean IsEmtpy()
	{
		return iArrayCount == 0;
	}
	public void Clear()
	{
		iArrayCount = 0;
	}
	public int Count()
	{
		return iArrayCount;
	}
	public T Get(int aIndex)
	{
		assert(aIndex < iArrayCount && aIndex >= 0);
		// Counts from the end, so index 0 is the last pushed.
		return iArray.get(iArrayCount - aIndex - 1);
	}
}
