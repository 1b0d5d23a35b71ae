/*
 * Wraps an opaque object b and forwards four setters to a strategy picked once from the SDK level.
 * Level 16 and up uses d, 15 uses b and 14 uses a_2, and all three inherit a_2's forwarding to i,
 * while older levels use e, which ignores every call. Equality and hash code depend on the wrapped
 * object only.
 */
package android.support.v4.view.a;

import android.os.Build;

public class h
{
  private static c a;
  private final Object b;
  
  static
  {
    if (Build.VERSION.SDK_INT >= 16)
    {
      a = new d();
    }
    else if (Build.VERSION.SDK_INT >= 15)
    {
      a = new b();
    }
    else if (Build.VERSION.SDK_INT >= 14)
    {
      a = new a_2();
    }
    else
    {
      a = new e();
    }
  }
  
  @Deprecated
  public h(Object info)
  {
    this.b = info;
  }
  
  public void a(int value)
  {
    // The names cross here: this int setter reaches the strategy's b(Object,int), which on a_2
    // calls i.b, while b(int) reaches i.a.
    a.b(this.b, value);
  }
  
  public void a(boolean enabled)
  {
    a.a(this.b, enabled);
  }
  
  public void b(int value)
  {
    a.a(this.b, value);
  }
  
  public void c(int value)
  {
    a.c(this.b, value);
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    // Only instances of exactly the same class compare equal; after that, two null wrapped objects
    // count as equal.
    if (getClass() != other.getClass()) {
      return false;
    }
    h record = (h)other;
    if (this.b == null) {
      return record.b == null;
    }
    return this.b.equals(record.b);
  }
  
  @Override
  public int hashCode()
  {
    // A null wrapped object hashes to 0, matching equals treating two nulls as equal.
    if (this.b == null) {
      return 0;
    }
    return this.b.hashCode();
  }
  
  static class a_2
    extends h.e
  {
    @Override
    public void a(Object record, int value)
    {
      i.a(record, value);
    }
    
    @Override
    public void a(Object record, boolean enabled)
    {
      i.a(record, enabled);
    }
    
    @Override
    public void b(Object record, int value)
    {
      i.b(record, value);
    }
    
    @Override
    public void c(Object record, int value)
    {
      i.c(record, value);
    }
  }
  
  static class b
    extends h.a_2
  {}
  
  static abstract interface c
  {
    public abstract void a(Object record, int value);
    
    public abstract void a(Object record, boolean enabled);
    
    public abstract void b(Object record, int value);
    
    public abstract void c(Object record, int value);
  }
  
  static class d
    extends h.b
  {}
  
  // Fallback for platforms without the record API: does nothing.
  static class e
    implements h.c
  {
    @Override
    public void a(Object record, int value) {}
    
    @Override
    public void a(Object record, boolean enabled) {}
    
    @Override
    public void b(Object record, int value) {}
    
    @Override
    public void c(Object record, int value) {}
  }
}
