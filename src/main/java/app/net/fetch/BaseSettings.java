package app.net.fetch;

import android.content.Context;

import java.io.IOException;

import app.locale.CaptchaRequest;
import app.music.db.ItemList;
import app.player.model.FeedItem;

/**
 * Base of the online search providers: startQuery builds the request for a query, parseResponse
 * runs it and lists what was found.
 */
public abstract class BaseSettings
{
    /** The provider's hosts and keys. */
    public static class Defaults
    {
        /** The provider's page titles. */
        public String[] titles;
    }

    public Defaults defaults;
    /** A trace of the last request's steps. */
    public StringBuilder buffer = new StringBuilder();
    /** The kind of list asked for. */
    public int index;
    /** The query as sent. */
    public String query;
    /** The message for the user about the last request, null when there is none. */
    public String result;
    /** The request's address. */
    public String url;

    public String[] getTitles(final Context context) {
        return this.defaults.titles;
    }

    public boolean isReady() {
        return false;
    }

    /** The provider's type: the number it gives its items as their source type. */
    public int getType() {
        return 0;
    }

    /** Starts a query (null: the next page of the last one) for the list of kind from. */
    public abstract void startQuery(String query, int from);

    public abstract ItemList<FeedItem> parseResponse(CaptchaRequest request) throws IOException;
}
