/**
 * Exports this package and requires Hibernate, JPA, Gson, JDBC and the supporting modules they
 * need.
 */
module id.ac.ui.cs.prices.winvmj.hibernate {
  requires org.hibernate.orm.core;
  requires net.bytebuddy;
  requires java.xml.bind;
  requires com.fasterxml.classmate;
  requires jdk.unsupported;
  requires java.naming;
  requires java.persistence;
  requires gson;
  requires java.sql;
  exports id.ac.ui.cs.prices.winvmj.hibernate;
}
