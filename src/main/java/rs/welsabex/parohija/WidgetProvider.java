/*
 * Builds the home-screen widget and reacts to its actions. Each widget's list is backed by
 * WidgetService; the + button starts QuickAddActivity; the title opens MainActivity; and list rows
 * share one template intent to WidgetActionActivity, into which each row merges its own fill-in
 * intent. A DONE broadcast marks the event in Store, reschedules its reminder and refreshes the
 * widgets. refresh() tells every placed widget to reload its list, which makes the list factory
 * re-read the data file.
 */
package rs.welsabex.parohija;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Početni ekran: lista obaveza + dugme za dodavanje.
 * Klik na red otvara uređivanje; dugme + otvara brzi unos; "DONE" označava urađeno.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast action that onReceive handles as "mark done".
     */
    static final String ACTION_DONE = "rs.welsabex.parohija.DONE";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            mgr.updateAppWidget(id, build(ctx, id));
        }
        // Triggers onDataSetChanged in each list factory, so the rows reload from the file.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.list);
    }

    static RemoteViews build(Context ctx, int appWidgetId) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);

        Intent svc = new Intent(ctx, WidgetService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Encodes the intent, widget-id extra included, into its data URI; intent equality ignores
        // extras, so without this every widget would share a single adapter binding.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.list, svc);
        v.setEmptyView(R.id.list, R.id.empty);

        // Dugme + → brzi unos.
        Intent add = new Intent(ctx, QuickAddActivity.class);
        // Request codes 1, 2 and 4 are distinct, so these PendingIntents do not replace one
        // another.
        add.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        v.setOnClickPendingIntent(R.id.add,
                PendingIntent.getActivity(ctx, 1, add, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // Naslov → glavna aplikacija.
        Intent main = new Intent(ctx, MainActivity.class);
        v.setOnClickPendingIntent(R.id.title,
                PendingIntent.getActivity(ctx, 2, main, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // Šabloni za stavke liste: klik na red otvara uređivanje, DONE označava urađeno.
        Intent tpl = new Intent(ctx, WidgetActionActivity.class);
        tpl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 12 on the template must be mutable, or the rows' fill-in extras and data
        // could not be merged into it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        v.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(ctx, 4, tpl, flags));
        return v;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Called first so that the standard update broadcasts still reach onUpdate.
        super.onReceive(ctx, intent);
        if (ACTION_DONE.equals(intent.getAction())) {
            String id = intent.getStringExtra("id");
            if (id != null) {
                Store.done(ctx, id);
                Remind.reschedule(ctx, id, null, null, null, null);
                refresh(ctx);
            }
        }
    }

    /** Osveži listu u svim widgetima. */
    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, WidgetProvider.class));
        // Returns early when no widget is placed.
        if (ids == null || ids.length == 0) return;
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.list);
    }
}
