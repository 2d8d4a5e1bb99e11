package rs.welsabex.parohija;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

// Подсетници. Кôдови: број у минутима пре догађаја, или "0" = тачно у то време,
// "m8" = тога дана у 8:00, "eve" = дан раније у 20:00, "none" = без подсетника.
final class Remind {
    private Remind() { }

    // Подразумевани кôд за обавезу са временом и за обавезу без времена.
    static final String DEFAULT_TIME    = "0";
    static final String DEFAULT_NO_TIME = "m8";

    // Избори који се нуде без времена и са временом.
    static final String[] CODES_NO_TIME = { "m8", "eve", "none" };
    static final String[] CODES_TIME    = { "0", "15", "30", "60", "120", "eve", "none" };

    /**
     * Display text for a reminder code.
     */
    static String label(String code) {
        return switch (code) {
            case "m8"   -> "Тог дана у 8:00";
            case "eve"  -> "Дан раније у 20:00";
            case "none" -> "Без подсетника";
            case "0"    -> "Тачно у то време";
            case "15"   -> "15 минута пре";
            case "30"   -> "30 минута пре";
            case "60"   -> "1 сат пре";
            case "120"  -> "2 сата пре";
            default -> code;   // непознат кôд се приказује какав јесте
        };
    }

    // Кôдови који имају смисла и за обавезу без времена.
    static boolean allowedWithoutTime(String code) {
        // Must stay in step with CODES_NO_TIME.
        return "m8".equals(code) || "eve".equals(code) || "none".equals(code);
    }

    /** Уклања стари подсетник обавезе и, ако је title задат, додаје нови.
     *  title == null → само уклони (брисање обавезе). */
    static void reschedule(Context ctx, String eventId, String title,
                           LocalDate date, String time, String remind) {
        // Any exception leaves the stored list and the alarms as they were.
        try {
            SharedPreferences sp = ctx.getSharedPreferences("reminders", Context.MODE_PRIVATE);
            JSONArray old = new JSONArray(sp.getString("list", "[]"));
            JSONArray neu = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject r = old.getJSONObject(i);
                // Drops every entry whose "key" equals eventId. A null eventId drops none.
                if (eventId == null || !eventId.equals(r.optString("key"))) neu.put(r);
            }
            if (title != null) append(neu, eventId, title, date, time, remind);
            // scheduleAll reads the list through the same preferences, where apply() is already
            // visible in memory.
            Reminders.save(ctx, neu.toString());
            Reminders.scheduleAll(ctx);
        } catch (Exception ignored) { }
    }

    /** Додаје у низ један подсетник по кôду; прошли и „none" се не додају. */
    static void append(JSONArray into, String eventId, String title,
                       LocalDate date, String time, String remind) throws Exception {
        // A null, empty or "none" code adds nothing.
        if (remind == null || remind.isEmpty() || "none".equals(remind)) return;
        ZoneId zone = ZoneId.systemDefault();
        long at;
        String text;
        String stamp = time.isEmpty() ? "" : "у " + time;
        if ("eve".equals(remind)) {
            at    = LocalDateTime.of(date.minusDays(1), LocalTime.of(20, 0))
                    .atZone(zone).toInstant().toEpochMilli();
            title = "Сутра: " + title;
            text  = stamp;
        } else if ("m8".equals(remind) || time.isEmpty()) {
            at    = LocalDateTime.of(date, LocalTime.of(8, 0)).atZone(zone).toInstant().toEpochMilli();
            title = "Данас: " + title;
            text  = stamp;
        } else {
            // Any other code is a whole number of minutes before the time: "10:30" with "60" fires
            // at 09:30, and "0" fires at 10:30.
            at   = LocalDateTime.of(date, LocalTime.parse(time))
                    .minusMinutes(Integer.parseInt(remind)).atZone(zone).toInstant().toEpochMilli();
            text = stamp;
        }
        // Moments already past are not stored, so a reminder for a passed time simply disappears.
        if (at <= System.currentTimeMillis()) return;
        into.put(new JSONObject()
                .put("at", at).put("title", title).put("text", text)
                .put("key", eventId == null ? "" : eventId));
    }
}
