package ru.caldenor.zxreader;

import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;

/**
 * System options offer the interface language; the library screen then shows its labels in it.
 */
public class ZXLanguageTest extends ZXAppTestBase {

  /** From the reader: settings, System, the language; then the library. */
  private void ChooseLanguage(int aIndex, String aSystem, String aCaption) throws Exception {
    ClickPanelItem(12);
    if (Find(aSystem) != null) // the settings reopen where they were left
      Click(aSystem);
    ViewGroup row = (ViewGroup) FindScrolling(aCaption).getParent();
    ((Spinner) row.getChildAt(1)).setSelection(aIndex);
    Idle();
    ClickPanelItem(1);
    ClickPanelItem(2);
    ClickPanelItem(1); // the empty library first offers to add books
  }

  @Test
  public void RussianThenUkrainian() throws Exception {
    StartE(null);
    ClickPanelItem(1);
    assertNotNull(Find("Recently opened"));
    ClickPanelItem(1);
    ChooseLanguage(2, "System", "Interface language");
    assertNotNull(Find("Недавно открытые"));
    ClickPanelItem(1);
    ChooseLanguage(3, "Система", "Язык интерфейса");
    assertNotNull(Find("Нещодавно відкриті"));
  }
}
