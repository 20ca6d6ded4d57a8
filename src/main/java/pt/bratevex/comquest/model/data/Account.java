/*
 * Maps the comquest.account table: four text columns and a reference to Country. Its Relations
 * type lets the path builders of other entities pass through an account.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A customer account: owns surveys, forms, lists and users. */
@Entity
@Table(schema = "comquest", name = "account")
public class Account extends AbstractEntity {

	private String name;
	private String description;
	private String address;
	private String email;
	private Country country;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Country is loaded only when first read; setAttribute("country.id", "3") sets it to a
	 * reference holding id 3.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public static class Relations extends AbstractRelations {

		/**
		 * The constructor is package-private, so paths through an account start from another
		 * entity, as in AccountIntegrator's account().
		 */
		Relations(String path) {
			super(path);
		}
	}
}
