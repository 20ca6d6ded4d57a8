/*
 * Maps one respondent row under an AccountProfile: a parameter list string, a business name,
 * business data and a user id. getDataSetInstance gives a HibernateDataSet for loading and
 * querying. setAccountProfileProxyFromId sets the profile link from an id. Relations builds paths
 * from FK() through accountProfile on into Account.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/** A respondent: one business object of a profile. */
@Entity
@Table(schema = "comquest", name = "profile_instance")
public class ProfileInstance extends AbstractEntity {

	private AccountProfile accountProfile;
	private String parameterList;
	private String businessName;
	private String businessData;
	private String userId;

	public static IDataSet<ProfileInstance> getDataSetInstance() {
		return new HibernateDataSet<ProfileInstance>(ProfileInstance.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "account_profile_id")
	public AccountProfile getAccountProfile() {
		return accountProfile;
	}

	public void setAccountProfile(AccountProfile accountProfile) {
		this.accountProfile = accountProfile;
	}

	@Column(name = "parameter_list", length = 4000)
	public String getParameterList() {
		return parameterList;
	}

	public void setParameterList(String parameterList) {
		this.parameterList = parameterList;
	}

	@Column(name = "business_name")
	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	@Column(name = "business_data", length = 4000)
	public String getBusinessData() {
		return businessData;
	}

	public void setBusinessData(String businessData) {
		this.businessData = businessData;
	}

	@Column(name = "user_id")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Sets the link from an id through the inherited reference helper, so callers that hold only
	 * the AccountProfile id can attach it without this class loading the profile itself. What
	 * happens for a null or unknown id depends on that helper.
	 */
	public void setAccountProfileProxyFromId(Long accountProfileId) {
		this.accountProfile = reference(AccountProfile.class, accountProfileId);
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public AccountProfile.Relations accountProfile() {
			return new AccountProfile.Relations(buildPath("accountProfile"));
		}

		public String BUSINESSNAME() {
			return buildPath("businessName");
		}

		/**
		 * parameterList is exposed for queries alongside businessName, so instances can be
		 * searched by their stored parameter string.
		 */
		public String PARAMETERLIST() {
			return buildPath("parameterList");
		}
	}
}
