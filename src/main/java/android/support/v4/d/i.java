/*
 * Maps int keys to values using two parallel arrays, keys in c_2 and values in d, with e counting
 * the used slots. Removal only puts the shared marker a into the value slot and sets b. d() later
 * slides live entries forward, and the index-based reads (count, key at, value at, index of key)
 * compact first so their indices count live entries only. Key lookups and puts search the
 * uncompacted arrays with c.a and treat a marker slot as absent.
 */
package android.support.v4.d;

public class i<E>
  implements Cloneable
{
  // Marks a slot whose value was removed but not yet compacted away.
  private static final Object a = new Object();
  /**
   * True while a marker may sit inside the first e slots; cleared only by d() and c().
   */
  private boolean b = false;
  private int[] c_2;
  private int e;
  private Object[] d;
  
  public i()
  {
    this(10);
  }
  
  public i(int capacity)
  {
    // Capacity 0 takes the shared arrays from c instead of allocating; any other capacity is first
    // passed through c.a, and the arrays get the length it returns.
    if (capacity == 0)
    {
      this.c_2 = c.a;
      this.d = c.c;
      this.e = 0;
      return;
    }
    capacity = c.a(capacity);
    this.c_2 = new int[capacity];
    this.d = new Object[capacity];
  }
  
  // Moves the live entries to the front, dropping the ones marked as removed.
  private void d()
  {
    // Example: keys [1,2,3], values [x, marker, z], e=3 becomes keys [1,3,3], values [x,z,null],
    // e=2; the stale key past e is ignored.
    int count = this.e;
    int[] keys = this.c_2;
    Object[] values = this.d;
    int j = 0;
    int i = 0;
    while (i < count)
    {
      Object value = values[i];
      int k = j;
      if (value != a)
      {
        if (i != j)
        {
          keys[j] = keys[i];
          values[j] = value;
          // Clearing the vacated value slot drops its reference so it can be collected.
          values[i] = null;
        }
        k = j + 1;
      }
      i += 1;
      j = k;
    }
    this.b = false;
    this.e = j;
  }
  
  public i<E> a()
  {
    i copy = null;
    try
    {
      // super.clone copies fields only, so both arrays are cloned to keep the copy's puts and
      // removes off this map's arrays; the values themselves stay shared.
      i cloned = (i)super.clone();
      copy = cloned;
      cloned.c_2 = ((int[])this.c_2.clone());
      copy = cloned;
      cloned.d = ((Object[])this.d.clone());
      return cloned;
    }
    catch (CloneNotSupportedException ignored) {}
    return copy;
  }
  
  public E a(int key)
  {
    return a(key, null);
  }
  
  public E a(int key, E valueIfKeyNotFound)
  {
    int i = c.a(this.c_2, this.e, key);
    // A marker in the found slot means the key was removed but not compacted, so it counts as
    // missing.
    if ((i < 0) || (this.d[i] == a)) {
      return valueIfKeyNotFound;
    }
    return (E)this.d[i];
  }
  
  public int b()
  {
    if (this.b) {
      d();
    }
    return this.e;
  }
  
  public void b(int key)
  {
    // Removing an absent or already removed key changes nothing, not even the b flag.
    int i = c.a(this.c_2, this.e, key);
    if ((i >= 0) && (this.d[i] != a))
    {
      this.d[i] = a;
      this.b = true;
    }
  }
  
  public void b(int key, E value)
  {
    // A non-negative result means the key exists, and its value is overwritten in place.
    int i = c.a(this.c_2, this.e, key);
    if (i >= 0)
    {
      this.d[i] = value;
      return;
    }
    // Otherwise the complement gives the insertion slot, e.g. a result of -3 gives 2; if that slot
    // holds a marker it is reused with no shifting.
    i ^= 0xFFFFFFFF;
    if ((i < this.e) && (this.d[i] == a))
    {
      this.c_2[i] = key;
      this.d[i] = value;
      return;
    }
    int j = i;
    // Compacting only when the arrays are full frees marker slots before growing; the slot must
    // then be found again because positions moved.
    if (this.b)
    {
      j = i;
      if (this.e >= this.c_2.length)
      {
        d();
        j = c.a(this.c_2, this.e, key) ^ 0xFFFFFFFF;
      }
    }
    if (this.e >= this.c_2.length)
    {
      // Grows to the length c.a gives for e+1 and copies both arrays whole.
      i = c.a(this.e + 1);
      int[] newKeys = new int[i];
      Object[] newValues = new Object[i];
      System.arraycopy(this.c_2, 0, newKeys, 0, this.c_2.length);
      System.arraycopy(this.d, 0, newValues, 0, this.d.length);
      this.c_2 = newKeys;
      this.d = newValues;
    }
    // Shifts entries from j onward one place right to open slot j.
    if (this.e - j != 0)
    {
      System.arraycopy(this.c_2, j, this.c_2, j + 1, this.e - j);
      System.arraycopy(this.d, j, this.d, j + 1, this.e - j);
    }
    this.c_2[j] = key;
    this.d[j] = value;
    this.e += 1;
  }
  
  public void c()
  {
    // Nulls every used value so it can be collected; keys stay, since e=0 hides them.
    int j = this.e;
    Object[] values = this.d;
    int i = 0;
    while (i < j)
    {
      values[i] = null;
      i += 1;
    }
    this.e = 0;
    this.b = false;
  }
  
  public void c(int key)
  {
    b(key);
  }
  
  @Override
  public Object clone()
  {
    return a();
  }
  
  public int d(int index)
  {
    if (this.b) {
      d();
    }
    return this.c_2[index];
  }
  
  public E e(int index)
  {
    if (this.b) {
      d();
    }
    return (E)this.d[index];
  }
  
  public int f(int key)
  {
    if (this.b) {
      d();
    }
    return c.a(this.c_2, this.e, key);
  }
  
  @Override
  public String toString()
  {
    // b() compacts first, so e and the indices below cover live entries only.
    if (b() <= 0) {
      return "{}";
    }
    StringBuilder builder = new StringBuilder(this.e * 28);
    builder.append('{');
    int i = 0;
    while (i < this.e)
    {
      if (i > 0) {
        builder.append(", ");
      }
      int j = d(i);
      builder.append(j);
      builder.append('=');
      Object value = e(i);
      // A map stored as its own value prints a placeholder instead of recursing into toString
      // without end.
      if (value != this) {
        builder.append(value);
      } else {
        builder.append("(this Map)");
      }
      i += 1;
    }
    builder.append('}');
    return builder.toString();
  }
}
