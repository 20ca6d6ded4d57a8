package pt.bratevex.comquest.business.api.exceptions;

import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.interfaces.IStage;

/**
 * Exception thrown when a user does not have authorization to perform
 * certain actions in a DEM Stage.
 */
public class AccessNotAuthorized extends ComQuestException {

    /** SVUID to fulfill the Serializable interface. */
    private static final long serialVersionUID = 4858476245682522324L;

    /**
     * Instantiates a new access not authorized.
     * Should be used as an exception while accessing the {@link IStage} and not a particular survey
     *
     * @param stage the stage that was trying to be accessed
     * @param user the user performing the action
     */
    public AccessNotAuthorized( IStage stage, IDIFUser user )
    {
        // The message is HTML with bold tags. User and stage must be non-null, since their getters
        // run before the superclass constructor.
        this("The user <b>" + user.getName() + " (" + user.getID() + ")</b> does not have access to <b>" + stage.getName() + "</b>");
    }

    /**
     * Instantiates a new access not authorized.
     *
     * @param message the message
     */
    public AccessNotAuthorized(String message) {
        // Both other constructors route through this one to reach the superclass.
        super(message);
    }

    /**
     * Instantiates a new access not authorized.
     * @param survey the survey which is being accessed
     * @param stage the stage which he(she) tries to access
     * @param user the user performing the action
     */
    public AccessNotAuthorized( Survey survey, IStage stage, IDIFUser user )
    {
        // This is the same as the stage-only form plus the survey title and id, so the survey must
        // be non-null too.
        this("The user <b>" + user.getName() + " (" + user.getID() + ")</b> does not have access to <b>" + stage.getName() + "</b> for the survey <b>" + survey.getTitle() + " (" + survey.getId() + ")</b>");
    }
}
