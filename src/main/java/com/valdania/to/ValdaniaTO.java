package com.valdania.to;

import java.io.Serializable;

/**
 * Marker for transfer types; implementers must keep their fields serializable.
 */
public interface ValdaniaTO extends Serializable {
    // Marker interface for Valdania transfer components.
}
