package audio.tagging.access.impl;

import lib.media.player.shared.common.base.tags.Tagger;

/**
 * Hands out the app's one Tagger.
 */
public class TaggerProvider
{
    private static final Tagger tagger = new Tagger();

    public static Tagger get() {
        return tagger;
    }
}
