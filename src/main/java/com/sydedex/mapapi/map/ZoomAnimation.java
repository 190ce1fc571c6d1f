/*
 * Animates one zoom step by scaling the map layer about a pivot until it reaches double or half
 * its starting scale, then commits the new zoom level. start resets the zoom manager, marks the
 * container busy and zooming, notifies the listener and starts the timer, while setup derives the
 * per-tick step. Each applyScale call moves the shared currentScale by one step. onFinish clears
 * the zooming flag, sets targetZoom, notifies the listener, optionally recenters, leaves animation
 * mode and resets the scales to 1.
 */
package com.sydedex.mapapi.map;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.animation.Animation;

import com.sydedex.mapapi.core.GeoPoint;

class ZoomAnimation extends TimedAnimation
{
  /**
   * Scale shared by every instance; it starts at 1, advances each tick and returns to 1 when a
   * zoom finishes.
   */
  static float currentScale;
  public float pivotX;
  public float pivotY;
  private float startScale;
  private float endScale;
  private float scaleStep;
  private boolean zoomIn;
  /**
   * True only while start restarts a running animation, so an onFinish reached then skips the
   * commit.
   */
  private boolean nested = false;
  /**
   * Zoom level committed in onFinish; -1 until set.
   */
  public int targetZoom = -1;

  /**
   * When true, onFinish re-anchors the view center to the geo point under the middle of the map.
   */
  public boolean updateCenter = false;
  public MapView mapView;
  private Animation.AnimationListener listener;

  @Override
  protected void applyScale()
  {
    // Moves currentScale one step toward endScale and applies it as a matrix scaled about the
    // pivot.
    if (this.zoomIn)
      currentScale += this.scaleStep;
    else
      currentScale -= this.scaleStep;
    Matrix matrix = new Matrix();
    matrix.setScale(currentScale, currentScale, this.pivotX, this.pivotY);
    this.mapView.getMapLayer().setScale(currentScale, matrix);
  }

  @Override
  protected void onFinish()
  {
    if (!this.nested)
    {
      this.mapView.getContainer().animState.zooming = false;
      // The new level is committed before the listener hears the end.
      this.mapView.getController().setZoom(this.targetZoom);
      this.listener.onAnimationEnd(null);
      if (this.updateCenter)
      {
        Point localPoint = new Point(this.mapView.getContainer().mapState.getWidth() / 2, this.mapView.getContainer().mapState.getHeight() / 2);
        GeoPoint localGeoPoint = this.mapView.getProjection().fromPixels(this.mapView.getContainer().mapState.getWidth() / 2, this.mapView.getContainer().mapState.getHeight() / 2);
        this.mapView.getContainer().viewTransform.centerCoord = this.mapView.getContainer().viewTransform.fromGeoPoint(localGeoPoint);
        this.mapView.getContainer().viewTransform.moveTo(localPoint);
        this.mapView.getContainer().mapState.onStateChanged(false, false);
      }
      this.mapView.setAnimationMode(0);
      // Scales return to 1 because the committed zoom level now carries the change.
      currentScale = 1.0F;
      MultiTouchController.zoomScale = 1.0F;
    }
  }

  public ZoomAnimation(MapView mapView, Animation.AnimationListener listener)
  {
    super(160, 40);
    this.mapView = mapView;
    this.listener = listener;
  }

  public void setup(float startScale, int paramInt, boolean zoomIn, float pivotX, float pivotY)
  {
    this.zoomIn = zoomIn;
    this.pivotX = pivotX;
    this.pivotY = pivotY;
    this.startScale = startScale;
    currentScale = this.startScale;
    if (this.zoomIn)
    {
      // The step times duration/interval steps adds startScale, doubling it. E.g. start 1.0,
      // interval 40 and duration 160 give a step of 0.25, and four steps reach 2.0.
      this.scaleStep = this.startScale * this.interval / this.duration;
      // endScale is the scale this run heads for: twice the start when zooming in, half when
      // zooming out.
      this.endScale = this.startScale * 2.0F;
      return;
    }
    // Zooming out removes half the start over the run, e.g. a start of 1.0 gives a step of 0.125
    // and ends at 0.5.
    this.scaleStep = this.startScale * 0.5F * this.interval / this.duration;
    this.endScale = this.startScale * 0.5F;
  }

  public void start(int paramInt, boolean zoomIn, float pivotX, float pivotY)
  {
    this.mapView.getZoomMgr().reset();
    if (isRunning())
    {
      this.nested = true;
      stopTimer();
      // Chains from the scale the running zoom was heading for, so two quick zoom-ins go 1 to 2,
      // then 2 to 4.
      setup(this.endScale, paramInt, zoomIn, pivotX, pivotY);
      this.mapView.getContainer().animState.setBusy(true);
      this.mapView.getContainer().animState.zooming = true;
      this.listener.onAnimationStart(null);
      super.startTimer();
      this.nested = false;
      return;
    }
    this.duration = 160;
    // A new run starts from the layer's current scale.
    setup(this.mapView.getMapLayer().getScale(), paramInt, zoomIn, pivotX, pivotY);
    this.mapView.getContainer().animState.setBusy(true);
    this.mapView.getContainer().animState.zooming = true;
    this.listener.onAnimationStart(null);
    super.startTimer();
  }

  static
  {
    currentScale = 1.0F;
  }
}
