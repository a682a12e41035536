package jp.co.fenrovex.android.print.ij.network.print;

/**
 * The types of command.
 */
enum PrintCommand {
    /** Switch mode command */
    MODESHIFT,
    /** End job command */
    ENDJOB,
    /** Data-and-time setting command */
    SETTIME,
    /** Data type setting command */
    SETCONFIG,
}
