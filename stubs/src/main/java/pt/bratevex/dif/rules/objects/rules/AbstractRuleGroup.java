/* Stand-in for the DIF framework, written from the ComQuest callers: base class of rule groups (the rules manager instantiates a generated subclass). */
package pt.bratevex.dif.rules.objects.rules;

public abstract class AbstractRuleGroup {
}
