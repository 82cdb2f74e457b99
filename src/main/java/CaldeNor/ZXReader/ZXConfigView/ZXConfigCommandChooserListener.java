package CaldeNor.ZXReader.ZXConfigView;

/**
 * Интерфейс для слушателя хода выбора команд.
 */
interface ZXConfigCommandChooserListener
{
    /**
     * Процесс выбора команд закончен.
     */
    void Finished();
};
