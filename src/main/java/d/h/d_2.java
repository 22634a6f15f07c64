/*
 * a() returns one shared j whose b() is always true and whose b_() does nothing; a(action) wraps
 * the action in d.h.a_2.
 */
package d.h;

import d.j;

public final class d_2
{
  private static final a_2 a = new a_2();
  
  public static j a()
  {
    return a;
  }
  
  public static j a(d.c.a_2 action)
  {
    return d.h.a_2.a(action);
  }
  
  static final class a_2
    implements j
  {
    @Override
    public boolean b()
    {
      return true;
    }
    
    @Override
    public void b_() {}
  }
}
