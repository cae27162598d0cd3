/*
 * Base RecyclerView adapter that shows a list of media items, with optional title filtering and a
 * long-press multi-selection mode. Subclasses supply loadItems, init and a concrete view holder.
 * Rows read from the filtered list when one is set, and otherwise from the full list. handleChange
 * reconciles outside changes by reloading the list and sending the matching insert, remove, change
 * or full-refresh notification. Selection state lives in selectedItems: null means selection mode
 * is off and clicks open the item through the host, while a long press creates the list; each
 * change is reported to the host and mirrored by a shrink or grow animation that tags the row as
 * checked. The RecyclerView reference is taken from the parent of the first inflated row unless it
 * is already set.
 */
package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import app.image.ImageLoadQueue;
import app.player.ui.AppHost;
import app.music.db.ItemList;
import app.music.db.MediaSource;
import app.ui.data.thumbnail.ThumbnailTarget;
import app.ui.menu.ListActions;
import app.ui.menu.TrackMenuListener;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.player.ui.popup.EntityPopupMenu;
import app.util.log.Logger;

import java.util.Objects;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import player.image.ImageLoader;

public abstract class SelectableAdapter <Z extends ItemList<? extends MediaItem>> extends RecyclerView.Adapter<SelectableAdapter.ItemViewHolder>
        implements View.OnClickListener, View.OnLongClickListener, ListActions {

    /**
     * Full backing list, replaced by loadItems in many paths, so subclasses must return the
     * current data from loadItems at any time.
     */
    public ItemList<? extends MediaItem> items;
    /**
     * Null while selection mode is off; the non-null state is what isSelectionActive reports and
     * what routes clicks to toggleSelection instead of opening the item.
     */
    public ItemList<MediaItem> selectedItems;
    /**
     * Preferred row layout; inflateItemView uses fallbackLayoutResId instead only when inflating
     * this one runs out of memory.
     */
    public int layoutResId;
    public int fallbackLayoutResId;
    /**
     * Item type this adapter shows; handleChange only does per-row updates for items whose type
     * equals it, and the scroll cache is keyed by it.
     */
    public int viewKind;
    public int pageKind;
    /** The library the pages list. */
    public static MediaSource catalog;
    /**
     * The fields index and sourceId below are handed unchanged to every image request built in
     * loadImage.
     */
    public int mode = 0;
    public int index = -1;
    public int sourceId = -1;
    /**
     * Required by selectAll, clearSelection, entityForView and the per-row branches of
     * handleChange; while it is null, handleChange only reloads the list.
     */
    public RecyclerView recyclerView;
    public AppHost host;
    /**
     * Field initializers run before the constructor body, so theme is already set when the
     * constructor calls init.
     */
    public App theme = App.instance;
    public LinearLayoutManager layoutManager;
    /**
     * When non-null, this list wins over items for counts, ids and binding, even when it is empty.
     */
    public ItemList<? extends MediaItem> filteredItems = null;
    /**
     * Only its sign is used: a value above zero is passed to the host as true on every select and
     * deselect.
     */
    public int selectionLimit = -1;

    /**
     * A row is checked while drawn at checkedScale (0.8) and unchecked at normalScale (1);
     * animateScale tells the two apart by whether the scale shrinks.
     */
    public float checkedScale = 0.8f;
    public float normalScale = 1f;
    public float checkedScaleEnd = 0.8f;
    public float normalScaleEnd = 1f;
    public float pivotX = 0.5f;
    public float pivotY = 0.5f;

    public String tag = getClass().getSimpleName();

    /**
     * Shared map from viewKind to the first fully visible position, written on every bind when a
     * layout manager is set.
     */
    public SparseIntArray cache;

    public abstract ItemList<? extends MediaItem> loadItems();
    public abstract void init();
    /**
     * Used by entityForView to rebuild the filter after a failed lookup; the base version returns
     * null, which drops the filter.
     */
    public ItemList<MediaItem> getFilteredItems(){return null;}

    public SelectableAdapter(int layoutResId, int fallbackLayout,
                                AppHost host, ItemList<? extends MediaItem> items,
                                int viewKind, SparseIntArray cache) {
        // init runs before cache is assigned, so subclass init code sees cache as null; catalog is
        // static, so the last adapter built sets it for every instance.
        this.viewKind = viewKind;
        this.items = items;
        this.layoutResId = layoutResId;
        this.fallbackLayoutResId = fallbackLayout;
        this.host = host;
        catalog = this.theme.library;
        init();
        this.cache = cache;
        Logger.getInstance().log("  --" + System.currentTimeMillis()+"--  ");
    }

    /** Replaces the backing list, drops the current filter and refreshes the recycler. */
    public void replaceItems(int i, Z items){
        Logger.getInstance().log("  <<" + i +">>  ");
        items.size();
        this.items = items;
        filteredItems = null;
        notifyDataSetChanged();
    }



    /**
     * Case-insensitive substring match on titles, keeping the list order. Example: text "TRAIN"
     * over "Blue Train", "Train Song" and "Rain" becomes "train" and keeps the first two. Null or
     * empty text, or no loaded items, returns null, which means no filter; no matches returns an
     * empty list, which shows zero rows.
     */
    public ItemList<MediaItem> filter(String text){
        ItemList<MediaItem> filtered = null;
        if(text != null && text.length() > 0 && this.items != null){

            text = text.toLowerCase();
            filtered = new ItemList<>();

            for (int i = 0; i < this.items.size(); i++)
                if (this.items.getItem(i).title.toLowerCase().contains(text))
                    filtered.add(this.items.getItem(i));
        }
        return filtered;
    }

    /**
     * Clearing the search by passing null or "" sets filteredItems to null, so the full list is
     * shown again; logEvent then redraws every row.
     */
    public void applyFilter(String text){
        filteredItems = filter(text);
        logEvent(111111);
    }

    /**
     * Scales the row's frame child, not the whole item view. fillAfter keeps the final scale after
     * the animation ends, which is how a checked row stays at 0.8.
     */
    public void animateScale(final View v,int dur, float fromX,
                             float toX, float fromY, float toY,
                             float pivotX, float pivotY){
        Animation a = new ScaleAnimation(fromX,toX,
                fromY, toY,Animation.RELATIVE_TO_SELF,
                pivotX,Animation.RELATIVE_TO_SELF,pivotY);
        a.setFillAfter(true);
        a.setDuration(dur);
        v.findViewById(R.id.scalable_list_item_frame).startAnimation(a);

        a.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Shrinking means the row became checked. The marker tag set on the item view is
                // what selectAll and clearSelection read to tell checked rows apart.
                if(fromX > toX){ //.. shrinking
                    ImageView cancelMulticheck = (ImageView)v.findViewById(R.id.cancel_multicheck);
                    cancelMulticheck.setColorFilter(theme.theme.accentColor);
                    cancelMulticheck.setVisibility(View.VISIBLE);
                    v.setTag(R.id.multichecked_view_marker, new Integer(R.id.multichecked_view_marker));
                }else{ //.. returning to original size
                    v.setTag(R.id.multichecked_view_marker, null);
                    v.findViewById(R.id.cancel_multicheck).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }


    /**
     * Holds one row's sub-views. Subclasses fill them in bindItem, and the adapter wires the row's
     * click and long-click handlers to itself.
     */
    public abstract class ItemViewHolder<T extends MediaItem> extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public View titleBackground;
        public TextView upperText;
        public TextView lowerText;
        public View frame;
        public View settingsButton;
        public View itemContainer;
        public ImageView checkIcon;

        /**
         * frame is looked up here before bindViews, because onBindViewHolder and animateScale both
         * rely on the scalable frame child.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);

            itemContainer = itemView;
            frame = itemView.findViewById(R.id.scalable_list_item_frame);
            bindViews(itemView);
        }

        /**
         * Any of these lookups may return null when a row layout lacks that view. settingsButton
         * and checkIcon are null-checked before use; the other fields are not.
         */
        public void bindViews(View itemView){
            checkIcon = (ImageView)itemView.findViewById(R.id.cancel_multicheck);
            thumbnail = (ImageView) itemView.findViewById(R.id.imTitle);
            titleBackground= itemView.findViewById(R.id.title_background);
            upperText =  itemView.findViewById(R.id.upper_text);
            lowerText= itemView.findViewById(R.id.lower_text);
            settingsButton = itemView.findViewById(R.id._settings);
            if(settingsButton != null) {
                settingsButton.setContentDescription(host.getLocalizedString(R.string.emgtsd_omieettndse_itwurt_li_nn));
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the clicked button sits three levels below the item view
                        View btn = (View)v.getParent().getParent().getParent();
                        // With selection mode off, the button opens a per-item popup menu; with it
                        // on, the button acts like a tap on the row and toggles that item's
                        // selection.
                        if(selectedItems == null) {
                            MediaItem entity = entityForView(btn);
                            EntityPopupMenu entityPopup = createSettingsMenu(v);
                            // The header item gets the accent colour through a span over its whole
                            // text; the delete entry is optional in the menu and only retitled
                            // when present.
                            MenuItem mi = entityPopup.getMenu().findItem(R.id.menu_title);

                            SpannableString sp = new SpannableString(host.getLocalizedString(R.string.emgtsd_omieettndse_itwurt_li_nn));
                            sp.setSpan(new ForegroundColorSpan(theme.theme.accentColor), 0, sp.length(), 0);
                            mi.setTitle(sp);
                            entityPopup.getMenu().findItem(R.id.menu_rename).
                                    setTitle(host.getLocalizedString(R.string.roumidmr__eetamneenn_dw));
                            if(entityPopup.getMenu().findItem(R.id.menu_delete) != null)
                                entityPopup.getMenu().findItem(R.id.menu_delete).
                                        setTitle(host.getLocalizedString(R.string.routidmd__eetemleenn_dw));

                            // The listener is bound to the entity resolved before the menu is
                            // shown, so menu actions apply to that item even if the list changes
                            // while the menu is open.
                            entityPopup.setOnMenuItemClickListener(new TrackMenuListener(host, entity));
                            entityPopup.show(host);
                        }else
                            SelectableAdapter.this.onClick(btn);
                    }
                });
            }
            // Row taps and long presses go to the adapter, which maps the view back to an item
            // through entityForView.
            itemView.setOnClickListener(SelectableAdapter.this);
            itemView.setOnLongClickListener(SelectableAdapter.this);
        }

        public EntityPopupMenu createSettingsMenu(View v){
            EntityPopupMenu popup = new EntityPopupMenu(v.getContext(), v);
            popup.inflate(R.menu.entity_setting_menu);
            MenuItem mi = popup.getMenu().findItem(R.id.menu_change_image);
            mi.setTitle(host.getLocalizedString(R.string._metn_amo_garenenheic_mddugwi));
            return popup;
        }

        public abstract boolean matchesItem(Object recyclerLoaderId, T iv);

        /**
         * Fades the thumbnail out over 100 ms when vis is GONE; any other value, INVISIBLE
         * included, fades it in.
         */
        public void animateVisibility(int vis) {
            Animation viewAnim = vis == View.GONE ? new AlphaAnimation(1.0f, 0.0f)
                    : new AlphaAnimation(0.0f, 1.0f);
            viewAnim.setDuration(100);
            viewAnim.setInterpolator(new AccelerateInterpolator());

            thumbnail.setAnimation(viewAnim);
            thumbnail.setVisibility(vis);
        }

        /**
         * Either argument may be null on its own: a target is marked bound and given the title
         * background to draw into, and a drawable is applied directly.
         */
        public void applyBackground(ThumbnailTarget m, Drawable c) {
            if(m != null) {
                m.setBound(true);
                m.backgroundView = titleBackground;
            }
            if(c != null)
                titleBackground.setBackground(c);
        }

        public abstract void bindItem(T item);

        /**
         * Throws NullPointerException when the loader has no queue. The request copies
         * entity.position, which onBindViewHolder sets before calling bindItem, so a request made
         * while binding carries that row's position.
         */
        public void loadImage(MediaItem entity, Uri path){
            ImageLoadQueue iQ = ImageLoader.getQueue();
            ImageLoadQueue.ImageRequest request = Objects.requireNonNull(iQ).new ImageRequest(thumbnail, host, entity, sourceId, index, path);
            request.position = entity.position;
            // The request is only appended to the queue's list here; any loading happens in the
            // queue.
            iQ.requests.add(request);
        }
    }

    @Override
    public void moveItem(int oldIndex, int action, MediaItem item){
        // Moves are handled like any other change; the fixed caller string only appears in the log
        // line.
        handleChange(item, action, 2000, "0.4444");
    }

    @Override
    public void refreshItem(MediaItem entity, int action, String caller){
        MediaItem toUpdate = entity;
        handleChange(toUpdate, action, 2000, caller);
    }


    /**
     * Each call redraws every row with notifyDataSetChanged; the number only marks the call site
     * in the log.
     */
    public void logEvent(int i){
        Logger.getInstance().log("  >>" + i +"<<  ");
        notifyDataSetChanged();
    }

    /**
     * Dispatches on action after reloading items. The codes are -10 to reload library data, -1 to
     * reload only, -11 or -2 to remove, -6 or -4 to change, and -3 to insert; any other code
     * triggers a full refresh. Notifications sent while the RecyclerView is computing layout are
     * posted to run afterwards, since RecyclerView rejects adapter changes during layout.
     */
    public void handleChange(final MediaItem item, final int action, final int
            cRecyclerState, String caller) {

        Logger.getInstance().log(tag + new StringBuilder(" ").append(System.currentTimeMillis()).
                append("  ent:").append(item == null ? "null" : (item.id + ":" + item.type))
                .append("  KIND:").append(viewKind).append("  LIST_SIZE:")
                .append(this.items == null ? "null" : this.items.size()).
                append("  ACTION:").append(action).append("  ADD:").
                append(cRecyclerState).append("  R_SIZE:")
                .append(recyclerView != null ? recyclerView.getChildCount() :
                        "null").append("  CALLER:").append(caller).toString());
        // && binds tighter than ||, so this runs when the list is non-empty or when the action is
        // -3, even on an empty or null list.
        if(this.items != null && (this.items.size() > 0) || action == -3) {
            // Without a recycler there are no rows to patch, so the list is reloaded, at most
            // twice, and redrawn only when it comes back non-empty.
            if(recyclerView == null) {
                this.items = loadItems();
                if(this.items != null && this.items.size() > 0) {
                    logEvent(111112);
                }else {
                    this.items = loadItems();
                    if(this.items != null && this.items.size() > 0) {
                        logEvent(111113);
                    }
                }
            }else {
                // Both items and sourceItems point at the fresh list, and the item's index is
                // looked up in it.
                final ItemList<? extends MediaItem> sourceItems = this.items = loadItems();
                // The filtered list is reloaded first, then the full list, both with the current
                // viewKind and cRecyclerState.
                if (action == -10) {
                    if (this.recyclerView.isComputingLayout()) {
                        this.recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (filteredItems != null) {
                                    theme.library.reload(filteredItems, viewKind, cRecyclerState);
                                }
                                theme.library.reload(items, viewKind, cRecyclerState);
                                logEvent(111114);
                            }
                        });
                    } else {
                        if (filteredItems != null) {
                            theme.library.reload(filteredItems, viewKind, cRecyclerState);
                        }
                        theme.library.reload(items, viewKind, cRecyclerState);
                        logEvent(111115);
                    }

                } else if (action == -1) {
                    if (this.recyclerView.isComputingLayout()) {
                        this.recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                items = loadItems();
                                logEvent(99);
                            }
                        });
                    } else {
                        items = loadItems();
                        logEvent(111117);
                    }
                } else if (viewKind == item.type) {
                    // An item of another type skips this block and causes no refresh; an item of
                    // this type missing from the fresh list causes a full reload and refresh.
                    final int index = sourceItems.indexOf(item);
                    if (index < 0) {
                        this.items = loadItems();
                        logEvent(111118);
                    } else {
                        new Long(System.currentTimeMillis());

                            if (index >= 0) {
                                // The library's full track list. Removal actions use it to avoid
                                // removing a row from that shared list through this adapter's view
                                // of it.
                                ItemList ALL_ITEMS = App.instance.library.tracks;
                                // -11 removes the row only from this adapter's list, and only when
                                // that list is not the library track list; -2 removes the row and,
                                // if the list is a different one, also removes the item from the
                                // library track list.
                                if (action == -11 || action == -2) {

                                    if (action == -11) {
                                        if (this.recyclerView.isComputingLayout()) {
                                            this.recyclerView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The filtered position is read before removal so
                                                    // the notification targets the row the user saw;
                                                    // nothing is notified when the item was not in the
                                                    // filter.
                                                    if(items != ALL_ITEMS) {
                                                        ((ItemList)items).remove(index);
                                                        if (filteredItems != null) {
                                                            int filter_index = filteredItems.indexOf(item);
                                                            if (filteredItems.remove(item))
                                                                notifyItemRemoved(filter_index);
                                                        } else
                                                            notifyItemRemoved(index);
                                                    }
                                                }
                                            });
                                        }else {
                                            if(items != ALL_ITEMS) {
                                                ((ItemList)items).remove(index);
                                                if (filteredItems != null) {
                                                    int filter_index = filteredItems.indexOf(item);
                                                    if (filteredItems.remove(item))
                                                        notifyItemRemoved(filter_index);
                                                } else
                                                    notifyItemRemoved(index);
                                            }
                                        }
                                    }

                                    else if (this.recyclerView.isComputingLayout()) {
                                        this.recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ItemList)items).remove(index);
                                                if (items != ALL_ITEMS)
                                                    ALL_ITEMS.remove(item);
                                                if (filteredItems != null) {
                                                    int filter_index = filteredItems.indexOf(item);
                                                    if (filteredItems.remove(item))
                                                        notifyItemRemoved(filter_index);
                                                } else
                                                    notifyItemRemoved(index);
                                            }
                                        });
                                    } else {
                                        ((ItemList)items).remove(index);
                                        if (this.items != ALL_ITEMS)
                                            ALL_ITEMS.remove(item);
                                        if (filteredItems != null) {
                                            int filter_index = filteredItems.indexOf(item);
                                            if (filteredItems.remove(item))
                                                notifyItemRemoved(filter_index);
                                        } else
                                            notifyItemRemoved(index);
                                    }

                                } else if (action == -6) {
                                    // Actions -6 and -4 both rebind a single row, at its filtered
                                    // position when a filter is active; a filtered-out item gets
                                    // no notification.
                                    if (this.recyclerView.isComputingLayout()) {
                                        this.recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (filteredItems == null) {
                                                    notifyItemChanged(index);
                                                } else {
                                                    int filter_index = filteredItems.indexOf(item);
                                                    if (filter_index >= 0)
                                                        notifyItemChanged(filter_index);
                                                }
                                            }
                                        });
                                    } else {
                                        if (filteredItems == null) {
                                            notifyItemChanged(index);
                                        } else {
                                            int filter_index = filteredItems.indexOf(item);
                                            if (filter_index >= 0)
                                                notifyItemChanged(filter_index);
                                        }
                                    }
                                } else if (action == -4) {
                                    if (this.recyclerView.isComputingLayout()) {
                                        this.recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (filteredItems == null) {
                                                    notifyItemChanged(index);
                                                } else {
                                                    int filter_index = filteredItems.indexOf(item);
                                                    if (filter_index >= 0)
                                                        notifyItemChanged(filter_index);
                                                }
                                            }
                                        });
                                    } else {
                                        if (filteredItems == null) {
                                            notifyItemChanged(index);
                                        } else {
                                            int filter_index = filteredItems.indexOf(item);
                                            if (filter_index >= 0)
                                                notifyItemChanged(filter_index);
                                        }
                                    }
                                } else if (action == -3) {

                                    // An insertion is only announced while no filter is active;
                                    // with a filter, no notification is sent.
                                    if (filteredItems == null) {
                                        if (this.recyclerView != null) {
                                            if (this.recyclerView.isComputingLayout()) {
                                                this.recyclerView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        notifyItemInserted(index);
                                                    }
                                                });
                                            }
                                            else{
                                                notifyItemInserted(index);
                                            }
                                        } else
                                            notifyItemInserted(index);
                                    }
                                } else {
                                    // Unlisted action codes fall back to redrawing the whole list.
                                    if (this.recyclerView.isComputingLayout()) {
                                        this.recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                logEvent(1111114);
                                            }
                                        });
                                    } else
                                        logEvent(1111115);
                                }
                            } else if (this.recyclerView.isComputingLayout()) {
                                this.recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        logEvent(1111116);
                                    }
                                });
                            } else
                                logEvent(1111117);
                    }
                }
            }
            return;
        }
    }

    @Override
    public boolean isSelectionActive() {
        // Selection mode is on exactly while selectedItems is non-null, which the selection
        // methods keep true by nulling the list whenever it empties.
        return this.selectedItems != null;
    }

    public void dismissSelection(){
        clearSelection();
    }


    /**
     * Out-of-range positions return -1 instead of throwing.
     */
    @Override
    public long getItemId(int i) {
        if(this.filteredItems == null) {
            if(this.items == null || this.items.size() <= i)
                return -1;
            return this.items.getItem(i).id;
        }else {
            if(this.filteredItems.size() <= i)
                return -1;
            return this.filteredItems.getItem(i).id;
        }
    }

    @Override
    public int getItemCount() {
        // A filter with no matches gives 0 rows rather than falling back to the full list.
        ItemList<? extends MediaItem> list = this.filteredItems;
        if(list == null) {
            list = this.items;
            if(list == null)
                return 0;
        }
        return list.size();
    }



    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int i) {
        // Records the first fully visible position under this adapter's viewKind on every bind, so
        // the cache tracks scrolling without a scroll listener.
        if(this.cache != null && this.layoutManager != null){
            SparseIntArray array = cache;
            int k = viewKind;
            int l = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            array.put(k,l);
        }

        // item.position is set before bindItem so anything built while binding, such as an image
        // request, sees the current row.
        MediaItem item = getActiveList().getItem(i);
        item.position = i;
        if(viewHolder.thumbnail != null)
            viewHolder.thumbnail.setTag(R.id.position_view_marker, new Integer(item.position));
        viewHolder.bindItem(item);

        // Throws NullPointerException when no registry instance exists; binding stops before the
        // selection visuals.
        Objects.requireNonNull(ItemRegistry.getInstance());
        // Items of type 100 skip the checked and unchecked visuals.
        if(item.type != 100) {
            // A recycled view may keep a fill-after scale from an earlier row, so it is cleared
            // before the selected state is applied again.
            viewHolder.frame.clearAnimation();
            if (this.selectedItems == null || !this.selectedItems.contains(item)) {
                viewHolder.itemContainer.setTag(R.id.multichecked_view_marker, null);
                if(viewHolder.checkIcon != null)
                    viewHolder.checkIcon.setVisibility(View.GONE);
            }else {
                // Selected rows replay the shrink with a 50 ms duration, which also restores the
                // checked marker tag through the animation listener.
                animateScale(viewHolder.itemContainer, 50, normalScale, checkedScale,
                        normalScaleEnd, checkedScaleEnd, pivotX, pivotY);

                if(viewHolder.checkIcon != null) {
                    viewHolder.checkIcon.setVisibility(View.VISIBLE);
                    viewHolder.checkIcon.setColorFilter(theme.theme.accentColor);
                }
            }
        }
    }

    /**
     * Loads the full list on first use, so binding works before any explicit load; the filter
     * still takes precedence.
     */
    public ItemList<? extends MediaItem> getActiveList(){
        if(this.items == null)
            this.items = loadItems();
        return filteredItems == null ? items : filteredItems;
    }

    public void onStart(){}
    public void onStop(){}
    public void onDetach(){}
    public void onItemAttached(View v){}

    @Override
    public void selectAll() {
        // Does nothing unless selection mode is already on. It selects from the full list, not the
        // filtered one, so hidden rows are selected too.
        if (this.selectedItems != null) {
            this.selectedItems.clear();
            for (MediaItem item : this.items) {
                this.selectedItems.add(item);
            }
            for (int i = 0; i < this.recyclerView.getChildCount(); ++i) {
                View v = this.recyclerView.getChildAt(i);
                // Rows already tagged as checked are skipped so they do not shrink a second time;
                // only attached child views animate, and off-screen rows pick up the state when
                // bound.
                if (v.getTag(R.id.multichecked_view_marker) != null) continue;
                this.animateScale(v, 300, this.normalScale, this.checkedScale, this.normalScaleEnd, this.checkedScaleEnd, this.pivotX, this.pivotY);
            }
            // A null item tells the host the change covers the whole list.
            host.onItemSelected(null, this.selectedItems, this.selectionLimit > 0);
        }
    }

    @Override
    public void clearSelection() {
        if (this.selectedItems != null) {
            // Only rows tagged as checked animate back to normal size; the listener clears their
            // tag when the animation ends.
            for (int i = 0; i < this.recyclerView.getChildCount(); ++i) {
                View v = this.recyclerView.getChildAt(i);
                if (v.getTag(R.id.multichecked_view_marker) != null)
                    this.animateScale(v, 300, checkedScale, normalScale, checkedScaleEnd, normalScaleEnd, pivotX, pivotY);
            }
            selectedItems.clear();
            // Setting the list to null ends selection mode, so later taps open items again; the
            // host's multiselect bar is hidden with it.
            selectedItems = null;
            this.host.multiselectView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        MediaItem entity = this.entityForView(v);
        if (this.selectedItems == null)
            this.host.openItem(entity);
        else
            this.toggleSelection(v, entity);
    }

    @Override
    public boolean onLongClick(View v) {
        MediaItem entity = this.entityForView(v);
        // The first long press starts selection mode with an empty list.
        if (this.selectedItems == null)
            this.selectedItems = new ItemList<>();
        // Long-pressing a selected item deselects it and shrinks the list, leaving selection mode
        // once it is empty; any other long press adds the item and shrinks the row.
        if (selectedItems.size() > 0) {
            if (selectedItems.contains(entity)) {
                this.selectedItems.remove(entity);
                this.host.onItemDeselected(entity, this.selectedItems, this.selectionLimit > 0);
                this.animateScale(v, 300, this.checkedScale, this.normalScale, this.checkedScaleEnd, this.normalScaleEnd, this.pivotX, this.pivotY);
                if (this.selectedItems.size() == 0)
                    this.selectedItems = null;
                return true;
            }
            this.selectedItems.add(entity);
            this.host.onItemSelected(entity, this.selectedItems, this.selectionLimit > 0);
        } else {
            this.selectedItems.add(entity);
            this.host.onItemSelected(entity, this.selectedItems, this.selectionLimit > 0);
        }
        this.animateScale(v, 300, this.normalScale, this.checkedScale, this.normalScaleEnd, this.checkedScaleEnd, this.pivotX, this.pivotY);
        return true;
    }

    /**
     * Maps a row view to its item in the active list. When the lookup throws, for example for a
     * detached view whose position is -1, items and filter are rebuilt, every row is redrawn and
     * the first item of the full list is returned; that fallback throws too if the reloaded list
     * is empty.
     */
    public final MediaItem entityForView(View v) {
        int n = this.recyclerView.getChildAdapterPosition(v);
        MediaItem entity;
        try {
            entity = (MediaItem) this.getActiveList().getItem(n);
        } catch (Exception e) {
            this.items = this.loadItems();
            this.filteredItems = this.getFilteredItems();
            logEvent(1111118);
            entity = (MediaItem) this.items.getItem(0);
        }
        return entity;
    }

    /**
     * If the main layout runs out of memory, the code asks for garbage collection and inflates the
     * fallback layout once; a second OutOfMemoryError is not caught.
     */
    public final View inflateItemView(ViewGroup viewGroup){
        View v;
        try{
            v = LayoutInflater.from(host).inflate(layoutResId, viewGroup, false);
        }catch (OutOfMemoryError e){
            System.gc();
            v = LayoutInflater.from(host).inflate(fallbackLayoutResId, viewGroup, false);
        }

        // The parent passed in is taken to be the RecyclerView and is stored once, since other
        // methods reach it through this field.
        if(this.recyclerView == null)
            this.recyclerView = (RecyclerView)viewGroup;

        return v;
    }

    /**
     * Called only while selection mode is on, so selectedItems is non-null on entry. Deselecting
     * the last item turns selection mode off after the host has been told and the row has started
     * growing back.
     */
    public void toggleSelection(View v, MediaItem entity) {
        if (this.selectedItems.contains(entity)) {
            this.selectedItems.remove(entity);
            AppHost appHost = this.host;
            ItemList<MediaItem> selection = (selectedItems!= null ? this.selectedItems : null);
            boolean bl = this.selectionLimit > 0;
            appHost.onItemDeselected(entity, selection, bl);
            this.animateScale(v, 300, this.checkedScale, this.normalScale, this.checkedScaleEnd, this.normalScaleEnd, this.pivotX, this.pivotY);
            if (this.selectedItems.size() == 0)
                this.selectedItems = null;
            return;
        }
        this.selectedItems.add(entity);
        AppHost appHost = this.host;
        ItemList<MediaItem> selection = (selectedItems!= null ? this.selectedItems : null);
        boolean bl = this.selectionLimit > 0;
        appHost.onItemSelected(entity, selection, bl);
        this.animateScale(v, 300, this.normalScale, this.checkedScale, this.normalScaleEnd, this.checkedScaleEnd, this.pivotX, this.pivotY);
    }
}
