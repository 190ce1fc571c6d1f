/*
 * Draws vector-map tiles rendered by a native engine and feeds the engine the tile and grid data
 * the view needs. updateVisibleTiles recomputes the view center in level-20 pixels and collects
 * the on-screen quadkeys; it queues those lacking bitmap data for loadPendingTiles and those
 * lacking grid data for loadGridTiles, waking the host's loaders. drawBitmaps uses the keys from
 * the last update: scaled parent tiles under missing ones, then available tiles, then labels. The
 * queue lists are touched only through synchronized methods, and one pixel buffer and one bitmap
 * are reused for every tile. init must run before drawing, and release frees the bitmap and
 * engine.
 */
package com.sydedex.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydedex.mapapi.core.ConfigManager;
import com.sydedex.mapapi.core.CoreSettings;
import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.minimap.map.vmap.NativeMap;
import com.sydedex.minimap.map.vmap.NativeMapEngine;
import com.sydedex.minimap.map.vmap.VMapProjection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

class VMapTileLayer extends OverlayLayer
{
  /**
   * Native engine holding per-quadkey bitmap and grid data; created in init and destroyed in
   * release.
   */
  NativeMapEngine mapEngine = null;
  /**
   * Scratch buffer of 131072 bytes, exactly one 256x256 RGB_565 tile at 2 bytes per pixel; the
   * engine fills its backing array before each tile is drawn.
   */
  ByteBuffer pixelBuffer = null;
  /**
   * Single 256x256 bitmap reused for every tile: each tile is copied in from pixelBuffer and drawn
   * before the next one overwrites it.
   */
  Bitmap tileBitmap = null;
  /**
   * View center in level-20 pixel coordinates, refreshed by updateVisibleTiles and used as the
   * origin for screen-to-pixel conversions and tile offsets.
   */
  int centerPixelX;
  int centerPixelY;
  /**
   * Batches of quadkeys waiting for bitmap rendering, oldest first.
   */
  private LinkedList<ArrayList<String>> loadQueue = new LinkedList();

  /**
   * Batches being rendered now; a batch equal to one in this list is not rendered again, and
   * ArrayList equality compares elements in order.
   */
  private LinkedList<ArrayList<String>> inProgress = new LinkedList();
  /**
   * Batches of grid-level quadkeys waiting for grid data, oldest first.
   */
  private LinkedList<ArrayList<String>> gridQueue = new LinkedList();
  /**
   * Grid batches currently loading, used the way inProgress is used, to skip duplicates.
   */
  private LinkedList<ArrayList<String>> loadingList = new LinkedList();
  /**
   * Quadkeys visible after the last updateVisibleTiles, center tile first; drawBitmaps reads this
   * list and draws nothing while it is null.
   */
  private ArrayList<String> visibleKeys = null;

  /**
   * Set once the background color has been applied, so the color is read from the engine only on
   * the first draw.
   */
  boolean backgroundSet = false;

  /**
   * With clearQueue true, every pending batch is dropped so only the newest request stays. A
   * null batch only clears the queue and does not wake the loader.
   */
  synchronized void addToLoadQueue(ArrayList<String> batch, boolean clearQueue)
  {
    if (this.loadQueue != null)
    {
      if (clearQueue)
        this.loadQueue.clear();
      if (batch != null)
      {
        this.loadQueue.add(batch);
        // The tile loader is woken only when a batch was actually added.
        scheduleLoad();
      }
    }
  }

  /**
   * Removes and returns the oldest batch, or null when none is waiting. If batches remain, it
   * wakes the loader again so the later batches get their own wake-up.
   */
  synchronized ArrayList<String> pollLoadQueue()
  {
    ArrayList localArrayList1 = null;
    ArrayList localArrayList2;

    if ((this.loadQueue == null) || (this.loadQueue.size() <= 0))
    {
      localArrayList2 = localArrayList1;
    }
    else
    {
      localArrayList1 = (ArrayList)this.loadQueue.removeFirst();
      if (this.loadQueue.size() > 0)
        scheduleLoad();
      localArrayList2 = localArrayList1;
    }

    return localArrayList2;
  }

  /**
   * Grid counterpart of addToLoadQueue: clearQueue drops older batches, a null batch only clears
   * the queue, and a non-null batch wakes the grid loader.
   */
  synchronized void addToGridQueue(ArrayList<String> batch, boolean clearQueue)
  {
    if (this.gridQueue != null)
    {
      if (clearQueue)
        this.gridQueue.clear();
      if (batch != null)
      {
        this.gridQueue.add(batch);
        scheduleGrid();
      }
    }
  }

  /**
   * Returns the oldest grid batch or null, and wakes the grid loader again while more batches
   * remain.
   */
  synchronized ArrayList<String> pollGridQueue()
  {
    ArrayList localArrayList1 = null;
    ArrayList localArrayList2;

    if ((this.gridQueue == null) || (this.gridQueue.size() <= 0))
    {
      localArrayList2 = localArrayList1;
    }
    else
    {
      localArrayList1 = (ArrayList)this.gridQueue.removeFirst();
      if (this.gridQueue.size() > 0)
        scheduleGrid();
      localArrayList2 = localArrayList1;
    }

    return localArrayList2;
  }

  /**
   * Each link of the host chain is checked, so before the loaders exist this does nothing and the
   * batch just waits in the queue.
   */
  void scheduleLoad()
  {
    if ((this.host != null) && (this.host.manager != null) && (this.host.manager.loaderThreads != null) && (this.host.manager.loaderThreads.tileLoader != null))
      this.host.manager.loaderThreads.tileLoader.wakeUp();
  }

  void scheduleGrid()
  {
    if ((this.host != null) && (this.host.manager != null) && (this.host.manager.loaderThreads != null) && (this.host.manager.loaderThreads.gridLoader != null))
      this.host.manager.loaderThreads.gridLoader.wakeUp();
  }

  /**
   * Marks a batch as being rendered; returns false when an equal batch is already marked, which
   * makes the caller skip it.
   */
  synchronized boolean addInProgress(ArrayList<String> paramArrayList)
  {
    if ((this.inProgress != null) && (!this.inProgress.contains(paramArrayList)))
      return this.inProgress.add(paramArrayList);
    return false;
  }

  /**
   * Clears the in-progress mark; returns false when the batch was not marked.
   */
  synchronized boolean removeInProgress(ArrayList<String> paramArrayList)
  {
    if ((this.inProgress != null) && (this.inProgress.contains(paramArrayList)))
      return this.inProgress.remove(paramArrayList);
    return false;
  }

  /**
   * Grid-side versions of addInProgress and removeInProgress, working on loadingList.
   */
  synchronized boolean addLoading(ArrayList<String> paramArrayList)
  {
    if ((this.loadingList != null) && (!this.loadingList.contains(paramArrayList)))
      return this.loadingList.add(paramArrayList);
    return false;
  }

  synchronized boolean removeLoading(ArrayList<String> paramArrayList)
  {
    if ((this.loadingList != null) && (this.loadingList.contains(paramArrayList)))
      return this.loadingList.remove(paramArrayList);
    return false;
  }

  /**
   * postInvalidate queues a redraw and, unlike invalidate, may be called from any thread; nothing
   * happens while the view chain is incomplete.
   */
  void invalidateMap()
  {
    if ((this.host != null) && (this.host.mapState != null) && (this.host.mapState.getMapView() != null))
      this.host.mapState.getMapView().postInvalidate();
  }

  /**
   * Takes one batch, renders each non-empty key into the engine through a MapTileLoader, and
   * redraws after every success. Failed keys are gathered and appended to the load queue without
   * clearing it, so they are retried after newer batches. E.g. batch [a, b, c] with b failing
   * gives two redraws, then [b] is queued. A batch equal to one already in progress is polled but
   * dropped.
   */
  @Override
  protected void loadPendingTiles()
  {
    ArrayList localArrayList1 = pollLoadQueue();
    if (localArrayList1 != null)
    {
      int i = localArrayList1.size();
      if ((i > 0) && (addInProgress(localArrayList1)))
      {
        ArrayList localArrayList2 = null;
        for (int j = 0; j < i; j++)
        {
          String str = (String)localArrayList1.get(j);
          // Empty keys are skipped outright and never retried.
          boolean bool1 = str.equals("");
          if (!bool1)
          {
            MapTileLoader localMapTileLoader = new MapTileLoader();
            localMapTileLoader.quadKey = str;
            boolean bool2 = localMapTileLoader.render(this.mapEngine);
            if (!bool2)
            {
              if (localArrayList2 == null)
                localArrayList2 = new ArrayList();
              localArrayList2.add(str);
            }
            else
            {
              invalidateMap();
            }
          }
        }
        // The mark is cleared before re-queueing: if every key failed, the retry list equals this
        // batch, and addInProgress would reject it while the mark stood.
        removeInProgress(localArrayList1);
        if ((localArrayList2 != null) && (localArrayList2.size() != 0))
          addToLoadQueue(localArrayList2, false);
      }
    }
  }

  /**
   * Loads a whole grid batch at the current zoom through one TileBatch. On success the map is
   * redrawn; on failure the same list goes back on the grid queue, behind any newer batches, to be
   * tried again.
   */
  @Override
  protected void loadGridTiles()
  {
    ArrayList localArrayList1 = pollGridQueue();
    if (localArrayList1 != null)
    {
      int i = localArrayList1.size();
      if ((i > 0) && (addLoading(localArrayList1)))
      {
        TileBatch localTileBatch = new TileBatch(this);
        localTileBatch.zoomLevel = this.host.mapState.getZoomLevel();
        for (int j = 0; j < i; j++)
        {
          String str = (String)localArrayList1.get(j);
          localTileBatch.addQuadKey(str);
        }
        boolean bool1 = localTileBatch.load();
        // The mark is cleared before the retry so the re-queued list is not rejected as a
        // duplicate.
        removeLoading(localArrayList1);
        if (bool1)
        {
          invalidateMap();
          return;
        }
        addToGridQueue(localArrayList1, false);
      }
    }
  }

  /**
   * Refreshes centerPixelX/Y from the map center and rebuilds visibleKeys. It then replaces both
   * queues with the keys still lacking data, so pending work for an earlier view is discarded.
   */
  @Override
  protected void updateVisibleTiles(ArrayList<GridStyle.TileKey> keys, boolean force)
  {
    GeoPoint localGeoPoint = this.host.mapState.getCenter();
    // E6 coordinates are divided by one million into degrees, e.g. 39900000 becomes 39.9, then
    // projected to pixels at level 20.
    TilePoint localTilePoint = VMapProjection.LatLongToPixels(localGeoPoint.getLatitudeE6() / 1000000.0D, localGeoPoint.getLongitudeE6() / 1000000.0D, 20);
    this.centerPixelX = localTilePoint.x;
    this.centerPixelY = localTilePoint.y;
    if (this.visibleKeys != null)
    {
      this.visibleKeys.clear();
      this.visibleKeys = null;
    }
    this.visibleKeys = getVisibleKeys();
    int i = this.visibleKeys.size();
    if ((this.visibleKeys == null) || (i == 0))
      return;
    ArrayList localArrayList1 = new ArrayList();
    for (int j = 0; j < i; j++)
    {
      String str = (String)this.visibleKeys.get(j);
      boolean bool1 = str.equals("");
      if (!bool1)
      {
        // Only keys with no bitmap data in the engine are queued.
        boolean bool3 = this.mapEngine.hasBitMapData(str);
        if (!bool3)
          localArrayList1.add(str);
      }
    }
    if (localArrayList1.size() > 0)
    {
      // With clearQueue true, only this view's missing tiles remain queued.
      addToLoadQueue(localArrayList1, true);
    }
    // Grid keys use the grid level, not the display zoom, and replace the grid queue the same way.
    ArrayList localArrayList2 = getMissingGridKeys();
    if (localArrayList2.size() > 0)
    {
      addToGridQueue(localArrayList2, true);
    }
  }

  @Override
  protected void drawTiles(Canvas canvas)
  {
    drawBitmaps(canvas);
  }

  /**
   * Frees the tile bitmap and the native engine; init must run again before drawBitmaps, which
   * uses both.
   */
  @Override
  protected void release()
  {
    if (this.tileBitmap != null)
    {
      this.tileBitmap.recycle();
      this.tileBitmap = null;
      this.pixelBuffer = null;
    }
    if (this.mapEngine != null)
    {
      this.mapEngine.destory();
      this.mapEngine = null;
    }
  }

  /**
   * Allocates the shared pixel buffer and tile bitmap, then builds the engine and loads its icon
   * and style data from the host context; every later update and draw needs the engine.
   */
  @Override
  protected void init()
  {
    this.pixelBuffer = ByteBuffer.allocate(131072);
    Bitmap.Config localConfig = Bitmap.Config.RGB_565;
    this.tileBitmap = Bitmap.createBitmap(256, 256, localConfig);
    this.mapEngine = new NativeMapEngine(this.host.manager.getContext());
    this.mapEngine.initIconData(this.host.manager.getContext());
    this.mapEngine.initStyleData(this.host.manager.getContext());
  }

  /**
   * Returns true when some key whose length equals the grid level falls inside the grid-tile range
   * covering the view. The view bounds, in pixels at the current zoom, are shifted right by zoom
   * minus grid level to reach grid-level pixels. E.g. zoom 16 uses level 14 and a shift of 2.
   */
  protected boolean containsVisibleTile(ArrayList<String> paramArrayList)
  {
    boolean bool = false;
    TilePoint localTilePoint1 = new TilePoint();
    TilePoint localTilePoint2 = new TilePoint();
    int i = getTileLevel(this.host.mapState.getZoomLevel());
    int j = this.host.mapState.getZoomLevel() - i;
    computeBounds(localTilePoint1, localTilePoint2);
    TilePoint localTilePoint3 = VMapProjection.PixelsToTile(localTilePoint1.x >> j, localTilePoint1.y >> j);
    TilePoint localTilePoint4 = VMapProjection.PixelsToTile(localTilePoint2.x >> j, localTilePoint2.y >> j);
    for (int m = 0; m < paramArrayList.size(); m++)
    {
      int n = ((String)paramArrayList.get(m)).length();
      if (n != i)
        continue;
      Point localPoint = VMapProjection.QuadKeyToTile((String)paramArrayList.get(m));
      if ((localPoint.x >= localTilePoint3.x) && (localPoint.x <= localTilePoint4.x) && (localPoint.y >= localTilePoint3.y) && (localPoint.y <= localTilePoint4.y))
        return true;
    }
    return bool;
  }

  /**
   * Draws one frame. It sets the background once and splits visibleKeys into tiles with bitmap
   * data and missing ones, then queues the missing ones. It draws their parents scaled up
   * underneath, then the available tiles over them, and finally labels when no animation is busy.
   */
  void drawBitmaps(Canvas canvas)
  {
    if (!this.backgroundSet)
    {
      int i = this.mapEngine.getBKColor(this.host.mapState.getZoomLevel());
      // -16777216 is 0xFF000000; ORing it in forces full alpha so the engine's color is drawn
      // opaque.
      int j = -16777216;
      this.host.mapState.getMapView().setBackgroundColor(j | i);
      this.backgroundSet = true;
    }
    // There is nothing to draw until updateVisibleTiles has run.
    if (this.visibleKeys == null)
      return;
    ArrayList localArrayList1 = new ArrayList();
    int k = this.visibleKeys.size();
    ArrayList localArrayList2 = new ArrayList();
    // Each key maps to itself, so the table only removes duplicates; four missing siblings share
    // one parent draw.
    Hashtable localHashtable = new Hashtable();
    for (int m = 0; m < k; m++)
    {
      String str1 = (String)this.visibleKeys.get(m);
      boolean bool = this.mapEngine.hasBitMapData(str1);
      if (bool)
      {
        localArrayList2.add(str1);
      }
      else
      {
        localArrayList1.add(str1);
        // Key of the parent tile, drawn scaled up while this tile is missing
        String str2 = "";
        if (str1.length() != 0)
          str2 = str1.substring(0, str1.length() - 1);
        boolean bool1 = this.mapEngine.hasBitMapData(str2);
        if (bool1)
          localHashtable.put(str2, str2);
      }
    }
    // Missing tiles are appended without clearing, so batches already queued by updateVisibleTiles
    // remain.
    if (localArrayList1.size() > 0)
      addToLoadQueue(localArrayList1, false);
    int i2;
    int i3;
    if (localHashtable.size() > 0)
    {
      Enumeration localEnumeration = localHashtable.elements();
      while (localEnumeration.hasMoreElements())
      {
        String str3 = (String)localEnumeration.nextElement();
        boolean bool4 = this.mapEngine.hasBitMapData(str3);
        if (!bool4)
          continue;
        TilePoint localTilePoint3 = VMapProjection.QuadKeyToTitle(str3);
        // Tile origin in level-20 pixels is the tile index times 256, shifted left by 20 minus the
        // key length. E.g. a 13-character key with tile x 100 gives 25600 << 7 = 3276800.
        i2 = localTilePoint3.x * 256 << 20 - str3.length();
        i3 = localTilePoint3.y * 256 << 20 - str3.length();
        Point localPoint = new Point();
        // The parent is placed at one zoom level lower, then the canvas is scaled by 2 around the
        // view center, which puts it where its four children sit at the current zoom.
        int i6 = this.host.mapState.getZoomLevel() - 1;
        computeTileOffset(i2, i3, i6, localPoint);
        // save and restore keep the 2x scale from reaching later tiles.
        canvas.save();
        Matrix matrix = canvas.getMatrix();
        matrix.preScale(2.0F, 2.0F, this.host.viewTransform.centerPoint.x, this.host.viewTransform.centerPoint.y);
        canvas.setMatrix(matrix);

        try
        {
          // The engine writes the tile into the buffer's backing array, which is then copied into
          // the shared bitmap; an exception only skips this parent.
          this.mapEngine.fillBitmapBufferData(str3, this.pixelBuffer.array());
          this.tileBitmap.copyPixelsFromBuffer(this.pixelBuffer);
          canvas.drawBitmap(this.tileBitmap, localPoint.x, localPoint.y, null);
        }
        catch (Exception localException2)
        {
        }
        canvas.restore();
      }
    }
    // Available tiles are drawn after the parents so they cover them.
    for (int n = 0; n < localArrayList2.size(); n++)
    {
      String str4 = (String)localArrayList2.get(n);
      boolean bool2 = this.mapEngine.hasBitMapData(str4);
      if (bool2)
      {
        TilePoint localTilePoint1 = VMapProjection.QuadKeyToTitle(str4);
        i2 = localTilePoint1.x * 256 << 20 - str4.length();
        i3 = localTilePoint1.y * 256 << 20 - str4.length();
        Point localPoint = new Point();
        int i5 = this.host.mapState.getZoomLevel();
        computeTileOffset(i2, i3, i5, localPoint);
        try
        {
          this.mapEngine.fillBitmapBufferData(str4, this.pixelBuffer.array());
          this.tileBitmap.copyPixelsFromBuffer(this.pixelBuffer);
          canvas.drawBitmap(this.tileBitmap, localPoint.x, localPoint.y, null);
        }
        catch (Exception localException1)
        {
          localException1.printStackTrace();
        }
      }
    }

    // Labels are painted only while the animation state is not busy. They go through a new
    // NativeMap sized to the view and centered on the geo point at the view's middle, with the
    // current zoom and rotation.
    if (!this.host.animState.isBusy())
    {
      NativeMap localNativeMap = new NativeMap();
      localNativeMap.initMap(null, this.host.mapState.getWidth(), this.host.mapState.getHeight());
      int centerX = this.host.mapState.getWidth() / 2;
      int centerY = this.host.mapState.getHeight() / 2;
      GeoPoint localGeoPoint = this.host.mapState.getMapView().getProjection().fromPixels(centerX, centerY);
      TilePoint localTilePoint2 = VMapProjection.LatLongToPixels(localGeoPoint.getLatitudeE6() / 1000000.0D, localGeoPoint.getLongitudeE6() / 1000000.0D, 20);
      localNativeMap.setMapParameter(localTilePoint2.x, localTilePoint2.y, this.host.mapState.getZoomLevel(), this.host.mapState.rotateAngle);
      localNativeMap.paintMap(this.mapEngine, 0);
      localNativeMap.paintLables(this.mapEngine, canvas, 2);
    }
  }

  /**
   * Returns 4 for 2 and 6, 2 for 10 and 12, 7 for 14, and 0 for anything else; the matched values
   * are the levels getTileLevel can return.
   */
  protected int getGridStep(int paramInt)
  {
    int i = 4;
    switch (paramInt)
    {
    case 2:
    case 6:
      break;
    case 10:
      i = 2;
      break;
    case 12:
      i = 2;
      break;
    case 14:
      i = 7;
      break;
    default:
      i = 0;
    }
    return i;
  }

  // Zoom level at which the grid data for the given zoom level is stored
  private int getTileLevel(int zoomLevel)
  {
    int i = 2;
    // E.g. zoom 11 maps to 10 and zoom 17 maps to 14.
    switch (zoomLevel)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      break;
    case 6:
    case 7:
    case 8:
    case 9:
      i = 6;
      break;
    case 10:
    case 11:
      i = 10;
      break;
    case 12:
    case 13:
      i = 12;
      break;
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
      i = 14;
      break;
    // Zoom levels outside 1 to 20 give 0.
    default:
      i = 0;
    }
    return i;
  }

  /**
   * Turns level-20 pixels into a screen position at zoomLevel, relative to the view center. E.g.
   * shift 2, origin 5120, centerPixelX 5000, center x 240: 240 - 1250 + 1280 = 270.
   */
  protected void computeTileOffset(int pixelX, int pixelY, int zoomLevel, Point offset)
  {
    int shift = 20 - zoomLevel;
    offset.x = (pixelX >> shift);
    offset.y = (pixelY >> shift);
    offset.x = (this.host.viewTransform.centerPoint.x - (this.centerPixelX >> shift) + offset.x);
    offset.y = (this.host.viewTransform.centerPoint.y - (this.centerPixelY >> shift) + offset.y);
  }

  /**
   * Turns a screen point into pixel coordinates at the current zoom: first into level-20 pixels
   * around the view center, then shifted right by 20 minus zoom. E.g. at zoom 18, a point 10 px
   * right of center becomes centerPixelX + 40, then is divided by 4.
   */
  protected void pointToTileCoords(Point paramPoint, TilePoint paramTilePoint)
  {
    int i = this.centerPixelX;
    int j = this.centerPixelY;
    pointToPixels(paramPoint, paramTilePoint, i, j);
    paramTilePoint.x >>= 20 - this.host.mapState.getZoomLevel();
    paramTilePoint.y >>= 20 - this.host.mapState.getZoomLevel();
  }

  /**
   * Scales the point's offset from the view center up to level 20 and adds the given center; no
   * rotation is applied here.
   */
  protected void pointToPixels(Point point, TilePoint pixels, int centerX, int centerY)
  {
    int i = 20 - this.host.mapState.getZoomLevel();
    pixels.x = ((point.x - this.host.viewTransform.centerPoint.x << i) + centerX);
    pixels.y = ((point.y - this.host.viewTransform.centerPoint.y << i) + centerY);
  }

  /**
   * Bounding box of the view in pixels at the current zoom, taken from the four corners in turn.
   * The MAX_VALUE and MIN_VALUE seeds make the first corner the starting min and max.
   */
  void computeBounds(TilePoint min, TilePoint max)
  {
    TilePoint localTilePoint = new TilePoint();
    Point localPoint = new Point(0, 0);
    pointToTileCoords(localPoint, localTilePoint);
    int i = localTilePoint.x;
    int j = Integer.MAX_VALUE;
    int k = Math.min(j, i);
    i = localTilePoint.y;
    j = Integer.MAX_VALUE;
    int m = Math.min(j, i);
    i = localTilePoint.x;
    j = Integer.MIN_VALUE;
    int n = Math.max(j, i);
    i = localTilePoint.y;
    j = Integer.MIN_VALUE;
    int i1 = Math.max(j, i);
    localPoint = new Point(this.host.mapState.getWidth(), 0);
    pointToTileCoords(localPoint, localTilePoint);
    i = localTilePoint.x;
    k = Math.min(k, i);
    i = localTilePoint.y;
    m = Math.min(m, i);
    i = localTilePoint.x;
    n = Math.max(n, i);
    i = localTilePoint.y;
    i1 = Math.max(i1, i);
    localPoint = new Point(this.host.mapState.getWidth(), this.host.mapState.getHeight());
    pointToTileCoords(localPoint, localTilePoint);
    i = localTilePoint.x;
    k = Math.min(k, i);
    i = localTilePoint.y;
    m = Math.min(m, i);
    i = localTilePoint.x;
    n = Math.max(n, i);
    i = localTilePoint.y;
    i1 = Math.max(i1, i);
    localPoint = new Point(0, this.host.mapState.getHeight());
    pointToTileCoords(localPoint, localTilePoint);
    i = localTilePoint.x;
    k = Math.min(k, i);
    i = localTilePoint.y;
    m = Math.min(m, i);
    i = localTilePoint.x;
    n = Math.max(n, i);
    i = localTilePoint.y;
    i1 = Math.max(i1, i);
    min.x = k;
    min.y = m;
    max.x = n;
    max.y = i1;
  }

  /**
   * Lists the grid-level quadkeys covering the view whose grid data the engine lacks, row by row
   * over an inclusive tile range. E.g. zoom 13 uses level 12, so the bounds are shifted right by 1
   * before conversion.
   */
  ArrayList<String> getMissingGridKeys()
  {
    TilePoint localTilePoint1 = new TilePoint();
    TilePoint localTilePoint2 = new TilePoint();
    ArrayList localArrayList = new ArrayList();
    int i = getTileLevel(this.host.mapState.getZoomLevel());
    int j = this.host.mapState.getZoomLevel() - i;
    computeBounds(localTilePoint1, localTilePoint2);
    TilePoint localTilePoint3 = VMapProjection.PixelsToTile(localTilePoint1.x >> j, localTilePoint1.y >> j);
    TilePoint localTilePoint4 = VMapProjection.PixelsToTile(localTilePoint2.x >> j, localTilePoint2.y >> j);
    int k = localTilePoint4.x - localTilePoint3.x;
    int m = localTilePoint4.y - localTilePoint3.y;
    localArrayList.clear();
    for (int n = 0; n <= m; n++)
    {
      for (int i1 = 0; i1 <= k; i1++)
      {
        String str = VMapProjection.TileToQuadKey(localTilePoint3.x + i1, localTilePoint3.y + n, i);
        boolean bool = this.mapEngine.hasGridData(str);
        if (!bool)
          localArrayList.add(str);
      }
    }
    return localArrayList;
  }

  // Collects the keys of the center tile and of the rings around it until a ring has no visible tile
  ArrayList<String> getVisibleKeys()
  {
    TilePoint localTilePoint1 = new TilePoint();
    Point localPoint1 = new Point(this.host.mapState.getWidth() / 2, this.host.mapState.getHeight() / 2);
    pointToTileCoords(localPoint1, localTilePoint1);
    TilePoint localTilePoint2 = VMapProjection.PixelsToTile(localTilePoint1.x, localTilePoint1.y);
    ArrayList localArrayList = new ArrayList();
    // The key's length equals the zoom level, which the shift below relies on.
    String str = VMapProjection.TileToQuadKey(localTilePoint2.x, localTilePoint2.y, this.host.mapState.getZoomLevel());
    localArrayList.add(str);
    // The center tile's origin in level-20 pixels is turned into its screen position for the ring
    // tests.
    int k = localTilePoint2.x * 256 << 20 - str.length();
    int i1 = localTilePoint2.y * 256 << 20 - str.length();
    Point localPoint2 = new Point();
    computeTileOffset(k, i1, this.host.mapState.getZoomLevel(), localPoint2);
    int i6 = localTilePoint2.x;
    int i7 = localTilePoint2.y;
    // Ring radius; each ring is the square border at that distance, e.g. radius 1 checks 8 tiles.
    int i2 = 1;
    while (true)
    {
      int i3 = 0;
      // Bottom and top rows, corners included.
      for (int i8 = i6 - i2; i8 <= i6 + i2; i8++)
      {
        int i10 = i7 + i2;
        if (isTileVisible(i8, i10, i6, i7, localPoint2, this.host.mapState.getWidth(), this.host.mapState.getHeight()))
        {
          if (i3 == 0)
            i3 = 1;
          localArrayList.add(VMapProjection.TileToQuadKey(i8, i10, this.host.mapState.getZoomLevel()));
        }
        int i11 = i7 - i2;
        if (isTileVisible(i8, i11, i6, i7, localPoint2, this.host.mapState.getWidth(), this.host.mapState.getHeight()))
        {
          if (i3 == 0)
            i3 = 1;
          localArrayList.add(VMapProjection.TileToQuadKey(i8, i11, this.host.mapState.getZoomLevel()));
        }
      }
      // Right and left columns, without the corners the rows already covered.
      for (int i9 = i7 + i2 - 1; i9 > i7 - i2; i9--)
      {
        int i12 = i6 + i2;
        if (isTileVisible(i12, i9, i6, i7, localPoint2, this.host.mapState.getWidth(), this.host.mapState.getHeight()))
        {
          if (i3 == 0)
            i3 = 1;
          localArrayList.add(VMapProjection.TileToQuadKey(i12, i9, this.host.mapState.getZoomLevel()));
        }
        int i13 = i6 - i2;
        if (isTileVisible(i13, i9, i6, i7, localPoint2, this.host.mapState.getWidth(), this.host.mapState.getHeight()))
        {
          if (i3 == 0)
            i3 = 1;
          localArrayList.add(VMapProjection.TileToQuadKey(i13, i9, this.host.mapState.getZoomLevel()));
        }
      }
      // The first ring with no visible tile ends the search, so keys come out center first, then
      // ring by ring.
      if (i3 == 0)
        return localArrayList;
      i2++;
    }
  }

  /**
   * Places the tile's top-left on screen from its distance to the center tile. Without rotation,
   * the tile counts as visible only if its 256x256 square overlaps the view; touching an edge is
   * not enough, e.g. x = -256 gives x + 256 = 0 and fails. Rotated views defer to
   * ProjectionUtil.isTileOnScreen with the angle and view center.
   */
  private boolean isTileVisible(int tileX, int tileY, int centerTileX, int centerTileY, Point centerTileOffset, int viewWidth, int viewHeight)
  {
    boolean bool = true;
    PointF localPointF = new PointF();
    localPointF.x = ((tileX - centerTileX) * 256 + centerTileOffset.x);
    localPointF.y = ((tileY - centerTileY) * 256 + centerTileOffset.y);
    if (this.host.mapState.rotateAngle == 0)
    {
      if ((localPointF.x + 256.0F <= 0.0F) || (localPointF.x >= viewWidth) || (localPointF.y + 256.0F <= 0.0F) || (localPointF.y >= viewHeight))
        bool = false;
    }
    else
    {
      if (!ProjectionUtil.isTileOnScreen((int)localPointF.x, (int)localPointF.y, viewWidth, viewHeight, this.host.mapState.rotateAngle, this.host.viewTransform.centerPoint))
        bool = false;
    }
    return bool;
  }

  /**
   * Builds a connection to a fixed path on the configured server with the query appended. On a
   * non-Wi-Fi network with a default proxy host, that proxy is used unless
   * CoreSettings.ignoreProxy is set; otherwise the connection is direct. Returns null if opening
   * throws; the returned connection has not connected yet.
   */
  protected HttpURLConnection openConnection(String query)
  {
    Proxy localProxy = null;
    ConnectivityManager localConnectivityManager = (ConnectivityManager)this.host.manager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
    HttpURLConnection localHttpURLConnection = null;
    if (localNetworkInfo != null)
    {
      int i = localNetworkInfo.getType();
      if (i == ConnectivityManager.TYPE_WIFI)
      {
        android.net.Proxy.getHost(this.host.manager.getContext());
        android.net.Proxy.getPort(this.host.manager.getContext());
      }
      else
      {
        String localHost = android.net.Proxy.getDefaultHost();
        i = android.net.Proxy.getDefaultPort();
        if (localHost != null)
          localProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(localHost, i));
      }
    }
    try
    {
      String str = ConfigManager.getInstance().getServerUrl() + "/bmserver/VMMV2?" + query;
      URL localURL = new URL(str);
      if ((localProxy != null) && (!CoreSettings.ignoreProxy))
        localHttpURLConnection = (HttpURLConnection)localURL.openConnection(localProxy);
      else
        localHttpURLConnection = (HttpURLConnection)localURL.openConnection();
    }
    catch (IOException localIOException)
    {
    }
    return localHttpURLConnection;
  }
}
