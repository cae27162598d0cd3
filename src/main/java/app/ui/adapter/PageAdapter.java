/*
 * Maps page positions to renderers and titles. pageKinds gives each position a kind from 0 to 5.
 * getRenderer turns that kind into a renderer that is created on demand and cached in renderers
 * under the same key, and getPageTitle turns it into a title. setRanges and bindItem only reach
 * renderers already in that cache, so getRenderer with update true must have run for their kind.
 */
package app.ui.adapter;

import com.zz.invenio.carmen.R;

import app.locale.LocaleConfig;
import app.player.ui.AppHost;
import app.player.ui.model.MediaItem;
import app.ui.page.ContainerRenderer;
import app.ui.page.HeaderRenderer;
import app.ui.page.ListRenderer;
import app.ui.page.Renderer;
import app.ui.page.SectionRenderer;
import app.ui.page.TitleRenderer;
import app.ui.page.TrackRenderer;

public class PageAdapter extends BasePageAdapter {
    public PageAdapter(AppHost host) {
        super(host);
    }

    @Override
    public Renderer getRenderer(boolean update, int index) {
        if(pageKinds.get(index) == null) { return null; }
        switch (pageKinds.get(index)) {
            case 0:
                if(update && renderers.get(0) == null) {
                    renderers.put(0, new TitleRenderer(host, this, fallbackLayoutResId));
                }
                return renderers.get(0);
            case 1:
                if(update && renderers.get(1) == null) {
                    renderers.put(1, new SectionRenderer(host, this, fallbackLayoutResId));
                }
                return renderers.get(1);
            case 2:
                if(update && renderers.get(2) == null) {
                    renderers.put(2, new HeaderRenderer(host, this, fallbackLayoutResId));
                }
                return renderers.get(2);
            case 3:
                if(update && renderers.get(3) == null) {
                    renderers.put(3, new TrackRenderer(host, this, fallbackLayoutResId));
                }
                return renderers.get(3);
            case 4:
                if(update && renderers.get(4) == null) {
                    renderers.put(4, new ListRenderer(host, this, fallbackLayoutResId));
                }
                return renderers.get(4);
            case 5:
                if(update && renderers.get(5) == null) {
                    renderers.put(5, new ContainerRenderer(host, this, fallbackLayoutResId));
                }
                return renderers.get(5);
        }
        return null;
    }

    public void setRanges(int[] ranges) {
        // Null arrays, arrays shorter than three, and arrays whose first entry is negative are
        // ignored.
        if(ranges != null && ranges.length != 0 && ranges[0] >=0 && ranges.length >= 3) {
            // the last two entries are not passed on
            int[] trimmedRanges = new int[ranges.length -2];
            // For {0, 4, 9, 12, 20} the copy holds {0, 4, 9}.
            for(int i=0;i<trimmedRanges.length;i++) {
                trimmedRanges[i] = ranges[i];
            }
            // getRenderer fills key 5 only with a ContainerRenderer, which the cast below relies
            // on; if that page was never rendered, the ranges are dropped.
            Renderer renderer = renderers.get(5);
            if(renderer != null) {
                ((ContainerRenderer)renderer).setRanges(trimmedRanges);
            }
        }
    }

    @Override
    public void bindItem(int kind, int position, MediaItem item) {
        // The change goes to the selectable adapter of the renderer cached under this kind, with
        // the given position; without a renderer or an adapter the call does nothing.
        Renderer renderer = renderers.get(kind);
        if(renderer != null) {
             SelectableAdapter adapter = renderer.adapter;
             if(adapter != null) {
                 adapter.handleChange(item, position, 2000, "0.4444");
             }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(pageKinds.get(position) == null) { return null; }
        switch (pageKinds.get(position)) {
            case 0:
                return host.getLocalizedString(R.string.bl_u_tsabietamlt);
            case 1:
                return host.getLocalizedString(R.string.litdes_rfbt_leoat);
            case 2:
                return host.getLocalizedString(R.string.litiss_tabt_terat);
            case 3:
                return host.getLocalizedString(R.string.bl_c_tstaietakrt);
            case 4:
                return host.getLocalizedString(R.string.eattip_y_ltbalitlss);
            case 5:
                // The container page title comes from the shared LocaleConfig instance rather than
                // from a string resource like the other kinds.
                LocaleConfig conf = LocaleConfig.getInstance();
                return conf.containersTitle;
        }
        return null;
    }
}
