/*
 * Maps a grouping of surveys in survey_group, holding only its Account and a description. Survey
 * rows refer to a group through survey_group_id, while this class keeps no collection of them.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A group of surveys of an account. */
@Entity
@Table(schema = "comquest", name = "survey_group")
public class SurveyGroup extends AbstractEntity {

	private Account account;
	private String description;

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * Mapped with default column settings: nullable, with JPA's default length.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Account.Relations account() {
			return new Account.Relations(buildPath("account"));
		}
	}
}
