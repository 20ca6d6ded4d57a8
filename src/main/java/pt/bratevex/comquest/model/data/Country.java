/*
 * Maps a country row with a code and a description; with no Column annotations both columns take
 * their property names, and it has no FK() or Relations for path building.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Entity;
import javax.persistence.Table;

/** A country. */
@Entity
@Table(schema = "comquest", name = "country")
public class Country extends AbstractEntity {

	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
