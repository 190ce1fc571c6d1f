/*
 * Callback interface that receives a pair of boolean flags when a state changes.
 */
package com.sydedex.mapapi.map;

abstract interface DualFlagListener
{
  public abstract void onStateChanged(boolean paramBoolean1, boolean paramBoolean2);
}
