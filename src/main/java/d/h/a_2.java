/*
 * Holds one action that runs at most once. b_() swaps in the marker b and runs the action it
 * replaced, and b() reports whether that swap has happened.
 */
package d.h;

import d.j;

import java.util.concurrent.atomic.AtomicReference;

public final class a_2
  implements j
{
  // Marker stored once the action has been taken out and run.
  static final d.c.a_2 b = new d.c.a_2()
  {
    @Override
    public void a() {}
  };
  final AtomicReference<d.c.a_2> a;
  
  public a_2()
  {
    this.a = new AtomicReference<d.c.a_2>();
  }
  
  private a_2(d.c.a_2 action)
  {
    this.a = new AtomicReference<d.c.a_2>(action);
  }
  
  public static a_2 a(d.c.a_2 action)
  {
    return new a_2(action);
  }
  
  @Override
  public boolean b()
  {
    return this.a.get() == b;
  }
  
  @Override
  public void b_()
  {
    if (this.a.get() != b)
    {
      // getAndSet lets only one concurrent caller obtain the action; a null action from the no-arg
      // constructor runs nothing.
      d.c.a_2 previous = this.a.getAndSet(b);
      if ((previous != null) && (previous != b)) {
        previous.a();
      }
    }
  }
}
