/*
 * Drives MainActivity under Robolectric through its real launcher intent and checks its behaviour
 * by calling the WebView's installed WebViewClient, WebChromeClient and download listener directly
 * with hand-built requests. Every test starts from a freshly launched activity, and private views
 * are reached by field name through reflection, so renaming those fields breaks the tests. Started
 * intents are read back one at a time from the shadow activity's queue, and installOnly turns on
 * activity checking so that intents which do not resolve fail and drive the error toasts.
 */
package tr.com.selrevio.servis;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity must load at launch; links on its https host are the ones the tests
     * expect to stay inside the app.
     */
    private static final String HOME = "https://panel.example/index.php";
    /**
     * A small base64 JPEG data URI that the export tests treat as a valid photo.
     */
    private static final String JPEG = "data:image/jpeg;base64,/9j/AA==";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    /**
     * JUnit runs this before each test, so every test begins with a new activity and no saved
     * state.
     */
    @Before public void launch() { launch(null); }

    /** Starts MainActivity through the manifest's launcher entry, as Android's launcher does. */
    private void launch(Bundle state) {
        Context app = RuntimeEnvironment.getApplication();
        // The assert makes every test fail if the manifest's launcher entry points at a class
        // other than MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher);
        // setup(state) passes the bundle as saved instance state, so the activity's restore path
        // runs instead of a fresh load.
        controller = state == null ? controller.setup() : controller.setup(state);
        activity = controller.get();
        // Reassigning activity and web here means the helpers act on the new instance after a
        // relaunch in the middle of a test.
        web = ReflectionHelpers.getField(activity, "browser");
    }

    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
    private View view(String field) { return ReflectionHelpers.getField(activity, field); }
    /**
     * Each call removes one intent from the queue, so null means nothing was started since the
     * previous call.
     */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    /**
     * Simulates a user tap on a main-frame link; true means the client kept the WebView from
     * loading it.
     */
    private boolean tap(String address) { return client().shouldOverrideUrlLoading(web, request(address, true, true)); }

    /**
     * URL, main-frame flag and gesture flag are the only inputs the tests vary; the method is
     * always GET with no headers.
     */
    private static WebResourceRequest request(String address, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Makes startActivity throw for every intent but those installed here. */
    private void installOnly(Intent... handled) {
        // With checking on, startActivity throws for any intent that no ResolveInfo matches, so
        // calling this with no arguments makes every launch fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Intent intent : handled) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            // Any non-null names do; the resolver only needs an entry that matches the intent.
            info.activityInfo.packageName = info.activityInfo.name = "handler";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    /**
     * Progress below 100 must show the loading bar and 100 must hide it.
     */
    @Test public void launchOpensThePanelAndTheBarHidesAt100() {
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        chrome().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, view("loading").getVisibility());
        chrome().onProgressChanged(web, 100);
        assertEquals(View.GONE, view("loading").getVisibility());
    }

    /**
     * Only https on the panel host stays in the WebView, with or without www and with the default
     * port 443; http, another port or another host is blocked without starting any app, and a
     * non-main-frame request is never overridden.
     */
    @Test public void panelPagesStayInTheAppAndOthersAreKeptOut() {
        assertFalse(tap("https://panel.example/orders.php"));
        assertFalse(tap("https://WWW.panel.example:443/orders.php"));
        assertTrue(tap("http://panel.example/orders.php"));
        assertTrue(tap("https://panel.example:8443/orders.php"));
        assertTrue(tap("https://other.example/"));
        assertNull(started());
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://other.example/", false, true)));
    }

    @Test public void whatsAppLinkOpensWhatsApp() {
        tap("https://wa.me/905551234567?text=Merhaba%20usta");
        Intent intent = started();
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("whatsapp://send?phone=905551234567&text=Merhaba%20usta", intent.getDataString());
        tap("https://wa.me/905551234567");
        assertEquals("whatsapp://send?phone=905551234567", started().getDataString());
    }

    /**
     * A number starting with 0 is not rewritten and opens in a browser; a request without a
     * gesture starts nothing. With only the browser intent resolvable, WhatsApp fails and the link
     * falls back to the browser, and a link nothing can resolve ends in the failure toast.
     */
    @Test public void whatsAppLinkFallsBackToTheBrowserOrNothing() {
        tap("https://wa.me/05551234567");
        Intent intent = started();
        assertEquals("https://wa.me/05551234567", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        client().shouldOverrideUrlLoading(web, request("https://wa.me/905551234567", true, false));
        assertNull(started());

        Uri link = Uri.parse("https://wa.me/905551234567");
        installOnly(new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE));
        tap(link.toString());
        assertEquals(link, started().getData());
        tap("https://api.whatsapp.com/send?phone=905551234567");
        assertEquals("Bağlantı açılamadı.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The maps search URL leaves unchanged as a browsable intent, while an ordinary search URL on
     * the same host is blocked and starts nothing.
     */
    @Test public void mapsSearchOpensOutside() {
        String maps = "https://www.google.com/maps/search/?api=1&query=Kad%C4%B1k%C3%B6y";
        tap(maps);
        Intent intent = started();
        assertEquals(maps, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        tap("https://www.google.com/search?q=servis");
        assertNull(started());
    }

    /**
     * An international tel number prefills the dialer through ACTION_DIAL, a local-form number
     * starts nothing, and with no dialer resolvable the error toast appears.
     */
    @Test public void telLinkFillsTheDialer() {
        tap("tel:+905551234567");
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+905551234567", intent.getDataString());
        tap("tel:05551234567");
        assertNull(started());
        installOnly();
        tap("tel:+905551234567");
        assertEquals("Telefon uygulaması açılamadı.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the chooser starts an image GET_CONTENT picker, feeds it result (null means
     * cancelled) and returns what the page callback received. The slot starts as Uri.EMPTY so a
     * null afterwards proves the callback ran with null rather than never running.
     */
    private Uri[][] chooseFile(Intent result) {
        Uri[][] answer = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        assertTrue(chrome().onShowFileChooser(web, callback, null));
        Intent picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        return answer;
    }

    @Test public void pickedPhotoReachesThePage() {
        // parseResult goes through the WebViewFactory provider, which must be installed before the
        // chooser result can be parsed.
        SystemWebViewProvider.install();
        Uri photo = Uri.parse("content://media/external/images/media/42");
        assertArrayEquals(new Uri[] {photo}, chooseFile(new Intent().setData(photo))[0]);
    }

    /**
     * Cancelling, a file URI and two clip items each hand the page null. With no picker
     * resolvable, the callback still gets null, a toast appears and the chooser reports it was
     * handled.
     */
    @Test public void onlyOnePickedContentPhotoReachesThePage() {
        SystemWebViewProvider.install();
        assertNull(chooseFile(null)[0]);
        assertNull(chooseFile(new Intent().setData(Uri.parse("file:///sdcard/a.jpg")))[0]);
        ClipData two = ClipData.newRawUri("", Uri.parse("content://media/1"));
        two.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        Intent both = new Intent();
        both.setClipData(two);
        assertNull(chooseFile(both)[0]);

        Uri[][] answer = {{Uri.EMPTY}};
        installOnly();
        assertTrue(chrome().onShowFileChooser(web, value -> answer[0] = value, null));
        assertNull(answer[0]);
        assertEquals("Fotoğraf seçici bulunamadı.", ShadowToast.getTextOfLatestToast());
        // Off the panel host the chooser must return false without calling back; fail() would end
        // the test if it did.
        web.loadUrl("https://other.example/");
        assertFalse(chrome().onShowFileChooser(web, value -> fail(), null));
    }

    @Test public void photoExportWritesTheDecodedJpeg() {
        tap(JPEG);
        Intent save = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("servis-fotograf.jpg", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/servis-fotograf.jpg");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Makes the content resolver hand this buffer out for document, so the bytes the activity
        // writes can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // Returning the chosen document is what triggers the write; before this no bytes exist.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new byte[] {-1, -40, -1, 0}, written.toByteArray());
        assertEquals("Fotoğraf kaydedildi.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Invalid and truncated base64 each end in their own toast and never open the save picker.
     */
    @Test public void photoExportRefusesBadDataAndASecondExport() {
        tap("data:image/jpeg;base64,AAAA");
        assertEquals("Fotoğraf biçimi geçersiz.", ShadowToast.getTextOfLatestToast());
        tap("data:image/jpeg;base64,/9j/A");
        assertEquals("Fotoğraf kaydedilemedi.", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // A download of the same data URI starts an export too; while its picker is pending a
        // second tap starts nothing, and cancelling frees the next export.
        shadowOf(web).getDownloadListener().onDownloadStart(JPEG, "", "", "image/jpeg", 4);
        Intent save = started();
        assertEquals("servis-fotograf.jpg", save.getStringExtra(Intent.EXTRA_TITLE));
        tap(JPEG);
        assertNull(started());
        shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
        tap(JPEG);
        assertNotNull(started());
    }

    /**
     * Subresource errors are ignored; a main-frame error shows the error panel and hides the
     * loading bar, a new page start hides it, and a main-frame 503 shows it again.
     */
    @Test public void mainFrameErrorsShowTheErrorScreen() {
        View error = view("errorPanel");
        client().onReceivedError(web, request("https://panel.example/logo.png", false, false), null);
        assertEquals(View.GONE, error.getVisibility());
        client().onReceivedError(web, request(HOME, true, false), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, view("loading").getVisibility());
        client().onPageStarted(web, HOME, null);
        assertEquals(View.GONE, error.getVisibility());
        client().onReceivedHttpError(web, request(HOME, true, false),
            new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));
        assertEquals(View.VISIBLE, error.getVisibility());

        // Navigating away first proves the control at child index 2 of the panel reloads HOME
        // rather than the current page.
        web.loadUrl("https://panel.example/orders.php");
        ((android.view.ViewGroup) error).getChildAt(2).performClick();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * With history, back goes back once and the activity stays; once a main-frame error shows the
     * panel, back finishes the activity even though history remains.
     */
    @Test public void backStepsBackThenLeavesWithTheErrorScreenUp() {
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory("https://panel.example/orders.php");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).pushEntryToHistory("https://panel.example/orders.php");
        client().onReceivedError(web, request(HOME, true, false), null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Saving records the host under panelHost and relaunching with it restores the orders page; a
     * bundle naming another host is ignored and HOME is loaded.
     */
    @Test public void savedStateIsRestoredOnlyForThePanelHost() {
        shadowOf(web).pushEntryToHistory("https://panel.example/orders.php");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals("panel.example", state.getString("panelHost"));
        launch(state);
        assertEquals("https://panel.example/orders.php", web.getUrl());

        state.putString("panelHost", "other.example");
        launch(state);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Top padding takes the 48 of the system bars, while the bottom takes the keyboard's 800
     * instead of adding the bars' 48 to it.
     */
    @Test public void rootIsPaddedByBarsAndKeyboard() {
        View root = (View) web.getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        assertEquals(48, root.getPaddingTop());
        assertEquals(800, root.getPaddingBottom());
    }
}
