package com.obtano.customer.common.activity;

import ac.mm.android.activity.GestureSwitchPageActivity;

/**
 * App-side base of the pages that a horizontal swipe closes.
 */
public abstract class MGestureSwitchPageActivity extends GestureSwitchPageActivity {
}
