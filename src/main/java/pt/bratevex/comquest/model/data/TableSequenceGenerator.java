package pt.bratevex.comquest.model.data;

import java.util.Properties;

import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.id.SequenceGenerator;
import org.hibernate.type.Type;

/** Ids from one sequence per table, <table>_seq, starting at 1000 so that seed rows keep their low ids. */
public class TableSequenceGenerator extends SequenceGenerator {

	@Override
	public void configure(Type type, Properties params, Dialect dialect) throws MappingException {
		params.setProperty(SEQUENCE, "comquest." + params.getProperty(TABLE) + "_seq");
		params.setProperty(PARAMETERS, "start with 1000");
		super.configure(type, params, dialect);
	}
}
