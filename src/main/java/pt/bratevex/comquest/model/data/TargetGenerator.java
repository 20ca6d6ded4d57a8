/*
 * Maps one row of comquest.target_generator: a generator named by a string class id, with a
 * purpose character, a parameter string and a title template. It belongs to one target and can
 * point at a survey and a survey report. It owns the target link that Target.targetGenerators
 * reads, and its surveyGeneratorQuestions collection is the inverse of the targetGenerator
 * property of SurveyGeneratorQuestion. getDataSetInstance creates a HibernateDataSet per call on
 * the ComQuest session factory, and FK() opens the Relations chain.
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

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/** A generator of a target: creates survey instances or inner question answers. */
@Entity
@Table(schema = "comquest", name = "target_generator")
public class TargetGenerator extends AbstractEntity {

	/**
	 * This is the owning side of Target.targetGenerators, so this field, not the target's set,
	 * decides the stored foreign key.
	 */
	private Target target;
	private Survey survey;
	private SurveyReport surveyReport;
	private String generatorClassId;
	/**
	 * A single character with no default; the class gives its values no meaning and leaves that to
	 * callers.
	 */
	private Character generatorPurpose;
	private String parameterList;
	private String titleTemplate;
	/**
	 * Starts empty; as the inverse side, entries added here are not saved unless each
	 * SurveyGeneratorQuestion's targetGenerator is set.
	 */
	private Set<SurveyGeneratorQuestion> surveyGeneratorQuestions = new HashSet<SurveyGeneratorQuestion>();

	public static IDataSet<TargetGenerator> getDataSetInstance() {
		return new HibernateDataSet<TargetGenerator>(TargetGenerator.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	/**
	 * Only this link names its join column; target and survey use the default column names.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "survey_report_id")
	public SurveyReport getSurveyReport() {
		return surveyReport;
	}

	public void setSurveyReport(SurveyReport surveyReport) {
		this.surveyReport = surveyReport;
	}

	@Column(name = "generator_class_id")
	public String getGeneratorClassId() {
		return generatorClassId;
	}

	public void setGeneratorClassId(String generatorClassId) {
		this.generatorClassId = generatorClassId;
	}

	@Column(name = "generator_purpose")
	public Character getGeneratorPurpose() {
		return generatorPurpose;
	}

	public void setGeneratorPurpose(Character generatorPurpose) {
		this.generatorPurpose = generatorPurpose;
	}

	@Column(name = "parameter_list", length = 4000)
	public String getParameterList() {
		return parameterList;
	}

	public void setParameterList(String parameterList) {
		this.parameterList = parameterList;
	}

	@Column(name = "title_template", length = 4000)
	public String getTitleTemplate() {
		return titleTemplate;
	}

	public void setTitleTemplate(String titleTemplate) {
		this.titleTemplate = titleTemplate;
	}

	@OneToMany(mappedBy = "targetGenerator")
	public Set<SurveyGeneratorQuestion> getSurveyGeneratorQuestions() {
		return surveyGeneratorQuestions;
	}

	public void setSurveyGeneratorQuestions(Set<SurveyGeneratorQuestion> surveyGeneratorQuestions) {
		this.surveyGeneratorQuestions = surveyGeneratorQuestions;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Survey.Relations survey() {
			return new Survey.Relations(buildPath("survey"));
		}

		public SurveyGeneratorQuestion.Relations surveyGeneratorQuestions() {
			return new SurveyGeneratorQuestion.Relations(buildPath("surveyGeneratorQuestions"));
		}

		public SurveyReport.Relations surveyReport() {
			return new SurveyReport.Relations(buildPath("surveyReport"));
		}

		public Target.Relations target() {
			return new Target.Relations(buildPath("target"));
		}
	}
}
