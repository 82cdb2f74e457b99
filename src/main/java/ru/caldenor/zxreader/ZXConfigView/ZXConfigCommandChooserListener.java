package ru.caldenor.zxreader.ZXConfigView;

// Настройка назначения команд на действия

interface ZXConfigCommandChooserListener {
  /**
   * Signals that assigning commands to actions has been finished.
   */
  void Finished();
}
