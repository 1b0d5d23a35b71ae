/*
 * Static helpers that cast an opaque object to EdgeEffect and call it, so callers need no
 * EdgeEffect type at compile time; marked for API 14.
 */
package android.support.v4.e;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

@TargetApi(14)
class b
{
  public static Object a(Context context)
  {
    return new EdgeEffect(context);
  }
  
  public static void a(Object effect, int width, int height)
  {
    ((EdgeEffect)effect).setSize(width, height);
  }
  
  public static boolean a(Object effect)
  {
    return ((EdgeEffect)effect).isFinished();
  }
  
  /**
   * onPull returns nothing, so true is always reported.
   */
  public static boolean a(Object effect, float deltaDistance)
  {
    ((EdgeEffect)effect).onPull(deltaDistance);
    return true;
  }
  
  public static boolean a(Object effect, Canvas canvas)
  {
    return ((EdgeEffect)effect).draw(canvas);
  }
  
  public static void b(Object effect)
  {
    ((EdgeEffect)effect).finish();
  }
  
  /**
   * Releases the effect, then reports whether it has already finished.
   */
  public static boolean c(Object effect)
  {
    ((EdgeEffect)effect).onRelease();
    return ((EdgeEffect)effect).isFinished();
  }
}
