/*
 * Maps an account_profile row that links an Account to a profile class id and a free-form
 * configuration string of up to 4000 characters. The account is loaded lazily. The nested
 * Relations type lets callers chain property paths, starting from FK(), into this entity and on
 * into Account.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A profile (user, public, person...) enabled for an account. */
@Entity
@Table(schema = "comquest", name = "account_profile")
public class AccountProfile extends AbstractEntity {

	private Account account;
	private String profileClassId;
	private String configurationParams;

	/**
	 * Passes a null path, so this is the root from which calls such as FK().account() or
	 * FK().PROFILECLASSID() build their paths through buildPath.
	 */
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

	@Column(name = "profile_class_id")
	public String getProfileClassId() {
		return profileClassId;
	}

	public void setProfileClassId(String profileClassId) {
		this.profileClassId = profileClassId;
	}

	@Column(name = "configuration_params", length = 4000)
	public String getConfigurationParams() {
		return configurationParams;
	}

	public void setConfigurationParams(String configurationParams) {
		this.configurationParams = configurationParams;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Account.Relations account() {
			return new Account.Relations(buildPath("account"));
		}

		public String PROFILECLASSID() {
			return buildPath("profileClassId");
		}
	}
}
