package app.player.config;

import android.webkit.WebViewClient;

/**
 * The page client of the app's hidden WebViews.
 */
public class BaseWebViewClient extends WebViewClient
{
}
