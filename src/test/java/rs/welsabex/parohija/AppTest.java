package rs.welsabex.parohija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One test for each use of the widget, the edit screen, reminders and the main screen, through
 * the app's classes as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final LocalDate today = LocalDate.now();
    private final LocalDate tomorrow = today.plusDays(1);

    static void event(JSONObject events, String id, String title, LocalDate date, String time, boolean done)
            throws Exception {
        events.put(id, new JSONObject().put("title", title).put("date", date == null ? "" : date.toString())
                .put("time", time).put("done", done));
    }

    static List<ScheduledAlarm> alarms(Context ctx) {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static String alarmTitle(ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent().getStringExtra("title");
    }

    static long at(LocalDate d, int h, int m) {
        return LocalDateTime.of(d, java.time.LocalTime.of(h, m)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A task saved as QuickAdd saves it: in the store, with its reminder. */
    private String saved(String title, LocalDate date, String time, String remind) {
        String id = Store.add(ctx, title, date.toString(), time, remind, "");
        Remind.reschedule(ctx, id, title, date, time, remind);
        return id;
    }

    private QuickAddActivity edit(String id) {
        Intent in = new Intent().putExtra("id", id).putExtra("act", "edit");
        WidgetActionActivity w = Robolectric.buildActivity(WidgetActionActivity.class, in).setup().get();
        Intent q = shadowOf(w).getNextStartedActivity();
        assertEquals(QuickAddActivity.class.getName(), q.getComponent().getClassName());
        assertTrue(w.isFinishing());
        return Robolectric.buildActivity(QuickAddActivity.class, q).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetListsOpenDatedTasksBySection() throws Exception {
        View widget = Start.placeWidget(ctx);
        ListView list = widget.findViewById(R.id.list);
        assertEquals(widget.findViewById(R.id.empty), list.getEmptyView());
        assertTrue(Start.rows(ctx).isEmpty());

        JSONObject events = new JSONObject();
        event(events, "a", "Опело", today.minusDays(2), "10:00", false);
        event(events, "b", "Крштење", today, "", false);
        event(events, "c", "Освећење", today, "09:00", false);
        event(events, "d", "Слава", tomorrow, "18:00", false);
        event(events, "e", "Венчање", today.plusDays(40), "", false);
        event(events, "f", "Урађено", today, "08:00", true);
        event(events, "g", "Без датума", null, "", false);
        Store.write(ctx, new JSONObject().put("c", new JSONObject().put("events", events)).toString());

        List<View> rows = Start.rows(ctx);
        List<String> got = new ArrayList<>();
        for (View r : rows) got.add(Start.describe(r));
        assertEquals(5, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("[Касни] Опело | ") && got.get(0).endsWith(" · 10:00"));
        assertEquals("[Данас] Освећење | 09:00", got.get(1));
        assertEquals("Крштење | данас", got.get(2));
        assertEquals("[Сутра] Слава | 18:00", got.get(3));
        assertEquals("[" + WidgetService.section(today.plusDays(40).toString()) + "] Венчање | "
                + WidgetService.when(Store.open(ctx).get(4)), got.get(4));
        assertEquals(0xFFFF8A80, ((TextView) rows.get(0).findViewById(R.id.item_when)).getCurrentTextColor());
        assertEquals(0xFFDDDDDD, ((TextView) rows.get(1).findViewById(R.id.item_when)).getCurrentTextColor());
    }

    @Test
    public void quickAddSavesTaskWithReminder() {
        QuickAddActivity a = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        a.findViewById(R.id.q_save).performClick();
        assertEquals("Упиши шта је обавеза", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.open(ctx).isEmpty());
        assertEquals("Без времена", text(a.getWindow().getDecorView(), R.id.q_time));

        ((EditText) a.findViewById(R.id.q_title)).setText("Помен");
        a.findViewById(R.id.q_date).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.q_time).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(10, 30);
        tp.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Тачно у то време", text(a.getWindow().getDecorView(), R.id.q_remind));
        a.findViewById(R.id.q_save).performClick();

        assertEquals("Уписано", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        Store.Item it = Store.open(ctx).get(0);
        assertEquals("Помен " + tomorrow + " 10:30", it.title + " " + it.date + " " + it.time);
        assertEquals(1, alarms(ctx).size());
        assertEquals(at(tomorrow, 10, 30), alarms(ctx).get(0).triggerAtTime);

        // A data file that does not parse stays as it is; saving does not replace it.
        Store.write(ctx, "{\"c\":");
        QuickAddActivity b = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        ((EditText) b.findViewById(R.id.q_title)).setText("Опело");
        b.findViewById(R.id.q_save).performClick();
        assertEquals("{\"c\":", Store.read(ctx));
    }

    @Test
    public void widgetRowOpensEditThatSavesAndMovesAlarm() {
        String id = saved("Парастос", tomorrow, "11:00", "60");
        QuickAddActivity a = edit(id);
        View v = a.getWindow().getDecorView();
        assertEquals("Обавеза", text(v, R.id.q_head));
        assertEquals("Парастос", text(v, R.id.q_title));
        assertEquals("11:00", text(v, R.id.q_time));
        assertEquals("1 сат пре", text(v, R.id.q_remind));

        ((EditText) a.findViewById(R.id.q_title)).setText("Парастос у цркви");
        a.findViewById(R.id.q_save).performClick();
        assertEquals("Сачувано", ShadowToast.getTextOfLatestToast());
        assertEquals("Парастос у цркви", Store.get(ctx, id).optString("title"));
        assertEquals(1, alarms(ctx).size());
        assertEquals("Парастос у цркви", alarmTitle(alarms(ctx).get(0)));
        assertEquals(at(tomorrow, 10, 0), alarms(ctx).get(0).triggerAtTime);

        Intent gone = new Intent(ctx, QuickAddActivity.class).putExtra("id", "w-gone");
        QuickAddActivity g = Robolectric.buildActivity(QuickAddActivity.class, gone).setup().get();
        assertEquals("Обавеза више не постоји", ShadowToast.getTextOfLatestToast());
        assertTrue(g.isFinishing());
    }

    @Test
    public void deleteAfterConfirmDropsTaskAndAlarm() {
        String id = saved("Кађење", tomorrow, "12:00", "0");
        QuickAddActivity a = edit(id);
        assertEquals(View.VISIBLE, a.findViewById(R.id.q_delete).getVisibility());
        a.findViewById(R.id.q_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Обрисано", ShadowToast.getTextOfLatestToast());
        assertNull(Store.get(ctx, id));
        assertTrue(alarms(ctx).isEmpty());
    }

    @Test
    public void doneFromWidgetRowAndBroadcast() {
        String a = saved("Прва", tomorrow, "09:00", "0");
        String b = saved("Друга", tomorrow, "10:00", "0");
        Intent check = new Intent().putExtra("id", a).putExtra("act", "done");
        Robolectric.buildActivity(WidgetActionActivity.class, check).setup();
        assertTrue(Store.get(ctx, a).optBoolean("done"));
        assertEquals(1, Store.open(ctx).size());
        assertEquals(1, alarms(ctx).size());
        assertEquals("Друга", alarmTitle(alarms(ctx).get(0)));

        ctx.sendBroadcast(new Intent(WidgetProvider.ACTION_DONE).setPackage(ctx.getPackageName()).putExtra("id", b));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Store.open(ctx).isEmpty());
        assertTrue(alarms(ctx).isEmpty());
    }

    @Test
    public void alarmPostsReminderThatOpensMainScreen() {
        saved("Водоосвећење", tomorrow, "10:00", "m8");
        ScheduledAlarm al = alarms(ctx).get(0);
        assertEquals(at(tomorrow, 8, 0), al.triggerAtTime);
        shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).fireAlarm(al);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Данас: Водоосвећење", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("у 10:00", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void phoneWithSixDigitsDials() {
        QuickAddActivity a = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        EditText phone = a.findViewById(R.id.q_phone);
        phone.setText("+381 11");
        assertEquals(View.GONE, a.findViewById(R.id.q_call).getVisibility());
        phone.setText("011 123-456");
        assertEquals(View.VISIBLE, a.findViewById(R.id.q_call).getVisibility());
        a.findViewById(R.id.q_call).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:011123456", dial.getDataString());
    }

    @Test
    public void widgetTitleOpensMainScreen() {
        Start.placeWidget(ctx).findViewById(R.id.title).performClick();
        Intent open = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("Нисте пријављени на Google диск", DriveTest.status(m).getText().toString());
    }
}
