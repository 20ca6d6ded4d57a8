package pt.bratevex.comquest.model.datasets;

import java.sql.SQLException;

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;

/** An SQL data set in Oracle dialect over the comquest database, run in the session of the current thread. */
public abstract class OracleDataSet extends SQLDataSet {

	protected OracleDataSet(String sql) throws SQLException {
		super(ComQuestFactory.getSession(), sql, SQLDialect.ORACLE);
	}
}
