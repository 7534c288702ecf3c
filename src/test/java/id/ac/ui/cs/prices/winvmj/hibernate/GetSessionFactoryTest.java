/*
 * Checks that repeated getSessionFactory calls return the same factory and that a session opened
 * from it can run a native query.
 */
package id.ac.ui.cs.prices.winvmj.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

class GetSessionFactoryTest {
  @Test
  void buildsOneSharedFactoryFromHibernateProperties() {
    SessionFactory factory = HibernateUtil.getSessionFactory();
    assertSame(factory, HibernateUtil.getSessionFactory());
    try (Session session = factory.openSession()) {
      // The result is read through Number because this code does not fix the numeric type the
      // driver returns.
      assertEquals(1, ((Number) session.createNativeQuery("SELECT 1").getSingleResult()).intValue());
    }
  }
}
