package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;

class LogoOverlay extends BitmapOverlay
{
  public LogoOverlay(MapLayerHost paramMapLayerHost, Bitmap paramBitmap)
  {
    super(paramMapLayerHost, paramBitmap);
  }

  @Override
  protected Point getPosition()
  {
    int i = this.host.mapState.getHeight();
    int j = this.bitmap.getHeight();
    // Left edge, with the logo's bottom 10 pixels above the map's bottom.
    int k = i - j - 10;
    return new Point(0, k);
  }

  @Override
  public void recycle()
  {
    // The recycled check lets recycle be called more than once. bitmap is null afterwards.
    if ((this.bitmap != null) && (!this.bitmap.isRecycled()))
    {
      this.bitmap.recycle();
      this.bitmap = null;
    }
  }
}
