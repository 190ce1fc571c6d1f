/*
 * Navigation activity subclass that declares no members of its own.
 */
package com.obtano.customer.trans.search;

import com.obtano.customer.common.activity.NavigationActivity;

public class ChooseAddressActivity extends NavigationActivity {
}
