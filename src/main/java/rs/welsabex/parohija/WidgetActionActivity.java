package rs.welsabex.parohija;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Aktivnost koja prima nameru iz widgeta i odmah izvodi akciju:
 *   — "done": označi obavezu završenom, ažuriraj podsetnik, osveži widget;
 *   — bilo koja druga akcija: otvori QuickAdd za izmenu.
 */
public class WidgetActionActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        String id = in.getStringExtra("id");
        String act = in.getStringExtra("act");

        if (id != null) {
            if ("done".equals(act)) {
                Store.done(this, id);
                // The store is updated first, then the reminder, then the widget lists reload.
                Remind.reschedule(this, id, null, null, null, null);
                WidgetProvider.refresh(this);
            } else {
                Intent q = new Intent(this, QuickAddActivity.class);
                q.putExtra("id", id);
                q.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(q);
            }
        }
        // Always finishes; this activity shows no UI of its own.
        finish();
    }
}
