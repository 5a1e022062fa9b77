/*
 * Orders code book entries by their code: null codes sort before all others, two nulls tie, and
 * non-null codes compare as strings, so lists can be sorted and binary-searched by code.
 */
package com.valdania.b2c.model;

import com.valdania.to.client.v01.CodeBookTO;

import java.util.Comparator;

public class CodeBookComparator implements Comparator<CodeBookTO> {
    @Override
    public int compare(CodeBookTO lhs, CodeBookTO rhs) {
        int ret = 0;
        if (lhs.getCode() == null && rhs.getCode() == null) {
            ret = 0;
        } else if (lhs.getCode() == null) {
            ret = -1;
        } else if (rhs.getCode() == null) {
            ret = 1;
        } else if (lhs.getCode().contentEquals(rhs.getCode())) {
            ret = 0;
        } else ret = lhs.getCode().compareTo(rhs.getCode());
        return ret;
    }
}
