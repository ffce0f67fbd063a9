package systems.oblazo.theme;

/**
 * HP Ultra state signalling — three states: normal, warning, alarm.
 */
public enum Status { NORMAL, WARNING, ALARM }
