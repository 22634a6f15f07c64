/*
 * Keeps one lazily built shared instance holding three f_2 values. Each value comes from the hook
 * object returned by f.a().f() when that is non-null, and from the matching g factory otherwise.
 */
package d.g;

import d.d.c.i;
import d.f.c_2;
import d.f.f;
import d.f.g;
import d.f_2;

import java.util.concurrent.atomic.AtomicReference;

public final class a_2
{
  private static final AtomicReference<a_2> d_4 = new AtomicReference();
  private final f_2 a;
  private final f_2 b;
  private final f_2 c;
  
  private a_2()
  {
    g hooks = f.a().f();
    f_2 scheduler = hooks.d();
    if (scheduler != null) {
      this.a = scheduler;
    } else {
      this.a = g.a();
    }
    scheduler = hooks.e();
    if (scheduler != null) {
      this.b = scheduler;
    } else {
      this.b = g.b();
    }
    scheduler = hooks.f();
    if (scheduler != null) {
      this.c = scheduler;
    } else {
      this.c = g.c();
    }
  }
  
  /**
   * Builds the shared instance on the first call, then returns its second value passed through
   * c_2.a.
   */
  public static f_2 a()
  {
    return c_2.a(c().b);
  }
  
  // Creates the shared instance once; an instance that loses the race is shut down again.
  private static a_2 c()
  {
    a_2 instance;
    while (true)
    {
      instance = d_4.get();
      if (instance != null) {
        return instance;
      }
      instance = new a_2();
      if (d_4.compareAndSet(null, instance)) {
        break;
      }
      instance.b();
    }
    return instance;
  }
  
  /**
   * Calls c() on each of the three values that is an i; c() uses this to dispose of a newly built
   * instance that lost the race.
   */
  synchronized void b()
  {
    if (this.a instanceof i) {
      ((i)this.a).c();
    }
    if (this.b instanceof i) {
      ((i)this.b).c();
    }
    if (this.c instanceof i) {
      ((i)this.c).c();
    }
  }
}
