/*
 * Single-method callback signalled by Complete, carrying no result.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIOperationCompleteListener {
    void Complete();
}
