/*
 * Generates question numbers for a nested form, with one controller per indent level, each linked
 * to its parent. Each call to getNextNumberFormatedInType advances this level's counter and
 * formats it as arabic, roman or letter numbering. It prefixes the result with every ancestor's
 * current number and wraps it in numberHTMLTemplate. nextIndentLevel() and previousIndentLevel()
 * move down and up the chain, and ancestors keep their counters, so numbering at a level continues
 * where it left off. A child inherits active and doNotGenerateNumbers but starts with the default
 * type, template, showParentNumber and a zero counter.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.NumericUtils;
import pt.bratevex.utils.common.StringUtils;

public class CustomFormAutoNumberController {
    
    private final static String TEMPLATE_NUMBER_VAR = "number";
    
    private boolean             active;
    private CustomFormAutoNumberController parentController;
    /**
     * The root is 1 and each child adds 1, so the value is never below 1 and the "> 0" tests below
     * always add a separating space.
     */
    private Integer             currentControlerLevel;
    private AutoNumberType      numberType          = AutoNumberType.NUMERIC;
    private String              numberHTMLTemplate  = "${" + TEMPLATE_NUMBER_VAR + "}";
    /**
     * Holds the last number handed out; starting at 0 makes the first number 1.
     */
    private Integer             currentQuestionNumber = 0;
    private boolean             showParentNumber    = true;
    /**
     * Counter values recorded per caller-supplied id by rememberOrRestoreCurrentNumberForID.
     */
    private Map<Object, Integer>numberMemoryForIDs  = new HashMap<Object, Integer>();
    private boolean             doNotGenerateNumbers = false;
    
    public CustomFormAutoNumberController() {
        this(null);
    }

    public CustomFormAutoNumberController(CustomFormAutoNumberController parentController) {
        this.parentController = parentController;
        if (parentController == null)
            this.currentControlerLevel = 1;
        else {
            this.active = parentController.active;
            this.currentControlerLevel = parentController.currentControlerLevel + 1;
        }
    }
    
    private String getCurrentNumberFormatedInType(boolean showParentNumber) {
        
        if (!isActive())
            return "";
        
        // The prefix recurses through ancestors, each formatting its current number (not advancing
        // it) with its own type and template. Ancestors are always asked for their own prefix too,
        // so the chain reaches the root. Example: root NUMERIC at 2, child LETTERS at 3, default
        // templates: "2." then "2. c)", returned as "2. c) ". A non-default template wraps the
        // parent part again inside the child's template.
        String numberInType = (showParentNumber ? getParentPrefix().trim() : "");
        
        switch (numberType) {
        case ROMAN:
            numberInType += (currentControlerLevel > 0 ? " " : "") + NumericUtils.toRoman(currentQuestionNumber) + ".";
            break;
        case LETTERS:
            // Codes 97 to 122 are 'a' to 'z', so numbers 1 to 26 become letters (3 gives "c)").
            // Above 26, the plain number is used with no separating space and no ")".
            if (currentQuestionNumber <= 26)
                numberInType += (currentControlerLevel > 0 ? " " : "") + new Character ((char) (currentQuestionNumber + 96)).toString() + ")";
            else
                numberInType += currentQuestionNumber.toString();
            break;
        default:
            numberInType += currentQuestionNumber.toString() + ".";
        }
        // A space is always appended after the template output.
        return getTemplateFormattedNumber(numberInType.trim()) + " ";
    }
    
    public String getNextNumberFormatedInType(boolean showParentNumber, String staticNumber) {
        // When numbering is suppressed on an active controller, the counter does not move and the
        // caller's static number is used instead. On an inactive controller, the counter still
        // advances but the result is empty.
        if (isActive() && isDoNotGenerateNumbers())
            return StringUtils.nvl(staticNumber, "");
        
        currentQuestionNumber++;
        return getCurrentNumberFormatedInType(showParentNumber);
    }
    
    public String getNumberHTMLTemplate() {
        return numberHTMLTemplate;
    }
    
    public void setNumberHTMLTemplate(String numberHTMLTemplate) {
        this.numberHTMLTemplate = numberHTMLTemplate;
    }

    public AutoNumberType getNumberType() {
        return numberType;
    }

    public void setNumberType(AutoNumberType numberType) {
        this.numberType = numberType;
    }
    
    private String getParentPrefix() {
        if (parentController == null)
            return "";
        return parentController.getCurrentNumberFormatedInType(true);
    }
    
    /**
     * The root returns itself, so walking up never passes the root.
     */
    private CustomFormAutoNumberController getPreviousController() {
        if (parentController == null)
            return this;
        return parentController;
    }
    
    private String getTemplateFormattedNumber(String number) {
        if (StringUtils.isBlank(getNumberHTMLTemplate()))
            return number;
        Map<String, String> params = new HashMap<String, String>();
        params.put(TEMPLATE_NUMBER_VAR, number);
        return TemplateUtils.parseTemplateLine(getNumberHTMLTemplate(), params);
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public boolean isDoNotGenerateNumbers() {
        return doNotGenerateNumbers;
    }
    
    public CustomFormAutoNumberController setDoNotGenerateNumbers(boolean doNotGenerateNumbers) {
        this.doNotGenerateNumbers = doNotGenerateNumbers;
        return this;
    }

    public boolean isShowParentNumber() {
        return showParentNumber;
    }

    public void setShowParentNumber(boolean showParentNumber) {
        this.showParentNumber = showParentNumber;
    }
    
    /**
     * The child shares nothing with this controller after construction, so this level's counter is
     * untouched while the child numbers its questions.
     */
    public CustomFormAutoNumberController nextIndentLevel() {
        return new CustomFormAutoNumberController(this)
            .setDoNotGenerateNumbers(this.isDoNotGenerateNumbers());
    }

    /**
     * Steps up one level, then numberOfLevels - 1 more, stopping at the root. Example: from level
     * 4 with 2, it returns level 2. A null value, 1 or less moves up one level.
     */
    public CustomFormAutoNumberController previousIndentLevel(Long numberOfLevels) {
        CustomFormAutoNumberController previousController = getPreviousController();
        CustomFormAutoNumberController tempController = previousController;
        if (numberOfLevels != null && tempController != null && tempController.getPreviousController() != null) {
            while(numberOfLevels > 1 && tempController.getPreviousController() != null) {
                tempController = tempController.getPreviousController();
                numberOfLevels--;
            }
        }
        return tempController;
    }
    
    /**
     * The first call for an id records the counter. Later calls rewind it so the same numbers
     * repeat. Example: the counter is 4 when the id is first seen and the block gets 5 and 6; on
     * the next visit the counter is reset to 4, so the block again gets 5 and 6.
     */
    public void rememberOrRestoreCurrentNumberForID(Object idForCurrentNumber) {
        Integer previousNumberKept = numberMemoryForIDs.get(idForCurrentNumber);
        if (previousNumberKept == null)
            numberMemoryForIDs.put(idForCurrentNumber, currentQuestionNumber);
        else
            resetNumberTo(previousNumberKept + 1);
    }
    
    /**
     * Stores one less because getNextNumberFormatedInType increments before formatting, so
     * resetNumberTo(7) makes the next number 7.
     */
    public void resetNumberTo(int newCurrentNumber) {
        this.currentQuestionNumber = newCurrentNumber - 1;
    }
}
