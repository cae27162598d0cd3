/*
 * Abstract base for a list browser over items of type T, backed by a FileManager data source that
 * the constructor creates and uses to load the first directory into a BrowserAdapter. Toolbar
 * clicks arrive in onClick, which opens dialogs or starts work. Long operations run through
 * LoadTask: onPreExecute shows a progress dialog, doInBackground picks the work by an integer task
 * type, and onPostExecute dismisses the dialog and updates the UI. The fields selectedItems,
 * multiSelectMode and moveMode are shared by the item click listeners, the multi-select panel and
 * the copy/move task. Subclasses supply navigation, opening, result callbacks and the canAct and
 * hasFreeSpace gates.
 */
package app.explorer.browser;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.invenio.carmen.R;

import app.fileexplorer.action.BrowserAdapter;
import app.fileexplorer.action.FileManager;
import app.fileexplorer.action.ItemClickHandler;
import app.fileexplorer.action.SearchableFileList;
import app.locale.LocaleConfig;
import app.player.dialog.AlertDialogBuilder;
import app.player.license.LicenseManager;
import app.player.util.AppConfig;
import app.player.util.StorageManager;
import app.player.util.Toaster;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.ui.BrowserActivity;

/**
 * Implements View.OnClickListener so one instance can be set on every toolbar button; onClick
 * tells them apart by view id.
 */
public abstract class BrowserBase<T> implements View.OnClickListener {
    /**
     * The storage-location dialog passes the label of the tapped row here, not a path computed
     * from it.
     */
    public abstract void navigateTo(String path);

    public abstract void openAs(T item, String type);

    public abstract boolean isLoading();

    /**
     * Runs on the background thread for LoadTask type 8; whatever it returns is handed to
     * onResultsReady on the UI thread.
     */
    public abstract ArrayList<T> buildResults(Object[] params);

    /**
     * Receives the type 8 result after the progress dialog is dismissed; the list may be null.
     */
    public abstract void onResultsReady(ArrayList<T> results);

    /**
     * Called from doInBackground during a copy, so it runs off the UI thread. It gets the same
     * accumulating list on every successful copy, which grows by each copied result.
     */
    public abstract void onItemsFound(ArrayList<T> items);

    /**
     * Called on the background thread, and only for items whose dataSource.delete returned 0.
     */
    public abstract void removeFromLibrary(T item);

    /**
     * Runs in the background for task type 6; a null return makes onPostExecute show the error
     * toast instead of refreshing.
     */
    public abstract ArrayList<T> renameItem(Object[] params);

    /**
     * Receives the list from task type 0, which searches currentPath for the query.
     */
    public abstract void onFolderCreated(ArrayList<T> changedFiles);

    /**
     * Gets the type 7 result from dataSource.getShareUris before multi-select is closed.
     */
    public abstract void onShareReady(ArrayList<T> files);

    /**
     * Looks up a class by name, creates it with its public no-argument constructor and calls a
     * method with an exact parameter list. Any exception, such as a missing class or method or a
     * failure inside the call, is swallowed, so the call then does nothing.
     */
    public void openMusicPlayer(android.net.Uri uri) {
        // looked up by name at runtime
        try {
            Class<?> cls = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357");
            Object obj = cls.getConstructor().newInstance();
            Method method = cls.getDeclaredMethod("callMusicPlayerActivity", BaseActivity.class, String.class, android.net.Uri.class);
            // Passes this browser's activity, a fixed string argument and the caller's URI.
            method.invoke(obj, activity, "ecifm", uri);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Same reflective pattern as openMusicPlayer. Failures are caught and ignored silently, so
     * callers get no signal when the converter cannot be reached.
     */
    public void openAudioConverter(ArrayList<T> files) {
        // looked up by name at runtime
        try {
            Class<?> cls = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.penhu.bdaroyhush388");
            Object obj = cls.newInstance();
            // getDeclaredMethod only finds a method declared on that class itself, with exactly
            // these four parameter types.
            Method method = cls.getDeclaredMethod("callAudioConverterActivity", BaseActivity.class, ArrayList.class, long[].class, ArrayList.class);
            // The two trailing arguments are always null here; only the activity and the file list
            // are supplied.
            method.invoke(obj, activity, files, null, null);
        } catch (Exception ex) {
        }
    }

    // construction
    public BrowserBase(Bundle b, BrowserActivity activity) {
        // Field initializers such as app, prefs and the click listeners have already run when this
        // body starts, so they can be used below.
        this.activity = activity;
        // The data source is always a FileManager, whatever T is, and the cast is unchecked.
        dataSource = (DataSource<T>) new FileManager();
        dataSource.active = true;
        dataSource.mode = DataSource.DEFAULT_MODE;

        Intent intent = activity.getIntent();
        // Missing extra gives -1; only purpose 1 changes behaviour, by computing scrollPosition
        // below.
        purpose = intent.getIntExtra("purp", -1);
        // This abstract hook runs inside the base constructor, before the subclass constructor
        // body, so subclass fields are not yet assigned when it executes.
        T location = readInitialItem(b, intent);

        selectedItems = new ArrayList<T>(1);
        // A null start item opens the root under a localized label; otherwise the start item is
        // opened with clear set to true and this browser as listener.
        final ArrayList defaultItems = new ArrayList(
                location == null ? ((FileManager) dataSource).openRoot(App.instance.getLocalizedString(R.string.mnehrrmtleeon_ymo_ia)) : ((FileManager) dataSource).openDirectory(location, true, this));

        BrowserAdapter listAdapter = new BrowserAdapter(activity);
        adapter = (ItemAdapter<T>) listAdapter;
        // The adapter is filled through addAll and also gets its items field set to the same list;
        // notifyDataSetChanged is not needed because nothing is displayed yet.
        listAdapter.addAll(defaultItems);
        listAdapter.dataSource = dataSource;
        listAdapter.items = defaultItems;
        listAdapter.browser = this;
        // With purpose 1 the list is meant to start at the parent of the start item, so its
        // position in the adapter is stored for the owner to scroll to.
        if (purpose == 1) {
            scrollPosition = adapter.findPosition(getParent(location));
        }
    }

    // shared helpers
    public void showTypeDialog(AlertDialogBuilder dialogBuilder, final T selected) {
        String[] types = { "Music", "Video", "Text", "Image" };
        int selection = 0;
        dialogBuilder.setTitle(activity.getLocalizedString(R.string.er_anunpo_wdoendm_s));
        dialogBuilder.setSingleChoiceItems(types, selection, new TypeChoiceListener(this, selected));
        dialogBuilder.cancelable = true;
        activity.showDialog(dialogBuilder);
    }

    public void combineItems(T target, T addition) {
        // hasFreeSpace takes a list of items, so the single target is wrapped in one and checked
        // against the addition it goes into.
        ArrayList<T> addFiles = new ArrayList<T>();
        addFiles.add(target);
        // Both gates must pass before the task starts. LoadTask type 2 then calls
        // dataSource.extract(target, addition) with params[0] as target and params[1] as addition.
        if (canAct()) {
            if (hasFreeSpace(addition, addFiles)) {
                new LoadTask(2, null).execute(target, addition);
            }
        }
    }

    /**
     * Reopens the current path with clear set to true and pushes the fresh list to the adapter.
     */
    public void refreshList() {
        updateList(dataSource.openDirectory(dataSource.currentPath, true, this));
    }

    public void loadFolder(T folder, boolean clear) {
        updateList(dataSource.openDirectory(folder, clear, this));
    }

    /**
     * Replaces the adapter's items field rather than adding to it, then redraws. pathLabel must
     * have been assigned by the owner before the first call.
     */
    public void updateList(ArrayList<T> files) {
        adapter.items = files;
        adapter.notifyDataSetChanged();
        pathLabel.setText(currentPath());
    }

    // shared helpers
    public void showItemOptions(final T selectedItem) {
        AlertDialogBuilder openMenu = new AlertDialogBuilder(activity);
        OpenAsListener openMenuFns = new OpenAsListener(this, selectedItem);
        openMenu.setPositiveButton(activity.getLocalizedString(R.string.tuecrnr), openMenuFns);
        openMenu.setNegativeButton(activity.getLocalizedString(R.string._traotohtncr_eexta), openMenuFns);
        openMenu.setTitle(activity.getLocalizedString(R.string.oxttetc_ar));
        activity.showDialog(openMenu);
    }

    /**
     * Empty batches are skipped so no progress dialog flashes. Task type 5 deletes each item in
     * turn and reports only the successful ones to removeFromLibrary.
     */
    public void runBatch(ArrayList<T> batch) {
        if (canAct()) {
            if (batch.size() > 0) {
                new LoadTask(5, null).execute(batch);
            }
        }
    }

    // shared helpers
    public void cleanup() {
        searchContainer.removeAllViews();
        searchContainer.setVisibility(View.GONE);
        SearchWorker<T> worker = searchWorker;
        // The stop flag is raised before the thread is interrupted and its queue cleared.
        worker.stopped = true;
        Thread thread = worker.workerThread;
        if (thread != null) {
            thread.interrupt();
            worker.workerThread = null;
        }
        LinkedBlockingQueue<SearchWorker<T>.Job> queue = worker.jobQueue;
        if (queue != null) {
            queue.clear();
            worker.jobQueue = null;
        }
        worker.results = null;
        // Back-references to this browser and the activity are cleared after release so the worker
        // no longer holds them.
        worker.release();
        worker.browser = null;
        worker.activity = null;
        searchWorker = null;
    }

    @Override // View.OnClickListener
    public void onClick(View v) {
        final BrowserActivity context = activity;
        // A fresh builder is made for every click, even for buttons that never show a dialog.
        AlertDialogBuilder builder = new AlertDialogBuilder(context);

        switch (v.getId()) {
            case R.id.fex_createfolder_button:
                // Creating a folder needs canAct; CreateFolderListener gets the EditText so the
                // entered name can be read when OK is pressed. The cancel button has no listener
                // and just closes the dialog.
                if (canAct()) {
                    builder.setTitle(app.getLocalizedString(R.string.__lndeoltelctgfewrto__rdeeiaai));
                    final EditText input = new EditText(context);
                    input.setHint(activity.getLocalizedString(R.string.rfode_atg_eeenhe__weldmfn_anto_irol));
                    input.setFocusable(true);
                    builder.setView(input);

                    CreateFolderListener dialogListener = new CreateFolderListener(this, input);
                    builder.setPositiveButton(activity.getLocalizedString(R.string.otunt_bko), dialogListener);
                    builder.setNegativeButton(activity.getLocalizedString(R.string.nuoe_ctbtalnc), null);
                    activity.showDialog(builder);
                }
                break;
            case R.id.fex_back_button:
                // Below the configured root, back leaves multi-select and goes up one level; at
                // the root it closes the activity instead. currentPath must not be null for
                // equals.
                if (!dataSource.currentPath.equals(AppConfig.getInstance().rootPath)) {
                    if (multiSelectMode) {
                        activity.closeMultiSelect();
                    }
                    updateList(dataSource.navigateUp(this));
                } else { // exit activity
                    activity.finish();
                }
                break;
            case R.id.fex_home_button:
                final View dialogview = new ListView(context);
                // With secondary storage there are four labels, otherwise three.
                boolean sdcard = StorageManager.getInstance().hasSecondaryStorage();
                final String[] labelset = sdcard ? new String[] { activity.getLocalizedString(R.string.mnehrrmtleeon_ymo_ia),
                        activity.getLocalizedString(R.string.mxehrrmtleeon_ymo_ea),
                        activity.getLocalizedString(R.string.o_cldrie_smeomfuh),
                        LocaleConfig.getInstance().customFolderLabel
                } : new String[] { activity.getLocalizedString(R.string.mnehrrmtleeon_ymo_ia), activity.getLocalizedString(R.string.o_cldrie_smeomfuh),
                        LocaleConfig.getInstance().customFolderLabel
                };

                final float density = activity.getResources().getDisplayMetrics().density;
                FrameLayout wrapLayout = new FrameLayout(context);
                // List height is 50 dp per row plus one divider per row. Example: 4 labels,
                // density 2.0 and a 1 px divider give 4 × 50 × 2 + 1 × 4 = 404 px.
                wrapLayout.addView(dialogview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                (int) ((labelset.length * 50 * density) +
                                        (((ListView) dialogview).getDividerHeight() * labelset.length))));
                builder.setView(wrapLayout);
                // The dialog is shown before the adapter is attached; the list fills once
                // setAdapter is called below.
                context.showDialog(builder);
                // Text colours follow the app theme, using the platform's dark or light primary
                // and secondary text colours.
                final int primaryColor = App.instance.theme.isDark() ? activity.getResources().getColor(
                        android.R.color.primary_text_dark) : activity.getResources().getColor(
                        android.R.color.primary_text_light);
                final int secondaryColor = App.instance.theme.isDark() ? activity.getResources().getColor(
                        android.R.color.secondary_text_dark) : activity.getResources().getColor(
                        android.R.color.secondary_text_light);

                ((ListView) dialogview).setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return labelset.length;
                    }

                    @Override
                    public Object getItem(int i) {
                        return labelset[i];
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(int position, View cview, ViewGroup root) {
                        final String label = labelset[position];
                        // The label is mapped to an item, which drives the description line, the
                        // row tag and the custom-folder shortcut.
                        final T data = dataSource.getBasePath(label);
                        RelativeLayout view = new RelativeLayout(activity);
                        // Icon is 30 dp square and margins are 5 dp. Example: at density 2.0, size
                        // is 60 px and margin 10 px.
                        int size = (int) (30 * density);
                        int margin = (int) (5 * density);
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
                        iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        iconParams.setMargins(margin * 2, margin * 2, margin * 2, margin * 2);
                        View icon = new View(activity);
                        // The icon's id is set to its pixel size so the text views can point at it
                        // with LEFT_OF; the value must be non-zero for that rule to resolve.
                        icon.setId(size);
                        icon.setPadding(margin, margin, margin, margin);
                        view.addView(icon, iconParams);
                        // Only the custom-folder row gets an icon drawable and a click listener;
                        // on other rows the icon is an empty view.
                        if (label.equals(LocaleConfig.getInstance().customFolderLabel)) {
                            icon.setBackground(activity.getResources().getDrawable(R.drawable.itelakscs_igbn_ct));
                            if (App.instance.theme.isDark()) {
                                androidx.core.view.ViewCompat.setBackgroundTintList(
                                        icon,
                                        ColorStateList.valueOf(primaryColor));
                            }
                            // Tapping the icon opens that folder and shows the select-folder text
                            // with the label. The text gets its own listener only when it turns
                            // from GONE to VISIBLE, so the listener is attached at most once per
                            // hide.
                            icon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateList(dataSource.openDirectory(data, true, BrowserBase.this));
                                    pathLabel.setText(currentPath());
                                    TextView st = (TextView) activity.findViewById(R.id.select_folder_text);
                                    st.setText(label);
                                    if (st.getVisibility() == View.GONE) {
                                        st.setVisibility(View.VISIBLE);
                                        st.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                LicenseManager settings = prefs;
                                                // Stores whatever folder is current when the text is
                                                // tapped, which may differ from the row that
                                                // revealed it.
                                                String path = currentPath();
                                                SharedPreferences.Editor editor = settings.store.edit();
                                                editor.putString("d_path", path);
                                                // apply writes the preference asynchronously, then
                                                // the text hides itself.
                                                editor.apply();
                                                v.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    activity.closeDialog();
                                }
                            });
                        }
                        TextView labelview = new TextView(activity);
                        labelview.setText(label);
                        labelview.setTextColor(primaryColor);
                        labelview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        labelview.setMaxLines(1);
                        RelativeLayout.LayoutParams tvparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Keeps the label left of the icon so long text cannot overlap it;
                        // setMaxLines(1) limits it to one line.
                        tvparam.addRule(RelativeLayout.LEFT_OF, icon.getId());
                        tvparam.addRule(RelativeLayout.ALIGN_PARENT_START);
                        tvparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        tvparam.leftMargin = margin;
                        tvparam.topMargin = margin;
                        tvparam.bottomMargin = margin * 2;
                        view.addView(labelview, tvparam);

                        TextView descripview = new TextView(activity);
                        // The second line shows the resolved path of the row's item in the smaller
                        // secondary colour.
                        descripview.setText(toPathString(data));
                        descripview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        descripview.setMaxLines(1);
                        descripview.setTextColor(secondaryColor);
                        tvparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvparam.addRule(RelativeLayout.LEFT_OF, icon.getId());
                        tvparam.addRule(RelativeLayout.ALIGN_PARENT_START);
                        tvparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        tvparam.setMargins(margin, margin, margin, margin);
                        view.addView(descripview, tvparam);
                        view.setTag(data);
                        return view;
                    }
                });
                ((ListView) dialogview).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Row taps navigate by label, not by the item stored in the row's tag.
                        navigateTo(labelset[position]);
                        activity.closeDialog();
                    }
                });
                break;
                case R.id.fex_multiselect_button:
                    // Toggling on shows the panel and resets the selection on the activity's
                    // browser before setting the flag.
                    if (multiSelectMode) {
                        activity.closeMultiSelect();
                    } else {
                        activity.multiSelectPanel.setVisibility(View.VISIBLE);
                        BrowserBase browser = activity.browser;
                        browser.selectedItems.clear();
                        browser.multiSelectMode = true;
                    }
                    break;
            case R.id.fex_hidden_convert_format:
                // The current selection is passed as is, with no emptiness check.
                openAudioConverter(selectedItems);
                break;
            case R.id.fex_hidden_move:
                if (selectedItems.isEmpty()) {
                    Toaster.make(context, context.getLocalizedString(R.string.slictdfee_nse_loe), Toast.LENGTH_SHORT).show();
                    break;
                }
                // No break follows: move sets moveMode and falls through to the copy case, so a
                // move is a copy plus delete of each source. The flag stays set until task type 1
                // finishes.
                moveMode = true;
            case R.id.fex_hidden_copy:
                if (selectedItems.isEmpty()) {
                    Toaster.make(context, context.getLocalizedString(R.string.slictdfee_nse_loe), Toast.LENGTH_SHORT).show();
                } else {
                    // Hands the selection to the toolbar with operation code 1 and this browser.
                    toolbar.setOperation(selectedItems, 1, this);
                }
                break;
            case R.id.fex_hidden_delete:
                if (selectedItems.isEmpty()) {
                    Toaster.make(context, context.getLocalizedString(R.string.slictdfee_nse_loe), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Delete files
                builder.setMessage(String.format(app.getLocalizedString(R.string.eoincyilhrfttesdrome__), selectedItems.size()));
                builder.cancelable = false;
                builder.setPositiveButton(app.getLocalizedString(R.string.otunt_bko), new DeleteConfirmListener(this));
                builder.setNegativeButton(app.getLocalizedString(R.string.nuoe_ctbtalnc), new DeleteCancelListener(this));
                activity.showDialog(builder);
                break;
            case R.id.fex_hidden_close:
                activity.closeMultiSelect();
                break;
            case R.id.fex_sort_button:
                final String[] labels = new String[] { activity.getLocalizedString(R.string.blarethap_tso),
                        activity.getLocalizedString(R.string.reastodt_),
                        activity.getLocalizedString(R.string.ztosrise_),
                        activity.getLocalizedString(R.string.ptotryse_)
                };
                ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(context, R.layout.item_single_choice, labels);
                builder.setTitle(activity.getLocalizedString(R.string.yo_stbr));
                // The current sort mode from prefs is the checked entry; FileSortListener gets
                // prefs so it can store the new choice.
                builder.adapterItems(listAdapter, 1, prefs.sortMode, null,
                        new FileSortListener(this, prefs), null);
                builder.setNegativeButton(activity.getLocalizedString(R.string.nuoe_ctbtalnc), null);
                builder.cancelable = true;
                activity.showDialog(builder);
                break;
            case R.id.fex_hidden_share:
                if (selectedItems.isEmpty()) {
                    Toaster.make(context, context.getLocalizedString(R.string.slictdfee_nse_loe), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Share needs canAct and runs task type 7, which turns the selection into share
                // URIs in the background.
                if (canAct()) {
                    if (selectedItems.size() > 0) {
                        new LoadTask(7, null).execute(selectedItems);
                    }
                }
                break;
            case R.id.fex_searh_button:
                final RelativeLayout container = searchContainer;
                // Builds the search panel inside searchContainer. The result is cast to
                // SearchWorker, which cleanup later tears down.
                SearchableFileList searchList = new SearchableFileList(context, container);
                searchWorker = (SearchWorker) searchList;
                DataSource<T> source = dataSource;
                searchList.browser = this;
                ListView resultView = (ListView) searchList.root.findViewById(R.id.listView);
                BrowserBase<String> searchBrowser = searchList.browser;
                BrowserActivity searchActivity = searchList.activity;
                // The result adapter starts with an empty list that is both added and set as
                // items, mirroring the main adapter's setup.
                SearchableFileList.SearchResultRow resultAdapter = searchList.new SearchResultRow(searchActivity);
                searchList.searchRow = resultAdapter;
                ArrayList<String> results = new ArrayList<String>();
                resultAdapter.addAll(results);
                resultAdapter.dataSource = source;
                resultAdapter.items = results;
                resultAdapter.browser = searchBrowser;
                resultView.setAdapter(searchList.searchRow);
                resultView.setOnItemClickListener(new ItemClickHandler(searchList));
                searchList.results = new ArrayList();
                searchList.jobQueue = new LinkedBlockingQueue();
                LinkedBlockingQueue jobs = searchList.jobQueue;
                (searchList.workerThread = searchList.new JobThread(jobs)).setName("Job: " + searchList.hashCode());
                // The thread starts before the first job is queued; it reads jobs from the shared
                // queue.
                searchList.workerThread.start();
                try {
                    // The queue is unbounded, so put never waits for space; InterruptedException
                    // only comes from an interrupt.
                    searchList.jobQueue.put(searchList.new InitJob());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                searchContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.fex_close_button:
                activity.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Tries to open a URI with an external viewer. It grants read and write access to every
     * activity that can handle the type and to this app, then starts a VIEW intent built through
     * ShareCompat.
     */
    public void openFile(Uri uri, String mime) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        // MATCH_DEFAULT_ONLY limits the list to activities accepting CATEGORY_DEFAULT, the ones an
        // implicit start can reach.
        List<ResolveInfo> infoList = app.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : infoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            app.getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        app.getApplicationContext().grantUriPermission(app.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        ComponentName componentName = activity.getComponentName();
        // ShareCompat adds the URI as a stream extra; the action is then switched to VIEW with
        // data and type set, and a read grant added.
        androidx.core.app.ShareCompat.IntentBuilder builder = androidx.core.app.ShareCompat.IntentBuilder.from(activity);
        builder.setStream(uri);
        builder.setType(mime);
        Intent packit = builder.getIntent()
                .setAction(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(packit);
        } catch (ActivityNotFoundException e) {
            intent.setDataAndType(uri, "text/*");
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toaster.make(activity, activity.getLocalizedString(R.string.nitc_viintfyactad_), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            App mcontext = App.instance;
            String text = uri == null ? null : uri.toString();
            // For file-prefixed or /sto strings, the file length is appended; File.length gives 0
            // for a missing file.
            if (text != null && (text.startsWith(AppConfig.getInstance().filePrefix) || text.startsWith("/sto"))) {
                try {
                    text += "  SIZE : " + (new File(text).length());
                } catch (Exception ex) {
                }
            }
            String msg = " mContext " + activity + "  | " + e2.getMessage()
                    + " |   current activity : " + mcontext.activity + "    "
                    + e2.getClass().getName() + "    "
                    + "context in pause " + (activity == null ? "null" : activity.paused) + "   " + text;
            Toaster.make(activity, mcontext.getLocalizedString(R.string.rfp_oelienr_ero), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used by the constructor to find the row to scroll to when purpose is 1.
     */
    public abstract T getParent(T item);

    /**
     * Raw AsyncTask whose taskType selects the work: 0 search, 1 copy or move, 2 extract, 4
     * compress, 5 delete, 6 rename, 7 share URIs, 8 buildResults. Results are lists of T or null.
     */
    public class LoadTask extends AsyncTask {
        public int taskType;

        /**
         * Return code of the last copy in the loop. AsyncTask orders doInBackground before
         * onPostExecute, so the UI thread sees the final value.
         */
        public int result;

        public String query;

        /**
         * The second argument is ignored.
         */
        public LoadTask(int type, Object st) {
            taskType = type;
        }

        @Override // AsyncTask
        public Object doInBackground(Object... params) {
            Object obj = null;
            switch (taskType) {
                case 5:
                    obj = params[0];
                    // Each item is deleted on its own; failures, meaning a non-zero return, are
                    // skipped without stopping the loop.
                    for (int i = 0; i < ((ArrayList<?>) obj).size(); i++) {
                        if (dataSource.delete(((ArrayList<T>) obj).get(i), activity) == 0) {
                            removeFromLibrary(((ArrayList<T>) obj).get(i));
                        }
                    }
                    break;
                case 1:
                    obj = params[0];
                    int count = ((ArrayList<?>) obj).size();
                    ArrayList<T> resultfiles = new ArrayList<T>();
                    for (int i = 0; i < count; i++) {
                        // Copy
                        if ((result = dataSource.copy(((ArrayList<T>) obj).get(i), dataSource.currentPath, resultfiles)) == 0) {
                            onItemsFound(resultfiles);
                        }
                        // In move mode the source is deleted whenever moveMode is set, whatever
                        // copy returned for that item.
                        if (moveMode) {
                            if ((dataSource.delete(((ArrayList<T>) obj).get(i), activity)) == 0) {
                                removeFromLibrary(((ArrayList<T>) obj).get(i));
                            }
                        }
                    }
                    break;
                case 2:
                    // A single extracted item is wrapped in a one-element list. A null result
                    // leaves obj null, which onPostExecute treats as size 0 and reports as an
                    // error.
                    T combined = dataSource.extract((T) params[0], (T) params[1]);
                    if (combined != null) {
                        obj = new ArrayList<T>(1);
                        ((ArrayList<T>) obj).add(combined);
                    }
                    break;
                case 4:
                    // Same wrapping as extract, so onPostExecute can judge success by list size.
                    T created = dataSource.compress(activity, (T) params[0]);
                    if (created != null) {
                        obj = new ArrayList<T>(1);
                        ((ArrayList<T>) obj).add(created);
                    }
                    break;
                case 0:
                    // The query is kept on the task and the search fills a new list under the
                    // current path.
                    query = (String) params[0];
                    ArrayList<T> found = new ArrayList<T>();
                    dataSource.search(dataSource.currentPath, query, found);
                    obj = found;
                    break;
                case 6:
                    obj = renameItem(params);
                    break;
                case 7:
                    // share
                    obj = dataSource.getShareUris((ArrayList<T>) params[0]);
                    break;
                case 8:
                    obj = buildResults(params);
                    break;
            }
            return obj;
        }

        @Override // AsyncTask
        public void onPostExecute(Object obj) {
            // Unchecked cast of the task result; a null result gives size 0.
            ArrayList<T> list = (ArrayList<T>) obj;
            int size = list != null ? list.size() : 0;
            // The progress dialog is dismissed and dropped first, for every task type.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
            switch (taskType) {

                case 1:
                    // Ends move mode, leaves multi-select, toasts by the last copy code, clears
                    // the toolbar operation with -1 and reloads the list.
                    if (moveMode) {
                        moveMode = false;
                    }
                    activity.closeMultiSelect();
                    if (result == 0) {
                        Toaster.make(activity, app.getLocalizedString(R.string.po_oasycptke_), Toast.LENGTH_SHORT).show();
                    } else {
                        Toaster.make(activity, app.getLocalizedString(R.string.sp_ildye_pceatfoa), Toast.LENGTH_SHORT).show();
                    }
                    toolbar.setOperation(null, -1, null);
                    refreshList();
                    activity.onFilesChanged();
                    break;
                case 4:
                    // Compress counts as success only when one item came back.
                    if (size > 0) {
                        refreshList();
                    } else {
                        Toaster.make(activity, activity.getLocalizedString(R.string.rrero), Toast.LENGTH_LONG).show();
                    }
                    activity.onFilesChanged();
                    break;
                case 6:
                    // Rename checks for null rather than size, so an empty list still refreshes.
                    if (list != null) {
                        refreshList();
                    } else {
                        Toaster.make(activity, activity.getLocalizedString(R.string.rrero), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    if (size > 0) {
                        refreshList();
                    } else {
                        Toaster.make(activity, activity.getLocalizedString(R.string.rrero), Toast.LENGTH_LONG).show();
                    }
                    activity.onFilesChanged();
                    toolbar.setOperation(null, -1, null);
                    break;
                case 8:
                    onResultsReady(list);
                    break;
                case 5:
                    // Delete gives no success or failure toast; it just resets selection state and
                    // reloads.
                    activity.closeMultiSelect();
                    toolbar.setOperation(null, -1, null);
                    refreshList();
                    activity.onFilesChanged();
                    break;
                case 7:
                    // Share results go to the subclass before multi-select is closed.
                    onShareReady(list);
                    activity.closeMultiSelect();
                    break;
                case 0:
                    onFolderCreated(list);
                    break;
                default:
                    break;
            }
        }

        @Override // AsyncTask
        public void onPreExecute() {
            String title = null;
            switch (taskType) {
                case 5:
                    title = activity.getLocalizedString(R.string.routidmd__eetemleenn_dw);
                    break;
                case 6:
                    title = activity.getLocalizedString(R.string.roumidmr__eetamneenn_dw);
                    break;
                case 4:
                    title = activity.getLocalizedString(R.string.nrp_wt_dmuozneeiimd_);
                    break;
                case 0:
                    title = activity.getLocalizedString(R.string.ilrhece_stta);
                    break;
                case 2:
                    title = activity.getLocalizedString(R.string.twzum_rudinoinden_p_me);
                    break;
                default:
                    title = activity.getLocalizedString(R.string.tci_dnudomwyr_eomn_pe);
                    break;
            }
            progressDialog = ProgressDialog.show(activity, title,
                    app.getLocalizedString(R.string.drtwroaosigae_gil_ps), true, false);
        }
    }

    /**
     * Runtime simple name of the concrete subclass, not of this base class.
     */
    public final String tag = getClass().getSimpleName();

    public final BrowserActivity activity;
    public ItemAdapter<T> adapter;

    public final DataSource<T> dataSource;

    /**
     * Assigned by the owner after construction; updateList writes the current path into it.
     */
    public TextView pathLabel;

    /**
     * Set by the move button, read during the copy loop and reset when task type 1 finishes.
     */
    public boolean moveMode = false;
    public final int purpose;

    /**
     * Stays 0 unless purpose is 1.
     */
    public int scrollPosition = 0;
    public boolean multiSelectMode = false;

    /**
     * Shared by long-click, which holds exactly one item, and multi-select, which holds the ticked
     * items. Long-click replaces the contents.
     */
    public ArrayList<T> selectedItems;

    /**
     * Holds a pending copy or move selection; setOperation with null and -1 clears it after tasks
     * finish.
     */
    public FileOperator<T> toolbar;

    public ProgressDialog progressDialog;
    public RelativeLayout searchContainer;

    /**
     * Non-null only between the search button and cleanup.
     */
    public SearchWorker<T> searchWorker;
    public App app = App.instance;
    public LicenseManager prefs = LicenseManager.getInstance();
    /**
     * Outside multi-select a tap opens the item. In multi-select with the toolbar visible, tapping
     * a non-folder flashes the toolbar; otherwise the tap toggles the item's selection.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            T item = adapter.getItem(pos);
            if (multiSelectMode) {
                if (toolbar.getVisibility() == View.VISIBLE) {
                    // openFolder returns true when it handled the item as a folder, and then no
                    // flash is played.
                    if (!openFolder(item)) {
                        final int from_col = App.instance.theme.toolbarColor;
                        final int to_col = App.instance.theme.highlightColor;
                        // Fades from the toolbar colour to the highlight colour over 300 ms. Any
                        // update at or past 299 ms starts another 300 ms animator back to the
                        // toolbar colour.
                        ValueAnimator fadein = ValueAnimator.ofObject(new ArgbEvaluator(), from_col, to_col);
                        fadein.setDuration(300);
                        fadein.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                long t = animation.getCurrentPlayTime();
                                if (t < 299) {
                                    int newColor = (Integer) animation.getAnimatedValue();
                                    toolbar.setBackgroundColor(newColor);
                                } else {
                                    ValueAnimator fadeback = ValueAnimator.ofObject(new ArgbEvaluator(),
                                            to_col, from_col);
                                    fadeback.setDuration(300);
                                    fadeback.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            int newColor = (Integer) animation.getAnimatedValue();
                                            toolbar.setBackgroundColor(newColor);
                                        }
                                    });
                                    fadeback.start();
                                }
                            }
                        });
                        fadein.start();
                        AnimationDrawable frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(new ColorDrawable(App.instance.theme.highlightColor), 500);
                        @SuppressWarnings("unused")
                        Drawable background = toolbar.getBackground();
                    }
                } else {
                    // Selection state is read from the row's tick icon, not from selectedItems, so
                    // both must stay in step.
                    View selectedIcon = view.findViewById(R.id.multiselected_icon);
                    if (selectedIcon.getVisibility() == View.VISIBLE) {
                        selectedIcon.setVisibility(View.GONE);
                        selectedItems.remove(item);
                        // Deselecting the last item leaves multi-select mode and redraws the rows.
                        if (selectedItems.size() == 0) {
                            selectedItems.clear();
                            adapter.notifyDataSetChanged();
                            multiSelectMode = false;
                        }
                    } else {
                        selectedIcon.setVisibility(View.VISIBLE);
                        selectedItems.add(item);
                    }
                }
            } else {
                openItem(item);
            }
        }
    };

    public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
            // Ignored in multi-select mode. Otherwise the pressed item becomes the only selection
            // and an eight-option menu titled with getItemTitle is shown; ItemMenuListener works
            // on this browser's selection.
            if (!multiSelectMode) {
                // Select file for options menu
                if (!selectedItems.isEmpty()) {
                    selectedItems.clear();
                }
                T item = adapter.getItem(i);
                selectedItems.add(item);
                String[] menuOptions = new String[] { activity.getLocalizedString(R.string.er_anunpo_wdoendm_s),
                        activity.getLocalizedString(R.string.routidmd__eetemleenn_dw),
                        activity.getLocalizedString(R.string.roumidmr__eetamneenn_dw),
                        activity.getLocalizedString(R.string.tci_dnudomwyr_eomn_pe),
                        activity.getLocalizedString(R.string.nrt_wt_dmuocneeuimd_),
                        activity.getLocalizedString(R.string.nrp_wt_dmuozneeiimd_),
                        activity.getLocalizedString(R.string.twasm_rudrhoinden_e_me),
                        activity.getLocalizedString(R.string.ndmrrutw_mtfcd_voaroee_non)
                };
                AlertDialogBuilder openMenu = new AlertDialogBuilder(activity);
                openMenu.setTitle(getItemTitle(item));
                openMenu.setItems(menuOptions, new ItemMenuListener(BrowserBase.this));
                activity.showDialog(openMenu);
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    public abstract Intent createIntent(View container);

    /**
     * True when the item was handled as a folder; the click listener uses this to decide whether
     * to flash the toolbar.
     */
    public abstract boolean openFolder(T item);

    public abstract void openItem(T r);

    /**
     * Used for the description line of each storage-location row.
     */
    public abstract String toPathString(T r);

    public abstract String getItemTitle(T item);

    /**
     * Feeds pathLabel and the path saved under d_path.
     */
    public abstract String currentPath();

    public abstract String getSummary(ArrayList<T> items);

    /**
     * Called from the base constructor; a null return makes the browser start at the root.
     */
    public abstract T readInitialItem(Bundle b, Intent intent);

    /**
     * combineItems passes the addition as the first argument and a one-element list holding the
     * target as the second.
     */
    public abstract boolean hasFreeSpace(T target, ArrayList<T> others);

    /**
     * Gate checked before creating folders, extracting, deleting and sharing; when false those
     * actions do nothing.
     */
    public abstract boolean canAct();
}
