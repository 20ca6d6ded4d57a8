package pt.bratevex.comquest.business.api.exceptions;

/**
 * Carries only a caller-supplied message and no other state.
 */
public class InvalidUserException extends ComQuestException {

    private static final long serialVersionUID = 7289169678860830664L;


    /**
     * Instantiates a new invalid user exception.
     *
     * @param message the message
     */
    public InvalidUserException(String message){
        super(message);
    }
}
