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
import java.util.function.Function;

import org.robolectric.util.ReflectionHelpers;

public final class SystemWebViewProvider {
    /** Installs the stand-in where WebViewFactory.getProvider looks first. */
    public static void install() {
        Object statics = answering(WebViewFactoryProvider.Statics.class, "parseFileChooserResult",
            args -> parseFileChooserResult((int) args[0], (Intent) args[1]));
        Object provider = answering(WebViewFactoryProvider.class, "getStatics", args -> statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    /** A proxy of type that answers the method called name and throws for every other. */
    private static Object answering(Class<?> type, String name, Function<Object[], Object> answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (!method.getName().equals(name)) throw new UnsupportedOperationException(method.getName());
            return answer.apply(args);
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
