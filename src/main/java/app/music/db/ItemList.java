/*
 * An ArrayList whose getItem(index) is plain get(index), with an optional starting capacity.
 */
package app.music.db;

import java.util.ArrayList;

public class ItemList<T> extends ArrayList<T>
{
    public ItemList() {
    }

    public ItemList(final int capacity) {
        super(capacity);
    }

    public T getItem(final int index) {
        return this.get(index);
    }
}
