/*
 * Shows the locally stored users grouped under group headers, lets the person pick one, and hands
 * that user back to the caller as the activity result. onCreate reads users from DBAdapter and
 * builds a UserAdapter, which flattens them into header and user rows, with an unassigned
 * placeholder first. Tapping a user row puts that user into the launching intent under
 * "assignToResult" and finishes. The download menu item runs LoadUserGroupUsersTask off the main
 * thread; it reports back through onListRefreshComplete or onListRefreshCancelled. The search box
 * narrows the rows through UserAdapter.filter, which rebuilds the shown list from a full copy.
 */
package com.sydadex.fastfield;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UserListActivity extends AppCompatActivity {

    private static final String TAG = "UserListActivity";

    private UserAdapter mUserAdapter = null;
    private LinearProgressIndicator mProgress;

    /**
     * Resolved once, when the class loads, through GlobalState. It serves as the placeholder's
     * group, first name and user name, and onBindViewHolder compares user names against it.
     */
    private static final String UNASSIGNED = GlobalState.getInstance().getString(R.string.unassigned);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        RecyclerView rvUsers = findViewById(R.id.recyclerViewUserList);
        mProgress = findViewById(R.id.progressUserListLoad);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.assign_to);
        }

        rvUsers.setHasFixedSize(true);
        rvUsers.setLayoutManager(new LinearLayoutManager(this));

        // Runs on the main thread. The task reads the same list again after each refresh.
        DBAdapter db = new DBAdapter(this);
        List<UserGroupUser> userGroupUsers = db.userGroupUsersList();
        mUserAdapter = new UserAdapter(userGroupUsers, this);
        rvUsers.setAdapter(mUserAdapter);
        rvUsers.addItemDecoration(new DividerItemDecoration(rvUsers.getContext(), DividerItemDecoration.VERTICAL));

        if (mUserAdapter != null) {
            // Only UserViewHolder registers clicks, so position always names a user row and the
            // cast below holds. If the item is null no result is set, and the activity still
            // finishes, so the caller gets the default RESULT_CANCELED.
            mUserAdapter.setOnItemClickListener((view, position) -> {
                if (mUserAdapter.mItems.get(position) != null) {
                    UserGroupUser user = ((UserAdapter.UserItem)mUserAdapter.mItems.get(position)).getUser();
                    // Reuses the launching intent, so any extras it arrived with go back to the
                    // caller along with the chosen user.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("assignToResult", user);
                    setResult(Activity.RESULT_OK, returnIntent);
                }
                this.finish();
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;

        } else if (item.getItemId() == R.id.menuItemUserListDownload) {
            // The bar is shown before the offline and network checks, so the else branch must hide
            // it again; onListRefreshCancelled does that.
            toggleProgress(true);
            GlobalState gs = GlobalState.getInstance();
            if (!gs.isWorkOffline() && Utilities.isNetworkAvailable()) {
                new LoadUserGroupUsersTask(this).execute();
            } else {
                onListRefreshCancelled();
                Utilities.logInfo(TAG, String.format("Unable to refresh user list. isWorkOffline: %s, isNetworkAvailable: %s", gs.isWorkOffline(), Utilities.isNetworkAvailable()));
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_user_list_activity, menu);

        Drawable refreshIcon = menu.findItem(R.id.menuItemUserListDownload).getIcon();
        if (refreshIcon != null) {
            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other users of the same drawable resource.
            DrawableCompat.setTint(refreshIcon.mutate(), getResources().getColor(R.color.lightGray));
        }

        SearchView searchView = (SearchView) menu.findItem(R.id.menuItemUserListSearch).getActionView();

        // Both callbacks filter, so the list narrows on every keystroke and not only on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mUserAdapter.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mUserAdapter.filter(newText);
                return true;
            }
        });

        return true;
    }

    /**
     * A null or empty list counts as a failed refresh and leaves the current rows in place.
     * Otherwise the shown list is replaced, and the full copy is cleared and refilled, so later
     * filters start from the new data.
     */
    public void onListRefreshComplete(List<UserGroupUser> userList) {
        toggleProgress(false);
        if (userList != null && !userList.isEmpty()) {
            if (mUserAdapter == null) {
                mUserAdapter = new UserAdapter(userList, this);
            }
            mUserAdapter.mItems = UserAdapter.createListItemsMap(userList);
            mUserAdapter.mItemsCopy.clear();
            mUserAdapter.mItemsCopy.addAll(mUserAdapter.mItems);
            mUserAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.refresh_complete, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.refresh_not_available, Toast.LENGTH_LONG).show();
        }
    }

    public void onListRefreshCancelled() {
        toggleProgress(false);
        Toast.makeText(this, R.string.refresh_not_available, Toast.LENGTH_LONG).show();
    }

    /****************************** Private methods */

    private void toggleProgress(boolean show) {
        // Task callbacks can arrive while the activity is closing, so the view is left alone once
        // it is finishing or destroyed.
        if (!this.isFinishing() && !this.isDestroyed()) {
            if (mProgress != null) {
                mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /****************************** Private classes */

    @SuppressLint("StaticFieldLeak")
    private static class LoadUserGroupUsersTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "LoadUserGroupUsersTask";
        /**
         * A weak reference keeps a running task from holding the activity in memory. Each use
         * re-reads get() and rechecks the finishing and destroyed state.
         */
        private final WeakReference<UserListActivity> currentActivity;
        private List<UserGroupUser> mUserList;

        LoadUserGroupUsersTask(UserListActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        /**
         * Returns false when there is no network or any exception is thrown. If the activity is
         * already gone, nothing is fetched, mUserList stays null, and the method still returns
         * true; onPostExecute then skips the callback because of its own activity check.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The network is checked again here, on the worker thread, after the main-thread check
            // in onOptionsItemSelected.
            if (Utilities.isNetworkAvailable()) {
                try {
                    if (currentActivity.get() != null && !currentActivity.get().isFinishing() && !currentActivity.get().isDestroyed())
                    {
                        int userCount = LibraryUtils.retrieveAndStoreRemoteUserGroupUsers(currentActivity.get());
                        DBAdapter db = new DBAdapter(currentActivity.get());
                        mUserList = db.userGroupUsersList();
                        Utilities.logInfo(TAG, String.format("User list refresh complete. User count: %s", userCount));
                    }
                } catch (Exception e) {
                    Utilities.logError(TAG, String.format("list refresh doInBackground: %s", e.getMessage()));
                    return false;
                }
            } else {
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task is reported the same way as a failed refresh, which also hides the
            // progress bar.
            if (currentActivity.get() != null && !currentActivity.get().isFinishing() && !currentActivity.get().isDestroyed())
                currentActivity.get().onListRefreshCancelled();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. When result is true, mUserList is passed on even if it is
            // empty, and onListRefreshComplete then shows the unavailable message.
            if (currentActivity.get() != null && !currentActivity.get().isFinishing() && !currentActivity.get().isDestroyed()) {
                if (result) {
                    currentActivity.get().onListRefreshComplete(mUserList);
                } else {
                    currentActivity.get().onListRefreshCancelled();
                }
            }
            super.onPostExecute(result);
        }
    }

    private static class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Rows on screen. filter clears and refills this list in place, so it must stay a separate
         * list object from mItemsCopy.
         */
        List<ListItem> mItems;
        /**
         * The full, unfiltered row list that filter rebuilds from.
         */
        List<ListItem> mItemsCopy = new ArrayList<>();
        WeakReference<UserListActivity> activity;

        private OnItemClickListener listener;

        UserAdapter(List<UserGroupUser> dataSet, UserListActivity activity) {
            this.activity = new WeakReference<>(activity);
            this.mItems = new ArrayList<>();
            if (dataSet != null) {
                mItems = createListItemsMap(dataSet);
                mItemsCopy.addAll(mItems);
            }
        }

        /**
         * Builds the flat row list. Example: users A (group Field), B (Office) and C (Field) give
         * an UNASSIGNED header, the placeholder row, then each group's header followed by its
         * users in input order (Field: A, C; Office: B). The group order after the placeholder
         * follows the HashMap that groupingBy returns, not the input order. A null list gives no
         * rows; an empty list gives only the placeholder header and row.
         */
        public static List<ListItem> createListItemsMap(List<UserGroupUser> users) {
            List<ListItem> listItemsMap = new ArrayList<>();
            if (users != null) {
                UserGroupUser unassigned = new UserGroupUser();
                unassigned.setGroupName(UNASSIGNED);
                unassigned.setFirstName(UNASSIGNED);
                unassigned.setUserName(UNASSIGNED);
                List<UserGroupUser> list = new ArrayList<>();
                list.add(unassigned);

                Map<String, List<UserGroupUser>> groupedUsers = new LinkedHashMap<>();
                // The placeholder group is inserted first so the LinkedHashMap keeps it at the
                // top. If a real group has the same name, putAll replaces its users but the key
                // keeps first place.
                groupedUsers.put(unassigned.getGroupName(), list);
                groupedUsers.putAll(users.stream()
                        .collect(Collectors.groupingBy(UserGroupUser::getGroupName)));

                for (String group : groupedUsers.keySet()) {
                    HeaderItem header = new HeaderItem();
                    header.setHeader(group);
                    listItemsMap.add(header);
                    for (UserGroupUser userGroupUser : groupedUsers.get(group)) {
                        UserItem item = new UserItem();
                        item.setUser(userGroupUser);
                        listItemsMap.add(item);
                    }
                }
            }

            return listItemsMap;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == ListItem.TYPE_HEADER) {
                View headerView = inflater.inflate(R.layout.row_user_list_header, parent, false);
                return new HeaderViewHolder(headerView);
            } else {
                View userView = inflater.inflate(R.layout.row_user_list, parent, false);
                return new UserViewHolder(userView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The casts below depend on getItemViewType and onCreateViewHolder agreeing on the
            // same row type.
            if (getItemViewType(position) == ListItem.TYPE_HEADER) {
                HeaderItem item = (HeaderItem)mItems.get(position);
                HeaderViewHolder headerHolder = (HeaderViewHolder)holder;

                headerHolder.txtHeader.setText(item.getHeader());

            } else {
                UserItem item = (UserItem)mItems.get(position);
                UserViewHolder userHolder = (UserViewHolder)holder;
                UserGroupUser user = item.getUser();

                // trim drops the trailing space when the last name is empty.
                String name = String.format("%s %s", user.getFirstName(), user.getLastName()).trim();
                userHolder.txtName.setText(name);

                // The placeholder's user name equals UNASSIGNED, so its second line is hidden.
                // This also applies to any user whose name matches it, ignoring case.
                if (!Utilities.stringIsBlank(user.getUserName()) && !user.getUserName().equalsIgnoreCase(UNASSIGNED)) {
                    userHolder.txtEmail.setText(user.getUserName());
                    userHolder.txtEmail.setVisibility(View.VISIBLE);
                } else {
                    userHolder.txtEmail.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).getType();
        }

        /**
         * Empty text restores every row, headers included. Any other text keeps only user rows
         * whose first name, last name or user name contains it, ignoring case, so headers drop out
         * and the results are flat. Example: "ann" keeps a user named Joanne.
         */
        public void filter(String text) {
            mItems.clear();
            if (text.isEmpty()) {
                mItems.addAll(mItemsCopy);
            } else {
                text = text.toLowerCase();
                for (ListItem item : mItemsCopy) {
                    if (item.getType() == ListItem.TYPE_USER) {
                        UserGroupUser user = ((UserItem)item).getUser();
                        if (user.getFirstName().toLowerCase().contains(text) ||
                                user.getLastName().toLowerCase().contains(text) ||
                                user.getUserName().toLowerCase().contains(text)) {
                            mItems.add(item);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * position is the adapter position of the tapped row in the current, possibly filtered,
         * mItems.
         */
        public interface OnItemClickListener {
            void onItemClick(View itemView, int position);
        }

        /**
         * Each row model reports one of these constants, and the constant doubles as the
         * RecyclerView view type.
         */
        public static abstract class ListItem {

            public static final int TYPE_HEADER = 0;
            public static final int TYPE_USER = 1;

            public abstract int getType();
        }

        public static class HeaderItem extends ListItem {
            private String header;

            public String getHeader() {
                return header;
            }

            public void setHeader(String header) {
                this.header = header;
            }

            @Override
            public int getType() {
                return TYPE_HEADER;
            }
        }

        public static class UserItem extends ListItem {
            private UserGroupUser user;

            public UserGroupUser getUser() {
                return user;
            }

            public void setUser(UserGroupUser user) {
                this.user = user;
            }

            @Override
            public int getType() {
                return TYPE_USER;
            }
        }

        /**
         * Registers no click listener, so group headers cannot be picked.
         */
        public static class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView txtHeader;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                this.txtHeader = itemView.findViewById(R.id.txtUserListGroup);
            }
        }

        /**
         * An inner, non-static class, so it can read the adapter's listener field at click time.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder {
            TextView txtName;
            TextView txtEmail;

            public UserViewHolder(@NonNull View itemView) {
                super(itemView);
                this.txtName = itemView.findViewById(R.id.txtUserListName);
                this.txtEmail = itemView.findViewById(R.id.txtUserListEmail);

                itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        int pos = getAdapterPosition();
                        // NO_POSITION comes back while the row is being removed or the layout is
                        // pending, and such clicks are dropped.
                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, pos);
                        }
                    }
                });
            }
        }
    }
}
