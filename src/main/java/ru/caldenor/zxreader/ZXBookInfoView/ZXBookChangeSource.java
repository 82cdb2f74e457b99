/*
 * Shows a book's source path for editing and reports the chosen path when the view closes. The
 * Folder and File buttons change iSrc, and each redisplays it through _Fill. Apply closes the
 * view, and Cancel first restores the starting path. OnClose always hands iSrc to the listener, so
 * the listener gets either the edited path or the original one.
 */
package ru.caldenor.zxreader.ZXBookInfoView;

import CaldeNor.ZXReader.R;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDirectoryChooser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXOpenSaveFileDlg;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXBookChangeSource extends LinearLayout implements ZXIView2 {

    /**
     * Builds the view and passes it to ZXApp.Show in ShowView2_ByContent mode; the layout itself
     * is built later, in OnShow.
     */
    public static void Show(
        String aSrc,
        ZXBookChangeSourceListener aListener
    ) {
        ZXApp.Show(new ZXBookChangeSource(aSrc, aListener), ZXApp.ShowView2_ByContent);
    }

    ///////////////////////////////////////////////

    private String                  iSrc;
    /**
     * The starting path, which Cancel restores.
     */
    private final String            iOrig;
    private ZXLabel                 iFilename;
    private final ZXBookChangeSourceListener iListener;

    private ZXBookChangeSource(String aSrc, ZXBookChangeSourceListener aListener) {
        super(ZXApp.Context);
        iSrc = aSrc;
        iOrig = aSrc;
        iListener = aListener;
    }

    @Override
    public View OnShow(final ZXIViewListener2 aListener) {
        LinearLayout llMain = new LinearLayout(ZXApp.Context);
        addView(llMain, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Padding is a twelfth of the DPI; for example, 480 DPI gives 40 pixels on each side.
        int margin = ZXApp.System().DPI() / 12;
        llMain.setPadding(margin, margin, margin, margin);
        llMain.setOrientation(LinearLayout.VERTICAL);

        iFilename = new ZXLabel(ZXApp.Context);
        llMain.addView(iFilename, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout llHor = new LinearLayout(ZXApp.Context);
        llHor.setOrientation(LinearLayout.HORIZONTAL);
        llHor.setPadding(0, margin, 0,0);
        llMain.addView(llHor, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // -1 is MATCH_PARENT for both sizes, and weight 1 lets the two buttons split the row
        // equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
        lp.weight = 1;

        Button btnChangeFolder = new Button(ZXApp.Context);
        btnChangeFolder.setText(ZXApp.Strings().Get(R.string.folder));
        btnChangeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = ZXFileUtils.FilePath(iSrc);
                ZXApp.ChooseDirectory(true, path, new ZXIDirectoryChooser.ZXDirectoryChooserListener() {
                    @Override
                    public boolean Choosed(String aDir) {
                        // A null directory leaves iSrc unchanged.
                        if (aDir != null) {
                            String name = ZXFileUtils.FileNameExt(iSrc);
                            // Keeps the current file name and extension and swaps only the folder;
                            // the chosen directory string is joined directly to the name.
                            iSrc = aDir + name;
                            _Fill();
                        }
                        return true;
                    }
                });
            }
        });
        llHor.addView(btnChangeFolder, lp);

        Button btnChangeName = new Button(ZXApp.Context);
        btnChangeName.setText(ZXApp.Strings().Get(R.string.file));
        btnChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = ZXFileUtils.FilePath(iSrc);
                String name = ZXFileUtils.FileNameExt(iSrc);
                // The dialog is given the current folder and name and lists only txt, fb2, docx,
                // epub and html files.
                ZXOpenSaveFileDlg.Open(
                    ZXApp.Context,
                    new String[]{"txt", "fb2", "docx", "epub", "html"},
                    true,
                    path,
                    name,
                    new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
                        @Override
                        public void Do(ZXFoldersTreeItem aFI) {
                            iSrc = aFI.AbsolutePath();
                            _Fill();
                        }
                    }
                );
            }
        });
        llHor.addView(btnChangeName, lp);


        LinearLayout llHor1 = new LinearLayout(ZXApp.Context);
        llHor1.setOrientation(LinearLayout.HORIZONTAL);
        llHor1.setPadding(0, margin, 0,0);
        llMain.addView(llHor1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        Button btnApply = new Button(ZXApp.Context);
        btnApply.setText(ZXApp.Strings().Get(R.string.apply));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply leaves iSrc as edited before closing.
                aListener.Close();
            }
        });
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        llHor1.addView(btnApply, lp);

        Button btnCancel = new Button(ZXApp.Context);
        btnCancel.setText(ZXApp.Strings().Get(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverting before closing makes iSrc the original path again, and that is the
                // value OnClose passes on.
                iSrc = iOrig;
                aListener.Close();
            }
        });
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        llHor1.addView(btnCancel, lp);



        // Runs after every child is in llMain, so the label and all four buttons exist when the
        // settings are applied.
        ZXApp.InterfaceSettingsApplier().Apply(llMain);

        // Shows the starting path; this relies on iFilename having been created above.
        _Fill();

        return ContainerView();
    }

    private void _Fill() {
        iFilename.Text(iSrc);
    }

    @Override
    public View ContainerView() {
        return this;
    }

    @Override
    public void ConfigChanged(ArrayList<Short> aKeys) {
    }

    @Override
    public void OnClose() {
        // Reports whatever iSrc holds at closing, even when the path is unchanged.
        iListener.Finished(iSrc);
    }

    @Override
    public void OnAppActivated() {
    }

    @Override
    public void OnAppDeActivated() {
    }

    @Override
    public boolean OnKeyEvent(KeyEvent ev) {
        return false;
    }

    @Override
    public void OnBackPressed() {
    }
}
