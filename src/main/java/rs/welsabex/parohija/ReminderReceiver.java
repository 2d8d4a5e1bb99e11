/*
 * Shows the notification for an alarm set by Reminders.scheduleAll. It reads the title, text and
 * nid extras, falls back to defaults when an extra is missing, and opens MainActivity when tapped.
 */
package rs.welsabex.parohija;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Приказује обавештење подсетника заказаног у Reminders.
public class ReminderReceiver extends BroadcastReceiver {

    static final String CHANNEL = "podsetnici";

    @Override
    public void onReceive(Context ctx, Intent in) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating a channel whose id already exists only refreshes its name and description, so
        // doing it on every broadcast is harmless.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Подсетници", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Празници, славе, обреди и обилазци");
        nm.createNotificationChannel(ch);

        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to MainActivity.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = in.getStringExtra("title");
        String text  = in.getStringExtra("text");
        if (title == null) title = "Парохија";
        if (text  == null) text  = "";

        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF8F2420)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pi);

        try {
            // Alarms from scheduleAll carry nid = slot + 1000; without it the id comes from the
            // clock modulo 100000.
            int id = in.getIntExtra("nid", (int) (System.currentTimeMillis() % 100000));
            nm.notify(id, b.build());
        } catch (SecurityException ignored) { /* дозвола није дата */ }
    }
}
