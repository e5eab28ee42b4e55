package com.selritec;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for a device WebView's focus on the host, registered for every run in
 * robolectric.properties. Robolectric's WebView hands requestFocus to a provider that does
 * nothing, so the page never takes focus. A device's WebView takes it as any focusable view
 * does: the browser asks for it in onResume, so the address bar is not focused at start.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return ReflectionHelpers.callInstanceMethod(View.class, webView, "requestFocusNoSearch",
                ClassParameter.from(int.class, direction), ClassParameter.from(Rect.class, previouslyFocusedRect));
    }
}
