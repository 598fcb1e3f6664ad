package app.telegram.model;

/**
 * A KMP command, carried as the data of a KmpPacket.
 **/
public interface KmpCommand extends KmpPayload
{

}
