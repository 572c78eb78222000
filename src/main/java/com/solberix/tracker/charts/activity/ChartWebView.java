package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.solberix.tracker.ttc.other.WebViewJavaScriptInterface;
import com.solberix.tracker.utils.DisplayLogger;

/**
 * The Class ChartWebView.
 * This class is a web view that hosts android to javascript interface. It is
 * used to execute javascript functions in the loaded page.
 */
public class ChartWebView extends android.webkit.WebView {

    /** The js interface . */
    private WebViewJavaScriptInterface jsInterface;

    /**
     * Instantiates a new chart web view.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     */
    public ChartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    /**
     * Instantiates a new chart web view.
     * 
     * @param context
     *            the context
     */
    public ChartWebView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Sets the file to be loaded and set all properties to javascript
     * interface.
     * 
     * @param url
     *            the url
     * @param jsHandler
     *            the js handler
     */
    public void startupWebView(String url, Handler jsHandler)

    {
        // Exposed to page script as "Android". It is registered before loadUrl because an added
        // interface appears only on pages loaded after the call.
        addJavascriptInterface(jsInterface, "Android");
        jsInterface.setResponseHandler(jsHandler);
        getSettings().setJavaScriptEnabled(true);

        // setAllowFileAccessFromFileURLs exists only from API 16, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            getSettings().setAllowFileAccessFromFileURLs(true);

        }

        loadUrl(url);
    }

    /**
     * Run javascript function with specified parameters and function name.
     * 
     * @param jsFunction
     *            the js function
     * @param methodArgs
     *            the method arguments
     */
    public void runJavascriptFunction(String jsFunction, Object[] methodArgs) {

        // Arguments are joined by their toString() values with no quoting, so string arguments
        // must carry their own JavaScript quotes. For "f" with {3, "'a'"} the URL is
        // "javascript:f(3,'a')"; null or empty args give "f()".
        String params = "";
        String urlString = "";
        if (methodArgs != null && methodArgs.length > 0) {

            for (int i = 0; i < methodArgs.length; i++) {

                params += methodArgs[i] + ",";
                DisplayLogger.instance().debugLog(true, "ChartWebView", "params->" + methodArgs[i]);
            }

            // drop the trailing comma
            params = params.substring(0, params.length() - 1);
        }
        urlString = "javascript:" + jsFunction + "(" + params + ")";

        DisplayLogger.instance().debugLog(true, "ChartWebView", "urlString->" + urlString);
        loadUrl(urlString);
    }
    /**
     * Initialize js interface.
     *
     * @param context the context
     */
    private void init(Context context) {
        // Both constructors call this, so jsInterface exists before startupWebView uses it.
        jsInterface = new WebViewJavaScriptInterface(context);
    }

}
