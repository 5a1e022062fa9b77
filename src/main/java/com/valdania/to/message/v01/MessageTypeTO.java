/*
 * Five constants for MessageTO's messageType field; their declared order fixes their ordinals.
 */
package com.valdania.to.message.v01;

import com.valdania.to.ValdaniaTO;

public enum MessageTypeTO implements ValdaniaTO{

    CLIENT, SERVICE_MANAGER, SYSTEM, SYSTEM_TO_CLIENT, SYSTEM_TO_SERVICE_MANAGER,

}
