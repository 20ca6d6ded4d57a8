/* Stand-in for the DIF framework, written from the ComQuest callers: SQL dialect of an SQL data set. */
package pt.bratevex.dif.model.sql;

public enum SQLDialect {
	ORACLE
}
