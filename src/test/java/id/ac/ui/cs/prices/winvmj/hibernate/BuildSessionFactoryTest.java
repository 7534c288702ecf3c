/*
 * Builds one shared session factory from seven annotated entities plus a JSON feature-model
 * mapping, then reads the PostgreSQL catalog to check the support columns and foreign keys
 * HibernateUtil is expected to add. The config helper collects entity classes, and columnType and
 * foreignKeys open sessions from the shared factory to read information_schema and pg_constraint.
 * build runs once before any test, since every test reads tables it creates. The tests also expect
 * a second build to leave the factory unchanged and getId to report an entity's id field and type.
 */
package id.ac.ui.cs.prices.winvmj.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuildSessionFactoryTest {
  @Entity @Table(name = "note") @Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
  static class Note { @Id long id; }

  @Entity @Table(name = "note_tag")
  static class NoteTag extends Note {}

  @Entity @Table(name = "item") @Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
  static class Item { @Id int id; }

  @Entity @Table(name = "item_discount")
  static class ItemDiscount extends Item {}

  // A delta of the item mapping that is not a subtype of its component.
  @Entity @Table(name = "item_label")
  static class ItemLabel { @Id int id; }

  @Entity @Table(name = "account") @Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
  static class Account { @Id UUID id; }

  @Entity @Table(name = "account_role")
  static class AccountRole extends Account {}

  /**
   * Registers the classes in the order given; with no arguments the configuration has no annotated
   * classes.
   */
  static Configuration config(Class<?>... entities) {
    Configuration config = new Configuration();
    for (Class<?> entity : entities) {
      config.addAnnotatedClass(entity);
    }
    return config;
  }

  /**
   * Returns the first data_type row for the column, or null when no table and column match; the
   * cast to TEXT lets the row be read as a String.
   */
  static String columnType(String table, String column) {
    try (Session session = HibernateUtil.getSessionFactory().openSession()) {
      List<?> types = session.createNativeQuery("SELECT CAST(data_type AS TEXT)"
          + " FROM information_schema.columns WHERE table_name = ?1 AND column_name = ?2")
          .setParameter(1, table).setParameter(2, column).getResultList();
      return types.isEmpty() ? null : (String) types.get(0);
    }
  }

  /**
   * Returns every foreign key definition on the table; the regclass cast makes PostgreSQL fail the
   * query for an unknown table instead of returning an empty list.
   */
  static List<?> foreignKeys(String table) {
    try (Session session = HibernateUtil.getSessionFactory().openSession()) {
      return session.createNativeQuery("SELECT pg_get_constraintdef(oid) FROM pg_constraint"
          + " WHERE conrelid = CAST(?1 AS regclass) AND contype = 'f'")
          .setParameter(1, table).getResultList();
    }
  }

  @BeforeAll
  static void build() {
    // Nested classes have binary names with a dollar sign, so "%1$sNote" expands to the name
    // ending in "BuildSessionFactoryTest$Note".
    String name = BuildSessionFactoryTest.class.getName() + "$";
    // The note mapping comes first: its long id is unsupported and must not stop the others.
    Configuration config = config(Note.class, NoteTag.class, Item.class, ItemDiscount.class,
        ItemLabel.class, Account.class, AccountRole.class);
    // Each key groups component classes with their delta classes; the positional %1$s reuses the
    // single prefix for every class name.
    config.setProperty("feature.model.mappings", String.format("{"
        + "\"note\": {\"components\": [\"%1$sNote\"], \"deltas\": [\"%1$sNoteTag\"]},"
        + "\"item\": {\"components\": [\"%1$sItem\"], \"deltas\": [\"%1$sItemDiscount\", \"%1$sItemLabel\"]},"
        + "\"account\": {\"components\": [\"%1$sAccount\"], \"deltas\": [\"%1$sAccountRole\"]}}", name));
    HibernateUtil.buildSessionFactory(config);
  }

  @Test
  void addsSupportColumnsAndForeignKeys() {
    // The component table is expected to get a text modulesequence column, and its delta gets
    // recordname plus a base_component_id typed like the component id: int gives integer here, and
    // UUID gives uuid below.
    assertEquals("text", columnType("item", "modulesequence"));
    assertEquals("character varying", columnType("item_discount", "recordname"));
    assertEquals("integer", columnType("item_discount", "base_component_id"));
    assertEquals(List.of("FOREIGN KEY (base_component_id) REFERENCES item(id)"),
        foreignKeys("item_discount"));
    assertEquals("text", columnType("account", "modulesequence"));
    assertEquals("uuid", columnType("account_role", "base_component_id"));
    assertEquals(List.of("FOREIGN KEY (base_component_id) REFERENCES account(id)"),
        foreignKeys("account_role"));
    // ItemLabel does not extend Item, so it is expected to get recordname but no base_component_id
    // or foreign key.
    assertEquals("character varying", columnType("item_label", "recordname"));
    assertNull(columnType("item_label", "base_component_id"));
  }

  @Test
  void unsupportedIdTypeSkipsOnlyItsComponentId() {
    // Note has a long id, and its delta is expected to keep recordname while getting no
    // base_component_id.
    assertEquals("character varying", columnType("note_tag", "recordname"));
    assertNull(columnType("note_tag", "base_component_id"));
    // The mapping after it still gets all of its columns.
    assertEquals("text", columnType("item", "modulesequence"));
    assertEquals("integer", columnType("item_discount", "base_component_id"));
  }

  @Test
  void laterConfigKeepsFirstFactory() {
    SessionFactory factory = HibernateUtil.getSessionFactory();
    // The empty configuration passed second must not replace the factory built in build.
    HibernateUtil.buildSessionFactory(new Configuration());
    assertSame(factory, HibernateUtil.getSessionFactory());
  }

  @Test
  void getIdGivesFieldNameAndType() {
    // The expected dataType is the simple class name "UUID", not the fully qualified name.
    assertEquals(Map.of("fieldName", "id", "dataType", "UUID"),
        HibernateUtil.getId(Account.class.getName()));
  }
}
