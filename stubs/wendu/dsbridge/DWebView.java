package wendu.dsbridge;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * Stand-in for DSBridge's DWebView (v2 API; the library is published only as an AAR outside
 * Maven Central). The page calls native code through the bridge object "_dsbridge":
 * _dsbridge.call(method, argsJson) runs the @JavascriptInterface method of that name on the object
 * given to setJavascriptInterface, with the arguments as one JSONObject, and answers its result as
 * a String ("" for none or on failure).
 */
public class DWebView extends WebView {

    private Object javascriptInterface;

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    public void setJavascriptInterface(Object object) {
        javascriptInterface = object;
    }

    /** What the page reaches as _dsbridge. */
    public class Bridge {

        @JavascriptInterface
        public String call(String methodName, String args) {
            try {
                Method method = javascriptInterface.getClass().getMethod(methodName, JSONObject.class);
                if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                    throw new NoSuchMethodException(methodName + " is not a @JavascriptInterface method");
                }
                Object result = method.invoke(javascriptInterface, new JSONObject(TextUtils.isEmpty(args) ? "{}" : args));
                return result == null ? "" : result.toString();
            } catch (Exception e) {
                Log.e("DWebView", "call " + methodName + " failed", e);
                return "";
            }
        }
    }
}
