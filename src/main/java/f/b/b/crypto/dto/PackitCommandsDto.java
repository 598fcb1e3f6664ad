package f.b.b.crypto.dto;

import f.a.c.y.c_2;

import java.util.List;

/**
 * A described, topic-tagged group of commands.
 */
public class PackitCommandsDto {
    @c_2("Description")
    public String description;
    @c_2("TopicId")
    public String topicId;
    @c_2("Commands")
    public List<PackitCommandDto> commands;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PackitCommandsDto - ");
        sb.append("TopicId: ");
        sb.append(topicId);
        sb.append(", ");
        sb.append("Description: ");
        sb.append(description);
        // A null commands list makes toString throw. Null topicId and description print as "null".
        for(PackitCommandDto command : commands) {
            sb.append(", ");
            sb.append("Req: ");
            sb.append(command.request);
        }
        return sb.toString();
    }
}
