/*
 * Maps an account's list of values: the owning Account, a required description of up to 500
 * characters and an active flag. getInstance loads a list by id through a fresh HibernateDataSet.
 * There is no FK() here, so its Relations is reached through other entities' paths, such as lov()
 * on LovEntry.Relations.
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

/** A list of values defined by an account. */
@Entity
@Table(schema = "comquest", name = "lov")
public class Lov extends AbstractEntity {

	private Account account;
	private String description;
	private Character isActive;

	public static IDataSet<Lov> getDataSetInstance() {
		return new HibernateDataSet<Lov>(Lov.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	/**
	 * Converts the id to a string for the data set's get, so a null id throws NullPointerException
	 * before any lookup.
	 */
	public static Lov getInstance(Long id) {
		return getDataSetInstance().get(id.toString());
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	@Column(length = 500, nullable = false)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "is_active")
	public Character getIsActive() {
		return isActive;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}
	}
}
