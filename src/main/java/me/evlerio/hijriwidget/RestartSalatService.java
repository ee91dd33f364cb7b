package me.evlerio.hijriwidget;

/**
 * A plain started service for the prayer-time widget below Android O: UniversalReceiver starts
 * and stops it, and SalatTimeWidget stops it when its last instance is deleted. While it runs, the
 * process counts as active, so the widget's alarms keep reaching it. It behaves as RestartService
 * does; the class of its own lets the two be started and stopped apart.
 */
public class RestartSalatService extends RestartService {
}
