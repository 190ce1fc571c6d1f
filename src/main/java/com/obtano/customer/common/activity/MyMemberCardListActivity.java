/*
 * Empty screen type that inherits all its behaviour from BackOnlyActivity.
 */
package com.obtano.customer.common.activity;

public class MyMemberCardListActivity extends BackOnlyActivity {
}
