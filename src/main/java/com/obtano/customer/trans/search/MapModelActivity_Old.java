/*
 * Subclass of MapNavigationActivity that adds nothing of its own.
 */
package com.obtano.customer.trans.search;

import com.obtano.customer.common.activity.MapNavigationActivity;

public class MapModelActivity_Old extends MapNavigationActivity {

}
