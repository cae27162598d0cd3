package app.player;

import android.app.Application;

/**
 * The application's base: the code types references to the app as AppBase and casts them to App.
 */
public abstract class AppBase extends Application
{
}
