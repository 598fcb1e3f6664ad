package vellevo;

/**
 * Access a VelleVo valve is asked for; the name is sent as the parameter of the
 * AppInternal_VelleVoAccess order command.
 */
public enum AccessType {
    WriteEnable
}
