/*
 * Maps an account_user row: the owning Account, a user id, a custom parameter string and four
 * permission flags held as single characters. The flags have no default and use nullable wrapper
 * types, so a new row stores null for each until its setter is called. Relations exposes only the
 * account path for building queries.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A back-office user of an account, with its permissions. */
@Entity
@Table(schema = "comquest", name = "account_user")
public class AccountUser extends AbstractEntity {

	private Account account;
	private String userId;
	private String customParams;
	/**
	 * Each permission is a nullable Character, not a boolean, so readers must handle null as well
	 * as the letters the stored data uses.
	 */
	private Character canChangeInstStatus;
	private Character canCreateMailings;
	private Character canDelete;
	private Character canSeeUnrestSurveys;

	public static Relations FK() {
		return new Relations(null);
	}

	/**
	 * Lazy fetch loads the Account on first access, which needs an open session. With no
	 * JoinColumn given, JPA derives the key column name from the property name.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	@Column(name = "user_id")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Column(name = "custom_params", length = 4000)
	public String getCustomParams() {
		return customParams;
	}

	public void setCustomParams(String customParams) {
		this.customParams = customParams;
	}

	@Column(name = "can_change_inst_status")
	public Character getCanChangeInstStatus() {
		return canChangeInstStatus;
	}

	public void setCanChangeInstStatus(Character canChangeInstStatus) {
		this.canChangeInstStatus = canChangeInstStatus;
	}

	@Column(name = "can_create_mailings")
	public Character getCanCreateMailings() {
		return canCreateMailings;
	}

	public void setCanCreateMailings(Character canCreateMailings) {
		this.canCreateMailings = canCreateMailings;
	}

	@Column(name = "can_delete")
	public Character getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(Character canDelete) {
		this.canDelete = canDelete;
	}

	@Column(name = "can_see_unrest_surveys")
	public Character getCanSeeUnrestSurveys() {
		return canSeeUnrestSurveys;
	}

	public void setCanSeeUnrestSurveys(Character canSeeUnrestSurveys) {
		this.canSeeUnrestSurveys = canSeeUnrestSurveys;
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
