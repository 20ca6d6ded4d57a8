/*
 * A mail action that, after its send attempt, marks a batch of SurveyMailingInstance records as
 * sent or failed. doExecute runs the inherited send, waits about three seconds, writes the same
 * outcome to each record in its id list, and then rethrows any failure.
 */
package pt.bratevex.comquest.business.utils;

import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyMailingInstance;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.pools.AbstractAction;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.StringUtils;

/**
 * Class that implements the logic that marks {@link SurveyMailingInstance} instances as beings sent or having failed.
 */
public class MailingListSendMailAction
    extends MailAction {

  private static final long serialVersionUID = 9046695003011718577L;

  /**
   * Ids of every mailing record this one mail covers; all of them get the same outcome.
   */
  private List<Long>        surveyMailingInstanceIDs;

  public MailingListSendMailAction(List<Long> surveyMailingInstanceIDs) {
    super();
    this.surveyMailingInstanceIDs = surveyMailingInstanceIDs;
  }

  @Override
  protected AbstractAction doExecute()
      throws AddressException, MessagingException {
    AbstractAction updatedAction;
    try {
      updatedAction = super.doExecute();
      updateSurveyMailingInstanceWithResult(true, null);
    }
    catch (AddressException e) {
      updateSurveyMailingInstanceWithResult(false, e.getMessage());
      throw e;
    }
    catch (MessagingException e) {
      updateSurveyMailingInstanceWithResult(false, e.getMessage());
      throw e;
    }
    catch (Exception e) {
      // Other exceptions are recorded too and then wrapped, because doExecute may only throw the
      // two mail exceptions.
      updateSurveyMailingInstanceWithResult(false, e.getMessage());
      throw new RuntimeException(e);
    }
    return updatedAction;

  }

  private void updateSurveyMailingInstanceWithResult(
                                                     boolean success,
                                                     String erroMessage) {

    IComQuestService comQuestDB = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
    try {
      // Put here a delay to enforce this is only being executed at least a long time (X seconds) after the main action
      synchronized (this) {
        // wait releases this object's monitor and pauses about 3000 ms, less if another thread
        // notifies this object.
        this.wait(3000);
      }

      // Loads all listed records in one query and updates each separately; an exception ends the
      // loop, leaving later records unchanged.
      for(SurveyMailingInstance instance : comQuestDB.getSurveyMailingInstanceDataSet().query().in("id",
          surveyMailingInstanceIDs).asList()) {
        instance.setState(success
            ? SurveyMailingInstanceState.SENT.getId()
            : SurveyMailingInstanceState.FAILED.getId());

        // A blank message keeps whatever feedback the record already holds.
        if (StringUtils.isNotBlank(erroMessage)) {
          instance.setFeedback(erroMessage);
        }
        instance.setMailDate(new Date());
        comQuestDB.getSurveyMailingInstanceDataSet().update(instance);
      }
    }
    catch (Exception e) {
      // Errors here are logged with the ids and not rethrown, so a failed update does not change
      // the action's own result.
      new BusinessException(
          "Error updating survey mailing record state after it has been sent, or failed doing so",
          e)
              .addToExceptionContext("SurveyMailingInstanceID", this.surveyMailingInstanceIDs)
              .log(LogLevel.ERROR);
    }
  }
}
