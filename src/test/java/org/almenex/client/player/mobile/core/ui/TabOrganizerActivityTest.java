/*
 * Tests the screen that orders the main screen's tabs. The order is a code string of tab digits
 * held in LicenseManager's tabConfig. open() reaches the organizer through the options popup,
 * checks that it was started for a result, and builds it from that intent. Tests drag, swipe and
 * add tabs through the adapter, the DragCallback and the chips, then check the code, what done or
 * back saves, and how the main screen answers.
 */
package org.almenex.client.player.mobile.core.ui;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.player.common.lib.base.shared.locale.AppContext;
import app.player.license.LicenseManager;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabOrganizerActivityTest
{
    private App app;
    private MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3");
        // Each test starts from the five tabs 0 to 4 in order.
        LicenseManager.getInstance().tabConfig = "01234";
        this.main = Host.startMainActivity(this.app);
    }

    /** The main screen's options item, then its Tabs entry. */
    private ActivityController<TabOrganizerActivity> open() {
        shadowOf(this.main).clickMenuItem(R.id.action_servmenu);
        final PopupMenu screens = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(screens).getOnMenuItemClickListener().onMenuItemClick(screens.getMenu().findItem(R.id.menu_tabs));
        final ShadowActivity.IntentForResult started = shadowOf(this.main).getNextStartedActivityForResult();
        assertEquals(MainActivity.TABS_REQUEST, started.requestCode);
        final ActivityController<TabOrganizerActivity> controller = Robolectric.buildActivity(TabOrganizerActivity.class, started.intent).setup().visible();
        // Laying the list out here means its view holders exist before a test asks for them.
        list(controller.get());
        return controller;
    }

    private static RecyclerView list(final TabOrganizerActivity tabs) {
        final RecyclerView list = tabs.findViewById(R.id.recyclerView);
        // A RecyclerView binds no rows until it is measured and laid out. Giving it 480 by 600 px
        // lets findViewHolderForAdapterPosition return holders, and calling this again after a
        // change rebinds the new positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        return list;
    }

    private String label(final int resId) {
        return this.app.getString(resId);
    }

    @Test
    public void tabsAreMovedRemovedAddedAndSavedAndTheMainScreenFollows() {
        final TabOrganizerActivity tabs = open().get();
        final RecyclerView list = list(tabs);
        // The callback is built directly on the adapter and called as ItemTouchHelper would call
        // it during a drag or swipe.
        final TabOrganizerActivity.DragCallback drag = tabs.new DragCallback(tabs.adapter);
        // Moving position 0 to position 2 puts the 0 after the 1 and the 2, giving 12034; swiping
        // position 4 then removes the 4.
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        assertEquals("12034", tabs.adapter.getOrderCode());
        drag.onSwiped(list.findViewHolderForAdapterPosition(4), ItemTouchHelper.LEFT);
        assertEquals("1203", tabs.adapter.getOrderCode());
        // Two chips offer the tabs that aren't listed, and tapping the first appends 5.
        assertEquals(2, tabs.chipGroup.getChildCount());
        tabs.chipGroup.getChildAt(0).performClick();
        assertEquals("12035", tabs.adapter.getOrderCode());
        shadowOf(tabs).clickMenuItem(R.id.done_item);
        // Done saves the code to tabConfig and to the store under TB_CNFG, and returns RESULT_OK.
        assertEquals("12035", LicenseManager.getInstance().tabConfig);
        assertEquals("12035", LicenseManager.getInstance().store.getString("TB_CNFG", null));
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());

        // Handing the result back makes the main screen recreate itself, so a fresh MainActivity
        // is built to check its page count and first title.
        shadowOf(this.main).receiveResult(tabs.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertTrue("the main screen is made again", this.main.isDestroyed());
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, again.pages.getCount());
        assertEquals(label(R.string.litdes_rfbt_leoat), again.pages.getPageTitle(0));
    }

    private static AlertDialog dialog() {
        // Runs the main looper first so the dialog opened by a back press is showing when it is
        // fetched.
        idle();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    @Test
    public void leavingWithChangesAsksToSaveOrNot() {
        TabOrganizerActivity tabs = open().get();
        // With no change, back finishes at once with RESULT_CANCELED. After a swipe, back asks
        // first: the negative button leaves without saving, and the positive one saves 1234 and
        // returns RESULT_OK.
        tabs.onBackPressed();
        assertTrue("no change leaves at once", tabs.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tabs).getResultCode());

        tabs = open().get();
        // Swiping position 0 removes the 0.
        tabs.new DragCallback(tabs.adapter).onSwiped(list(tabs).findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        tabs.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(tabs.isFinishing());
        assertEquals("01234", LicenseManager.getInstance().tabConfig);

        tabs = open().get();
        tabs.new DragCallback(tabs.adapter).onSwiped(list(tabs).findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        tabs.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tabs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        assertEquals("1234", LicenseManager.getInstance().tabConfig);
    }

    @Test
    public void theExtraTabIsListedMovedAndRemovedLikeTheOthers() {
        // The code now holds the extra tab 5, so the list shows five rows and one chip remains for
        // the tab left out.
        LicenseManager.getInstance().tabConfig = "12035";
        TabOrganizerActivity tabs = open().get();
        assertEquals(5, tabs.adapter.getItemCount());
        assertEquals("only the tab left out is offered", 1, tabs.chipGroup.getChildCount());
        tabs.onBackPressed();
        assertTrue("no change leaves at once", tabs.isFinishing());

        tabs = open().get();
        final TabOrganizerActivity.DragCallback drag = tabs.new DragCallback(tabs.adapter);
        // Dragging position 4, the 5, to the top gives 51203; swiping it away and pressing done
        // then saves 1203.
        drag.onMove(list(tabs), list(tabs).findViewHolderForAdapterPosition(4), list(tabs).findViewHolderForAdapterPosition(0));
        assertEquals("51203", tabs.adapter.getOrderCode());
        drag.onSwiped(list(tabs).findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        shadowOf(tabs).clickMenuItem(R.id.done_item);
        assertEquals("1203", LicenseManager.getInstance().tabConfig);
    }

    @Test
    public void anUnusableExtraTabIsDroppedAndKeptAsItsMarker() {
        // The shared config is saved here and put back in finally, so other tests see it
        // unchanged.
        final String config = AppContext.getInstance().config;
        AppContext.getInstance().config = "";
        try {
            LicenseManager.getInstance().tabConfig = "05";
            final TabOrganizerActivity tabs = open().get();
            // With this config the 5 is dropped from the list, leaving just the 0.
            assertEquals(1, tabs.adapter.getItemCount());
            // ItemTouchHelper packs drag and swipe directions into one int. This value holds the
            // up and down drag flags and no swipe flags, so the lone row can move but can't be
            // swiped.
            assertEquals("the last tab can't be swiped away", 196611, tabs.new DragCallback(tabs.adapter).getMovementFlags(list(tabs), list(tabs).findViewHolderForAdapterPosition(0)));
            tabs.chipGroup.getChildAt(0).performClick();
            shadowOf(tabs).clickMenuItem(R.id.done_item);
            // After the offered chip is added and done is pressed, the saved code is 01A, with the
            // dropped tab kept as its marker.
            assertEquals("01A", LicenseManager.getInstance().tabConfig);
        }
        finally {
            AppContext.getInstance().config = config;
        }
    }
}
