/*
 * Handles a tap in the "open as" list: it closes the dialog, then opens the item with the MIME
 * pattern at the tapped row.
 */
package app.explorer.browser;

import app.player.dialog.AlertDialogBuilder;

/**
 * The "open as" type picked for a file: music, video, text or image.
 */
public class TypeChoiceListener<T> implements AlertDialogBuilder.ItemClickListener
{
    private static final String[] TYPES = {"audio/*", "video/*", "text/*", "image/*"};
    private final BrowserBase<T> browser;
    private final T item;

    public TypeChoiceListener(final BrowserBase<T> browser, final T item) {
        this.browser = browser;
        this.item = item;
    }

    @Override
    public void onItemClick(final AlertDialogBuilder dialog, final int position, final long id) {
        dialog.dismiss();
        this.browser.openAs(this.item, TYPES[position]);
    }
}
