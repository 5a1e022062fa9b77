/*
 * Lists the actions a venue allows and sends the one the user picks as an action request. onStart
 * builds the list from the cached venue, but only when the user is checked in at that venue;
 * otherwise the list is empty and the empty view shows. Tapping an action starts
 * MSG_CREATE_ACTION_REQUEST, whose pre-execute, cancel and post-execute callbacks show and hide a
 * progress dialog. On success it broadcasts a refresh notification and closes the screen. A
 * receiver registered from onAttach to onDetach redraws the rows when a
 * CHECK_ACTIVE_OPERATIONS_ALLOWED notification arrives.
 */
package com.valdania.b2c.ui.venue;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdania.R;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.ValdaniaFragment;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.client.v01.NotificationTypeTO;
import com.valdania.to.operator.v01.VenueAllowedActionTO;

import java.util.ArrayList;

public class CallWaiterFragment extends ValdaniaFragment {


    /**
     * Rebuilt on each onStart; the receiver uses it to refresh which rows are enabled.
     */
    private ActionsAdapter mAdapter;
    private long mVenueId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_call_waiter, container, false);
        // In payment-only mode the prompt asks for a payment method, and the adapter also filters
        // the list down to payment actions.
        if (getArguments().getBoolean("onlyPayments")) {
            TextView message = (TextView) mFragmentView.findViewById(R.id.message);
            message.setText(R.string.choose_payment_method);
        }

        return mFragmentView;
    }    

    @Override
    public void onStart() {
        super.onStart();
        mVenueId = getActivity().getIntent().getLongExtra("venueId", 0L);
        VenuesCache cache = VenuesCache.getInstance();
        ArrayList<VenueAllowedActionTO> actions;
        VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(mVenueId);
        // Actions come from the cached venue only when the user is checked in here and its details
        // are cached. A new list is built so the adapter does not share the venue's own list.
        if (cache.isThisVenueCheckedIn(mVenueId) && wrapper != null && wrapper.getVenueTO() != null) {
            actions = new ArrayList<VenueAllowedActionTO>(wrapper.getVenueTO().getVenueAllowedActions());
        } else {
            // A fresh wrapper keeps the adapter's wrapper non-null even when there are no actions.
            wrapper = new VenueWrapper(mVenueId);
            actions = new ArrayList<VenueAllowedActionTO>();
        }

        // An explicit "message" argument replaces the prompt set in onCreateView.
        if (getArguments() != null && getArguments().containsKey("message")) {
            TextView message = (TextView) mFragmentView.findViewById(R.id.message);
            message.setText(getArguments().getString("message"));
        }
        
        mAdapter = new ActionsAdapter(actions, wrapper);
        ListView list = (ListView) mFragmentView.findViewById(R.id.list);
        View empty   = mFragmentView.findViewById(R.id.empty);
        list.setAdapter(mAdapter);
        // An empty list is set INVISIBLE rather than GONE, so it keeps its space while the empty
        // view shows.
        if (mAdapter.getCount() > 0) {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Adapter over the allowed actions. Each row is a TextView whose label and request code come
     * from the wrapper's code book entry for the action's code.
     */
    class ActionsAdapter extends BaseAdapter {
        ArrayList<VenueAllowedActionTO> actions;
        private VenueWrapper wrapper;

        ActionsAdapter(ArrayList<VenueAllowedActionTO> actions, VenueWrapper wrapper) {
            this.actions = actions;
            this.wrapper = wrapper;
            // Payment-only mode keeps the actions whose code contains "PAY", so "PAY_CARD" stays
            // and "CALL" is dropped; the match is case-sensitive.
            if (getArguments() != null && getArguments().getBoolean("onlyPayments")) {
                ArrayList<VenueAllowedActionTO> tmpActions = new ArrayList<VenueAllowedActionTO>();
                for (VenueAllowedActionTO action : actions) {
                    if (action.getCode().contains("PAY")) {
                        tmpActions.add(action);
                    }
                }
                this.actions = tmpActions;
            }
        }

        @Override
        public int getCount() {
            return actions.size();
        }

        @Override
        public VenueAllowedActionTO getItem(int position) {
            return actions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed in, otherwise inflates R.layout.action.
            TextView actionView = (TextView) convertView;
            if (convertView == null) {
                actionView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.action, parent, false);
            }
                
            final CodeBookTO codeBookTO = wrapper.getAction(getItem(position).getCode());

            actionView.setText(codeBookTO.getName());
            actionView.setOnClickListener(new View.OnClickListener() {
                

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v) {
                    // The bundle carries the code for the request and the display name that
                    // onPreExecute and onPostExecute use in their messages.
                    if (actions.size() > 0) {
                        String action = codeBookTO.getName();
                        Bundle callParams = new Bundle();
                        callParams.putString("actionCode", codeBookTO.getCode());
                        callParams.putString("actionName", action);
                        // perform action task
                        callParams.putInt("msgType", ValdaniaMsgHandler.MSG_CREATE_ACTION_REQUEST);
                        startTask(callParams, false);
                    }
                }
            });

            VenuesCache cache = VenuesCache.getInstance();
            
            // A row is enabled only when the user is checked in at this venue and the cache allows
            // active actions; the receiver's redraw re-evaluates this.
            actionView.setEnabled(cache.isThisVenueCheckedIn(mVenueId) && cache.isCheckedVenueActiveActions());
            return actionView;
        }
        
    }

    @Override
    protected void onPreExecute(int msgType, Bundle params) {
        super.onPreExecute(msgType, params);
        switch (msgType) {
            case ValdaniaMsgHandler.MSG_CREATE_ACTION_REQUEST: 
                // The progress text is the localized prefix followed directly by the action name.
                showProgressDialog(getActivity( ).getString(R.string.creating_action)  + params.getString("actionName"));
                break;
        }
    }

    @Override
    protected void onCancel(int msgType, Bundle params) {
        super.onCancel(msgType, params);
        switch (msgType) {
            case ValdaniaMsgHandler.MSG_CREATE_ACTION_REQUEST:
                // A cancelled request only dismisses the progress dialog.
                hideProgressDialog();
                break;
        }
    }

    @Override
    protected void onPostExecute(int msgType, Bundle params, int errorCode) {
        super.onPostExecute(msgType, params, errorCode);
        switch (msgType) {
            case ValdaniaMsgHandler.MSG_CREATE_ACTION_REQUEST:
                hideProgressDialog();
                if (errorCode == ErrorCodes.OK) {
                    // Fills the action name into the localized format string; for example, a
                    // format "%s requested" with the name "Bill" gives "Bill requested".
                    String formatMessage = String.format(getString(R.string.action_created_format), params.getSerializable("actionName"));
                    
                    // Broadcasts REFRESH_DATA under the same action this fragment's receiver
                    // listens on. It adds the session's venue id when the user is checked in, then
                    // closes the screen.
                    Intent intent = new Intent("prodGcmIntentService");
                    intent.putExtra("notificationType", NotificationTypeTO.REFRESH_DATA.name());
                    if (VenuesCache.getInstance().isCheckedIn()) {
                        intent.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
                    }
                    getActivity().sendBroadcast(intent);
                    Toast.makeText(getActivity(), formatMessage, Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.request_for_action_failed), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing or unknown type makes valueOf throw, which is caught and printed, so
                // such broadcasts change nothing.
                NotificationTypeTO type = NotificationTypeTO.valueOf(intent.getStringExtra("notificationType"));
                switch(type) {
                    case CHECK_ACTIVE_OPERATIONS_ALLOWED:
                        // Redraws the rows so getView re-evaluates whether each action is enabled.
                        mAdapter.notifyDataSetChanged();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach; both use the attached activity.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listens on the same action this fragment broadcasts after a successful request; its own
        // REFRESH_DATA type falls through the switch.
        activity.registerReceiver(mReceiver, new IntentFilter("prodGcmIntentService"));
    }
}
