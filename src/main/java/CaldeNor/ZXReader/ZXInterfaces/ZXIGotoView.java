/*
 * Goto view whose Init takes a maximum page count and a float value.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIGotoView extends ZXIView {
    void Init(int aMaxPages, float aValue);
}
