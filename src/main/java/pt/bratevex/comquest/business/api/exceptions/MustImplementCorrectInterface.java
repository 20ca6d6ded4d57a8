package pt.bratevex.comquest.business.api.exceptions;

/**
 * Class is used to generate an error, when a certain ComQuest object does not
 * implement the interface it is required to.
 */

public class MustImplementCorrectInterface extends ComQuestException {

    /**
     * Serialization Version UID.
     */
    private static final long serialVersionUID = -5731237378825542243L;

    /**
     * Description of the entity.
     */
    private String description;

    /**
     * Class containing the error.
     */
    private Class<?> entityClass;

    /**
     * Identifier of the entity.
     */
    private String id;

    /**
     * Interface that must be implemented by this class.
     */
    private Class<?> requiredInterface;

    /**
     * Constructor to generate an error to the interface.
     *
     * @param entityClass       Class
     * @param requiredInterface Interface
     * @param id                Name
     * @param description       Description
     */
    public MustImplementCorrectInterface(Class<?> entityClass, Class<?> requiredInterface, String id, String description) {
        // Class Foo, id "x", description "d" and interface IBar give "The class Foo (x: d) must
        // implement IBar". Both classes must be non-null, while a null id or description prints as
        // "null".
        super("The class " + entityClass.getSimpleName() + " (" + id + ": " + description + ") must implement " + requiredInterface.getSimpleName());

        // The parts are kept so handlers can read them without parsing the message.
        this.entityClass = entityClass;
        this.requiredInterface = requiredInterface;
        this.id = id;
        this.description = description;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the entity class.
     *
     * @return the entity class
     */
    public Class<?> getEntityClass() {
        return entityClass;
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the required interface.
     *
     * @return the required interface
     */
    public Class<?> getRequiredInterface() {
        return requiredInterface;
    }

}
