/*
 * Builds a factory from the Item entity alone, with no feature-model mapping property, and expects
 * the item table to keep its id column but gain no modulesequence column.
 */
package id.ac.ui.cs.prices.winvmj.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NoMappingsTest {
  @Test
  void factoryIsBuiltAndNoColumnIsAdded() {
    HibernateUtil.buildSessionFactory(BuildSessionFactoryTest.config(BuildSessionFactoryTest.Item.class));
    assertEquals("integer", BuildSessionFactoryTest.columnType("item", "id"));
    assertNull(BuildSessionFactoryTest.columnType("item", "modulesequence"));
  }
}
