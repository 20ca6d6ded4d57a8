/* Stand-in for the DIF framework, written from the ComQuest callers: the body type of a mail. */
package pt.bratevex.dif.utils.mail;

public enum MailType {
	HTML, TEXT
}
