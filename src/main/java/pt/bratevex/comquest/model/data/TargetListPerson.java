/*
 * Maps one row of comquest.target_list_person: a person in a target list, with a person type, a
 * name, an e-mail and free text for contacts and notes. Both links are lazy many-to-one with
 * explicit join columns, and FK() opens the Relations chain to the person type and the list.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A person of a target list. */
@Entity
@Table(schema = "comquest", name = "target_list_person")
public class TargetListPerson extends AbstractEntity {

	/**
	 * No mapping here makes this link required, so JPA allows a person to be stored without a
	 * list.
	 */
	private TargetList targetList;
	private PersonType personType;
	private String name;
	private String email;
	private String contacts;
	private String notes;

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "target_list_id")
	public TargetList getTargetList() {
		return targetList;
	}

	public void setTargetList(TargetList targetList) {
		this.targetList = targetList;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "person_type_id")
	public PersonType getPersonType() {
		return personType;
	}

	public void setPersonType(PersonType personType) {
		this.personType = personType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Column(length = 4000)
	public String getContacts() {
		return contacts;
	}

	public void setContacts(String contacts) {
		this.contacts = contacts;
	}

	@Column(length = 4000)
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public PersonType.Relations personType() {
			return new PersonType.Relations(buildPath("personType"));
		}

		public TargetList.Relations targetList() {
			return new TargetList.Relations(buildPath("targetList"));
		}
	}
}
