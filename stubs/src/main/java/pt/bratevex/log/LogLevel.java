/* Stand-in for the DIF framework, written from the ComQuest callers: log levels. */
package pt.bratevex.log;

public enum LogLevel {
	DEBUG, INFO, WARN, ERROR
}
