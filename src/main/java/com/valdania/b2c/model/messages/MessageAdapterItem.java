/*
 * A message row with a sender label and flags for client origin, processed state and failed
 * sending. It can be built empty and filled by setters, built from a MessageTO whose type picks
 * the sender label, or built from explicit values. Both non-empty constructors mark it processed.
 * The defaults are unprocessed, not failed, from the client, with an empty sender.
 */
package com.valdania.b2c.model.messages;

import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.message.v01.MessageTO;
import com.valdania.to.message.v01.MessageTypeTO;

import java.io.Serializable;
import java.util.Date;

public class MessageAdapterItem extends AdapterItem implements Serializable {

    private boolean mSendingFailed = false;
    private boolean mProcessed = false;
    private boolean mClient = true;

    private String mFrom = "";

    public MessageAdapterItem() {
    }

    public MessageAdapterItem(MessageTO message, Long venueId) {
        this.setText(message.getText());
        this.setDate(message.getCreatedTime());
        this.mProcessed = true;
        // A message type outside the listed constants leaves the empty default sender. A null type
        // throws, as any switch on a null enum does.
        switch (message.getMessageType()) {
            case SERVICE_MANAGER:
                mFrom = message.getServiceManagerName() == null ? MessageTypeTO.SERVICE_MANAGER.toString() : message.getServiceManagerName();
                break;
            case CLIENT:
                // The name preference matches the action builder: nickname, then first name when
                // the nickname is null or empty, then a guest label with the hashed id of the
                // message's client session.
                mFrom = null;
                if (VenuesCache.getInstance().getClient() != null) {
                    ClientTO client = VenuesCache.getInstance().getClient();
                    mFrom = client.getNickname();
                    if (mFrom == null || mFrom.contentEquals("")) {
                        mFrom = client.getFirstName();
                    }
                }
                if (mFrom == null) {
                    mFrom = ValdaniaApplication.getInstance().getString(R.string.guest) + " " + TextViewUtils.getClientHashedId(message.getClientSessionId());
                }
                break;
            case SYSTEM:
            case SYSTEM_TO_CLIENT:
                // Both system types show the venue's name as the sender.
                mFrom = VenuesCache.getInstance().getVenueName(venueId);

                if (mFrom == null || mFrom.isEmpty()) {
                    mFrom = ValdaniaApplication.getInstance().getString(R.string.system);
                }
                break;
        }
        // Set from the type alone after the switch, so only CLIENT messages count as from the
        // client, whatever the sender label says.
        mClient = MessageTypeTO.CLIENT.equals(message.getMessageType());

    }

    /**
     * Marked processed. The sending-failed flag keeps its default of false.
     */
    public MessageAdapterItem(String text, Date date, boolean isClient, String from) {
        this.setText(text);
        this.setDate(date);
        this.mProcessed = true;
        this.mFrom = from;
        this.mClient = isClient;

    }

    public boolean isSendingFailed() {
        return mSendingFailed;
    }

    public boolean isProcessed() {
        return mProcessed;
    }

    public boolean isClient() {
        return mClient;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }


    public void setProcessed(boolean processed) {
        this.mProcessed = processed;
    }

    public void setIsClient(boolean isClient) {
        this.mClient = isClient;
    }

    public void setIsSendingFailed(boolean sendingFailed) {
        this.mSendingFailed = sendingFailed;
    }
}
