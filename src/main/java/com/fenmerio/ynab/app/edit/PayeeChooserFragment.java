/*
 * A list fragment for choosing a payee by name. When the filter is empty it puts a "Near You"
 * section of nearby places, taken from its arguments, ahead of the budget's payees. onCreate gives
 * each nearby place a made-up id counting down from Long.MAX_VALUE and loads them into a
 * MatrixCursor. The first budget callback builds the PayeeListAdapter, whose filter runs
 * queryProvider. That searches the payee table, decides whether to offer a "create payee" row, and
 * puts the nearby cursor first when the filter is empty. Edit mode shows forget buttons, and
 * removing a nearby payee rebuilds its cursor and animates the surviving rows, matched by id, into
 * their new places.
 */
package com.fenmerio.ynab.app.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmerio.ynab.app.PayeeChooserListener;
import com.fenmerio.ynab.app.PayeeListAdapter;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.ui.FragmentHelper;
import com.fenmerio.ynab.app.ui.KeyboardUtils;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.ArgsHolder;
import com.fenmerio.ynab.core.database.TransferHelper;
import com.fenmerio.ynab.core.database.PayeeTable;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.location.NearbyPlaces;
import com.fenmerio.ynab.core.util.TextUtils2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chooses payees. This adds "nearby payee" data to the list of payees in the
 * budget file.
 */
public class PayeeChooserFragment extends ListFragment {

    private PayeeChooserListener listener;
    /**
     * Null when no arguments were given. removeNearbyPayee removes entries from this list in
     * place.
     */
    private ArrayList<NearbyPlaces.NearbyPlace> nearbyPayees;
    private TextView createPayeeView;
    private View sectionHeading;
    private View nearbyHeader;
    private PayeeListAdapter payeeAdapter;
    /**
     * Rebuilt after every removal. mergeWithNearby always reads the current instance.
     */
    private MatrixCursor nearbyCursor;
    /**
     * The latest database result. animateListChange merges it again, so a removal does not run a
     * new query.
     */
    private Cursor filteredCursor;
    private boolean editing;
    private BudgetBase budget;
    private EditText filterInput;
    private View filterCancel;
    /**
     * Maps a place key to its made-up id. If two places share a key, the later put wins and both
     * rows carry the same id.
     */
    private final HashMap<String, Long> idsByGuid = new HashMap<String, Long>();
    /**
     * Row tops in pixels before a swap, looked up by item id after layout. The map is emptied once
     * the animations start.
     */
    private final HashMap<Long, Integer> topByRowId = new HashMap<Long, Integer>();
    private TextView editButton;
    /**
     * getLong returns 0 when the key is missing. Only values above zero exclude an account in
     * queryProvider.
     */
    private long excludeAccountId;

    public static PayeeChooserFragment newInstance(
            ArrayList<NearbyPlaces.NearbyPlace> nearbyPayees, long excludeAccountId) {
        PayeeChooserFragment frag = new PayeeChooserFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("location", nearbyPayees);
        args.putLong("excludeAccountId", excludeAccountId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            nearbyPayees = args.getParcelableArrayList("location");
            // Ids are indexed first because buildNearbyCursor reads each row's id from idsByGuid.
            indexNearbyPayees();
            buildNearbyCursor();
            excludeAccountId = args.getLong("excludeAccountId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generic_chooser, container, false);
        filterInput = (EditText) view.findViewById(R.id.filter);
        filterInput.setHint("Find or add a payee");
        filterInput.requestFocus();
        // Focus is requested first, so the keyboard opens for the filter field.
        KeyboardUtils.toggleKeyboard(getActivity());
        filterCancel = view.findViewById(R.id.filter_cancel);
        filterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterInput.setText("");
            }
        });

        // The content container is passed only for layout parameters and the view is not attached
        // yet. The addView at index 0 below places it above the list.
        createPayeeView = (TextView) inflater.inflate(
                R.layout.button_create_new_payee,
                (ViewGroup) view.findViewById(R.id.content_container),
                false);
        createPayeeView.setVisibility(View.GONE);
        createPayeeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String payee = filterInput.getText().toString();
                payee = TextUtils2.normalizeWhitespace(payee);
                choosePayee(payee);
            }
        });
        ViewGroup contentContainer = (ViewGroup) view.findViewById(R.id.content_container);
        contentContainer.addView(createPayeeView, 0);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setHeaderDividersEnabled(false);
        nearbyHeader = onGetLayoutInflater(savedInstanceState)
                .inflate(R.layout.nearby_payees_section_heading,
                        getListView(),
                        false);
        sectionHeading = nearbyHeader.findViewById(R.id.section_heading);
        editButton = (TextView) sectionHeading.findViewById(R.id.section_heading_button);
        editButton.setVisibility(View.VISIBLE);
        editButton.setText("Edit");
        editButton.setOnClickListener(editToggleListener);
        ((TextView) sectionHeading.findViewById(android.R.id.title)).setText("Near You");
        // The header is added only when there are nearby payees, and onListItemClick's position
        // offset depends on whether it is present.
        if (nearbyPayees != null && nearbyPayees.size() > 0) {
            getListView().addHeaderView(nearbyHeader);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = FragmentHelper.findHandler(this, PayeeChooserListener.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        BudgetManager.INSTANCE.addBudgetListener(budgetListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        BudgetManager.INSTANCE.removeBudgetListener(budgetListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's current cursor is closed when the fragment is destroyed.
        Cursor c = payeeAdapter.getCursor();
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle("Payee");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Header rows come before adapter rows. With the "Near You" header present, list position
        // 1 is adapter item 0.
        String payeeName = (String) payeeAdapter.getItem(position - l.getHeaderViewsCount());
        choosePayee(payeeName);
    }

    private void choosePayee(String payeeName) {
        KeyboardUtils.hideKeyboard(getActivity());
        listener.onPayeeChosen(payeeName);
    }

    private void indexNearbyPayees() {
        if (nearbyPayees != null) {
            // Ids count down, so three places get Long.MAX_VALUE, MAX_VALUE-1 and MAX_VALUE-2.
            long id = Long.MAX_VALUE;
            for (NearbyPlaces.NearbyPlace pl : nearbyPayees) {
                idsByGuid.put(pl.placeKey, id--);
            }
        }
    }

    private void buildNearbyCursor() {
        // Column 1 is "name", the same index queryProvider reads from database rows. Nearby rows
        // always carry 0 for isTransfer.
        nearbyCursor = new MatrixCursor(new String[] {
                "_id",
                "name",
                "guid",
                "isTransfer",
                "distance",
                "locationGuid",
                });
        if (nearbyPayees != null) {
            for (NearbyPlaces.NearbyPlace pl : nearbyPayees) {
                nearbyCursor.newRow()
                        .add(idsByGuid.get(pl.placeKey))
                        .add(pl.name)
                        .add(pl.placeKey)
                        .add(0)
                        .add(pl.distance)
                        .add(pl.locationGuid);
            }
        }
    }

    private Cursor mergeWithNearby(Cursor c) {
        // Nearby rows come first, so they sit directly under the "Near You" header.
        return new MergeCursor(new Cursor[] {
                nearbyCursor,
                c,
        });
    }

    private FilterQueryProvider queryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            SQLiteDatabase db = budget.getDatabase();
            // When an account is excluded, the search receives the transfer-prefixed name of
            // that account; otherwise it receives null.
            ArgsHolder args = PayeeTable.buildSearchQuery(constraint,
                    excludeAccountId > 0
                            ? TransferHelper.withPrefix(
                                    AccountTable.getInstance().getNameById(db, Long.valueOf(excludeAccountId)))
                            : null);
            // This replaces the previous result on each query, and the animation code reuses it.
            filteredCursor = db.rawQuery(args.text, args.args);

            // Determine if we should show the "create this payee" option.
            boolean found = false;
            String normalized = TextUtils2.normalizeWhitespace(constraint.toString());
            if (!TextUtils.isEmpty(normalized)) {
                // The scan looks for a row whose normalized column-1 name equals the typed text
                // and stops at the first match, leaving the cursor moved from its start.
                while (filteredCursor.moveToNext()) {
                    if (normalized.equals(
                        TextUtils2.normalizeWhitespace(filteredCursor.getString(1)))) {
                        found = true;
                        break;
                    }
                }
            } else {
                // An empty filter counts as found, so the create row stays hidden until something
                // is typed.
                found = true;
            }
            final boolean createVisible = !found;
            final boolean nearbyShown = TextUtils.isEmpty(normalized);
            // The view changes are posted to run on createPayeeView's thread, whichever thread
            // runs the query.
            createPayeeView.post(new Runnable() {
                @Override
                public void run() {
                    createPayeeView.setVisibility(createVisible ? View.VISIBLE : View.GONE);
                    if (nearbyShown) {
                        // The heading comes back only if at least one nearby payee remains.
                        if (nearbyPayees != null && nearbyPayees.size() > 0) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                    } else {
                        sectionHeading.setVisibility(View.GONE);
                    }
                }
            });
            // Nearby rows are merged in only when the trimmed constraint is empty, as the heading
            // is shown. Any other typed text shows database matches only.
            return nearbyShown
                    ? mergeWithNearby(filteredCursor)
                    : filteredCursor;
        }
    };

    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            payeeAdapter.getFilter().filter(s);
            // For example, typing "Cafe" labels the button Create "Cafe" payee.
            createPayeeView.setText("Create \"" +
                            TextUtils2.normalizeWhitespace(s.toString()) +
                            "\" payee");
            filterCancel.setVisibility(TextUtils.isEmpty(s)
                            ? View.GONE
                            : View.VISIBLE);
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {}
    };

    private BudgetManager.BudgetListener budgetListener = new BudgetManager.BudgetListener() {
        @Override
        public void onBudgetChanged(BudgetBase budget) {
            // This follows the same lazy pattern as the category chooser: the adapter is built
            // once, and later budgets only replace the budget and refilter.
            if (PayeeChooserFragment.this.budget == null) {
                payeeAdapter = new PayeeListAdapter(
                        getActivity(),
                        budget,
                        null,
                        R.layout.payee_list_item,
                        1,
                        PayeeChooserFragment.this);
                PayeeChooserFragment.this.setListAdapter(payeeAdapter);
                payeeAdapter.setFilterQueryProvider(queryProvider);
            }
            PayeeChooserFragment.this.budget = budget;
            payeeAdapter.getFilter().filter(filterInput.getText());

            // Removing before adding keeps a single watcher across repeated budget loads, so each
            // keystroke filters only once.
            filterInput.removeTextChangedListener(filterWatcher);
            filterInput.addTextChangedListener(filterWatcher);
        }
    };

    private final View.OnClickListener editToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap flips between Edit and Done and shows or hides the forget buttons to match.
            editing = !editing;
            editButton.setText(editing ? "Done" : "Edit");
            payeeAdapter.setShowingForgetButtons(editing);
        }
    };

    public void removeNearbyPayee(View row, String guid) {
        NearbyPlaces.NearbyPlace deleted = null;
        // The match is on locationGuid. With no match, deleted stays null, remove finds no
        // non-null entry to drop, and the listener receives null.
        for (NearbyPlaces.NearbyPlace payee : nearbyPayees) {
            if (payee.locationGuid.equals(guid)) {
                deleted = payee;
                break;
            }
        }
        nearbyPayees.remove(deleted);
        // The cursor must be rebuilt before animating, because animateListChange merges the new
        // nearbyCursor.
        buildNearbyCursor();
        animateListChange(getListView(), row);

        listener.onNearbyPayeeRemoved(deleted);
    }

    private long itemIdAt(int pos, ListAdapter adapter) {
        // A negative position yields -1 instead of asking the adapter.
        return pos < 0 ? -1 : adapter.getItemId(pos);
    }

    private void animateListChange(final ListView listView, View removedRow) {
        // The list is disabled until the animation set ends, so rows cannot be clicked while they
        // move.
        listView.setEnabled(false);

        // The same adapter object serves both before and after the swap, so old and new rows are
        // looked up by id in one place.
        final ListAdapter outAdapter = listView.getAdapter();

        // Save the top position of all rows.
        int firstPos = listView.getFirstVisiblePosition();

        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            // The removed row is skipped so it gets no saved top.
            if (child == removedRow) {
                continue;
            }
            long id = itemIdAt(firstPos + i, outAdapter);
            topByRowId.put(id, child.getTop());
        }

        // Nearby ids come from the index built in onCreate(Bundle) and do not change, so surviving rows
        // keep their ids across the swap.
        payeeAdapter.swapCursor(mergeWithNearby(filteredCursor));
        // The header is removed once the last nearby payee is gone.
        if (nearbyPayees.size() == 0 && getListView().getHeaderViewsCount() > 0) {
            listView.removeHeaderView(nearbyHeader);
        }

        final ViewTreeObserver observer = listView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so it runs only for the next draw.
                observer.removeOnPreDrawListener(this);

                ArrayList<Animator> anims = new ArrayList<Animator>();

                // Translate all existing views from the old position.
                int firstPos = listView.getFirstVisiblePosition();
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    long id = itemIdAt(firstPos + i, outAdapter);
                    Integer oldTop = topByRowId.get(id);
                    int top = child.getTop();
                    int delta;
                    if (oldTop != null) {
                        if (oldTop != top) {
                            // For example, a row that was at 300 and is now at 180 starts at
                            // translationY 120 and slides to 0.
                            delta = oldTop - top;
                            anims.add(createTranslateAnimator(child, delta));
                        } // else it's at the correct position
                    } else {
                        // A new view, should be translated offscreen.
                        delta = child.getHeight() + listView.getDividerHeight();
                        if (i <= 0) {
                            // Appearing at the beginning
                            delta = -delta;
                        }
                        anims.add(createTranslateAnimator(child, delta));
                    }
                }

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(anims);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listView.setEnabled(true);
                    }
                });
                animatorSet.start();

                // The map is emptied so the next removal starts with no stale tops.
                topByRowId.clear();
                // Returning true lets this frame draw, with the animations starting from their
                // offsets.
                return true;
            }
        });
    }

    private ObjectAnimator createTranslateAnimator(View view, int delta) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,
                "translationY",
                delta,
                0);
        // Every row moves over the same 150ms, so they travel together.
        animator.setDuration(150);
        return animator;
    }
}
