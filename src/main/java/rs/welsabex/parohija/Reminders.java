/*
 * Keeps the reminder list in the "reminders" preferences under "list", the same store
 * Remind.reschedule reads, and turns it into alarms. scheduleAll first cancels the alarms from its
 * previous run using request codes 0 to count-1. It then schedules each future entry with the next
 * free code and stores the new count, so save must come before scheduleAll.
 */
package rs.welsabex.parohija;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

// Чува листу подсетника и заказује системске аларме за њих.
public final class Reminders {

    private static final String PREF = "reminders";
    private static final String KEY_LIST = "list";
    private static final String KEY_COUNT = "count";
    private static final int MAX = 200;

    private Reminders() {}

    /** Чува листу подсетника (JSON низ). */
    static void save(Context ctx, String json) {
        // apply() writes to disk in the background, but the in-memory value is visible at once, so
        // a scheduleAll that follows reads the new list.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY_LIST, json).apply();
    }

    /**
     * Synchronized so that cancelling old slots, scheduling new ones and storing the count are
     * never interleaved by concurrent callers.
     */
    static synchronized void scheduleAll(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Откажи аларме заказане претходним позивом.
        int prev = sp.getInt(KEY_COUNT, 0);
        // Intent extras do not count when PendingIntents are matched, so a bare intent with the
        // same request code finds the earlier alarm; FLAG_NO_CREATE returns null for slots that
        // are not live.
        for (int i = 0; i < prev; i++) {
            Intent it = new Intent(ctx, ReminderReceiver.class);
            PendingIntent op = PendingIntent.getBroadcast(ctx, i, it,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (op != null) { am.cancel(op); op.cancel(); }
        }

        int count = 0;
        try {
            JSONArray arr = new JSONArray(sp.getString(KEY_LIST, "[]"));
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length() && count < MAX; i++) {
                JSONObject o = arr.getJSONObject(i);
                long at = o.getLong("at");
                // Past entries are skipped without using a slot, so slots stay contiguous from 0.
                if (at <= now) continue;   // само будући

                Intent it = new Intent(ctx, ReminderReceiver.class);
                it.putExtra("title", o.optString("title", "Парохија"));
                it.putExtra("text",  o.optString("text", ""));
                it.putExtra("nid",   count + 1000);
                PendingIntent op = PendingIntent.getBroadcast(ctx, count, it,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // From Android 12, apps without exact-alarm permission get an inexact alarm
                    // instead, and a SecurityException from the exact call falls back the same
                    // way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op);
                    } else {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op);
                    }
                } catch (SecurityException e) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op);
                }
                count++;
            }
        } catch (Exception ignored) { }

        sp.edit().putInt(KEY_COUNT, count).apply();   // колико је заказано, за отказивање следећи пут
    }
}
