/*
 * Consent states, each mapped to a one-letter code for database storage.
 */
package pt.bratevex.comquest.business.api.objects;

public enum ConsentStatus {

    CONSENT_GRANTED,
    CONSENT_NOT_GRANTED,
    DISABLED_FOR_ALL,
    ENABLED_FOR_ALL;

    public String toDBRepresentation() {

        switch (this) {

            case CONSENT_GRANTED:
                return "G";
            case CONSENT_NOT_GRANTED:
                return "N";
            case DISABLED_FOR_ALL:
                return "D";
            case ENABLED_FOR_ALL:
                return "E";
            // Never reached by the four constants; the fallback matches CONSENT_NOT_GRANTED's
            // code.
            default:
                return "N";

        }

    }

}
