// Stand-in for the system WebView provider, which Robolectric lacks: it answers only
// FileChooserParams.parseResult, as the platform documents it; every other call throws.
package tr.com.selrevio.servis;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

public final class SystemWebViewProvider {
    /** Installs the stand-in where WebViewFactory.getProvider looks first. */
    public static void install() {
        Object statics = answering(WebViewFactoryProvider.Statics.class, "parseFileChooserResult");
        Object provider = answering(WebViewFactoryProvider.class, "getStatics", statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    private static Object answering(Class<?> type, String name, Object... value) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (!method.getName().equals(name)) throw new UnsupportedOperationException(method.getName());
            return value.length > 0 ? value[0] : parseFileChooserResult((int) args[0], (Intent) args[1]);
        });
    }

    /** RESULT_OK with a ClipData gives each item's URI, with a data URI that URI; anything else null. */
    private static Uri[] parseFileChooserResult(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
        Uri[] files = new Uri[clip.getItemCount()];
        for (int i = 0; i < files.length; i++) files[i] = clip.getItemAt(i).getUri();
        return files;
    }
}
