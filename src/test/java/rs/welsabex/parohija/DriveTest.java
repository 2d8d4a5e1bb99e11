package rs.welsabex.parohija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import drive.DriveServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in, send, fetch and sign-out: the main screen's Drive buttons against the Drive
 * replacement on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    private static final String EMAIL = "parohija@example.org";
    private DriveServer server;
    private MainActivity main;

    static TextView status(MainActivity m) {
        ViewGroup content = m.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @After
    public void stop() {
        if (server != null) server.close();
        System.clearProperty("parohija.drive");
    }

    private void open(String url) {
        System.setProperty("parohija.drive", url);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void start(String... tokens) throws Exception {
        server = new DriveServer(EMAIL, tokens);
        open(server.url());
    }

    private void click(int button) {
        ((ViewGroup) status(main).getParent()).getChildAt(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the status line's answer, which GDrive gives from its own threads. */
    private String await() throws Exception {
        for (int i = 0; i < 500 && "…".equals(status(main).getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return status(main).getText().toString();
    }

    private String tap(int button) throws Exception {
        click(button);
        return await();
    }

    /** Sign in, playing the consent screen that grants the token. */
    private String signIn(String token) throws Exception {
        click(1);
        assertEquals(GDrive.REQ_AUTH, shadowOf(main).getLastIntentSenderRequest().requestCode);
        main.onActivityResult(GDrive.REQ_AUTH, Activity.RESULT_OK, new Intent().putExtra("token", token));
        return await();
    }

    @Test
    public void signInSendFetchAndSignOut() throws Exception {
        start("tok-1");
        assertEquals("Пријављени: " + EMAIL, signIn("tok-1"));
        assertEquals("На диску нема података", tap(3));
        Store.add(main, "Слава", "2027-01-19", "", "m8", "");
        assertEquals("Послато на диск", tap(2));
        Store.add(main, "Помен", "2027-01-20", "", "m8", "");
        assertEquals("Послато на диск", tap(2));
        assertEquals(1, server.files.size());
        String sent = Store.read(main);
        assertEquals(sent, server.files.values().iterator().next()[1]);

        Store.write(main, "");
        assertEquals("Преузето са диска", tap(3));
        assertEquals(sent, Store.read(main));
        assertEquals(2, Start.rows(main).size());

        assertEquals("Нисте пријављени на Google диск", tap(4));
        assertFalse(main.getSharedPreferences("gdrive", Activity.MODE_PRIVATE).getBoolean("on", false));
    }

    @Test
    public void authAndNetworkErrors() throws Exception {
        start("tok-1");
        assertEquals("auth: потребна пријава", tap(2));
        click(1);
        main.onActivityResult(GDrive.REQ_AUTH, Activity.RESULT_CANCELED, null);
        assertEquals("auth: одустали сте", await());
        // The server refuses this token: the about call fails quietly, a send retries once.
        assertEquals("Пријављени: ", signIn("stale"));
        assertEquals("auth: истекла пријава", tap(2));

        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        open("http://127.0.0.1:" + port);
        assertEquals("offline", tap(2));
    }
}
