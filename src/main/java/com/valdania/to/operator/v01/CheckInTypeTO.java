package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

/**
 * SpotCheckInIdTO pairs one of these with a value; VenueAllowedCheckInTypeTO attaches per-type
 * flags.
 */
public enum CheckInTypeTO implements ValdaniaTO {

    /**
     * Code must be scanned to get check-in data.
     */
    QR_CODES,
    /**
     * This spot can be manually choosed from a spot list on client.
     */
    SPOT_LIST,
    /**
     * This spot is chosen automatically because client was closest to it when
     * he opened Valdania client in client's terminal.
     */
    AUTOMATIC,

}
