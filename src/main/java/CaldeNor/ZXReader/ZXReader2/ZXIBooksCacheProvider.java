package CaldeNor.ZXReader.ZXReader2;

/**
 * Every method is keyed by the sender object and may throw Exception.
 */
public interface ZXIBooksCacheProvider {
    String GetE(Object ASender) throws Exception;
    String CreateE(Object ASender) throws Exception; // Только создает, но непосредственно не сохраняет
                                                     // по имени-ключу
    void RemoveE(Object ASender) throws Exception;
}
