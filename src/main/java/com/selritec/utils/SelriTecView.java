/*
 * A WebView subclass whose two loadUrl overrides pass straight through to WebView; having no
 * single-argument constructor, it is built with attributes, as when inflated from layout XML.
 */
package com.selritec.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Map;

/**
 * 自定义的WebView
 */
public class SelriTecView extends WebView {
    public SelriTecView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelriTecView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        super.loadUrl(url, extraHeaders);
    }
}
