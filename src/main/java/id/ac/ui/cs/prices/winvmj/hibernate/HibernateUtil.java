/*
 * Builds one shared Hibernate SessionFactory, then changes database tables with native SQL
 * according to a JSON feature-model mapping read from the configuration. buildSessionFactory
 * creates the factory once and then calls configureSupportColumns, which parses the
 * "feature.model.mappings" property. For each mapping entry it adds a modulesequence column to
 * every component table and a recordname column to every delta table. For each delta, the first
 * listed mapped component that the delta class extends or equals also gets a base_component_id
 * foreign key on the delta table. Table names and id details come from @Table and @Id through
 * reflection, and the static factory is the state these steps share.
 */
package id.ac.ui.cs.prices.winvmj.hibernate;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.PersistenceException;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.metadata.ClassMetadata;

public class HibernateUtil {
  /**
   * Set once by either factory method; both are synchronized, so the null check and the assignment
   * cannot interleave and at most one factory is built.
   */
  private static SessionFactory sessionFactory = null;

  private HibernateUtil() {}

  /**
   * Builds from a blank Configuration only when no factory exists yet; after buildSessionFactory
   * has run, it returns that factory.
   */
  public static synchronized SessionFactory getSessionFactory() {
    if (sessionFactory == null) {
      Configuration config = new Configuration();
      sessionFactory = config.buildSessionFactory(new StandardServiceRegistryBuilder()
          .applySettings(config.getProperties()).build());
    }
    return sessionFactory;
  }

  public static synchronized void buildSessionFactory(Configuration config) {
    if (sessionFactory == null) {
      sessionFactory = config.buildSessionFactory(new StandardServiceRegistryBuilder()
          .applySettings(config.getProperties()).build());
    }
    // Runs even when the factory already existed, so every call alters the tables again, using
    // this config's mappings.
    configureSupportColumns(config);
  }

  private static void configureSupportColumns(Configuration config) {
    try {
      String featureModelMappingsJson = config.getProperty("feature.model.mappings");
      Gson gson = new Gson();
      // If the property is absent, fromJson returns null and entrySet throws NullPointerException,
      // which the catch below only prints.
      Map<String, Map<String, List<String>>> mappings =  gson.fromJson(featureModelMappingsJson, Map.class);
      for (Map.Entry<String, Map<String, List<String>>> entry : mappings.entrySet()) {
        Map<String, List<String>> mapping = entry.getValue();
        // An entry without "components" or "deltas" yields a null list and ends processing the
        // same way.
        List<String> components = mapping.get("components");
        List<String> deltas = mapping.get("deltas");
        for (String component : components) {
          // When an ALTER fails, addColumn rethrows the PersistenceException, so the catch below
          // skips all remaining columns and mappings.
          addColumn(getTableName(component), "modulesequence", "TEXT");
        }
        for (String delta : deltas) {
          addColumn(getTableName(delta), "recordname", "VARCHAR(256)");
          for (String component : components) {
            if (isParentChildRelation(Class.forName(component), Class.forName(delta))) {
              addComponentIdColumn(component, delta);
              // The column and constraint names are fixed, so the foreign key is added for only
              // one component per delta.
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void addColumn(String tableName, String columnName, String dataType) {
    Transaction transaction = null;
    // Each ALTER runs in its own session and transaction, so a later failure leaves earlier
    // columns in place.
    // Closed in finally, so that each catch below rolls back while the session is still open.
    Session session = getSessionFactory().openSession();
    try {
      transaction = session.beginTransaction();
      // For example, ("item", "recordname", "VARCHAR(256)") gives "ALTER TABLE item ADD COLUMN
      // recordname VARCHAR(256)".
      String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, dataType);
      session.createNativeQuery(sql).executeUpdate();
      transaction.commit();
    } catch (PersistenceException e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
      if (transaction != null) {
        transaction.rollback();
      }
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
      if (transaction != null) {
        transaction.rollback();
      }
    } finally {
      session.close();
    }
  }

  private static void addComponentIdColumn(String componentClassName, String deltaClassName) {
    Transaction transaction = null;
    Session session = getSessionFactory().openSession();
    try {
      transaction = session.beginTransaction();

      Map<String, String> idInfo = getId(componentClassName);
      String fieldName = idInfo.get("fieldName");
      String dataType = idInfo.get("dataType");
      // The foreign key references the @Id field's column, which @Column may name otherwise.
      Column column = Class.forName(componentClassName).getDeclaredField(fieldName)
          .getAnnotation(Column.class);
      // For example, @Id @Column(name = "item_id") Integer id gives item_id, and a bare @Id id
      // gives id.
      String columnName = column == null || column.name().isEmpty() ? fieldName : column.name();
      String sqlDataType = "";

      // The Java simple type name picks the SQL type: int or Integer gives INTEGER, and UUID gives
      // UUID. Other types such as Long throw, which the generic catch logs and swallows, so no
      // column is added.
      switch (dataType) {
        case "int", "Integer" -> sqlDataType = "INTEGER";
        case "UUID" -> sqlDataType = "UUID";
        default -> throw new UnsupportedOperationException(
            String.format("ORM does not support ID with data type %s", dataType));
      }

      // Column and constraint go in one statement, for example "ALTER TABLE item_delta ADD COLUMN
      // base_component_id INTEGER, ADD CONSTRAINT fk_base_component FOREIGN KEY
      // (base_component_id) REFERENCES item(id)".
      String sql = String.format("ALTER TABLE %s ADD COLUMN base_component_id %s,",
                           getTableName(deltaClassName), sqlDataType)
                 + String.format(" ADD CONSTRAINT fk_base_component FOREIGN KEY"
                           + " (base_component_id) REFERENCES %s(%s)",
                               getTableName(componentClassName), columnName);
      session.createNativeQuery(sql).executeUpdate();

      transaction.commit();
    } catch (PersistenceException e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
      if (transaction != null) {
        transaction.rollback();
      }
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
      if (transaction != null) {
        transaction.rollback();
      }
    } finally {
      session.close();
    }
  }

  public static Map<String, String> getId(String componentClassName) {
    Map<String, String> fieldInfo = new HashMap<>();

    try {
      Field[] fields = Class.forName(componentClassName).getDeclaredFields();

      for (Field field : fields) {
        if (field.isAnnotationPresent(Id.class)) {
          fieldInfo.put("fieldName", field.getName());
          fieldInfo.put("dataType", field.getType().getSimpleName());
          break;
        }
      }
      if (fieldInfo.isEmpty()) {
        throw new RuntimeException("No field annotated with @Id found in class: "
                                 + componentClassName);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
      System.exit(1);
    }
    return fieldInfo;
  }

  static String getTableName(String fullClassName) {
    try {
      Class<?> clazz = Class.forName(fullClassName);
      if (!clazz.isAnnotationPresent(Table.class)) {
        throw new RuntimeException("The class does not have a @Table annotation.");
      }
      // A @Table without a name leaves the table named after the class, as Hibernate does.
      String name = clazz.getAnnotation(Table.class).name();
      return name.isEmpty() ? getClassName(fullClassName) : name;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
      System.exit(1);
      return null;
    }
  }

  /**
   * True only when both classes are mapped entities of the factory and the child class is the
   * parent class or one of its subclasses.
   */
  private static boolean isParentChildRelation(Class<?> clazzP, Class<?> clazzC) {
    SessionFactory factory = getSessionFactory();

    ClassMetadata metadataP = factory.getClassMetadata(clazzP);
    ClassMetadata metadataC = factory.getClassMetadata(clazzC);

    if (metadataP == null || metadataC == null) {
      return false;
    }

    return clazzP.isAssignableFrom(clazzC);
  }

  private static String getClassName(String fullClassName) {
    // The dot is escaped because split takes a regex, so "a.b.Item" gives "Item" and a name
    // without dots is returned unchanged.
    String[] parts = fullClassName.split("\\.");
    return parts[parts.length - 1];
  }
}
