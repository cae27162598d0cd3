package org.almenex.client.player.mobile.core.ui;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The layout direction of the app's language.
 */
public final class RtlSupport
{
    public static boolean isEnabled() {
        return App.instance.settings.hasLayoutDirection();
    }

    public static boolean isRtl() {
        return App.instance.settings.isRtl();
    }
}
