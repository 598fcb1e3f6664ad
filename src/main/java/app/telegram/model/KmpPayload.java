package app.telegram.model;

/**
 * The base class of all payloads, including <see cref="KmpAddress"/>es and <see cref="KmpCommand"/>s.
 */

public interface KmpPayload
{
    /**
     * Write this payload to the given buffer.
     *
     * @param data The data to write to
     */
    void write(KmpBuffer data);

    /**
     * Read this payload from the given buffer.
     *
     * @param data The data to read from.
     */
    void read(KmpBuffer data) throws Exception;
}
