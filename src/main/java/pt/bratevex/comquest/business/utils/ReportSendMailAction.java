/*
 * A mail action for one report notification that, after its send attempt, records the outcome on
 * its SurveyReportInstance. doExecute runs the inherited send and then sets the record to SENT or
 * FAILED, appending any error text to the feedback already stored, before rethrowing a failure.
 */
package pt.bratevex.comquest.business.utils;

import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyReportInstance;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.pools.AbstractAction;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.StringUtils;

/**
 * Class that implements the logic that marks {@link SurveyReportInstance} instances as beings sent or having failed.
 */
public class ReportSendMailAction
    extends MailAction {

  private static final long serialVersionUID = 757190055686427647L;

  /**
   * Id of the record updated after sending; the setter can change it before the action runs.
   */
  private Long              surveyReportInstanceID;

  public ReportSendMailAction(Long surveyReportInstanceID) {
    super();
    this.surveyReportInstanceID = surveyReportInstanceID;
  }

  @Override
  protected AbstractAction doExecute()
      throws AddressException, MessagingException {
    AbstractAction updatedAction;
    try {
      updatedAction = super.doExecute();
      // The success update runs inside the try, so a runtime exception from it reaches the general
      // catch, and the record is written again as FAILED.
      updateSurveyReportInstanceWithResult(true, null);
    }
    catch (AddressException e) {
      e.printStackTrace();
      updateSurveyReportInstanceWithResult(false, e.getMessage());
      throw e;
    }
    catch (MessagingException e) {
      e.printStackTrace();
      updateSurveyReportInstanceWithResult(false, e.getMessage());
      throw e;
    }
    catch (Exception e) {
      // Other exceptions are wrapped, because doExecute may only throw the two mail exceptions.
      e.printStackTrace();
      updateSurveyReportInstanceWithResult(false, e.getMessage());
      throw new RuntimeException(e);
    }
    return updatedAction;

  }

  public Long getSurveyReportInstanceID() {
    return surveyReportInstanceID;
  }

  public void setSurveyReportInstanceID(Long surveyReportInstanceID) {
    this.surveyReportInstanceID = surveyReportInstanceID;
  }

  private void updateSurveyReportInstanceWithResult(
                                                    boolean success,
                                                    String erroMessage) {

    IComQuestService comQuestDB = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
    try {
      SurveyReportInstance instance = null;

      // The record is read fresh by id, so the feedback it already holds is kept and extended.
      instance = (SurveyReportInstance) comQuestDB.getSurveyReportInstanceDataSet().get(
          surveyReportInstanceID.toString());

      // A missing record is only logged as a warning; nothing is written and the action's result
      // is unchanged.
      if (instance == null) {
        DIFLogger.getLogger().warn("Could not update report instance (ID#" + surveyReportInstanceID
            + ") state to mail sent. Will not update the state but the mail has been sent!");
      }
      else {
        instance.setState(success
            ? SurveyReportInstanceState.SENT.getId()
            : SurveyReportInstanceState.FAILED.getId());

        // Error text is appended on a new line, so feedback such as an address error log saved at
        // generation becomes that log followed by the send error.
        if (StringUtils.isNotBlank(erroMessage)) {
          String feedback = null;
          if (StringUtils.isNotBlank(instance.getFeedback())) {
            feedback = instance.getFeedback() + "\n" + erroMessage;
          }
          else {
            feedback = erroMessage;
          }
          instance.setFeedback(feedback);
        }
        // The mail date is stamped on success and on failure alike.
        instance.setMailDate(new Date());
        comQuestDB.getSurveyReportInstanceDataSet().update(instance);
      }
    }
    catch (DataSetException e) {
      // Only data set errors are logged here; other exceptions propagate to doExecute.
      new BusinessException("Error updating the server report instance after notification attempt", e)
          .addToExceptionContext("SurveyReportInstanceID", this.surveyReportInstanceID)
          .log(LogLevel.ERROR);
      e.printStackTrace();
    }
  }
}
