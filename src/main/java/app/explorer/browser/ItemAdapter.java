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
 * The rows of a file list: one per entry of items, with its label and file.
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
            holder.label = row.findViewById(android.R.id.text1);
            row.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder)row.getTag();
        final String entry = String.valueOf(this.getItem(position));
        this.bindText(holder.label, entry);
        this.bindFile(holder, new File(entry));
        return row;
    }

    public void bindText(final TextView view, final String text) {
        view.setText(text);
    }

    public void bindFile(final ViewHolder holder, final File file) {
    }

    public static class ViewHolder
    {
        public TextView label;
    }
}
