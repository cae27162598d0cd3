/*
 * A single shared registry that holds the provider settings in use, which start as an ApiFetcher.
 */
package f.a.a.a.a.a.u.captcha;

import app.net.fetch.ApiFetcher;
import app.net.fetch.BaseSettings;

/**
 * Knows which online provider is in use.
 */
public class CaptchaHandlerRegistry
{
    private static final CaptchaHandlerRegistry instance = new CaptchaHandlerRegistry();
    /**
     * Public and mutable, so the getter returns whichever handler was last assigned.
     */
    public BaseSettings currentHandler = new ApiFetcher();

    public static CaptchaHandlerRegistry getInstance() {
        return instance;
    }

    public BaseSettings getCurrentHandler() {
        return this.currentHandler;
    }
}
