package events;

/**
 * Posted on the event bus when the account data of a login (account and group) has arrived or
 * failed.
 */
public class AccountDataEvent {
}
