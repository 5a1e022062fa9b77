/*
 * Empty support-library fragment with no views or behaviour of its own.
 */
package com.valdania.b2c.ui.user;

import android.support.v4.app.Fragment;

public class UserDetailFragment extends Fragment {

}
