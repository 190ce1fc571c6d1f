/*
 * Route node overlay backed by an Android View: the constructor applies the background drawable,
 * and attaching or detaching adds or removes that view on the MapView with the stored layout
 * params.
 */
package com.sydedex.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.sydedex.mapapi.core.GeoPoint;

class ViewOverlay extends RouteNodeOverlay
{
  private View view;
  private MapView.LayoutParams layoutParams;

  public ViewOverlay(RouteOverlay routeOverlay, int index, GeoPoint point, View view, Drawable background, MapView.LayoutParams layoutParams)
  {
    super(routeOverlay, index, point);
    this.view = view;
    this.view.setBackgroundDrawable(background);
    this.layoutParams = layoutParams;
  }

  @Override
  public void onAttached(MapView mapView)
  {
    mapView.addView(this.view, this.layoutParams);
  }

  @Override
  public void onDetached(MapView mapView)
  {
    mapView.removeView(this.view);
  }
}
