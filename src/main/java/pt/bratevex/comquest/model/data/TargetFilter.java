/*
 * Maps one row of comquest.target_filter: a filter named by a string class id, with a parameter
 * string, attached to one target. FK() returns the root Relations, from which target() builds the
 * path back to Target.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** A filter of a target. */
@Entity
@Table(schema = "comquest", name = "target_filter")
public class TargetFilter extends AbstractEntity {

	private Target target;
	private String filterClassId;
	private String parameterList;

	public static Relations FK() {
		return new Relations(null);
	}

	/**
	 * This is the owning side of Target.targetFilters, so setting it is what links a filter. The
	 * foreign key cascades, so deleting the target row deletes its filters.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	@Column(name = "filter_class_id")
	public String getFilterClassId() {
		return filterClassId;
	}

	public void setFilterClassId(String filterClassId) {
		this.filterClassId = filterClassId;
	}

	@Column(name = "parameter_list", length = 4000)
	public String getParameterList() {
		return parameterList;
	}

	public void setParameterList(String parameterList) {
		this.parameterList = parameterList;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Target.Relations target() {
			return new Target.Relations(buildPath("target"));
		}
	}
}
