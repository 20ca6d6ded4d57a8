/*
 * Maps one row of comquest.target: an audience owned by an account profile, described by text and
 * an internal key, with collections of filters and generators. Both collections are the inverse
 * side of the target link in TargetFilter and TargetGenerator, so they reflect stored rows rather
 * than write them. FK() opens the Relations chain to the account profile and the generators.
 */
package pt.bratevex.comquest.model.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** A target (audience) of surveys: profile filters and generators. */
@Entity
@Table(schema = "comquest", name = "target")
public class Target extends AbstractEntity {

	private AccountProfile accountProfile;
	private String description;
	private String internalKey;
	/**
	 * Initialised empty, so a new target returns an empty set rather than null until a setter
	 * replaces it.
	 */
	private Set<TargetFilter> targetFilters = new HashSet<TargetFilter>();
	private Set<TargetGenerator> targetGenerators = new HashSet<TargetGenerator>();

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

	@Column(length = 4000)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "internal_key")
	public String getInternalKey() {
		return internalKey;
	}

	public void setInternalKey(String internalKey) {
		this.internalKey = internalKey;
	}

	/**
	 * mappedBy means TargetFilter.target owns the foreign key, so adding a filter to this set
	 * alone saves no link and the filter's setTarget must be called. The cascade rule deletes a
	 * target's filters in the database when the target row is deleted.
	 */
	@OneToMany(mappedBy = "target")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<TargetFilter> getTargetFilters() {
		return targetFilters;
	}

	public void setTargetFilters(Set<TargetFilter> targetFilters) {
		this.targetFilters = targetFilters;
	}

	@OneToMany(mappedBy = "target")
	public Set<TargetGenerator> getTargetGenerators() {
		return targetGenerators;
	}

	public void setTargetGenerators(Set<TargetGenerator> targetGenerators) {
		this.targetGenerators = targetGenerators;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public AccountProfile.Relations accountProfile() {
			return new AccountProfile.Relations(buildPath("accountProfile"));
		}

		public TargetGenerator.Relations targetGenerators() {
			return new TargetGenerator.Relations(buildPath("targetGenerators"));
		}
	}
}
