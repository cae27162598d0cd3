/*
 * Edits the tab order code, a string with one digit from 0 to 5 per tab, in which an "A" marker is
 * read as tab 5. populate decodes the code into a list of label resource ids shown in a
 * RecyclerView, and puts each tab absent from the code into a chip group. Tapping a chip appends
 * its tab, swiping a row turns it back into a chip, and dragging reorders rows.
 * TabAdapter.getOrderCode turns the list back into digits, and the activity appends "A" when
 * orderValid is false before comparing with or writing to LicenseManager's tabConfig. The done
 * item stores the code and sets saved; otherwise back asks through a dialog when the code differs
 * from the stored one.
 */
package org.almenex.client.player.mobile.core.ui;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.zz.invenio.carmen.R;

import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import app.player.dialog.AlertDialogBuilder;
import app.player.common.lib.base.shared.locale.AppContext;
import app.locale.LocaleConfig;
import app.player.common.lib.base.shared.settings.CancelClickListener;
import app.player.common.lib.base.shared.settings.ConfirmClickListener;
import app.player.common.lib.base.shared.settings.DragHandleTouchListener;
import app.player.license.LicenseManager;
import app.player.util.AppConfig;
import app.player.common.lib.base.shared.util.DelimitedValues;
import app.player.util.Toaster;
import helper.SqlHelper;

import java.util.ArrayList;
import java.util.Collections;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import player.widget.layout.CustomLinearLayoutManager;

/**
 * Lets the user reorder, add and remove tabs.
 */

public class TabOrganizerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Start index of the chip loop in populate; the six tabs are numbered 0 to 5.
     */
    public static final int NO_INDEX = 0;
    /**
     * Rebuilt on every populate call and attached to that call's RecyclerView.
     */
    public ItemTouchHelper touchHelper;
    public TabAdapter adapter;
    /**
     * Number of tabs in the list: set from the list size in populate, raised in onClick, lowered
     * in onSwiped, and read by DragCallback to decide whether swiping is enabled.
     */
    public int selectedCount;
    /**
     * Holds one chip per tab missing from the list; each chip's id is its tab's label resource id,
     * which onClick matches.
     */
    public ChipGroup chipGroup;

    /**
     * False when the stored order carries the "A" marker or the extra tab has no valid values;
     * the marker is then appended again when the order is saved
     */
    public boolean orderValid = true;
    /**
     * Indicates user has saved order via the done menu item
     */
    public boolean saved = false;

    /**
     * @param tabOrder the stored order code or the current unsaved one
     */
    public final void populate(String tabOrder) {
        // Views are looked up in the current content view, so setContentView must run first, as
        // onCreate and onConfigurationChanged both do.
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        chipGroup = findViewById(R.id.chip_group);
        // Index i holds the label resource of tab digit i; that id serves as list item, chip id
        // and item id, and a digit outside 0 to 5 would index past this array.
        Integer[] tabIndexIds = new Integer[]{
                R.string.bl_u_tsabietamlt,
                R.string.litdes_rfbt_leoat,
                R.string.litiss_tabt_terat,
                R.string.bl_c_tstaietakrt,
                R.string.eattip_y_ltbalitlss,
                R.string.eatcaw_s_etbbeitlrh
        };
        ArrayList<Integer> orderedTabs = new ArrayList(tabOrder.length());
        // "A" in the stored order stands for tab 5
        if (SqlHelper.contains(tabOrder, "A")) {
            orderValid = false;
            AppConfig.getInstance();
            tabOrder = tabOrder.replace("A", String.valueOf(5));
        }
        for (int i = 0; i < tabOrder.length(); ++i) {
            // Turns the character into its digit, e.g. '3' becomes 3.
            int c = tabOrder.charAt(i) - '0';
            if (c == 5) {
                // Tab 5 is checked against config split by the locale delimiter; any value that is
                // not an integer leaves numbers null.
                String[] values = DelimitedValues.splitValues(AppContext.getInstance().config, LocaleConfig.getInstance().delimiter);
                int[] numbers = null;
                int[] parsed = new int[values.length];
                try {
                    for (int j = 0; j < values.length; j++)
                        parsed[j] = Integer.valueOf(values[j]);
                    numbers = parsed;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // tab 5 is only listed with at least three values and a non-negative first one
                if (numbers == null || numbers.length == 0 || numbers[0] < 0 || numbers.length < 3) {
                    orderValid = false;
                } else {
                    // This overrides the false set for an "A" marker: e.g. "01A" becomes "015",
                    // and with valid values orderValid ends true, so a later save writes "015";
                    // with invalid values the row is dropped and saving writes "01A".
                    orderValid = true;
                    orderedTabs.add(tabIndexIds[c]);
                }
            } else
                orderedTabs.add(tabIndexIds[c]);
        }
        // Only the listed tabs count; a tab 5 left out of the list does not.
        selectedCount = orderedTabs.size();
        // tabs missing from the order are offered as chips
        for (int i = NO_INDEX; i < 6; ++i)
            if (tabOrder.contains(String.valueOf(i)) == false) {
                // The check runs on tabOrder, so a tab 5 that is in the code but rejected above
                // gets neither a row nor a chip.
                Chip chip = new Chip(this, null);
                chip.setChipDrawable(ChipDrawable.createFromAttributes(this, null, 0, R.style.Widget_MaterialComponents_Chip_Action));
                chip.setText(getLocalizedString(tabIndexIds[i]));
                chip.setId(tabIndexIds[i]);
                chip.setOnClickListener(this);
                chipGroup.addView(chip);
            }
        // The adapter keeps this same list, so onClick, onMove and onSwiped change it in place.
        adapter = new TabAdapter(orderedTabs);
        DragCallback callback = new DragCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        // Back does nothing while isEditingLocked reports true.
        if (isEditingLocked())
            return;
        if (saved) {
            super.onBackPressed();
            return;
        }
        // The code is built as the done item builds it, so an unchanged list still matches a
        // stored code that carries the marker.
        String newOrder = adapter.getOrderCode();
        if (orderValid == false) {
            StringBuilder builder = SqlHelper.newBuilder(newOrder);
            AppConfig.getInstance();
            newOrder = builder.append("A").toString();
        }
        // Nothing changed from the stored code: leave with RESULT_CANCELED and no dialog.
        if (newOrder.equals(LicenseManager.getInstance().tabConfig)) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            return;
        }

        // Otherwise ask; the confirm listener receives this activity and the new code, the cancel
        // listener this activity, and what follows lies in those classes.
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
        alertDialogBuilder.setMessage(getLocalizedString(R.string.k_lugea_a_nvmghc_egoacsdpsiabs));
        alertDialogBuilder.setPositiveButton(getLocalizedString(R.string.tsebvtno_au), new ConfirmClickListener(this, newOrder));
        alertDialogBuilder.setNegativeButton(getLocalizedString(R.string.nuoe_ctbtalnc), new CancelClickListener(this));
        showDialog(alertDialogBuilder);
    }

    @Override
    public void onClick(View v) {
        // Only chips carry these ids, since chips are created with their tab's label resource id.
        switch (v.getId()) {
            case R.string.bl_u_tsabietamlt:
            case R.string.litdes_rfbt_leoat:
            case R.string.litiss_tabt_terat:
            case R.string.bl_c_tstaietakrt:
            case R.string.eattip_y_ltbalitlss:
            case R.string.eatcaw_s_etbbeitlrh:
                // The tab is appended at the end of the list and its chip is removed, moving it
                // from the chip group into the list.
                ++selectedCount;
                adapter.tabIds.add(v.getId());
                adapter.notifyItemInserted(adapter.tabIds.size() - 1);
                chipGroup.removeView(v);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The order is read before setContentView replaces the views, then populate rebuilds list,
        // chips and touch helper from it; getOrderCode never writes "A", so orderValid keeps its
        // earlier value unless the code holds a 5.
        String order = adapter.getOrderCode();
        setContentView(R.layout.tab_organizer_layout);
        populate(order);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Action bar background and title colors come from the app theme.
            bar.setBackgroundDrawable(new ColorDrawable(App.instance.theme.primaryColor));
            SpannableString spannableString = new SpannableString(getLocalizedString(R.string.naglizi__eobrtrtate));
            spannableString.setSpan(new ForegroundColorSpan(App.instance.theme.textColor), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            bar.setTitle(spannableString);
            Drawable back = ContextCompat.getDrawable(this, R.drawable.cmakec_nu_ib);
            // Theme type 6 tints the back icon with the theme text color.
            if (App.instance.theme.type == 6)
                back.setColorFilter(App.instance.theme.textColor, PorterDuff.Mode.MULTIPLY);
            if (RtlSupport.isEnabled()) {
                if (RtlSupport.isRtl()) {
                    final Rect bounds = back.getBounds();
                    // mirror the back arrow for right-to-left layouts
                    back = new LayerDrawable(new Drawable[]{back}) {
                        @Override
                        public void draw(Canvas canvas) {
                            canvas.save();
                            // Rotating 180 degrees about the center of bounds read from the icon
                            // before wrapping turns the arrow to face the other way.
                            canvas.rotate(180, bounds.width() / 2, bounds.height() / 2);
                            super.draw(canvas);
                            canvas.restore();
                        }
                    };
                }
            }
            bar.setHomeAsUpIndicator(back);
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // Window layout direction is set only when RtlSupport is enabled.
        if (RtlSupport.isEnabled())
            getWindow().getDecorView().setLayoutDirection(RtlSupport.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Content is set before populate, which looks up views in it; the stored code from
        // LicenseManager is the starting order.
        setContentView(R.layout.tab_organizer_layout);
        populate(LicenseManager.getInstance().tabConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_menu, menu);
        // The done icon is tinted with the theme text color and titled with the same string as the
        // dialog's confirm button.
        menu.findItem(R.id.done_item).getIcon().setColorFilter(App.instance.theme.textColor, PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.done_item).setTitle(getLocalizedString(R.string.tsebvtno_au));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed, so it gets the same lock, saved and
                // unchanged-code checks.
                this.onBackPressed();
                return true;
            case R.id.done_item:
                String newOrder = adapter.getOrderCode();
                if (orderValid == false) {
                    StringBuilder builder = SqlHelper.newBuilder(newOrder);
                    AppConfig.getInstance();
                    newOrder = builder.append("A").toString();
                }
                LicenseManager tl = LicenseManager.getInstance();
                // The code goes to the store under "TB_CNFG" and to tabConfig, so a later
                // comparison uses the new code.
                SqlHelper.putString(tl.store, "TB_CNFG", newOrder);
                tl.tabConfig = newOrder;
                setResult(RESULT_OK);
                // With saved set, onBackPressed finishes straight away without comparing or
                // asking.
                saved = true;
                Toaster.make(this, getLocalizedString(R.string.amlvg_d_agsoiesd), Toast.LENGTH_SHORT).show();
                return true;
            default:
                return false;
        }

    }

    /**
     * ItemTouchHelper callback that reorders and removes rows of the given adapter, reading and
     * updating the activity's selectedCount.
     */
    public class DragCallback extends ItemTouchHelper.Callback {
        public TabAdapter adapter;

        public DragCallback(TabAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // swiping left and right is allowed with more than one tab, dragging up and down always
            final int swipeFlags;
            if (selectedCount > 1)
                swipeFlags = 12;
            else
                swipeFlags = 0;
            final int dragFlags = 3;
            // Packs flags as ItemTouchHelper.makeMovementFlags does: swipe bits shifted by 8, drag
            // bits by 16, and both in the low idle bits; with LEFT|RIGHT (4|8=12) and UP|DOWN
            // (1|2=3) that is 3072 | 15 | 196608 = 199695, and with one tab 196611, drag only.
            return swipeFlags << 8 | (swipeFlags | dragFlags) | dragFlags << 16;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // move the tab step by step to the target position
            if (fromPosition < toPosition) {
                // E.g. moving 0 to 2 in [a, b, c]: swap(0,1) gives [b, a, c], swap(1,2) gives [b,
                // c, a], so the tabs in between shift by one.
                for (int i = fromPosition; i < toPosition; i++)
                    Collections.swap(this.adapter.tabIds, i, i + 1);
            } else {
                for (int i = fromPosition; i > toPosition; i--)
                    Collections.swap(this.adapter.tabIds, i, i - 1);
            }
            // Returning true reports the move as applied, so the dragged row takes its target's
            // place.
            this.adapter.notifyItemMoved(fromPosition, toPosition);
            return true;

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // selection changes need no handling
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
            int index = NO_INDEX;
            // getMovementFlags enables swiping only when selectedCount is above 1; when it is zero
            // a toast is shown and nothing is removed.
            if (selectedCount > 0) {
                int adapterPosition = viewHolder.getAdapterPosition();
                // the swiped tab goes back to the chip group
                Chip chip = new Chip(TabOrganizerActivity.this, null);
                chip.setChipDrawable(ChipDrawable.createFromAttributes(TabOrganizerActivity.this, null, 0, R.style.Widget_MaterialComponents_Chip_Action));
                // The chip takes the row's resource id as text and id, so tapping it in onClick
                // puts the tab back in the list.
                chip.setText(adapter.tabIds.get(adapterPosition).intValue());
                chip.setId(adapter.tabIds.get(adapterPosition).intValue());
                chip.setOnClickListener(TabOrganizerActivity.this);
                chipGroup.addView(chip);
                adapter.tabIds.remove(adapterPosition);
                // A one-item range removal at the row's old position.
                adapter.notifyItemRangeRemoved(adapterPosition, 1);
                --selectedCount;
            }
            else
                Toaster.make(TabOrganizerActivity.this, getLocalizedString(R.string.irtret_qucidea_e_rvrbraoe), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * RecyclerView adapter over the list of tab label resource ids; the list is public and changed
     * directly by the activity and DragCallback, which then send the matching notify calls.
     */
    public class TabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<Integer> tabIds;

        public TabAdapter(ArrayList<Integer> tabIds) {
            this.tabIds = tabIds;

        }


        @Override
        public int getItemCount() {
            return tabIds.size();
        }

        @Override
        public long getItemId(int position) {
            // The label resource id serves as item id, distinct for each of the six tabs.
            return tabIds.get(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            TabViewHolder tabViewHolder = (TabViewHolder) holder;
            int labelId = tabIds.get(position);
            // setText with an int loads that string resource.
            tabViewHolder.label.setText(labelId);

            // Each bind sets a new DragHandleTouchListener, built from this adapter and holder, on
            // the row's drag view.
            tabViewHolder.itemView.findViewById(R.id.drag).setOnTouchListener(new DragHandleTouchListener(this, tabViewHolder));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, since RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.tab_organizer_item, parent, false);
            return new TabViewHolder(view);
        }

        public class TabViewHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public TabViewHolder(View view) {
                super(view);
                label = view.findViewById(R.id.text);

            }

        }

        /**
         * Generates the order code of the listed tabs
         *
         * @return order code with one digit per tab
         */
        public String getOrderCode() {
            // Each id maps back to its index in populate's tabIndexIds, e.g. [tab 3, tab 0] gives
            // "30"; ids not among the six add nothing, an empty list gives "", and the "A" marker
            // is left to callers.
            String modifiedTabOrder = "";
            for (int result : tabIds) {
                switch (result) {
                    case R.string.bl_u_tsabietamlt:
                        modifiedTabOrder = SqlHelper.concat(modifiedTabOrder, 0);
                        break;
                    case R.string.litdes_rfbt_leoat:
                        modifiedTabOrder = SqlHelper.concat(modifiedTabOrder, 1);
                        break;
                    case R.string.litiss_tabt_terat:
                        modifiedTabOrder = SqlHelper.concat(modifiedTabOrder, 2);
                        break;
                    case R.string.bl_c_tstaietakrt:
                        modifiedTabOrder = SqlHelper.concat(modifiedTabOrder, 3);
                        break;
                    case R.string.eattip_y_ltbalitlss:
                        modifiedTabOrder = SqlHelper.concat(modifiedTabOrder, 4);
                        break;
                    case R.string.eatcaw_s_etbbeitlrh:
                        modifiedTabOrder = SqlHelper.concat(modifiedTabOrder, 5);
                        break;
                }
            }
            return modifiedTabOrder;
        }
    }

}
