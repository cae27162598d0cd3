package app.explorer.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The rows of a file list: one per entry of items, with its name and file.
 */
public class ItemAdapter<T> extends ArrayAdapter<T>
{
    public ArrayList<T> items = new ArrayList<>();
    public int selectedPosition = -1;
    private final int rowLayout;

    public ItemAdapter(final Context context, final int rowLayout) {
        super(context, rowLayout);
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public T getItem(final int position) {
        return this.items.get(position);
    }

    /** A list shown anew has no entry selected until one is picked. */
    @Override
    public void notifyDataSetChanged() {
        this.selectedPosition = -1;
        super.notifyDataSetChanged();
    }

    public int findPosition(final T item) {
        return this.items.indexOf(item);
    }

    /** The row of an entry by its name. */
    public int positionOf(final String name) {
        for (int i = 0; i < this.items.size(); i++) {
            final String entry = String.valueOf(this.items.get(i));
            if (entry.equals(name) || entry.endsWith("/" + name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(this.getContext()).inflate(this.rowLayout, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.name = row.findViewById(android.R.id.text1);
            holder.label = row.findViewById(android.R.id.text2);
            row.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder)row.getTag();
        final File file = new File(String.valueOf(this.getItem(position)));
        this.bindText(holder.name, file.getName());
        this.bindFile(holder, file);
        // The entry picked from a search shows as selected.
        row.setActivated(position == this.selectedPosition);
        return row;
    }

    public void bindText(final TextView view, final String text) {
        view.setText(text);
    }

    public void bindFile(final ViewHolder holder, final File file) {
    }

    /** A row's views: the entry's name, and a second line where the row has one (null otherwise). */
    public static class ViewHolder
    {
        public TextView name;
        public TextView label;
    }
}
