package rs.welsabex.parohija;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a phone would: the launcher opens the main screen, and a home
 * screen places the widget and fills its list from WidgetService. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("== Главни екран");
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            System.out.println((i == 0 ? "" : "[") + ((TextView) root.getChildAt(i)).getText() + (i == 0 ? "" : "]"));
        }
        View widget = placeWidget(ctx);
        System.out.println("== Widget: " + ((TextView) widget.findViewById(R.id.title)).getText());
        List<View> rows = rows(ctx);
        if (rows.isEmpty()) System.out.println(((TextView) widget.findViewById(R.id.empty)).getText());
        for (View row : rows) System.out.println(describe(row));
    }

    /** Home screen: places a widget of WidgetProvider and gives its view. */
    static View placeWidget(Context ctx) {
        org.robolectric.shadows.ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(ctx));
        return w.getViewFor(w.createWidget(WidgetProvider.class, R.layout.widget));
    }

    /** Home screen: binds the widget's list to WidgetService and lays out its rows. */
    static List<View> rows(Context ctx) {
        WidgetService svc = Robolectric.setupService(WidgetService.class);
        RemoteViewsService.RemoteViewsFactory f = svc.onGetViewFactory(new Intent(ctx, WidgetService.class));
        f.onCreate();
        f.onDataSetChanged();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) out.add(f.getViewAt(i).apply(ctx, new FrameLayout(ctx)));
        return out;
    }

    /** A row as text: "[section] " when its header shows, then title and time. */
    static String describe(View row) {
        TextView sec = row.findViewById(R.id.section);
        return (sec.getVisibility() == View.VISIBLE ? "[" + sec.getText() + "] " : "")
                + ((TextView) row.findViewById(R.id.item_title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.item_when)).getText();
    }
}
