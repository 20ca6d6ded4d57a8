/*
 * Maps one row of comquest.survey_revisor, pairing a survey and an account profile with a revisor
 * user id and a validator user id, both kept as strings rather than associations.
 * getDataSetInstance returns a new HibernateDataSet bound to the ComQuest session factory on each
 * call. FK() starts the Relations chain, which also exposes the two user-id columns as path
 * strings.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/** A user who revises (and one who validates) the instances of a survey. */
@Entity
@Table(schema = "comquest", name = "survey_revisor")
public class SurveyRevisor extends AbstractEntity {

	private Survey survey;
	private AccountProfile accountProfile;
	private String userId;
	private String validatorUserId;

	public static IDataSet<SurveyRevisor> getDataSetInstance() {
		return new HibernateDataSet<SurveyRevisor>(SurveyRevisor.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "account_profile_id")
	public AccountProfile getAccountProfile() {
		return accountProfile;
	}

	public void setAccountProfile(AccountProfile accountProfile) {
		this.accountProfile = accountProfile;
	}

	@Column(name = "user_id")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Column(name = "validator_user_id")
	public String getValidatorUserId() {
		return validatorUserId;
	}

	public void setValidatorUserId(String validatorUserId) {
		this.validatorUserId = validatorUserId;
	}

	/**
	 * Not mapped; returns null when no survey is set and the survey's id otherwise, so callers
	 * need no null check of their own.
	 */
	@Transient
	public Long getSurveyId() {
		return survey == null ? null : survey.getId();
	}

	/**
	 * Uses the same null handling as getSurveyId, applied to the account profile.
	 */
	@Transient
	public Long getAccountProfileId() {
		return accountProfile == null ? null : accountProfile.getId();
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public AccountProfile.Relations accountProfile() {
			return new AccountProfile.Relations(buildPath("accountProfile"));
		}

		public Survey.Relations survey() {
			return new Survey.Relations(buildPath("survey"));
		}

		/**
		 * Returns a path string for a scalar column that query code can use directly, unlike the
		 * association methods, which return further Relations.
		 */
		public String USERID() {
			return buildPath("userId");
		}

		public String VALIDATORUSERID() {
			return buildPath("validatorUserId");
		}
	}
}
