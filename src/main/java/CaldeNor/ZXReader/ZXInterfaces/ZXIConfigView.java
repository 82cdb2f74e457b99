/*
 * Settings view that Init binds to a config provider, optionally with a ZXCfgType byte.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIConfigView extends ZXIView {
    /**
     * Byte codes for aCfgType: All is 0, Library is 1.
     */
    abstract class ZXCfgType {
        public final static byte All = 0;
        public final static byte Library = 1;
    }

    void Init(ZXIConfigProvider aConfigProvider);
    void Init(ZXIConfigProvider aConfigProvider, byte aCfgType);
}
