/*
 * Keeps one JSON document in the app's files directory and offers small read-modify-write
 * operations on its event map, which lives at "c" → "events". Each mutating method loads the whole
 * document, edits the live nested objects, records a change stamp for the touched key under "m",
 * and writes the full text back through a temp file and a rename. The mutators, the raw read/write
 * pair and the widget queries are synchronized on the class, so within this process one
 * load-edit-write sequence cannot interleave with another. Failures never reach callers: mutators
 * quietly skip the write, and queries return null, an empty list or a default.
 */
package rs.welsabex.parohija;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brz pristup sačuvanom JSON fajlu sa podacima.
 */
final class Store {

    /**
     * Name of the data file under getFilesDir(); write() also uses this name plus ".tmp" for its
     * temp file.
     */
    static final String FILE = "parohija-data.json";

    /**
     * Static-only holder; no instances.
     */
    private Store() {}

    /** Sirov JSON text iz fajla; null ako postojeći fajl ne može da se pročita. */
    static synchronized String read(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE);
        // A missing file gives "", which load() turns into empty data; an unreadable one gives null.
        if (!f.exists()) return "";
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            // Decoded as UTF-8, the same charset write() encodes with.
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any I/O error becomes null, which load() turns into an exception instead of empty
            // data.
            return null;
        }
    }

    /** Atomski upis teksta (write-temp + rename). */
    static synchronized void write(Context ctx, String text) {
        // The temp file sits in the same directory as the target, so the rename stays on one
        // filesystem.
        File tmp = new File(ctx.getFilesDir(), FILE + ".tmp");
        File f = new File(ctx.getFilesDir(), FILE);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to storage before the rename, so the file that takes the final name
            // is complete.
            out.getFD().sync();
        } catch (Exception e) {
            // The existing data file is left as it was, and the caller is not told the write
            // failed.
            return;
        }
        // If the first rename reports failure, the target is deleted and the rename retried.
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
    }

    /**
     * Učitaj ceo podatak; rezultat uvek sadrži ključ "c". Nečitljiv ili neispravan fajl baca
     * izuzetak, pa upis koji sledi ne pregazi sačuvane podatke.
     */
    static JSONObject load(Context ctx) throws JSONException {
        String raw = read(ctx);
        if (raw == null) throw new JSONException("Ne može da se pročita " + FILE);
        // Empty text gives a fresh object; malformed text makes the constructor throw, and that
        // propagates to the caller.
        JSONObject data = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        // Guarantees "c" exists, so events() and the settings lookup can call getJSONObject on it.
        if (!data.has("c")) data.put("c", new JSONObject());
        return data;
    }

    /**
     * Returns the live nested object, creating it if absent, so edits to it land in the document
     * that gets written back.
     */
    private static JSONObject events(JSONObject data) throws JSONException {
        JSONObject c = data.getJSONObject("c");
        if (!c.has("events")) c.put("events", new JSONObject());
        return c.getJSONObject("events");
    }

    /** Metapodatak promene po ključu: m[key] + lastU (vreme koje uvek raste). */
    private static void stamp(JSONObject data, String key, boolean remove) throws JSONException {
        // Keeps "lastU" strictly increasing even if the clock goes back: with lastU 1000 and a
        // clock reading of 995, the stamp becomes 1001. Each stamp stores that time as "u", the
        // device tag from "dev" (default "w") as "d", and, for removals, "x": 1.
        if (!data.has("m")) data.put("m", new JSONObject());
        long now = System.currentTimeMillis();
        long last = data.optLong("lastU", 0);
        if (now <= last) now = last + 1;
        data.put("lastU", now);
        JSONObject meta = new JSONObject();
        meta.put("u", now);
        meta.put("d", data.optString("dev", "w"));
        if (remove) meta.put("x", 1);
        data.getJSONObject("m").put(key, meta);
    }

    /** Otvorena stavka za widget. */
    static final class Item {
        /**
         * Filled by open(); time is "" when the event has none.
         */
        String id, title, date, time;
    }

    /**
     * Reads c.settings.main.remindMin; a missing level, a non-numeric value or a failed load gives
     * 60.
     */
    static int remindMinutes(Context ctx) {
        try {
            JSONObject data = load(ctx);
            String s = data.getJSONObject("c").getJSONObject("settings").getJSONObject("main")
                    .optString("remindMin", "60");
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 60;
        }
    }

    /**
     * Keeps only object entries that are not done and have a non-empty date.
     */
    static synchronized List<Item> open(Context ctx) {
        List<Item> out = new ArrayList<>();
        try {
            JSONObject ev = events(load(ctx));
            Iterator<String> it = ev.keys();
            while (it.hasNext()) {
                String id = it.next();
                JSONObject e = ev.optJSONObject(id);
                if (e == null || e.optBoolean("done", false)) continue;
                String date = e.optString("date", "");
                if (date.isEmpty()) continue;
                Item item = new Item();
                item.id = id;
                item.title = e.optString("title", "Обавеза");
                item.date = date;
                item.time = e.optString("time", "");
                out.add(item);
            }
        } catch (Exception ignored) { }
        // Sorts by the string date + time, with an empty time replaced by "99", so on the same
        // date "09:30" ('0') comes before the untimed entry ('9'); this is chronological as long
        // as dates and times are zero-padded.
        out.sort((a, b) -> (a.date + (a.time.isEmpty() ? "99" : a.time))
                .compareTo(b.date + (b.time.isEmpty() ? "99" : b.time)));
        return out;
    }

    static synchronized JSONObject get(Context ctx, String id) {
        try {
            JSONObject e = events(load(ctx)).optJSONObject(id);
            // Returns a detached copy made by serialising and re-parsing; null when the id is
            // absent or anything fails.
            return e == null ? null : new JSONObject(e.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites five fields and leaves type, note and done as they were; an unknown id writes
     * nothing and stamps nothing.
     */
    static synchronized void update(Context ctx, String id, String title, String date, String time,
                                    String remind, String phone) {
        try {
            JSONObject data = load(ctx);
            JSONObject ev = events(data).optJSONObject(id);
            if (ev == null) return;
            ev.put("title", title);
            ev.put("date", date);
            ev.put("time", time);
            ev.put("remind", remind);
            ev.put("phone", phone);
            stamp(data, "events/" + id, false);
            write(ctx, data.toString());
        } catch (Exception ignored) { }
    }

    static synchronized void delete(Context ctx, String id) {
        try {
            JSONObject data = load(ctx);
            // The removal is stamped and written even when the id was not present.
            events(data).remove(id);
            stamp(data, "events/" + id, true);
            write(ctx, data.toString());
        } catch (Exception ignored) { }
    }

    /** Dodaj novi događaj (brzi unos). Vraća id ili null. */
    static synchronized String add(Context ctx, String title, String date, String time,
                                   String remind, String phone) {
        try {
            JSONObject data = load(ctx);
            JSONObject ev = new JSONObject();
            ev.put("title", title);
            ev.put("date", date);
            ev.put("time", time);
            ev.put("type", "Обавеза");
            ev.put("note", "");
            ev.put("done", false);
            ev.put("remind", remind);
            ev.put("phone", phone);
            // Id is "w" followed by the current milliseconds in base 36.
            String id = "w" + Long.toString(System.currentTimeMillis(), 36);
            events(data).put(id, ev);
            stamp(data, "events/" + id, false);
            write(ctx, data.toString());
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    /** Označi događaj urađenim. */
    static synchronized void done(Context ctx, String id) {
        // Only sets the flag; the entry stays in the file, and open() filters it out.
        try {
            JSONObject data = load(ctx);
            JSONObject ev = events(data).optJSONObject(id);
            if (ev == null) return;
            ev.put("done", true);
            stamp(data, "events/" + id, false);
            write(ctx, data.toString());
        } catch (Exception ignored) { }
    }
}
