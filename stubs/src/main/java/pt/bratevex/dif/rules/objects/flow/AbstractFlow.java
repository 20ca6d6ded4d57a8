/* Stand-in for the DIF framework, written from the ComQuest callers: base class of flows (the flow manager instantiates a generated subclass). */
package pt.bratevex.dif.rules.objects.flow;

public abstract class AbstractFlow {
}
