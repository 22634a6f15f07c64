/*
 * Delegates adding, checking and releasing to one d.d.d.a_2 object, rejecting a null entry with
 * IllegalArgumentException first.
 */
package d.h;

import d.j;

public final class c_2
  implements j
{
  final d.d.d.a_2 a = new d.d.d.a_2();
  
  public void a(j subscription)
  {
    if (subscription == null) {
      throw new IllegalArgumentException("Subscription can not be null");
    }
    this.a.a(subscription);
  }
  
  @Override
  public boolean b()
  {
    return this.a.b();
  }
  
  @Override
  public void b_()
  {
    this.a.b_();
  }
}
