/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.obtano.customer.trans.activity;

public class RentCarWithGoogleMapActivity {
}
