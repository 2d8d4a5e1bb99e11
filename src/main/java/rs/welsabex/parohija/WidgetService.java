/*
 * Supplies the widget's list rows from Store's open events, each labelled with a time section and
 * a short "when" text. Factory reloads the sorted list whenever the data changes, and shows a
 * section header only where a row's section differs from the row above it, so the date-ordered
 * list from Store.open keeps each section together. Each row gets two fill-in intents for
 * WidgetActionActivity through the provider's template: one for the check button ("done") and one
 * for the row ("edit").
 */
package rs.welsabex.parohija;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Adapter liste otvorenih obaveza za widget (čita sačuvan fajl + razvrstava po rubrikama). */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext());
    }

    /**
     * Indexed by getDayOfWeek().getValue() - 1, with Monday as index 0.
     */
    static final String[] DOW = {"пон", "уто", "сре", "чет", "пет", "суб", "нед"};
    static final String[] MON = {"јан", "феб", "мар", "апр", "мај", "јун", "јул", "авг", "сеп", "окт", "нов", "дец"};
    static final String[] MONTH = {"јануар", "фебруар", "март", "април", "мај", "јун", "јул",
            "август", "септембар", "октобар", "новембар", "децембар"};

    /** Rubrika vremena (Данас/Сутра/Касни/Следећих 7 дана/месец). */
    static String section(String iso) {
        LocalDate d;
        try { d = LocalDate.parse(iso); } catch (Exception e) { return ""; }
        LocalDate today = LocalDate.now();
        if (d.isBefore(today)) return "Касни";
        if (d.equals(today)) return "Данас";
        if (d.equals(today.plusDays(1))) return "Сутра";
        if (!d.isAfter(today.plusDays(7))) return "Следећих 7 дана";
        String mon = MONTH[d.getMonthValue() - 1];
        return d.getYear() != today.getYear() ? mon + " " + d.getYear() + "." : mon;
    }

    /** Kratki opis termina za red (vreme, ili datum ako drugi dan). */
    static String when(Store.Item it) {
        String sec = section(it.date);
        boolean near = sec.equals("Данас") || sec.equals("Сутра");
        // For today or tomorrow, shows the time alone, or the lowercase section name when there is
        // no time.
        if (near) return it.time.isEmpty() ? sec.toLowerCase() : it.time;
        try {
            LocalDate d = LocalDate.parse(it.date);
            String day = DOW[d.getDayOfWeek().getValue() - 1];
            String yr = d.getYear() != LocalDate.now().getYear() ? " " + d.getYear() + "." : "";
            // Builds weekday abbreviation, day number with a period and month abbreviation, adds
            // the year only when it differs from the current one, then " · time" if a time is set.
            String ds = day + " " + d.getDayOfMonth() + ". " + MON[d.getMonthValue() - 1] + yr;
            return ds + (it.time.isEmpty() ? "" : " · " + it.time);
        } catch (Exception e) {
            // Unparseable dates fall back to the raw stored string.
            return it.date;
        }
    }

    static class Factory implements RemoteViewsFactory {
        private final Context ctx;
        /**
         * Replaced on each reload and empty until the first one, so getCount() is 0 before then.
         */
        private List<Store.Item> items = new ArrayList<>();

        Factory(Context ctx) { this.ctx = ctx; }

        @Override public void onCreate() { }
        @Override public void onDestroy() { }

        @Override
        public void onDataSetChanged() {
            // The framework calls this off the UI thread before it asks for rows, so reading the
            // file here is allowed.
            items = Store.open(ctx);
        }

        @Override public int getCount() { return items.size(); }

        @Override
        public RemoteViews getViewAt(int pos) {
            RemoteViews row = new RemoteViews(ctx.getPackageName(), R.layout.widget_item);
            // A position past the current list gets a blank row instead of throwing.
            if (pos >= items.size()) return row;
            Store.Item it = items.get(pos);
            String sec = WidgetService.section(it.date);
            // For the first row prevSec is null, so equals() is false and the header is shown.
            String prevSec = pos > 0 ? WidgetService.section(items.get(pos - 1).date) : null;
            if (sec.equals(prevSec)) {
                row.setViewVisibility(R.id.section, View.GONE);
            } else {
                row.setViewVisibility(R.id.section, View.VISIBLE);
                row.setTextViewText(R.id.section, sec);
            }
            row.setTextViewText(R.id.item_title, it.title);
            row.setTextViewText(R.id.item_when, WidgetService.when(it));
            boolean overdue = "Касни".equals(sec);
            // ARGB colours: a light red for overdue rows, light grey otherwise.
            row.setTextColor(R.id.item_when, overdue ? 0xFFFF8A80 : 0xFFDDDDDD);

            // Dugme ✓ označava obavezu urađenom; klik na red otvara uređivanje.
            Intent fill = new Intent();
            fill.putExtra("id", it.id);
            fill.putExtra("act", "done");
            // A data URI unique to each action and id keeps the fill-in intents distinct; the
            // template has no data of its own, so this URI is merged in.
            fill.setData(Uri.parse("parohija://done/" + it.id));
            row.setOnClickFillInIntent(R.id.check, fill);
            Intent edit = new Intent();
            edit.putExtra("id", it.id);
            edit.putExtra("act", "edit");
            edit.setData(Uri.parse("parohija://edit/" + it.id));
            row.setOnClickFillInIntent(R.id.row, edit);
            return row;
        }

        /**
         * Null tells the widget host to use its default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids are just positions, which is why hasStableIds() returns false.
         */
        @Override public long getItemId(int pos) { return pos; }
        @Override public boolean hasStableIds() { return false; }
    }
}
