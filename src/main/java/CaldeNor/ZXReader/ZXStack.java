package CaldeNor.ZXReader;

import java.util.ArrayList;

/** Stack as vector + push(), pop(), isEmpty() methods and some addition */
public class ZXStack<T> 
{
  protected ArrayList<T> iArray = new ArrayList<T>(10);
  /**
   * Logical size. Slots past it are kept and reused by Push, so popped objects stay referenced
   * until overwritten.
   */
  protected int iArrayCount = 0;

  /**
   * Any later call fails because iArray is null.
   */
  public void Destructor() {iArray.clear(); iArray = null; iArrayCount = -1;}
  
  /** Places object on top of stack */
  public void Push(T aItem) 
  {
    if (iArrayCount < iArray.size()) {iArray.set(iArrayCount, aItem);} else {iArray.add(aItem);}
    iArrayCount++;
  }//END _public Push(T aItem) 

  /** Pop out element and delete it from stack */
  public T Pop() 
  {
    T ret;
    
    // An empty stack returns null, which cannot be told apart from a pushed null.
    if (iArrayCount == 0) {ret = null;}
    else 
    {
      ret = Get(0);
      iArrayCount--;
    }
    
    return ret;
  }//END _public T Pop()

  /** Returns is stack emtpy */
  public boolean IsEmtpy() {return iArrayCount == 0;}

  /** Correctly clears stack */
  public void Clear() {iArrayCount = 0;}
  /** Gets elements count on stack */
  public int Count() {return iArrayCount;}
  /** Returns element by index from top */
  public T Get(int aIndex) 
  {
    // Checked only when assertions are enabled.
    assert(aIndex < iArrayCount && aIndex >= 0);
    // Index 0 is the top, e.g. with 3 items Get(0) reads slot 2.
    return iArray.get(iArrayCount-aIndex-1);
  }

}//END _public class ZXStack
