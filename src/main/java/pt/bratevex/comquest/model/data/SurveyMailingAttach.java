/*
 * Maps one row of comquest.survey_mailing_attach, which ties a mailing to a document held only by
 * its numeric id. FK() starts a chain of Relations objects with a null path, and surveyMailing()
 * hands a path built from the property name on to the mailing's Relations.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A document attached to a mailing. */
@Entity
@Table(schema = "comquest", name = "survey_mailing_attach")
public class SurveyMailingAttach extends AbstractEntity {

	private SurveyMailing surveyMailing;
	/**
	 * A plain number, not an association, so JPA loads nothing through it.
	 */
	private Long documentId;

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "survey_mailing_id")
	public SurveyMailing getSurveyMailing() {
		return surveyMailing;
	}

	public void setSurveyMailing(SurveyMailing surveyMailing) {
		this.surveyMailing = surveyMailing;
	}

	@Column(name = "document_id")
	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public SurveyMailing.Relations surveyMailing() {
			return new SurveyMailing.Relations(buildPath("surveyMailing"));
		}
	}
}
