package tr.com.selrevio.servis;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

public final class MainActivity extends Activity {
    private static final String HOME = "https://panel.example/index.php";
    private static final String HOST = "panel.example";
    /**
     * Request codes that let onActivityResult tell a file-chooser result from a save-document
     * result.
     */
    private static final int PICK_PHOTO = 11;
    private static final int SAVE_PHOTO = 12;
    private static final String JPEG_PREFIX = "data:image/jpeg;base64,";
    private static final int NAVY = Color.rgb(16, 35, 63);
    private WebView browser;
    private ProgressBar loading;
    private View errorPanel;
    /**
     * File-chooser callback the page is waiting on, or null. Every path that drops it first
     * answers it with a result or null.
     */
    private ValueCallback<Uri[]> photoPicker;
    /**
     * Decoded JPEG held between launching the save picker and its result. While it is non-null, a
     * second export is refused.
     */
    private byte[] pendingPhoto;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);
        // From API 35 the root pads itself by the system bars and cutout. The bottom takes the
        // larger of bar and keyboard height: a 48px bar with an 800px keyboard gives 800px,
        // keeping the page above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((screen, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            screen.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // Returning the insets unconsumed lets the children receive them as well.
            return insets;
        });
        browser = new WebView(this);
        root.addView(browser, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loading.setMax(100);
        // The bar spans the full width, is 4dp tall and is pinned to the top.
        root.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT, dp(4), Gravity.TOP));
        errorPanel = createErrorPanel();
        // Added last so that, when visible, it draws over both the WebView and the progress bar.
        root.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);

        browser.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are left to the WebView.
                if (!request.isForMainFrame()) return false;
                Uri target = request.getUrl();
                if (isPanel(target)) return false;

                // Handing off to another app needs both a user gesture and a panel page currently
                // shown. A script redirect or a foreign page therefore cannot launch other apps.
                if (request.hasGesture() && isPanelLocation()) {
                    if (isWhatsApp(target) || isMaps(target)) openOutside(target);
                    if (isDialLink(target)) dial(target);
                }
                if (request.hasGesture() && isPanelLocation() && target.toString().startsWith(JPEG_PREFIX))
                    exportPhoto(target.toString());
                // Every non-panel URL is kept out of the WebView, whether or not it was handed
                // off.
                return true;
            }

            @Override public void onPageStarted(WebView view, String address, Bitmap icon) {
                // Each new load hides an earlier error. showError may reveal the panel again for
                // this load.
                errorPanel.setVisibility(View.GONE);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showError();
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame responses of 400 or higher count, so a failed image or script
                // leaves the page shown.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) showError();
            }
        });

        browser.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                loading.setProgress(value);
                // The bar hides at 100 percent, and also while the error panel is up.
                loading.setVisibility(value == 100 || errorPanel.isShown() ? View.GONE : View.VISIBLE);
            }

            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false reports that no chooser was shown, so non-panel pages cannot
                // pick files.
                if (!isPanelLocation()) return false;
                // An unanswered earlier request is completed as cancelled before the new callback
                // replaces it.
                if (photoPicker != null) photoPicker.onReceiveValue(null);
                photoPicker = callback;
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                picker.setType("image/*");
                try {
                    startActivityForResult(picker, PICK_PHOTO);
                } catch (ActivityNotFoundException error) {
                    // With no picker app, the request is cancelled at once. True is still returned
                    // because the callback has already been answered.
                    photoPicker.onReceiveValue(null);
                    photoPicker = null;
                    toast("Fotoğraf seçici bulunamadı.");
                }
                return true;
            }
        });

        browser.setDownloadListener((address, agent, contentDisposition, mime, length) -> {
            // Inline JPEG downloads from a panel page reuse the export flow; all other downloads
            // are ignored.
            if (isPanelLocation() && address.startsWith(JPEG_PREFIX)) exportPhoto(address);
        });

        // Only restore a saved WebView state that belongs to the panel host.
        if (state == null || !HOST.equals(state.getString("panelHost")) || browser.restoreState(state) == null)
            browser.loadUrl(HOME);
    }

    private boolean isPanel(Uri target) {
        return "https".equalsIgnoreCase(target.getScheme()) && (HOST.equalsIgnoreCase(target.getHost())
                || ("www." + HOST).equalsIgnoreCase(target.getHost()))
                && (target.getPort() == -1 || target.getPort() == 443);
    }

    /**
     * Judges the page currently shown, not the navigation target. Before the first load the URL is
     * null, giving false.
     */
    private boolean isPanelLocation() {
        String current = browser.getUrl();
        return current != null && isPanel(Uri.parse(current));
    }

    private boolean isWhatsApp(Uri target) {
        String host = target.getHost();
        return "https".equalsIgnoreCase(target.getScheme()) && (target.getPort() == -1 || target.getPort() == 443)
                && ("wa.me".equalsIgnoreCase(host) || "api.whatsapp.com".equalsIgnoreCase(host));
    }

    private boolean isMaps(Uri target) {
        return "https".equals(target.getScheme()) && "www.google.com".equals(target.getHost())
            && (target.getPort() == -1 || target.getPort() == 443) && "/maps/search/".equals(target.getPath())
            && "1".equals(target.getQueryParameter("api")) && target.getQueryParameter("query") != null;
    }

    private boolean isDialLink(Uri target) {
        // The number must be a plus sign, a non-zero digit, then 7 to 14 more digits. So
        // tel:+905551234567 passes and tel:05551234567 fails.
        return "tel".equals(target.getScheme()) && target.getSchemeSpecificPart().matches("[+][1-9][0-9]{7,14}");
    }

    /**
     * ACTION_DIAL only fills in the dialer; the user still places the call.
     */
    private void dial(Uri target) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, target));
        } catch (ActivityNotFoundException error) {
            toast("Telefon uygulaması açılamadı.");
        }
    }

    private void openOutside(Uri target) {
        if ("wa.me".equalsIgnoreCase(target.getHost())) {
            String number = target.getPath();
            // The path must be a slash and 8 to 15 digits, not starting with 0. For example,
            // /905551234567 becomes phone=905551234567.
            if (number != null && number.matches("/[1-9][0-9]{7,14}")) {
                Uri.Builder send = Uri.parse("whatsapp://send").buildUpon()
                    .appendQueryParameter("phone", number.substring(1));
                String text = target.getQueryParameter("text");
                if (text != null) send.appendQueryParameter("text", text);
                Uri app = send.build();
                // Tries each package in turn and returns after the first one that starts. If
                // neither is installed, it falls through to the browsable intent below.
                for (String whatsApp : new String[] {"com.whatsapp", "com.whatsapp.w4b"})
                    try { startActivity(new Intent(Intent.ACTION_VIEW, app).setPackage(whatsApp)); return; }
                    catch (ActivityNotFoundException ignored) { }
            }
        }
        try {
            // CATEGORY_BROWSABLE limits handlers to those that accept links from a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            toast("Bağlantı açılamadı.");
        }
    }

    private void exportPhoto(String address) {
        // A data URL over three million characters (about 2.25 MB once decoded) is dropped without
        // a message.
        if (pendingPhoto != null || address.length() > 3_000_000) return;
        try {
            // Invalid Base64 throws IllegalArgumentException, which lands in the catch below.
            byte[] image = Base64.decode(address.substring(JPEG_PREFIX.length()), Base64.DEFAULT);
            // JPEG data starts with the bytes FF D8.
            if (image.length < 3 || (image[0] & 255) != 255 || (image[1] & 255) != 216) {
                toast("Fotoğraf biçimi geçersiz.");
                return;
            }
            // Stored before launching so onActivityResult can write the bytes to the chosen
            // document.
            pendingPhoto = image;
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            save.addCategory(Intent.CATEGORY_OPENABLE);
            save.setType("image/jpeg");
            save.putExtra(Intent.EXTRA_TITLE, "servis-fotograf.jpg");
            startActivityForResult(save, SAVE_PHOTO);
        } catch (IllegalArgumentException | ActivityNotFoundException error) {
            // Clearing the slot lets a later export try again after a failed launch.
            pendingPhoto = null;
            toast("Fotoğraf kaydedilemedi.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_PHOTO && photoPicker != null) {
            // parseResult gives null on cancel. Only a single content URI reaches the page;
            // anything else is answered as cancelled.
            Uri[] files = WebChromeClient.FileChooserParams.parseResult(result, data);
            Uri selected = files != null && files.length == 1 ? files[0] : null;
            photoPicker.onReceiveValue(selected != null && "content".equals(selected.getScheme()) ? new Uri[] {selected} : null);
            photoPicker = null;
        } else if (request == SAVE_PHOTO) {
            // Taken and cleared before any check, so a cancelled save also frees the slot for the
            // next export.
            byte[] image = pendingPhoto;
            pendingPhoto = null;
            if (result != RESULT_OK || data == null || data.getData() == null || image == null) return;
            // The chosen document is opened for writing, and try-with-resources closes the stream
            // even when the write fails.
            try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) {
                // A null stream ends in the same failure toast as an I/O error.
                if (output == null) throw new IOException();
                output.write(image);
                toast("Fotoğraf kaydedildi.");
            } catch (IOException | SecurityException error) {
                toast("Fotoğraf kaydedilemedi.");
            }
        }
    }

    /**
     * Built hidden. showError reveals it, onPageStarted hides it, and the retry button always
     * reloads HOME rather than the page that failed.
     */
    private View createErrorPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setBackgroundColor(Color.rgb(243, 246, 251));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView title = new TextView(this);
        title.setText("Servis paneli açılamadı");
        title.setTextColor(NAVY);
        title.setTextSize(23);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        TextView message = new TextView(this);
        message.setText("İnternet bağlantınızı kontrol edip tekrar deneyin.");
        message.setTextColor(NAVY);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(10), 0, dp(14));
        panel.addView(message);

        Button retry = new Button(this);
        retry.setText("Tekrar Dene");
        retry.setAllCaps(false);
        retry.setOnClickListener(view -> browser.loadUrl(HOME));
        panel.addView(retry);
        panel.setVisibility(View.GONE);
        return panel;
    }

    private void showError() { loading.setVisibility(View.GONE); errorPanel.setVisibility(View.VISIBLE); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * While the error panel shows, or there is no history, back goes to the activity instead of
     * the WebView.
     */
    @Override public void onBackPressed() { if (!errorPanel.isShown() && browser.canGoBack()) browser.goBack(); else super.onBackPressed(); }
    /**
     * Flushing writes cookies to storage before the app may be stopped.
     */
    @Override protected void onPause() { CookieManager.getInstance().flush(); super.onPause(); }

    /**
     * The host tag written here is what onCreate checks before calling restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("panelHost", HOST);
        browser.saveState(state);
        super.onSaveInstanceState(state);
    }
}
