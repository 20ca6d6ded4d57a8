/* Stand-in for the DIF framework, written from the ComQuest callers: base of the applications' mail configuration beans. */
package pt.bratevex.dif.utils.mail;

public abstract class AbstractMailConfiguration implements IMailConfiguration {
}
