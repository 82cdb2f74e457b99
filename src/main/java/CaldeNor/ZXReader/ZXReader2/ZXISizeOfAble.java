/*
 * Declares one method, SizeOf, that reports an int size for its implementer.
 */
package CaldeNor.ZXReader.ZXReader2;

public interface ZXISizeOfAble {
    int SizeOf();
}
