/*
 * Posts a status-bar notification showing a message. Tapping it opens ZXReaderActivity with the
 * given string pairs as intent extras, and the tap also clears the notification.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

public abstract class ZXNotificationsUtils
{
    private static void Create(String aMsg, Hashtable<String, String> aData)
    {
        Context ctx = ZXApp.Context;
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = new Notification(R.drawable.icon, aMsg, System.currentTimeMillis());
        
        Intent intent = new Intent(ctx, ZXReaderActivity.class);
        if(aData != null)
        {
            for(String key: aData.keySet())
            {
                intent.putExtra(key, aData.get(key));
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras, so only the latest data reaches the activity.
        PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        notif.setLatestEventInfo(ctx, "ZXReader", aMsg, pIntent);
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 makes each new notification replace the previous one instead of adding
        // another.
        nm.notify(1, notif);
    }
}
