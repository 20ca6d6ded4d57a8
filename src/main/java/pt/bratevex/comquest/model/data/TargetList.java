/*
 * Maps one row of comquest.target_list: an account's list with a required title of up to 500
 * characters and an optional description. FK() opens the Relations chain, which reaches the
 * account and gives TITLE() as a path string.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A list of persons of an account. */
@Entity
@Table(schema = "comquest", name = "target_list")
public class TargetList extends AbstractEntity {

	private Account account;
	private String title;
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
	 * The column is NOT NULL in the schema and the field has no default, so a title must be set
	 * before the row is inserted.
	 */
	@Column(length = 500, nullable = false)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(length = 4000)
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

		public String TITLE() {
			return buildPath("title");
		}
	}
}
