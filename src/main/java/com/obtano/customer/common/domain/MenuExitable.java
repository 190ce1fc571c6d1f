/*
 * Declares a single exit callback that takes a Boolean named isDisconnect.
 */
package com.obtano.customer.common.domain;

public interface MenuExitable {
    public void exit(Boolean isDisconnect);
}
