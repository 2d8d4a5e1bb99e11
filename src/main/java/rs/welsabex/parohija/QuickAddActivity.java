/*
 * Creates a new task, or edits an existing one when started with an "id" extra, in a window that
 * is full width and as tall as its content. The fields date, time and remind hold the form state:
 * the pickers change them, and save reads them. Save writes the task through Store, and
 * Remind.reschedule then rebuilds the task's reminder before the widget is refreshed. In edit
 * mode, delete removes the task, and a reschedule call with a null title drops its reminder.
 */
package rs.welsabex.parohija;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.time.LocalDate;

import org.json.JSONObject;

// Брзо додавање и измена обавезе: наслов, датум, време, подсетник, телефон.
public class QuickAddActivity extends Activity {

    private LocalDate date = LocalDate.now();
    /**
     * An empty string means the task has no time; otherwise it is "HH:mm", as built by the time
     * picker.
     */
    private String time = "";
    /**
     * Reminder code understood by Remind.label and Remind.append; new tasks start with "m8"
     * because they start without a time.
     */
    private String remind = Remind.DEFAULT_NO_TIME;
    /**
     * Null means a new task is being created; otherwise it is the Store id being edited, and it is
     * also the key of that task's reminder.
     */
    private String editId = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.quick_add);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        EditText title = findViewById(R.id.q_title);
        TextView dateView = findViewById(R.id.q_date);
        TextView timeView = findViewById(R.id.q_time);
        TextView remindView = findViewById(R.id.q_remind);
        TextView deleteView = findViewById(R.id.q_delete);
        EditText phone = findViewById(R.id.q_phone);
        ImageView phoneAction = findViewById(R.id.q_call);
        phoneAction.setOnClickListener(v -> {
            // Keeps only digits and '+', so "011 / 123-456" dials "011123456"; ACTION_DIAL only
            // opens the dialer, and the catch covers devices with no app to handle it.
            String number = phone.getText().toString().replaceAll("[^0-9+]", "");
            if (number.isEmpty()) return;
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
            } catch (Exception ignored) { }
        });
        phone.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Counts only digits, so "+381 6" has 4 and hides the button; this also fires on
                // the setText in edit mode, so a stored number shows the button at once.
                phoneAction.setVisibility(s.toString().replaceAll("[^0-9]", "").length() >= 6
                        ? View.VISIBLE : View.GONE);
            }
        });

        editId = getIntent().getStringExtra("id");
        if (editId != null) {
            JSONObject ev = Store.get(this, editId);
            if (ev == null) {                       // обавеза је (можда) у међувремену обрисана
                Toast.makeText(this, "Обавеза више не постоји", Toast.LENGTH_SHORT).show();
                WidgetProvider.refresh(this);
                finish();
                return;
            }
            TextView head = findViewById(R.id.q_head);
            head.setText("Обавеза");
            title.setText(ev.optString("title"));
            title.setSelection(title.getText().length());
            // A missing or unparsable stored date leaves the field at today.
            try { date = LocalDate.parse(ev.optString("date")); } catch (Exception ignored) { }
            time = ev.optString("time", "");
            phone.setText(ev.optString("phone", ""));
            if (!time.isEmpty()) timeView.setText(time);
            // Обавезе без сачуваног кôда подсетника: са временом 1 сат пре,
            // без времена дан раније у 20:00.
            String rem = ev.optString("remind", "");
            if (rem.isEmpty()) rem = time.isEmpty() ? "eve" : "60";
            remind = rem;
            deleteView.setVisibility(View.VISIBLE);
            // При измени се тастатура не отвара сама.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            deleteView.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("Обрисати обавезу?")
                    .setMessage(title.getText().toString())
                    .setNegativeButton("Откажи", null)
                    .setPositiveButton("Обриши", (d, w) -> {
                        // The store entry goes first; reschedule with a null title then only
                        // filters out the reminder keyed by editId and adds nothing.
                        Store.delete(this, editId);
                        Remind.reschedule(this, editId, null, null, null, null);  // уклони подсетник
                        WidgetProvider.refresh(this);
                        Toast.makeText(this, "Обрисано", Toast.LENGTH_SHORT).show();
                        finish();
                    }).show());
        }

        showDate(dateView);
        remindView.setText(Remind.label(remind));

        dateView.setOnClickListener(v -> new DatePickerDialog(this,
                (DatePicker dp, int y, int m, int d) -> {
                    // DatePicker months are zero-based, hence +1 here and -1 when seeding the
                    // dialog below.
                    date = LocalDate.of(y, m + 1, d);
                    showDate(dateView);
                },
                date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show());

        timeView.setOnClickListener(v -> {
            // Reads hour and minute from fixed positions of "HH:mm"; with no time the picker opens
            // at 09:00.
            int hr = time.isEmpty() ? 9  : Integer.parseInt(time.substring(0, 2));
            int mn = time.isEmpty() ? 0  : Integer.parseInt(time.substring(3, 5));
            TimePickerDialog picker = new TimePickerDialog(this,
                    (TimePicker tp, int h, int m2) -> {
                        boolean wasTimeless = time.isEmpty();
                        time = String.format("%02d:%02d", h, m2);
                        timeView.setText(time);
                        // Обавеза први пут добија време, а подсетник је био „тог дана у 8:00":
                        // подсетник прелази на „тачно у то време".
                        if (wasTimeless && remind.equals(Remind.DEFAULT_NO_TIME)) remind = Remind.DEFAULT_TIME;
                        remindView.setText(Remind.label(remind));
                    }, hr, mn, true);
            // The neutral button is the only way to clear a time once one is set.
            picker.setButton(AlertDialog.BUTTON_NEUTRAL, "Без времена", (d, w) -> {
                time = "";
                timeView.setText("Без времена");
                // Подсетник везан за време нема смисла без времена — враћа се на 8:00 тог дана.
                if (!Remind.allowedWithoutTime(remind)) remind = Remind.DEFAULT_NO_TIME;
                remindView.setText(Remind.label(remind));
            });
            picker.show();
        });

        remindView.setOnClickListener(v -> {
            boolean hasTime = !time.isEmpty();
            // A current code that is absent from the offered list leaves checked at 0: for a timed
            // task still on "m8", "Тачно у то време" is highlighted, but remind changes only when
            // the user picks an item.
            String[] codes = hasTime ? Remind.CODES_TIME : Remind.CODES_NO_TIME;
            String[] labels = new String[codes.length];
            int checked = 0;
            for (int i = 0; i < codes.length; i++) {
                labels[i] = Remind.label(codes[i]);
                if (codes[i].equals(remind)) checked = i;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Подсетник")
                    .setSingleChoiceItems(labels, checked, (d, which) -> {
                        remind = codes[which];
                        remindView.setText(Remind.label(remind));
                        d.dismiss();
                    }).show();
        });

        findViewById(R.id.q_cancel).setOnClickListener(v -> finish());

        findViewById(R.id.q_save).setOnClickListener(v -> {
            String t = title.getText().toString().trim();
            // Titles are trimmed, so a title of only spaces is rejected and nothing is saved.
            if (t.isEmpty()) {
                Toast.makeText(this, "Упиши шта је обавеза", Toast.LENGTH_SHORT).show();
                return;
            }
            String ph = phone.getText().toString().trim();
            String id = editId;
            // date.toString() gives ISO yyyy-MM-dd, which LocalDate.parse reads back in edit mode;
            // for new tasks the id returned by Store.add becomes the reminder key.
            if (id != null) Store.update(this, id, t, date.toString(), time, remind, ph);
            else id = Store.add(this, t, date.toString(), time, remind, ph);
            // Runs after the store write so the reminder uses the just-saved values; it replaces
            // any earlier reminder for the same id.
            Remind.reschedule(this, id, t, date, time, remind);
            WidgetProvider.refresh(this);
            // editId, not id, decides the message, because id is always set by this point.
            Toast.makeText(this, editId != null ? "Сачувано" : "Уписано", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * Shows "Данас" or "Сутра" for today and tomorrow; any other date is built from the weekday
     * name (Monday is getValue 1, so index 0), the day with a dot, and the month name, and the
     * year with a trailing dot is added only when it differs from the current year.
     */
    private void showDate(TextView tv) {
        LocalDate today = LocalDate.now();
        String s;
        if (date.equals(today)) s = "Данас";
        else if (date.equals(today.plusDays(1))) s = "Сутра";
        else s = WidgetService.DOW[date.getDayOfWeek().getValue() - 1] + ", "
                + date.getDayOfMonth() + ". "
                + WidgetService.MON[date.getMonthValue() - 1]
                + (date.getYear() != today.getYear() ? " " + date.getYear() + "." : "");
        tv.setText(s);
    }
}
