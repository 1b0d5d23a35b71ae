/*
 * Wraps one platform edge-effect object behind a strategy chosen once per process from the SDK
 * level. Level 21 and up uses d, which adds nothing to b; 14 to 20 uses b, which forwards every
 * call to the static helpers in b.java built on EdgeEffect; older levels use a_3, whose calls do
 * nothing. The constructor asks the strategy for the effect object and stores it in a, and each
 * instance method passes that object back to the same strategy that made it.
 */
package android.support.v4.e;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

public final class a_2
{
  private static c b_3;
  /**
   * Opaque effect object; null under the a_3 fallback, which never reads it.
   */
  private Object a;
  
  static
  {
    if (Build.VERSION.SDK_INT >= 21)
    {
      b_3 = new d();
    }
    else if (Build.VERSION.SDK_INT >= 14)
    {
      b_3 = new b();
    }
    else
    {
      b_3 = new a_3();
    }
  }
  
  public a_2(Context context)
  {
    this.a = b_3.a(context);
  }
  
  public void a(int width, int height)
  {
    b_3.a(this.a, width, height);
  }
  
  public boolean a()
  {
    return b_3.a(this.a);
  }
  
  @Deprecated
  public boolean a(float deltaDistance)
  {
    // On the b path the pull is applied and true is returned; a_3 returns false.
    return b_3.a(this.a, deltaDistance);
  }
  
  public boolean a(Canvas canvas)
  {
    return b_3.a(this.a, canvas);
  }
  
  public void b()
  {
    b_3.b(this.a);
  }
  
  public boolean c()
  {
    // On the b path this releases the effect and reports whether it has finished.
    return b_3.c(this.a);
  }
  
  // Fallback for platforms without EdgeEffect: does nothing.
  static class a_3
    implements a_2.c
  {
    @Override
    public Object a(Context context)
    {
      return null;
    }
    
    @Override
    public void a(Object effect, int width, int height) {}
    
    /**
     * Reports the effect as finished, so a caller checking it sees nothing left to animate.
     */
    @Override
    public boolean a(Object effect)
    {
      return true;
    }
    
    @Override
    public boolean a(Object effect, float deltaDistance)
    {
      return false;
    }
    
    @Override
    public boolean a(Object effect, Canvas canvas)
    {
      return false;
    }
    
    @Override
    public void b(Object effect) {}
    
    @Override
    public boolean c(Object effect)
    {
      return false;
    }
  }
  
  static class b
    implements a_2.c
  {
    @Override
    public Object a(Context context)
    {
      return android.support.v4.e.b.a(context);
    }
    
    @Override
    public void a(Object effect, int width, int height)
    {
      android.support.v4.e.b.a(effect, width, height);
    }
    
    @Override
    public boolean a(Object effect)
    {
      return android.support.v4.e.b.a(effect);
    }
    
    @Override
    public boolean a(Object effect, float deltaDistance)
    {
      return android.support.v4.e.b.a(effect, deltaDistance);
    }
    
    @Override
    public boolean a(Object effect, Canvas canvas)
    {
      return android.support.v4.e.b.a(effect, canvas);
    }
    
    @Override
    public void b(Object effect)
    {
      android.support.v4.e.b.b(effect);
    }
    
    @Override
    public boolean c(Object effect)
    {
      return android.support.v4.e.b.c(effect);
    }
  }
  
  static abstract interface c
  {
    public abstract Object a(Context context);
    
    public abstract void a(Object effect, int width, int height);
    
    public abstract boolean a(Object effect);
    
    public abstract boolean a(Object effect, float deltaDistance);
    
    public abstract boolean a(Object effect, Canvas canvas);
    
    public abstract void b(Object effect);
    
    public abstract boolean c(Object effect);
  }
  
  static class d
    extends a_2.b
  {}
}
