/*
 * Runs reading commands and auto-turning commands, each given as a byte, and applies deltas to
 * brightness, font and paragraph line interval; Init supplies the listener asked to show the
 * downloader or citations.
 */
package CaldeNor.ZXReader.ZXInterfaces;

public interface ZXIBookReadingCommandsExecutor {
    interface ZXIBookReadingCommandsExecutorListener {
        void ShowDownloader();
        void ShowCitations();
    }

    void Init(ZXIBookReadingCommandsExecutorListener aBookReadingCommandsExecutorListener);

    void ExecuteAutoturningCommand(byte aAutoTurningCommand);
    void ExecuteReadingCommand(byte aCommand);

    void BrightnessChange(int aDelta);
    void FontChange(short aDelta);
    void ParagraphBetweenLinesIntervalChange(byte aDelta);
}
