/*
 * Maps each auto-numbering style to and from a one-character database code: 'R' and 'L' read back
 * as roman and letter numbering, while a blank, null or unknown code reads back as NUMERIC, which
 * is written as 'N'.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

import pt.bratevex.utils.common.StringUtils;

public enum AutoNumberType {
    NUMERIC,
    LETTERS,
    ROMAN;
    
    public static AutoNumberType fromDBRepresentation(Character bdRepresentation) {
        if (StringUtils.isBlank(StringUtils.toStringOrNull(bdRepresentation)))
            return NUMERIC;
        if (Character.valueOf('R').equals(bdRepresentation))
            return ROMAN;
        if (Character.valueOf('L').equals(bdRepresentation))
            return LETTERS;
        return NUMERIC;
    }
    
    public Character toBDRepresentation() {
        switch (this) {
        case ROMAN: return 'R';
        case LETTERS: return 'L';
        default:return 'N';
        }
    }
}
