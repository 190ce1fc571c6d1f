package com.sydedex.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.sydedex.mapapi.core.GeoPoint;

/**
 * Route node shown as an Android view that is added to the map view on attach and removed on
 * detach.
 */
class ViewOverlay extends RouteNodeOverlay
{
  private View view;
  private MapView.LayoutParams layoutParams;

  public ViewOverlay(RouteOverlay paramRouteOverlay, int paramInt, GeoPoint paramGeoPoint, View paramView, Drawable paramDrawable, MapView.LayoutParams paramLayoutParams)
  {
    super(paramRouteOverlay, paramInt, paramGeoPoint);
    this.view = paramView;
    // Replaces whatever background the view had.
    this.view.setBackgroundDrawable(paramDrawable);
    this.layoutParams = paramLayoutParams;
  }

  @Override
  public void onAttached(MapView paramMapView)
  {
    paramMapView.addView(this.view, this.layoutParams);
  }

  @Override
  public void onDetached(MapView paramMapView)
  {
    paramMapView.removeView(this.view);
  }
}
