/*
 * The app's single activity, which gates startup and forwards events to ZXApp. On a first launch
 * in the process it obtains storage permissions. Then, for each root under /storage/ that exists
 * but cannot be read or written, it needs a stored document-tree grant. A missing grant is
 * requested through a volume access intent (API 24–28) or the tree picker. Each result returns
 * through onActivityResult and runs Init1 again, until no root needs a request and ZXApp.Init
 * runs. Lifecycle, key, touch, menu and back events are then forwarded to ZXApp.
 */
package ru.caldenor.zxreader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXReaderActivity extends Activity
{
  /**
   * Path from the launching intent's data, handed to ZXApp.Init once and then cleared.
   */
  private String iFileToOpen;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // "FileUriExposedException" fix trying for API 24
    if ( Build.VERSION.SDK_INT >= 24) {
      try {
        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
        m.invoke(null);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    // A non-null static context means this process already initialised ZXApp, so permission checks
    // are skipped.
    boolean alreadyInited = ZXApp.Context != null;
    ZXApp.Context = this;
    ZXApp.AppCtx = getApplicationContext();
    Intent intent = getIntent();
    if (intent.getData() != null)
      iFileToOpen = intent.getData().getPath();
    if (alreadyInited)
    {
      // Both permissions must already be granted to go straight to Init1; otherwise the answer
      // arrives in onRequestPermissionsResult.
      Init2(true);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
    {
      Init1();
    } else {
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
              RequestPermID);
    }
  }

  private final int RequestPermID = 15;
  /**
   * Code for the document-tree picker; the volume access intent uses the literal 4010.
   */
  private final int RequestPermRootID = 17;

  /**
   * Checks the storage roots in order and stops at the first one that still lacks a grant. Init2
   * runs only when the loop ends without a request or something throws.
   */
  private void Init1() {
    try {
      List<ZXRootFolderData> paths = ZXFileUtils.GetAllRootsE();
      for (ZXRootFolderData fd:paths) {
        File f = new File(fd.Path);
        if (f.exists() && (!f.canWrite() || !f.canRead()) && fd.Path.startsWith("/storage/")) {
          final String subPath = fd.Path.substring("/storage/".length());
          // The lookup key is PATH_URI plus the path after "/storage/". It matches the key saved
          // in onActivityResult only when that remainder equals the picked tree's name followed by
          // "/".
          final String strRootUri = getSharedPreferences(SharedPrefs, 0).getString(PATH_URI + subPath, "");
          if (!strRootUri.equals("")) {
            Uri permissionUri = Uri.parse(strRootUri);
            DocumentFile document = DocumentFile.fromTreeUri(this, permissionUri);
            if (document.canRead() && document.canWrite()) {
              continue;
            }
          }
          // When the volume access intent cannot be started, the user is asked to pick the volume
          // in the tree picker. Choosing no ends the process.
          if (!_TakePermissionSDCard(fd.Path)) {
            ZXDialogHelper.AskYesNo(this,
                    "Please, give permission to " + fd.Description + "\r\n(" + fd.Path + ")\r\n" +
                            "in the next folder list choose " + fd.Description + "(if not selected already) and press SELECT" +
                            "\r\n\r\n" +
                            "Пожалуйста, дайте разрешения на доступ к " + fd.Description + "\r\n(" + fd.Path + ")\r\n" +
                            "в следующем списке папок выберите " + fd.Description + " (если еще не выбрана) и нажмите ВЫБРАТЬ" +
                            "\r\n\r\n" +
                            "Будь ласка, дайте дозвіл до " + fd.Description + "\r\n(" + fd.Path + ")\r\n" +
                            "у наступному списку тек виберіть " + fd.Description + "(якщо ще не вибрана) і натисніть ВИБРАТИ",
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(strRootUri));
                        startActivityForResult(intent, RequestPermRootID);
                      }
                    },
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                        ZXReaderActivity.this.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                      }
                    });
          }
          // Only one request is made per call; the next root is checked when Init1 runs again
          // after the result.
          return;
        }
      }
    } catch(Throwable e) {
      e.printStackTrace();
    }
    Init2(false);
  }

  public final static String SharedPrefs = "ZXRSharedPrefs";
  public final static String PATH_URI = "PATH_URI_";

  private boolean _TakePermissionSDCard(String path)
  {
    boolean result = false;
    // Volume access intents are tried only on API 24 to 28, through reflection; passing null asks
    // for the whole volume.
    if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 28)
    {
      File sdCard = new File(path);
      StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
      try {
        Class.forName("android.os.storage.StorageVolume");
        Method getStorageVolume = storageManager.getClass().getMethod("getStorageVolume", sdCard.getClass());
        Object storageVolume = getStorageVolume.invoke(storageManager, sdCard);
        Method createAccessIntent = storageVolume.getClass().getMethod("createAccessIntent", path.getClass());
        Intent intent = (Intent )createAccessIntent.invoke(storageVolume, new Object[]{null});
        startActivityForResult(intent, 4010); // unique request code here!
        result = true;
      } catch (Exception e) {
        // access to the volume can't be requested this way
      }
    }
    // False means no request was started, and the caller falls back to the tree picker.
    return result;
  }

  private void Init2(boolean alreadyInited) {
    ZXApp.Init(iFileToOpen, alreadyInited);
    iFileToOpen = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults)
  {
    // Only the first result (write) is checked; an empty or denied result ends the process.
    if (requestCode == RequestPermID) {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // permission was granted
        Init1();
      } else {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
      }
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
    try
    {
      // Leaving the app stops the backlight manager; any exception is ignored.
      ZXApp.BacklightManager().Stop();
    }
    catch (Exception e)
    {
    }
    super.onUserLeaveHint();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    ZXApp.OnStart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // OnStart is called from both onStart and onResume, and OnStop from onPause.
    ZXApp.OnStart();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    ZXApp.OnStop();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Uri uri = intent.getData();
    if (uri != null) {
      String fileToOpen = intent.getData().getPath();
      if (fileToOpen.length() != 0)
        ZXApp.OnFileActivated(fileToOpen);
    }
    // Clears the data so the same intent is not handled again.
    intent.setData(null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RequestPermRootID) {
      if (resultCode == Activity.RESULT_OK) {
        // Only the read and write bits are kept, since those are the grants that can be persisted.
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri = data.getData();
        DocumentFile df = DocumentFile.fromTreeUri(this, uri);
        getContentResolver().takePersistableUriPermission(uri, takeFlags);

        SharedPreferences.Editor edit = getSharedPreferences(SharedPrefs, 0).edit();
        // Saved under the tree's name plus "/", the form Init1 looks up.
        edit.putString(PATH_URI + df.getName() + "/", uri.toString());
        edit.apply();
      }
      // Runs whether or not the user picked a folder, so a refusal means the same root is asked
      // about again.
      Init1();
    } else if (requestCode == 4010)  {
      if (resultCode == Activity.RESULT_OK) {
        Uri uri = data.getData();

        // Also grants read and write on the URI to this app's own package before persisting the
        // grant.
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DocumentFile df = DocumentFile.fromTreeUri(this, uri);
        getContentResolver().takePersistableUriPermission(uri, takeFlags);

        SharedPreferences.Editor edit = getSharedPreferences(SharedPrefs, 0).edit();
        edit.putString(PATH_URI + df.getName() + "/", uri.toString());
        edit.apply();
      }
      Init1();
    } else {
      // Every other request code goes to the translate manager.
      ZXApp.TranslateManager().CheckAndProcessActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // ZXApp sees keys first; returning true consumes them.
    if (ZXApp.OnKeyEvent(event))
      return true;
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // Any touch resets the inactivity timer; the manager may not exist before ZXApp is
    // initialised.
    if (ZXApp.BacklightManager() != null)
      ZXApp.BacklightManager().ResetUserInactivity();
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    Boolean ret = ZXApp.OnCreateOptionsMenu(menu);
    // A null answer from ZXApp falls back to the default menu handling.
    return ret == null ? super.onCreateOptionsMenu(menu) : ret.booleanValue();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    Boolean ret = ZXApp.OnPrepareOptionsMenu(menu);
    return ret == null ? super.onPrepareOptionsMenu(menu) : ret.booleanValue();
  }

  @Override
  public void onBackPressed() {
    // Back is handled entirely by ZXApp; super is not called, so the activity is not finished by
    // default.
    ZXApp.OnBackPressed();
  }

}
