/*
 * Maps a form row holding a title, a page mode and auto-numbering settings, along with the inverse
 * sides of its question pages and surveys. Both collections start as empty HashSets, so a new Form
 * returns empty sets, not null, until a setter replaces them. Relations builds paths from FK()
 * into questionPages and surveys.
 */
package pt.bratevex.comquest.model.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/** A form: the pages and questions a survey asks. */
@Entity
@Table(schema = "comquest", name = "form")
public class Form extends AbstractEntity {

	private String title;
	private Character pageMode;
	/**
	 * Primitive booleans default to false, and the yes_no type stores them as 'Y' or 'N' in
	 * non-null columns, so a new Form saves 'N' for both auto-number switches.
	 */
	private boolean autoNumber;
	private Character autoNumberType;
	private String autoNumberTemplate;
	private boolean autoNumberDynamic;
	private Set<QuestionPage> questionPages = new HashSet<QuestionPage>();
	private Set<Survey> surveys = new HashSet<Survey>();

	public static Relations FK() {
		return new Relations(null);
	}

	@Column(length = 4000)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "page_mode")
	public Character getPageMode() {
		return pageMode;
	}

	public void setPageMode(Character pageMode) {
		this.pageMode = pageMode;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number", nullable = false)
	public boolean isAutoNumber() {
		return autoNumber;
	}

	public void setAutoNumber(boolean autoNumber) {
		this.autoNumber = autoNumber;
	}

	@Column(name = "auto_number_type")
	public Character getAutoNumberType() {
		return autoNumberType;
	}

	public void setAutoNumberType(Character autoNumberType) {
		this.autoNumberType = autoNumberType;
	}

	@Column(name = "auto_number_template", length = 4000)
	public String getAutoNumberTemplate() {
		return autoNumberTemplate;
	}

	public void setAutoNumberTemplate(String autoNumberTemplate) {
		this.autoNumberTemplate = autoNumberTemplate;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number_dynamic", nullable = false)
	public boolean isAutoNumberDynamic() {
		return autoNumberDynamic;
	}

	public void setAutoNumberDynamic(boolean autoNumberDynamic) {
		this.autoNumberDynamic = autoNumberDynamic;
	}

	/**
	 * mappedBy makes the form property of QuestionPage the owning side. Adding a page to this set
	 * alone writes no foreign key; the page's form must be set too.
	 */
	@OneToMany(mappedBy = "form")
	public Set<QuestionPage> getQuestionPages() {
		return questionPages;
	}

	public void setQuestionPages(Set<QuestionPage> questionPages) {
		this.questionPages = questionPages;
	}

	/**
	 * Same for surveys: the form property of Survey owns the link.
	 */
	@OneToMany(mappedBy = "form")
	public Set<Survey> getSurveys() {
		return surveys;
	}

	public void setSurveys(Set<Survey> surveys) {
		this.surveys = surveys;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public QuestionPage.Relations questionPages() {
			return new QuestionPage.Relations(buildPath("questionPages"));
		}

		public Survey.Relations surveys() {
			return new Survey.Relations(buildPath("surveys"));
		}
	}
}
