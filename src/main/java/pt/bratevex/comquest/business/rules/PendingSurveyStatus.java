/*
 * Summarises one survey's answering state for a given user profile and lazily builds that user's
 * list of fill links. The constructor only stores the counts, flags and filters it is given and
 * normalises the base URL, so no data is read until getSurveysForTheGivenUser is called. That call
 * queries survey instances by survey id, profile parameter list and business-key filters. It wraps
 * each result in a PendingSurvey with a plain and an encrypted fill link, and caches the list for
 * later calls. isPending combines the stored pending count with the survey-end rule from
 * ComQuestRules.
 */
package pt.bratevex.comquest.business.rules;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.crypto.exeption.CryptoException;

public class PendingSurveyStatus {

    /**
     * Selects the FillSurveyEmbeded stage instead of FillSurvey when fill links are built.
     */
    boolean                  embededURL                      = false;
    private String           comquestBaseURL;
    private ProfileInstance  givenUserProfile                = null;
    private boolean          hasSurveysOfTheGivenUser;
    /**
     * Compared for equality with the profile instance's parameter list in the instance query.
     */
    private String           profileFilterFilter;
    private Survey           survey;
    /**
     * Each entry is key=value or key:value, and each one adds a single SQL filter on business_key
     * or business_data.
     */
    private List<String>     surveyInstancesBusinessKeyFilters      = null;
    /**
     * Cache that is filled by the first successful getSurveysForTheGivenUser call while the user
     * has surveys.
     */
    private List<PendingSurvey> surveyListOfTheGivenUser = null;
    private Long             totalInstances                  = null;
    private Long             totalPendingInstances           = null;

    public PendingSurveyStatus(ProfileInstance givenUserProfile, Survey survey, Long totalInstances, Long totalPendingInstances,
            boolean hasSurveysOfTheGivenUser, String profileFilterFilter, List<String> surveyInstancesBusinessKeyFilters,
            String comquestBaseURL, boolean embeded) throws InternalFrameworkException {

        this.givenUserProfile = givenUserProfile;
        this.survey = survey;
        this.totalInstances = totalInstances;
        this.totalPendingInstances = totalPendingInstances;
        this.hasSurveysOfTheGivenUser = hasSurveysOfTheGivenUser;
        this.profileFilterFilter = profileFilterFilter;
        this.surveyInstancesBusinessKeyFilters = surveyInstancesBusinessKeyFilters;
        this.embededURL = embeded;

        if (StringUtils.isNotBlank(comquestBaseURL)) {
            this.comquestBaseURL = comquestBaseURL;
        } else {
            this.comquestBaseURL = HttpUtils.getBaseURL();
        }

        // Guarantees a trailing slash so the stage link is appended as a path segment, e.g.
        // "/comquest" becomes "/comquest/".
        if (!this.comquestBaseURL.endsWith("/")) {
            this.comquestBaseURL = this.comquestBaseURL + "/";
        }
    }

    public ProfileInstance getGivenUserProfile() {

        return givenUserProfile;
    }

    public Survey getSurvey() {

        return survey;
    }

    public List<PendingSurvey> getSurveysForTheGivenUser() throws DataSetException, CryptoException,
            UnsupportedEncodingException {

        // Returns null rather than an empty list when the user has no surveys, and queries nothing
        // in that case.
        if (!hasSurveysOfTheGivenUser()) {
            return null;
        }

        if (surveyListOfTheGivenUser == null) {

            ArrayList<PendingSurvey> tempSurveyListOfTheGivenUser = new ArrayList<PendingSurvey>();

            String templateURL = comquestBaseURL
                    + TagLibUtils.getStageLink(isEmbededURL() ? "FillSurveyEmbeded" : "FillSurvey");

            // The query runs against the instance data set of the IComQuestService implementation
            // registered in DIFIoCRegistry.
            Query<SurveyInstance> surveyInstancesQuery = ((IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(
                    IComQuestService.class)).getSurveyInstanceDataSet()
                    .query()
                    .equals(SurveyInstance.FK().survey().ID(), survey.getId().toString())
                    .equals(SurveyInstance.FK().profileInstance().PARAMETERLIST(), this.profileFilterFilter);

            // Example: "CD=123" gives the parts CD and 123. The SQL takes the text after "CD:" in
            // business_key or after "CD=" in business_data, starting at position 2 + 2 = 4, and
            // compares it with 123.
            for (String surveyInstancesBusinessKeyFilter : this.surveyInstancesBusinessKeyFilters) {
                String[] surveyInstancesFilterParts = surveyInstancesBusinessKeyFilter.replace('=', ':').split(":");

                surveyInstancesQuery.addFilter(new Filter(FilterType.SQL,
                        "(substr(REGEXP_substr(this_.business_key, '" + surveyInstancesFilterParts[0] + ":[0-9A-Z]+'), "
                                + (surveyInstancesFilterParts[0].length() + 2) + ") = " + surveyInstancesFilterParts[1]
                                + " or substr(REGEXP_substr(this_.business_data, '" + surveyInstancesFilterParts[0] + "=[0-9A-Z]+'), "
                                + (surveyInstancesFilterParts[0].length() + 2) + ") = " + surveyInstancesFilterParts[1] + ")"));
            }

            for (SurveyInstance surveyInstance : surveyInstancesQuery.asList()) {

                String fillURL = templateURL + "&id=" + surveyInstance.getId();

                // The security parameter carries ComQuestUtils.ID_CHECK_KEYWORD followed by the
                // instance id, encrypted with the ComQuestUtils encrypter.
                Map<String, String> secParams = new HashMap<String, String>();
                secParams.put(ComQuestUtils.SECURITY_KEY_PARAMETER, ComQuestUtils.getEncrypter().encrypt(
                		ComQuestUtils.ID_CHECK_KEYWORD + surveyInstance.getId().toString()));
                
                String fillURLNoAuthentication = fillURL + "&" + ComQuestUtils.encodeParams(secParams, false) + "&welcomeViewed=true";
                PendingSurvey pendingSurvey = new PendingSurvey();
                pendingSurvey.setSurveyInstance(surveyInstance);
                pendingSurvey.setFillURL(fillURL);
                pendingSurvey.setFillURLNoAuthentication(fillURLNoAuthentication);
                tempSurveyListOfTheGivenUser.add(pendingSurvey);
            }

            // Assigned only after every instance is wrapped, so an exception mid-loop leaves the
            // cache null and the next call queries again.
            this.surveyListOfTheGivenUser = tempSurveyListOfTheGivenUser;
        }

        return this.surveyListOfTheGivenUser;
    }

    public Long getTotalInstances() {

        return totalInstances;
    }

    public Long getTotalPendingInstances() {

        return totalPendingInstances;
    }

    public boolean hasSurveysOfTheGivenUser() {

        return hasSurveysOfTheGivenUser;
    }

    public boolean isEmbededURL() {

        return embededURL;
    }

    public boolean isPending() throws MissingContextException, RuleGroupException {

        // Pending only while ComQuestRules says the survey has not ended and the stored pending
        // count is not zero.
        return !ComQuestRules.getInstance().hasSurveyEnded(getSurvey()) && !this.getTotalPendingInstances().equals(0L);
    }

}
