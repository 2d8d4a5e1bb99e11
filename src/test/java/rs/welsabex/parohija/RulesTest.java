package rs.welsabex.parohija;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the app rests on: the store's filter and order, reminder moments, sections, alarms. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final LocalDate today = LocalDate.now();

    @Test
    public void openSkipsDoneAndUndatedAndPutsUntimedLast() throws Exception {
        JSONObject events = new JSONObject().put("broken", "x");
        AppTest.event(events, "untimed", "А", today.plusDays(1), "", false);
        AppTest.event(events, "evening", "Б", today.plusDays(1), "18:00", false);
        AppTest.event(events, "first", "В", today, "23:00", false);
        AppTest.event(events, "done", "Г", today, "08:00", true);
        AppTest.event(events, "undated", "Д", null, "08:00", false);
        Store.write(ctx, new JSONObject().put("c", new JSONObject().put("events", events)).toString());
        List<String> ids = new ArrayList<>();
        for (Store.Item it : Store.open(ctx)) ids.add(it.id);
        assertEquals(List.of("first", "evening", "untimed"), ids);
    }

    @Test
    public void appendGivesOneMomentPerCode() throws Exception {
        LocalDate d = today.plusDays(3);
        JSONArray a = new JSONArray();
        Remind.append(a, "e", "Слава", d, "10:30", "eve");
        Remind.append(a, "e", "Слава", d, "10:30", "m8");
        Remind.append(a, "e", "Слава", d, "10:30", "60");
        Remind.append(a, "e", "Слава", d, "", "60");
        Remind.append(a, "e", "Слава", today.minusDays(1), "10:00", "0");
        Remind.append(a, "e", "Слава", d, "10:30", "none");
        Remind.append(a, "e", "Слава", d, "10:30", "");
        Remind.append(a, "e", "Слава", d, "10:30", null);
        assertEquals(4, a.length());
        String[][] want = {
                {"" + AppTest.at(d.minusDays(1), 20, 0), "Сутра: Слава", "у 10:30"},
                {"" + AppTest.at(d, 8, 0), "Данас: Слава", "у 10:30"},
                {"" + AppTest.at(d, 9, 30), "Слава", "у 10:30"},
                {"" + AppTest.at(d, 8, 0), "Данас: Слава", ""}};
        for (int i = 0; i < want.length; i++) {
            JSONObject r = a.getJSONObject(i);
            assertEquals(want[i][0] + "|" + want[i][1] + "|" + want[i][2] + "|e",
                    r.getLong("at") + "|" + r.getString("title") + "|" + r.getString("text") + "|" + r.getString("key"));
        }
    }

    @Test
    public void sectionsAndWhenAtTheirEdges() {
        assertEquals("Касни", WidgetService.section(today.minusDays(1).toString()));
        assertEquals("Данас", WidgetService.section(today.toString()));
        assertEquals("Сутра", WidgetService.section(today.plusDays(1).toString()));
        assertEquals("Следећих 7 дана", WidgetService.section(today.plusDays(2).toString()));
        assertEquals("Следећих 7 дана", WidgetService.section(today.plusDays(7).toString()));
        LocalDate later = today.plusDays(8);
        String month = WidgetService.MONTH[later.getMonthValue() - 1];
        assertEquals(later.getYear() == today.getYear() ? month : month + " " + later.getYear() + ".",
                WidgetService.section(later.toString()));
        assertEquals("јануар 2030.", WidgetService.section("2030-01-15"));
        assertEquals("", WidgetService.section("није датум"));

        assertEquals("09:00", WidgetService.when(item(today.toString(), "09:00")));
        assertEquals("сутра", WidgetService.when(item(today.plusDays(1).toString(), "")));
        assertEquals("уто 15. јан 2030. · 10:00", WidgetService.when(item("2030-01-15", "10:00")));
        assertEquals("нед 20. јан 2030.", WidgetService.when(item("2030-01-20", "")));
    }

    private static Store.Item item(String date, String time) {
        Store.Item it = new Store.Item();
        it.date = date;
        it.time = time;
        return it;
    }

    @Test
    public void scheduleAllReplacesTheAlarmsItSetBefore() throws Exception {
        long soon = System.currentTimeMillis() + 3_600_000;
        Reminders.save(ctx, new JSONArray()
                .put(new JSONObject().put("at", soon).put("title", "А"))
                .put(new JSONObject().put("at", soon + 1).put("title", "Б"))
                .put(new JSONObject().put("at", 1000).put("title", "прошло")).toString());
        Reminders.scheduleAll(ctx);
        assertEquals(2, AppTest.alarms(ctx).size());

        Reminders.save(ctx, new JSONArray().put(new JSONObject().put("at", soon + 2).put("title", "В")).toString());
        Reminders.scheduleAll(ctx);
        assertEquals(1, AppTest.alarms(ctx).size());
        assertEquals("В", AppTest.alarmTitle(AppTest.alarms(ctx).get(0)));
        assertEquals(soon + 2, AppTest.alarms(ctx).get(0).triggerAtTime);
    }
}
