/*
 * Gathers j entries in a set guarded by the instance lock and releases them once. b_() sets the
 * flag, drops the set and calls b_() on each entry outside the lock, then passes any collected
 * errors to d.b.b_2.a.
 */
package d.h;

import d.j;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class b_2
  implements j
{
  private Set<j> a;
  private volatile boolean b;
  
  // Unsubscribes each entry and passes the collected errors on.
  private static void a(Collection<j> subscriptions)
  {
    if (subscriptions == null) {
      return;
    }
    List<Throwable> errors = null;
    for (j subscription : subscriptions)
    {
      try
      {
        subscription.b_();
      }
      catch (Throwable e)
      {
        if (errors == null) {
          errors = new ArrayList<Throwable>();
        }
        errors.add(e);
      }
    }
    d.b.b_2.a(errors);
  }
  
  public void a(j subscription)
  {
    if (subscription.b()) {
      return;
    }
    if (!this.b) {
      synchronized (this)
      {
        // Rechecked under the lock because b_() may have set the flag after the unlocked read.
        if (!this.b)
        {
          if (this.a == null) {
            this.a = new HashSet<j>(4);
          }
          this.a.add(subscription);
          return;
        }
      }
    }
    // Reached only after release, so a late entry is released at once instead of stored.
    subscription.b_();
  }
  
  public void b(j subscription)
  {
    if (this.b) {
      return;
    }
    boolean removed;
    synchronized (this)
    {
      if ((this.b) || (this.a == null)) {
        return;
      }
      removed = this.a.remove(subscription);
    }
    // Only an entry that was actually removed is released, and that happens outside the lock.
    if (removed) {
      subscription.b_();
    }
  }
  
  @Override
  public boolean b()
  {
    return this.b;
  }
  
  @Override
  public void b_()
  {
    if (this.b) {
      return;
    }
    Set<j> pending;
    synchronized (this)
    {
      if (this.b) {
        return;
      }
      this.b = true;
      pending = this.a;
      this.a = null;
    }
    // pending is null when nothing was ever added, and the helper then returns at once.
    a(pending);
  }
}
