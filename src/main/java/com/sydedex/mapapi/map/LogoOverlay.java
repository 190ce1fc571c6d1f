/*
 * Bitmap overlay drawn at the map's left edge with its bottom 10 pixels above the map's bottom,
 * and it releases its bitmap on recycle.
 */
package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;

class LogoOverlay extends BitmapOverlay
{
  public LogoOverlay(MapLayerHost host, Bitmap bitmap)
  {
    super(host, bitmap);
  }

  @Override
  protected Point getPosition()
  {
    int mapHeight = this.host.mapState.getHeight();
    int logoHeight = this.bitmap.getHeight();
    // E.g. a map 800 high and a logo 40 high give a top of 750.
    int top = mapHeight - logoHeight - 10;
    return new Point(0, top);
  }

  @Override
  public void recycle()
  {
    if ((this.bitmap != null) && (!this.bitmap.isRecycled()))
    {
      this.bitmap.recycle();
      // Nulled after recycling so a second call does nothing.
      this.bitmap = null;
    }
  }
}
