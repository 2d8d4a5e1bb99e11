/*
 * Keeps one JSON file in the Google Drive app data folder in step with the app, getting an OAuth
 * access token through the Identity authorization client and sending REST calls over
 * HttpURLConnection on new background threads. token() returns a cached token or asks for
 * authorization; when consent is needed in interactive mode, it launches the consent screen and
 * waits for onAuthResult to finish the stored callback. download and upload run through withToken,
 * which retries a job once after a 401. The token, its timestamp and the file id are plain fields
 * shared between the UI thread and the background threads.
 */
package rs.welsabex.parohija;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Google Drive App Data sync.
 * OAuth ide kroz Identity Services (otvara ugrađeni pristanak ekran);
 * REST pozivi idu preko pozadinskih niti sa java.net.
 */
public class GDrive {

    /**
     * Used for preferences, for running authorization on the UI thread and for launching the
     * consent screen.
     */
    private final Activity act;
    /** Adresa Drive REST API-ja; sistemsko svojstvo parohija.drive je menja (npr. lokalni server). */
    private final String api = System.getProperty("parohija.drive", "https://www.googleapis.com");
    /**
     * startIntentSenderForResult launches the consent screen with this request code, so the
     * activity must pass the matching result to onAuthResult, or the stored callback never
     * completes.
     */
    static final int REQ_AUTH = 21;

    private static final String SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";
    private static final String FILE = "parohija-sync.json";

    /**
     * Depending on the caller, ok receives a token, an email, file content or "ok"; fail receives
     * "offline" or a readable message.
     */
    public interface Done { void ok(String msg); void fail(String err); }
    /** Posao koji treba da vrati tekst sa Drive-a. */
    private interface Job { String run(String token) throws Exception; }
    /** Greška 401 = token nije dobar; osvežavamo token i ponavljamo posao. */
    private static class AuthErr extends Exception { AuthErr(){ super("auth: истекла пријава"); } }

    private String token;            // keširan access token
    private long tokenAt;            // ms kad je uzet
    private String fileId;           // keširan id fajla na Drive-u
    /**
     * Holds the callback of the one outstanding interactive request; a second interactive request
     * overwrites it, and the earlier callback then never fires.
     */
    private Done pendingAuth;

    GDrive(Activity a) { act = a; }

    SharedPreferences prefs() { return act.getSharedPreferences("gdrive", Activity.MODE_PRIVATE); }

    private AuthorizationRequest request() {
        return AuthorizationRequest.builder()
                .setRequestedScopes(Arrays.asList(new Scope(SCOPE_APPDATA)))
                .build();
    }

    // ===== Prijava / auth =====

    /** Vraća važeći token. interactive=true → otvara prozor za prijavu ako treba. */
    void token(boolean interactive, Done done) {
        // The cache lasts 45 minutes (2,700,000 ms) from tokenAt; a missing or older token causes
        // a new authorization.
        if (token != null && System.currentTimeMillis() - tokenAt < 45 * 60 * 1000L) {
            done.ok(token); return;
        }
        // The authorization starts on the UI thread because withToken's retry calls token() from a
        // background thread.
        act.runOnUiThread(() -> Identity.getAuthorizationClient(act)
                .authorize(request())
                .addOnSuccessListener(res -> {
                    // A resolution means the user must grant consent; a result without one already
                    // carries the token.
                    if (res.hasResolution()) {
                        if (!interactive) { done.fail("auth: потребна пријава"); return; }
                        PendingIntent pi = res.getPendingIntent();
                        if (pi == null) { done.fail("auth: нема прозора за пријаву"); return; }
                        // The callback is stored before launching so that onAuthResult can find
                        // it, and it is cleared again if the launch throws.
                        pendingAuth = done;
                        try {
                            act.startIntentSenderForResult(pi.getIntentSender(), REQ_AUTH, null, 0, 0, 0);
                        } catch (Exception e) { pendingAuth = null; done.fail("auth: " + e.getMessage()); }
                    } else gotToken(res, done);
                })
                .addOnFailureListener(e -> {
                    // String.valueOf turns a null message into "null" instead of throwing.
                    String msg = String.valueOf(e.getMessage());
                    // razdvoj "nema interneta" od prave greške — offline je normalno
                    done.fail((msg.contains("7:") || msg.toLowerCase().contains("network")) ? "offline" : "auth: " + e.getMessage());
                }));
    }

    /**
     * The timestamp is set even when the token is null; because token stays null, the next token()
     * call authorizes again instead of using the cache.
     */
    private void gotToken(AuthorizationResult res, Done done) {
        token = res.getAccessToken();
        tokenAt = System.currentTimeMillis();
        if (token == null) done.fail("auth: нема токена"); else done.ok(token);
    }

    /** Poziva se kad se aktivnost vrati iz OAuth ekrana. */
    void onAuthResult(int resultCode, Intent data) {
        // The callback is taken and cleared first, so a second result for the same request is
        // ignored.
        Done p = pendingAuth; pendingAuth = null;
        if (p == null) return;
        if (resultCode == Activity.RESULT_OK && data != null) {
            try { gotToken(Identity.getAuthorizationClient(act).getAuthorizationResultFromIntent(data), p); }
            catch (Exception e) { p.fail("auth: " + e.getMessage()); }
        } else p.fail("auth: одустали сте");
    }

    /** Forsirana prijava. Zapamti da je uključeno + email. */
    void signIn(Done done) {
        token(true, new Done() {
            public void ok(String t) {
                // upitaj email radi prikaza statusa
                bg(() -> {
                    String email = "";
                    try {
                        // If the email lookup fails it is swallowed, and sync is still marked on
                        // with an empty email.
                        String j = http("GET", api + "/drive/v3/about?fields=user(emailAddress)", null, null, t);
                        org.json.JSONObject o = new org.json.JSONObject(j);
                        email = o.getJSONObject("user").optString("emailAddress", "");
                    } catch (Exception ignore) {}
                    prefs().edit().putBoolean("on", true).putString("email", email).apply();
                    done.ok(email);
                });
            }
            public void fail(String e) { done.fail(e); }
        });
    }

    /**
     * Forgets the cached token and file id and clears every "gdrive" preference, including "on"
     * and "email"; done.ok runs on the calling thread.
     */
    void signOut(Done done) { token = null; fileId = null; prefs().edit().clear().apply(); done.ok(""); }

    // ===== Fajl u appDataFolder =====

    /** Skida sadržaj fajla; "" ako fajl ne postoji. */
    void download(Done done) {
        withToken(done, tok -> {
            String id = findFile(tok);
            // A missing file returns an empty string, so callers cannot tell it apart from an
            // empty file.
            if (id == null) return "";
            return http("GET", api + "/drive/v3/files/" + id + "?alt=media", null, null, tok);
        });
    }

    /** Pravi ili menja fajl sa datim sadržajem. */
    void upload(String content, Done done) {
        withToken(done, tok -> {
            String id = findFile(tok);
            if (id != null) {
                // PATCH sadržaja (media upload)
                http("PATCH", api + "/upload/drive/v3/files/" + id + "?uploadType=media",
                        content, "application/json", tok);
                return "ok";
            }
            // Kreiranje: multipart (metapodatak u appDataFolder + sadržaj)
            String b = "pd" + System.currentTimeMillis();
            String meta = "{\"name\":\"" + FILE + "\",\"parents\":[\"appDataFolder\"]}";
            String body = "--" + b + "\r\n"
                    + "Content-Type: application/json; charset=UTF-8\r\n\r\n" + meta + "\r\n"
                    + "--" + b + "\r\n"
                    + "Content-Type: application/json\r\n\r\n" + content + "\r\n"
                    + "--" + b + "--";
            String url = api + "/upload/drive/v3/files?uploadType=multipart&fields=id";
            String resp = http("POST", url, body, "multipart/related; boundary=" + b, tok);
            org.json.JSONObject o = new org.json.JSONObject(resp);
            // The new id is cached for later calls; if the response has no id, fileId stays null
            // and the next findFile searches again.
            fileId = o.optString("id", null);
            return "ok";
        });
    }

    private String findFile(String tok) throws Exception {
        // Once an id is cached, no search is made; signOut and upload are the only places that
        // reset it.
        if (fileId != null) return fileId;
        String q = URLEncoder.encode("name='" + FILE + "'", "UTF-8");
        String url = api + "/drive/v3/files?spaces=appDataFolder&fields=files(id)&q=" + q;
        String resp = http("GET", url, null, null, tok);
        org.json.JSONArray files = new org.json.JSONObject(resp).optJSONArray("files");
        // If several files share the name, the first one listed is used; with none, null is
        // cached, so the next call searches again.
        fileId = (files != null && files.length() > 0) ? files.getJSONObject(0).getString("id") : null;
        return fileId;
    }

    /** Uzmi token (ne-interaktivno), pa u pozadinskoj niti izvrši posao. Na 401 osveži token i ponovi jednom. */
    private void withToken(Done done, Job job) {
        // Runs non-interactively, so missing consent fails with "auth: потребна пријава" instead
        // of opening UI.
        token(false, new Done() {
            public void ok(String t) {
                bg(() -> {
                    try { done.ok(job.run(t)); }
                    catch (AuthErr ae) {
                        // Clearing the token forces a fresh authorization; if the retry also gets
                        // a 401, its AuthErr falls into the generic catch and is reported as
                        // "auth: истекла пријава".
                        token = null;
                        token(false, new Done() {
                            public void ok(String t2) { bg(() -> { try { done.ok(job.run(t2)); } catch (Exception e) { done.fail(msg(e)); } }); }
                            public void fail(String e) { done.fail(e); }
                        });
                    } catch (Exception e) { done.fail(msg(e)); }
                });
            }
            public void fail(String e) { done.fail(e); }
        });
    }

    /** Prepoznaj "nema interneta" i vrati kratku poruku. */
    private String msg(Exception e) {
        // These three exceptions come from DNS, timeouts or refused connections and are reported
        // as "offline"; everything else keeps its message.
        if (e instanceof java.net.UnknownHostException
                || e instanceof java.net.SocketTimeoutException
                || e instanceof java.net.ConnectException) return "offline";
        return String.valueOf(e.getMessage());
    }

    // ===== HTTP niti (java.net) =====

    private String http(String method, String url, String body, String contentType, String tok) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        if ("PATCH".equals(method)) {          // HttpURLConnection nema PATCH
            c.setRequestMethod("POST");
            // The server reads the real method from this header while the connection sends POST.
            c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else c.setRequestMethod(method);
        // Limits are 10 s to connect and 20 s to read; a timeout surfaces as
        // SocketTimeoutException, so msg reports it as "offline".
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Authorization", "Bearer " + tok);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            java.io.OutputStream os = c.getOutputStream();
            os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            os.close();
        }
        int code = c.getResponseCode();
        // A 401 is thrown before any body is read, so withToken can refresh the token and retry.
        if (code == 401) { c.disconnect(); throw new AuthErr(); }   // signal za osvežavanje tokena
        // For error codes the error stream is read instead and may be null, which leaves the body
        // empty.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        if (in != null) { byte[] buf = new byte[8192]; int r; while ((r = in.read(buf)) > 0) bo.write(buf, 0, r); in.close(); }
        c.disconnect();
        // For errors, the body that was read is dropped; only the status code appears in the
        // thrown message.
        if (code == 403) throw new Exception("Google диск не дозвољава приступ (403). Одјавите се и пријавите поново и дозволите приступ диску.");
        if (code >= 400) throw new Exception("Google диск: " + code);
        return bo.toString("UTF-8");
    }

    /**
     * Each call starts a new unpooled thread, and callbacks passed into bg run on that thread, not
     * on the UI thread.
     */
    private void bg(Runnable r) { new Thread(r).start(); }
}
