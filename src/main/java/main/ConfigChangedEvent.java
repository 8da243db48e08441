package main;

/** EventBus event: the configuration changed. */
public class ConfigChangedEvent {
}
