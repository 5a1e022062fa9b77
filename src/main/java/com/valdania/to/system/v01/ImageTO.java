package com.valdania.to.system.v01;

import com.valdania.to.ValdaniaTO;

/**
 * An image's bytes. Holds no uuid field: a subclass declares one, and Gson rejects two fields
 * with the same name in one class hierarchy.
 */
public class ImageTO implements ValdaniaTO {

    /**
     * The getter and setter share the caller's array.
     */
    private byte[] content;

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
