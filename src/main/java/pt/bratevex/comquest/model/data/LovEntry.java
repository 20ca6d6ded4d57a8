/*
 * Maps one key/value option belonging to a Lov, with a lazy link to its list and a value of up to
 * 4000 characters. getDataSetInstance supplies a HibernateDataSet for loading entries. Relations,
 * from FK(), reaches into the owning Lov's paths.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/** One option (key and label) of a list of values. */
@Entity
@Table(schema = "comquest", name = "lov_entry")
public class LovEntry extends AbstractEntity {

	private Lov lov;
	private String key;
	private String value;

	public static IDataSet<LovEntry> getDataSetInstance() {
		return new HibernateDataSet<LovEntry>(LovEntry.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Lov getLov() {
		return lov;
	}

	public void setLov(Lov lov) {
		this.lov = lov;
	}

	/**
	 * key is an unannotated plain string; nothing here makes it unique within its Lov.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Column(length = 4000)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Lov.Relations lov() {
			return new Lov.Relations(buildPath("lov"));
		}
	}
}
