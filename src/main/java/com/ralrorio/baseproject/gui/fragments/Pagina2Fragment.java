/*
 * Shows one page in a WebView and handles its navigation. onCreateView passes the WebView to
 * prepareWebView, which turns on scripting and hands the configured source to PropertyManager. The
 * value that reaches onPropertyReady is then loaded as a remote URL, an asset page, a local .html
 * page or inline HTML. The relativeURL and componentsURL maps, keyed by component name, are filled
 * when a page loads and when navigation is intercepted, and getElementProperty reads the current
 * URL back from componentsURL. Back presses step through the WebView history before falling back
 * to BaseFragment.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.nicogamer.apliarte.CustomApplication;
import com.nicogamer.apliarte.R;

import java.util.HashMap;

public class Pagina2Fragment extends BaseFragment {

View element;

    HashMap<String, String> relativeURL = new HashMap<>();
    /**
     * Per WebView key, the URL or location recorded most recently at load or navigation;
     * getElementProperty returns it for the .url property.
     */
    HashMap<String, String> componentsURL = new HashMap<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_pagina2,container,false);
        // Kept in the inherited v field so onBackPressed can find the WebView again after
        // creation.
        v = rootView;
        // No asset folder, no zoom controls and no ready, error or navigation events are passed,
        // so links here follow only the built-in routing in shouldOverrideUrlLoading.
        prepareWebView("component1622296272235",rootView.findViewById(R.id.component1622296272235),null,"https://docs.example/s/sample-page",false,null,null,null);
        loadFromSource();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()){
        default:
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    public void refresh(String params) {
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the WebView's own history and is consumed; only when there is no
        // history does the base back handling run.
        if(((WebView) v.findViewById(R.id.component1622296272235)).canGoBack()){
            ((WebView) v.findViewById(R.id.component1622296272235)).goBack();
            return true;
        }
        return super.onBackPressed();
    }

    private void loadFromSource() {
    }

    @Override
    public Object getElementProperty(String property) {
        if(property == null){
            return null;
        }
        // Every occurrence of "@element." is removed, so both
        // "@element.component1622296272235.url" and the bare form match the case below.
        property = property.replace("@element.","");
        switch (property) {
            case "component1622296272235.url":
                // Returns what was last recorded: an http URL, an asset path without its @assets/
                // part, a relative location or raw HTML text; null until the source has been
                // resolved.
                return componentsURL.get("component1622296272235");

            default:
                return super.getElementProperty(property);
        }
    }

    @Override
    public void setElementProperty(String component, String value) {
        switch (component) {
            default:
                super.setElementProperty(component, value);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void prepareWebView(String key,final WebView webView, String filename, String source,final boolean zoomControls,final Event onReady, final Event onError, final Event onLocationChanged){
        // JavaScript, script-opened windows and DOM storage are switched on before any content is
        // loaded.
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String id, Object data) {
                String url = data.toString();
                // The resolved value is sorted by shape: http(s) URLs load directly, @assets paths
                // load from the APK assets, bare .html names load from a per-filename web folder,
                // and anything else is rendered as inline HTML.
                if(url.startsWith("http")){
                    webView.loadUrl(url);
                    componentsURL.put(key,url);
                    
                }else if(url.startsWith("@assets")){
                    url = url.substring("@assets/".length());
                    webView.loadUrl("file:///android_asset/"+url);
                    componentsURL.put(key,url);
                    String relative = url.substring(0,url.indexOf('/')+1);
                    relativeURL.put(key,"file:///android_asset/"+relative);
                }else if(url.endsWith(".html")){
                    webView.loadUrl("file:///android_asset/cdz/web/"+filename+"/"+url);
                    componentsURL.put(key,url);
                    relativeURL.put(key,"file:///android_asset/cdz/web/"+filename+"/");
                }else{
                    // Text that is neither a URL nor a file name is shown directly as UTF-8 HTML,
                    // and that text itself becomes the recorded URL.
                    webView.loadData(url, "text/html; charset=utf-8", "UTF-8");
                    componentsURL.put(key,url);
                }

                webView.setWebViewClient(new WebViewClient(){

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if(onReady != null){
                            onReady.execute(null);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        if(onError != null){
                            onError.execute(null);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if(onError != null){
                            onError.execute(null);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                        // A URL that starts like JSON is taken as an event definition, run through
                        // Event, and never navigated to.
                        if(url.startsWith("{") || url.startsWith("[")){
                            new Event(url,null,view.getContext()).execute(null);
                            return true;
                        }

                        // Links prefixed with external:// open in the system browser
                        if(url.startsWith("external://")){
                            CustomApplication.instance.openBrowser(url.substring("external://".length()));
                            return true;
                        }

                        if(onLocationChanged != null){
                            String location = url;
                            // File URLs are stored relative to the base saved at load time, the
                            // same form used for @assets and .html sources.
                            if(url.startsWith("file:")){
                                location = url.substring(relativeURL.get(key).length());
                            }
                            componentsURL.put(key,location);

                            // Navigation is held back: returning true cancels it, and the URL is
                            // loaded only after the location event succeeds and does not ask to
                            // prevent web navigation; on failure the page stays where it was.
                            onLocationChanged.execute(new Event.EventListener() {
                                @Override
                                public void onSuccess() {
                                    if(!onLocationChanged.shouldPreventWebNavigation()){
                                        webView.loadUrl(url);
                                    }
                                }

                                @Override
                                public void onFailed() {
                                }
                            });
                            return true;
                        }
                        // Without a location event, false lets the WebView follow the link itself.
                        return false;
                    }
                });
            }
        };
        if(source.startsWith("@asset")){
            PropertyManager.getKey(source,webView.getContext(),listener,"componentweb");
        }else{
            PropertyManager.get(source,webView.getContext(),listener,"componentweb");
        }
        if(zoomControls)
        {
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

        }
    }
}
