package com.valdania.b2c.ui.venue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valdania.R;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.AdapterItemLoader;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.database.DatabaseColumns;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.messages.AdapterItem;
import com.valdania.b2c.model.messages.MessageAdapterItem;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.utils.LoaderIds;
import com.valdania.to.operator.v01.VenueTO;

import java.util.ArrayList;

/**
 * Messages tab of a venue: the history of this venue's sessions (messages, orders, actions and
 * check-in/out dividers) read from the local database by AdapterItemLoader, and a field to send a
 * message to the venue. msgType 6 fetches the history from the backend into the database, msgType
 * 3 sends a message and msgType 22 (started by VenueActivity) clears the unread count, which this
 * fragment reports to the activity's messages tab.
 */
public class VenueMessagesFragment extends VenueFragment {

    /**
     * Implemented by the host activity to show the venue's unread message count.
     */
    public interface Callbacks {
        void setMessageTabCount(int cnt);
    }

    private MessagesAdapter mAdapter;
    private ListView mList;
    private EditText mMessageEdit;

    private LoaderManager.LoaderCallbacks<ArrayList<AdapterItem>> mItemsCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<AdapterItem>>() {
        @Override
        public Loader<ArrayList<AdapterItem>> onCreateLoader(int id, Bundle args) {
            return new AdapterItemLoader(getActivity(), mVenueId);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<AdapterItem>> loader, ArrayList<AdapterItem> data) {
            if (mAdapter != null) {
                // Messages still being sent, or failed, are kept by swapData.
                mAdapter.swapData(data);
                mAdapter.notifyDataSetChanged(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<AdapterItem>> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mUnreadCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // venueInfo/<venueId> selects the row of this venue.
            Uri uri = Uri.withAppendedPath(ContentProviderDb.CONTENT_URI_VENUE_INFO, String.valueOf(mVenueId));
            return new CursorLoader(getActivity(), uri,
                    new String[] { DatabaseColumns.GlobalVenueInfo.UNREAD_MSG_CNT }, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            int cnt = 0;
            if (data != null && data.moveToFirst()) {
                cnt = data.getInt(0);
            }
            if (getActivity() != null) {
                ((Callbacks) getActivity()).setMessageTabCount(cnt);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_messages, container, false);
        mProgressView = mFragmentView.findViewById(R.id.progress);
        mErrorView = mFragmentView.findViewById(R.id.error_rl);
        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing extra gives venue id 0.
        mVenueId = getActivity().getIntent().getLongExtra("venueId", 0L);

        mList = (ListView) view.findViewById(R.id.list);
        mAdapter = new MessagesAdapter(getActivity(), mList, this);
        mList.setAdapter(mAdapter);

        mMessageEdit = (EditText) view.findViewById(R.id.messages_edit);
        view.findViewById(R.id.messages_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        view.findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHistory(-1L);
            }
        });

        getLoaderManager().initLoader(LoaderIds.MESSAGES, null, mItemsCallbacks);
        getLoaderManager().initLoader(LoaderIds.UNREAD, null, mUnreadCallbacks);

        // The venue's past sessions and the current one.
        loadHistory(-1L);
    }

    /**
     * Reloads the history of one session, or of the whole venue when clientSessionId is null or
     * negative.
     */
    public void update(Long clientSessionId) {
        // Before its view is created the fragment has no venue yet; it loads the history then.
        if (!isAdded() || mVenueId == null) {
            return;
        }
        loadHistory(clientSessionId == null ? -1L : clientSessionId);
        reloadItems();
    }

    public MessagesAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Order rows take item names and prices from the menu, so they are rebuilt.
     */
    @Override
    public void onMenuLoaded() {
        if (mAdapter != null) {
            mAdapter.menuLoaded();
        }
        reloadItems();
    }

    /**
     * Rows take action and state names from the venue's code books, so they are rebuilt.
     */
    @Override
    public void onVenueDetailsLoaded(VenueTO venueTO) {
        reloadItems();
    }

    /**
     * Reads the history from the database again, as the "messages_changed" broadcast does.
     */
    private void reloadItems() {
        if (isAdded()) {
            Loader<ArrayList<AdapterItem>> loader = getLoaderManager().getLoader(LoaderIds.MESSAGES);
            if (loader != null) {
                loader.onContentChanged();
            }
        }
    }

    /**
     * msgType 6 stores the history in the database and reloads AdapterItemLoader. A
     * negative session id fetches the venue's history, as many sessions as configured while the
     * list is empty, else the latest one.
     */
    private void loadHistory(long sessionId) {
        Bundle params = new Bundle();
        params.putInt("msgType", ValdaniaMsgHandler.MSG_GET_VENUE_HISTORY);
        params.putLong("venueId", mVenueId);
        params.putLong("sessionId", sessionId);
        params.putInt("adapterCnt", mAdapter == null ? 0 : mAdapter.getCount());
        startTask(params, false);
    }

    /**
     * Adds the typed text to the list as a pending message and sends it with msgType 3. Only
     * possible while checked in at this venue.
     */
    private void sendMessage() {
        String text = mMessageEdit.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (!VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId)) {
            ThemedDialogFragment.createDialog(getActivity(), R.string.check_in, R.string.need_to_be_checked_in, null);
            return;
        }
        MessageAdapterItem item = mAdapter.addMessage(text);
        mAdapter.notifyDataSetChanged(true);
        mMessageEdit.setText("");

        Bundle params = new Bundle();
        params.putInt("msgType", ValdaniaMsgHandler.MSG_CREATE_MESSAGE);
        params.putString("message", text);
        params.putSerializable("adapterItem", item);
        startTask(params, false);
    }

    @Override
    protected void onPreExecute(int msg, Bundle params) {
        super.onPreExecute(msg, params);
        switch (msg) {
            case ValdaniaMsgHandler.MSG_GET_VENUE_HISTORY:
                // The progress shows only while there is nothing to show yet.
                if (mAdapter != null && mAdapter.getCount() == 0) {
                    mErrorView.setVisibility(View.GONE);
                    mProgressView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onPostExecute(int msg, Bundle params, int errorCode) {
        super.onPostExecute(msg, params, errorCode);
        switch (msg) {
            case ValdaniaMsgHandler.MSG_GET_VENUE_HISTORY:
                if (mProgressView != null) {
                    mProgressView.setVisibility(View.GONE);
                }
                // On success the handler's "messages_changed" broadcast has already reloaded the
                // list through AdapterItemLoader.
                if (errorCode != ErrorCodes.OK && mErrorView != null && mAdapter != null && mAdapter.getCount() == 0) {
                    mErrorView.setVisibility(View.VISIBLE);
                }
                break;
            case ValdaniaMsgHandler.MSG_CREATE_MESSAGE: {
                MessageAdapterItem item = (MessageAdapterItem) params.getSerializable("adapterItem");
                item.setProcessed(true);
                item.setIsSendingFailed(errorCode != ErrorCodes.OK);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                // The sent message is stored locally with its session's history, so it stays
                // when the list is reloaded.
                if (errorCode == ErrorCodes.OK && VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId)) {
                    loadHistory(VenuesCache.getInstance().getSession().getId());
                }
                break;
            }
        }
    }

    @Override
    protected void onCancel(int msg, Bundle params) {
        super.onCancel(msg, params);
        switch (msg) {
            case ValdaniaMsgHandler.MSG_GET_VENUE_HISTORY:
                if (mProgressView != null) {
                    mProgressView.setVisibility(View.GONE);
                }
                break;
            case ValdaniaMsgHandler.MSG_CREATE_MESSAGE: {
                // A message whose sending was cancelled can be sent again from its long-click menu.
                MessageAdapterItem item = (MessageAdapterItem) params.getSerializable("adapterItem");
                item.setProcessed(true);
                item.setIsSendingFailed(true);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
